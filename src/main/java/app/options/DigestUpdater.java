package app.options;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Something that adds itself to a digest, e.g. to build a cache key. Keys are encoded in CHARSET.
 */
public interface DigestUpdater {

    Charset CHARSET = StandardCharsets.UTF_8;

    void updateDigest(@NonNull MessageDigest messageDigest);
}

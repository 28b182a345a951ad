/*
 * An option identified only by its string key, carrying an optional default value and an updater
 * that writes a value into a MessageDigest. Options looks up stored values by it, falls back to
 * its default, and feeds each stored value through update when digesting.
 */
package app.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.util.Preconditions;

import java.security.MessageDigest;

public final class Option {

    private final String key;
    @Nullable
    private final Object value;
    private final Updater updater;
    /**
     * The encoded key, computed on first use; two threads may both compute it, each from the same
     * immutable key.
     */
    private volatile byte[] keyBytes;

    private Option(@NonNull String key, @Nullable Object value, @NonNull Updater updater) {
        // Preconditions throw for a null or empty key and for a null updater.
        this.key = Preconditions.checkStringNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    @NonNull
    public static Option of(@NonNull String key, @Nullable Object value, @NonNull Updater updater) {
        return new Option(key, value, updater);
    }

    @NonNull
    public static Option withKey(@NonNull String key) {
        // Uses a null default and the no-op updater, so update adds nothing to a digest;
        // withKeyAndValue does the same apart from the default.
        return new Option(key, null, Option.defaultUpdater());
    }

    @NonNull
    public static Option withKeyAndValue(@NonNull String key, @Nullable Object value) {
        return new Option(key, value, Option.defaultUpdater());
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    private static Updater defaultUpdater() {
        return NO_OP_UPDATER;
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(DigestUpdater.CHARSET);
        }
        return keyBytes;
    }

    /**
     * Only the key counts: options with the same key but different defaults or updaters are equal
     * and replace each other as keys in Options.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Option) {
            Option otherOption = (Option) obj;
            return key.equals(otherOption.key);
        }
        return false;
    }

    public void update(Object value, MessageDigest messageDigest) {
        // Digests the value passed in, not the stored default, together with the cached key bytes.
        updater.updateDigest(getKeyBytes(), value, messageDigest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{"
                + "key='"
                + key
                + '\''
                + '}';
    }

    private static final Updater NO_OP_UPDATER =
            new Updater() {
                @Override
                public void updateDigest(byte[] keyBytes, Object value, MessageDigest messageDigest) {
                    // Do nothing.
                }
            };

    public interface Updater {
        void updateDigest(
                @NonNull byte[] keyBytes, @Nullable Object value, @NonNull MessageDigest messageDigest);
    }
}

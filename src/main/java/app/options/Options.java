package app.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.security.MessageDigest;

/**
 * A set of values, each keyed by an {@link Option}.
 * */
public final class Options implements DigestUpdater {
    /**
     * Keys are Option instances, so two options with the same key string share one entry.
     */
    private final ArrayMap<Option, Object> values = new ArrayMap<>();

    private static void updateDigest(@NonNull Option option, @NonNull Object value,
                                     @NonNull MessageDigest messageDigest) {
        option.update(value, messageDigest);
    }

    /**
     * Only values that were put are fed to the digest; options left at their default add nothing.
     */
    @Override
    public void updateDigest(@NonNull MessageDigest messageDigest) {
        for (int i = 0; i < values.size(); i++) {
            updateDigest(values.keyAt(i), values.valueAt(i), messageDigest);
        }
    }

    /**
     * Returns the value for the given option if one has been set, or the default value provided
     * by the given key.
     */
    @Nullable
    public Object get(@NonNull Option option) {
        // containsKey is used rather than a null check, so a stored entry takes precedence over
        // the default even when get returns null.
        if (values.containsKey(option)) {
            return values.get(option);
        }

        return option.getValue();
    }

    /**
     * Copies all values of the given options into these options.
     */
    public void putAll(@NonNull Options options) {
        // Entries from the other set replace any entry with an equal option key.
        values.putAll((SimpleArrayMap<Option, Object>) options.values);
    }

    public Options put(@NonNull Option option, @NonNull Object value) {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            // Equality covers only explicitly put values; defaults are not compared.
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{"
                + "values=" + values
                + '}';
    }

}

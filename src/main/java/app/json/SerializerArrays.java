package app.json;

import java.io.Serializable;

/**
 * Immutable set of serializer property and filter arrays. None of them is ever null.
 */
public final class SerializerArrays implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final static com.fasterxml.jackson.databind.ser.r_2[] NO_PROPERTIES = new com.fasterxml.jackson.databind.ser.r_2[0];
    protected final static com.fasterxml.jackson.databind.ser.g_2[] NO_FILTERS = new com.fasterxml.jackson.databind.ser.g_2[0];

    /**
     * Regular properties; empty if none
     */
    protected final com.fasterxml.jackson.databind.ser.r_2[] properties;

    /**
     * Properties needing filter lookups; empty if none
     */
    protected final com.fasterxml.jackson.databind.ser.r_2[] filteredProperties;

    /**
     * Registered filters; empty if none
     */
    protected final com.fasterxml.jackson.databind.ser.g_2[] filters;

    /*
    /**********************************************************
    /* Life-cycle
    /**********************************************************
     */

    /**
     * Creates an instance with all arrays empty
     */
    public SerializerArrays() {
        // All three nulls are turned into the shared empty arrays.
        this(null, null, null);
    }

    /*
    /**********************************************************
    /* Accessors
    /**********************************************************
     */

    public boolean hasFilteredProperties() {
        // Safe without a null check, because the constructor replaces null with an empty array.
        return filteredProperties.length > 0;
    }

    public boolean hasFilters() {
        return filters.length > 0;
    }

    /**
     * Accessor for the properties needing filter lookups.
     */
    public Iterable<com.fasterxml.jackson.databind.ser.r_2> getFilteredProperties() {
        // Each call returns a new wrapper around the stored array.
        return new com.fasterxml.jackson.databind.util.d(filteredProperties);
    }

    /**
     * Accessor for the registered filters.
     */
    public Iterable<com.fasterxml.jackson.databind.ser.g_2> getFilters() {
        return new com.fasterxml.jackson.databind.util.d(filters);
    }

    /**
     * Accessor for the regular properties.
     */
    public Iterable<com.fasterxml.jackson.databind.ser.r_2> getProperties() {
        return new com.fasterxml.jackson.databind.util.d(properties);
    }

    /*
    /**********************************************************
    /* Internal construction
    /**********************************************************
     */

    /**
     * Non-chaining constructor for setting all values; null arrays become empty ones.
     */
    protected SerializerArrays(com.fasterxml.jackson.databind.ser.r_2[] properties,
                               com.fasterxml.jackson.databind.ser.r_2[] filteredProperties,
                               com.fasterxml.jackson.databind.ser.g_2[] filters) {
        // Arrays are stored by reference, not copied. Callers must not change them afterwards.
        // Null becomes a shared zero-length array.
        this.properties = (properties == null) ? NO_PROPERTIES : properties;
        this.filteredProperties = (filteredProperties == null) ? NO_PROPERTIES : filteredProperties;
        this.filters = (filters == null) ? NO_FILTERS : filters;
    }
}

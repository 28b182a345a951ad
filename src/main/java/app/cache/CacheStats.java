package app.cache;

/**
 * Statistics a DiskCache keeps beside its folder; nothing reads them yet.
 */
public class CacheStats {
}

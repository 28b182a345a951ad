package app.cache;

/**
 * What CacheManager.loadPair finds about a language pair; BaseCache.prepare takes it. No caller
 * reads anything from it.
 */
public class PairInfo {
}

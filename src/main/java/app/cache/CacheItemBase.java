package app.cache;

/**
 * Base of CacheItem; the tree calls no member of it.
 */
public abstract class CacheItemBase {
}

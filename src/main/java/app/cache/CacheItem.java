/*
 * Declares an abstract cache item type that adds no members of its own to CacheItemBase.
 */
package app.cache;

public abstract class CacheItem extends CacheItemBase {

}

/*
 * Supplies an object on demand; SingletonProvider calls get lazily and caches the result.
 */
package hilt.lifecycle;

public interface ComponentProvider {
    Object get();
}

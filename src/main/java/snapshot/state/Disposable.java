/*
 * Declares a single method, dispose, that implementers provide.
 */
package snapshot.state;

public interface Disposable {
    void dispose();
}

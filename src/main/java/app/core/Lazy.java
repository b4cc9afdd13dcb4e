/*
 * A value computed on demand; isInitialized tells whether getValue has already produced it.
 */
package app.core;

public interface Lazy<T> {
    boolean isInitialized();

    T getValue();
}

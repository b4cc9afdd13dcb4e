package app.core;

/**
 * Extends ClassCastException, so cast-failure handlers also catch it.
 */
public class TypeCastException extends ClassCastException {
    public TypeCastException(String message) {
        super(message);
    }
}

/*
 * A NullPointerException subtype with no added state or constructors.
 */
package app.core;

public class NullValueException extends NullPointerException {}

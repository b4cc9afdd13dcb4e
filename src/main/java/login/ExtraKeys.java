package login;

/**
 * Extra names of the sign-up form's result (RegisterActivity).
 */
public class ExtraKeys {
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String ACTION = "action";
}

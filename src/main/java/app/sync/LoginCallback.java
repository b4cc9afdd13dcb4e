package app.sync;

/**
 * execute runs when the action may go on (online, write done); isSkipped is told when it can't.
 * runIfOnline shows no no-connection message when isSkipped returns true.
 */
public interface LoginCallback {
    void execute();
    boolean isSkipped();
}

/*
 * Adds nothing to HistoryListFragment; all of its behavior is inherited under another name.
 */
package app.analysis;

public class AuditBase extends HistoryListFragment {
}

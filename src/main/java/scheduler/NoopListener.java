package scheduler;

/** A listener with nothing to report (PlannerActivity keeps one unused). */
public interface NoopListener {
}

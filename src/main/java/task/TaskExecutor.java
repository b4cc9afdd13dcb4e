/*
 * Extends Executor with an isIdle query for implementations to answer.
 */
package task;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor {
   boolean isIdle();
}

package unnamed;

/**
 * Control interface for a task: start, stop, clear and query its state.
 */
public interface TaskControl {

    /**
     * @return true if the task is ready, false otherwise.
     */
    boolean isReady();

    /**
     * Clears any resources or state associated with the task.
     */
    void clear();

    /**
     * Compares this task with another one.
     *
     * @param task the other task to compare.
     * @return true if this task is the same as the given task, false otherwise.
     */
    boolean isSameAs(TaskControl task);

    /**
     * Starts the task execution.
     */
    void start();

    /**
     * @return true if the task is paused, false otherwise.
     */
    boolean isPaused();

    /**
     * @return true if the task is running, false otherwise.
     */
    boolean isRunning();

    /**
     * Stops the task execution.
     */
    void stop();

    /**
     * @return true if the task has finished, false otherwise.
     */
    boolean isFinished();
}

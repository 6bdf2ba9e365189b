package ixlevel.commons.task;

/**
 * Callbacks of a Task, all on the main thread.
 */
public interface TaskListener
  {
    void onTaskStarted();

    void onTaskProgress(int progress);

    void onTaskFinished(int result);

    /**
     * Does nothing, so a listener overrides only the callbacks it needs.
     */
    class TaskListenerAdapter implements TaskListener
      {
        @Override
        public void onTaskStarted()
          {
          }

        @Override
        public void onTaskProgress(final int progress)
          {
          }

        @Override
        public void onTaskFinished(final int result)
          {
          }
      }
  }

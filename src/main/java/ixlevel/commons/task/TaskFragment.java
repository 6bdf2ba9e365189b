package ixlevel.commons.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

/**
 * Headless fragment that starts tasks for its activity. It is retained, so running tasks and their
 * progress dialog outlive a recreation of the activity. A task may be started before the fragment
 * is attached; its dialog then shows once the fragment starts.
 */
public class TaskFragment extends Fragment
  {
    private ProgressDialog progressDialog;

    @StringRes
    private int dialogTitleId;

    @StringRes
    private int dialogMessageId;

    /**
     * Number of started tasks that want the progress dialog and have not finished yet.
     */
    private int dialogTaskCount;

    public TaskFragment()
      {
      }

    @Override
    public void onCreate(final Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
      }

    @Override
    public void onStart()
      {
        super.onStart();

        maybeShowProgressDialog();
      }

    @Override
    public void onDetach()
      {
        // The dialog belongs to the activity window that goes away; onStart shows a new one.
        dismissProgressDialog();

        super.onDetach();
      }

    private void maybeShowProgressDialog()
      {
        if (progressDialog == null && dialogTaskCount > 0 && isAdded())
          {
            progressDialog = ProgressDialog.show(getActivity(),
                                                 getString(dialogTitleId),
                                                 getString(dialogMessageId),
                                                 true);
          }
      }

    private void dismissProgressDialog()
      {
        if (progressDialog != null)
          {
            progressDialog.dismiss();
            progressDialog = null;
          }
      }

    /**
     * Runs the task in the background. Tasks run one after another, in the order started.
     */
    public void startTask(final Task task)
      {
        task.execute();
      }

    /**
     * Runs the task with an indeterminate progress dialog that stays up until the task finishes.
     */
    public void startTask(final Task task, @StringRes final int titleId, @StringRes final int messageId)
      {
        // Added before execute(), because onPreExecute notifies the listeners inside execute().
        task.addListener(new TaskListener.TaskListenerAdapter()
          {
            @Override
            public void onTaskStarted()
              {
                dialogTitleId = titleId;
                dialogMessageId = messageId;
                dialogTaskCount++;
                maybeShowProgressDialog();
              }

            @Override
            public void onTaskFinished(final int result)
              {
                dialogTaskCount--;

                if (dialogTaskCount == 0)
                  {
                    dismissProgressDialog();
                  }
              }
          });

        startTask(task);
      }
  }

package ixlevel.commons.task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the background tasks. The result is an int code (0 means success). Subclasses notify
 * their listeners themselves, from onPreExecute and onPostExecute, so this class notifies none.
 */
public abstract class Task extends AsyncTask<Void, Integer, Integer>
  {
    protected final List<TaskListener> listeners = new ArrayList<>();

    /**
     * Must be called on the main thread before the task is started. A null listener is ignored.
     */
    public void addListener(final TaskListener listener)
      {
        if (listener != null)
          {
            listeners.add(listener);
          }
      }
  }

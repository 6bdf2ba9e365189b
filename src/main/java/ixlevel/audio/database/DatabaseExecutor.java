package ixlevel.audio.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes recordings to the database one after another on a single worker thread.
 */
public final class DatabaseExecutor {
    /**
     * One thread for the whole process, so writes keep their order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context appContext;

    /**
     * Called on the worker thread once the write is over, whether it succeeded or not.
     */
    public interface DatabaseUpdatedListener {
        @WorkerThread
        void onUpdated();
    }

    private DatabaseExecutor(Context appContext) {
        this.appContext = appContext;
    }

    public static DatabaseExecutor getInstance(@NonNull Context context) {
        return new DatabaseExecutor(context.getApplicationContext());
    }

    public void addRecord(@NonNull AudioRecordMetadata record) {
        addRecord(record, null);
    }

    public void addRecord(@NonNull final AudioRecordMetadata record, @Nullable final DatabaseUpdatedListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    appContext.getContentResolver().insert(BaseRecordingDatabaseProvider.CONTENT_URI,
                            record.createContentValues());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    if (listener != null) {
                        listener.onUpdated();
                    }
                }
            }
        });
    }
}

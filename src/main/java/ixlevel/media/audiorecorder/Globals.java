/*
 * Holds app-wide state in a lazily built singleton. getInstance creates it once under a class
 * lock, always from the application context. The constructor checks Play services availability and
 * uses the result for the billing helper and the ad frequency. It also sets up analytics, resolves
 * and creates the recording directory (showing toasts when the directory is unusable), and on most
 * paths initializes the recording database. The queue of background processing commands is created
 * separately, on first request.
 */
package ixlevel.media.audiorecorder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.audio.services.ProcessingCommand;
import ixlevel.database.RecordingDatabaseProvider;
import ixlevel.play.PlayStoreUtils;
import ixlevel.play.analytics.Analytics;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.serialization.GsonSerializer;
import ixlevel.serialization.persist.DirectoryCacheFactory;
import ixlevel.serialization.persist.DirectoryCacheSet;
import ixlevel.utils.Utils;
import ixlevel.utils.log.L;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.ToastManager;

public class Globals {
    /**
     * Used as the last-resort recording path. The constructor also treats a stored value equal to
     * it as not set.
     */
    public static final String DEFAULT_AUDIO_DIR = "/sdcard/";
    /**
     * Assigned only inside getInstance while holding the Globals class lock.
     */
    private static Globals instance;
    private final boolean isPlayServicesAvailable;
    public final Analytics analytics;
    public final InAppBillingHelper inAppBillingHelper;
    /**
     * Public and mutable. When built from the root directory, it ends with a separator.
     */
    public String audioFileDirPath;
    private FAnalytics fAnalytics;
    private DirectoryCacheSet<ProcessingCommand> backgroundProcessingSet;

    /**
     * Created lazily on the first call and kept under "bgp" in the app's internal files directory.
     * The check is not synchronized. Null when that folder cannot be created; the next call tries
     * again.
     */
    public DirectoryCacheSet<ProcessingCommand> getBackgroundProcessingSet(Context context) {
        if(backgroundProcessingSet == null) {
            try {
                backgroundProcessingSet = DirectoryCacheFactory.getOrCreateCache(context.getFilesDir().getAbsolutePath(), "bgp", GsonSerializer.newInstance(ProcessingCommand.class));
                // newest commands first
                backgroundProcessingSet.setSortOrder(new Comparator<ProcessingCommand>() {
                    @Override
                    public int compare(ProcessingCommand pc1, ProcessingCommand pc2) {
                        return Utils.signum(pc2.timestamp, pc1.timestamp);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return backgroundProcessingSet;
    }

    private Globals(Context context) {
        // Evaluated first, because the billing helper and getInterstitalAdsFrequency both depend
        // on it.
        isPlayServicesAvailable = PlayStoreUtils.isGooglePlayServiceAvail(context);
        fAnalytics = FAnalytics.getInstance(context);
        analytics = Analytics.getInstance(context.getApplicationContext(), true, R.xml.app_tracker);
        inAppBillingHelper = InAppBillingHelper.getInstance(context.getApplicationContext(), "YOUR_BASE64_LICENSE_PUBLIC_KEY", isPlayServicesAvailable, fAnalytics);
        audioFileDirPath = P.getRecordingDirectory(context);
        // An empty stored path, or the default path, makes the constructor derive a "recording"
        // folder under the root directory.
        if (TextUtils.isEmpty(audioFileDirPath) || audioFileDirPath.equals(DEFAULT_AUDIO_DIR)) {
            File externalDir = FileUtils.getRootDirectory(context);
            if (externalDir == null) {
                L.e("No audio directory available");
                ToastManager.getInstance().showLongToast(context, R.string.error_directory);
                audioFileDirPath = DEFAULT_AUDIO_DIR;
                // Returning here keeps the default path, so the directory checks below and
                // RecordingDatabaseProvider.init() are not reached on this path.
                return;
            } else {
                audioFileDirPath = externalDir.getAbsolutePath() + File.separator + "recording" + File.separator;
                File file = new File(audioFileDirPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (file.exists() && file.isDirectory() && file.canWrite()) {
                    // The derived path is saved only when it exists, is a directory and is
                    // writable. Otherwise the next launch derives it again.
                    P.setRecordingDirectory(context, file.getAbsolutePath());
                }
            }

        }
        // Reached for both a stored path and a newly derived one. mkdirs is a no-op when the
        // folder already exists.
        File file = new File(audioFileDirPath);
        file.mkdirs();
        if (!file.exists() || !file.isDirectory()) {
            ToastManager.getInstance().showLongToast(context, R.string.error_directory);
        }
        if (!file.canWrite()) {
            ToastManager.getInstance().showShortToast(context, R.string.cannot_write_to_directory);
        }
        RecordingDatabaseProvider.init();
    }

    public static Globals getInstance(@NonNull Context context) {
        synchronized (Globals.class) {
            if (instance == null) {
                // Storing the application context keeps the singleton from holding an Activity.
                instance = new Globals(context.getApplicationContext());
            }
            return instance;
        }
    }

    public String getWhatsappShareTempPath(@NonNull File targetFile) {
        // For example, a 1024-byte file named a.m4a gives the directory, a separator, then
        // "a.m4a1024tmp.aac". The size in the name makes the temporary path change when the file
        // changes.
        return audioFileDirPath + File.separator + targetFile.getName() + targetFile.length() + "tmp.aac";
    }

    public boolean isPlayServicesAvailable() {
        return isPlayServicesAvailable;
    }

    public FAnalytics getFAnalytics() {
        return fAnalytics;
    }

    public int getInterstitalAdsFrequency() {
        // Returns 5 with Play services and 1 without.
        return isPlayServicesAvailable ? 5 : 1;
    }
}

package ixlevel.media.audiorecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

/**
 * The app's preferences, all in the default SharedPreferences. The recording quality, channel,
 * sample rate and name keys are those of R.xml.preferences (list values are kept as strings), with
 * the same defaults. Also holds the premium status, the trial and the rating prompt.
 */
public final class P {
    private static final String KEY_RECORDING_FORMAT_AND_QUALITY = "list_preference_recording_quality";
    private static final String KEY_RECORDING_NUMBER_OF_CHANNELS = "list_preference_recording_number_of_channel";
    private static final String KEY_RECORDING_SAMPLE_RATE = "list_preference_recording_sample_rate";
    private static final String KEY_IF_ENTER_NAME = "checkbox_preference_enter_name";
    private static final String KEY_RECORDING_DIRECTORY = "recording_directory";
    private static final String KEY_RECORDING_LIST_SORT_ORDER = "recording_list_sort_order";
    private static final String KEY_FILE_LIST_SORT_ORDER = "file_list_sort_order";
    private static final String KEY_BACKGROUND_AUDIO_SOURCE = "background_audio_source";
    private static final String KEY_PREMIUM_STATUS = "premium_status";
    private static final String KEY_TRIAL_START_MILLIS = "premium_trial_start_millis";
    private static final String KEY_RECORDING_COUNT = "recording_count";
    private static final String KEY_FILTER_COUNT = "filter_count";
    private static final String KEY_IF_ASKED_FOR_RATE = "if_asked_for_rate";

    private static final long TRIAL_HOURS = 72;
    private static final long HOUR_MILLIS = 60 * 60 * 1000;
    // The rating prompt comes after this many saved recordings.
    private static final int RECORDINGS_BEFORE_RATE = 3;

    private P() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static int getListInt(Context context, String key, int defaultValue) {
        String value = prefs(context).getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private static void putListInt(Context context, String key, int value) {
        prefs(context).edit().putString(key, Integer.toString(value)).apply();
    }

    /**
     * 0 is WAV; the index runs over recording_quality_button_array.
     */
    public static int getRecordingFormatAndQuality(@NonNull Context context) {
        return getListInt(context, KEY_RECORDING_FORMAT_AND_QUALITY, 0);
    }

    public static void setRecordingFormatAndQuality(@NonNull Context context, int formatIdx) {
        putListInt(context, KEY_RECORDING_FORMAT_AND_QUALITY, formatIdx);
    }

    public static int getRecordingNumberOfChannels(@NonNull Context context) {
        return getListInt(context, KEY_RECORDING_NUMBER_OF_CHANNELS, 1);
    }

    public static void setRecordingNumberOfChannels(@NonNull Context context, int numberOfChannels) {
        putListInt(context, KEY_RECORDING_NUMBER_OF_CHANNELS, numberOfChannels);
    }

    /**
     * Until a rate is chosen, the caller's default (the device's rate) is used.
     */
    public static int getRecordingSampleRate(@NonNull Context context, int defaultSampleRate) {
        return getListInt(context, KEY_RECORDING_SAMPLE_RATE, defaultSampleRate);
    }

    public static void setRecordingSampleRate(@NonNull Context context, int sampleRate) {
        putListInt(context, KEY_RECORDING_SAMPLE_RATE, sampleRate);
    }

    public static boolean getIfEnterName(@NonNull Context context) {
        return prefs(context).getBoolean(KEY_IF_ENTER_NAME, false);
    }

    public static String getRecordingDirectory(@NonNull Context context) {
        return prefs(context).getString(KEY_RECORDING_DIRECTORY, "");
    }

    public static void setRecordingDirectory(@NonNull Context context, String directory) {
        prefs(context).edit().putString(KEY_RECORDING_DIRECTORY, directory).apply();
    }

    public static int getRecordingListSortOrder(@NonNull Context context) {
        return getInt(context, KEY_RECORDING_LIST_SORT_ORDER, 0);
    }

    public static void setRecordingListSortOrder(@NonNull Context context, int order) {
        putInt(context, KEY_RECORDING_LIST_SORT_ORDER, order);
    }

    public static int getFileListSortOrder(@NonNull Context context) {
        return getInt(context, KEY_FILE_LIST_SORT_ORDER, 0);
    }

    public static void setFileListSortOrder(@NonNull Context context, int order) {
        putInt(context, KEY_FILE_LIST_SORT_ORDER, order);
    }

    public static int getBackgroundAudioSource(@NonNull Context context) {
        return getInt(context, KEY_BACKGROUND_AUDIO_SOURCE, 0);
    }

    public static void setBackgroundAudioSource(@NonNull Context context, int source) {
        putInt(context, KEY_BACKGROUND_AUDIO_SOURCE, source);
    }

    public static void setPremiumStatus(@NonNull Context context, boolean isPremium) {
        prefs(context).edit().putBoolean(KEY_PREMIUM_STATUS, isPremium).apply();
    }

    private static boolean isPremium(Context context) {
        return prefs(context).getBoolean(KEY_PREMIUM_STATUS, false);
    }

    /**
     * Hours left of the trial, rounded up; 0 once it is over or when the clock is set before its
     * start. The trial starts at the first call.
     */
    public static long getTrialLeftHours(@NonNull Context context) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        long start = prefs.getLong(KEY_TRIAL_START_MILLIS, 0);
        if (start == 0) {
            start = now;
            prefs.edit().putLong(KEY_TRIAL_START_MILLIS, start).apply();
        }
        long leftMillis = now < start ? 0 : TRIAL_HOURS * HOUR_MILLIS - (now - start);
        return leftMillis <= 0 ? 0 : (leftMillis + HOUR_MILLIS - 1) / HOUR_MILLIS;
    }

    public static boolean ifPremiumTrialExpired(@NonNull Context context) {
        return getTrialLeftHours(context) == 0;
    }

    /**
     * Pro tools and effects are open while premium or in the trial.
     */
    public static boolean ifAllowPro(@NonNull Context context) {
        return isPremium(context) || !ifPremiumTrialExpired(context);
    }

    public static boolean ifShowAds(@NonNull Context context) {
        return !isPremium(context);
    }

    public static boolean ifShowProMark(@NonNull Context context) {
        return !isPremium(context);
    }

    public static boolean ifShowPremiumDrawerItem(@NonNull Context context) {
        return !isPremium(context);
    }

    public static boolean ifShowPremiumReminder(@NonNull Context context) {
        return !isPremium(context) && !ifPremiumTrialExpired(context);
    }

    public static synchronized void incrementRecordingCount(@NonNull Context context) {
        putInt(context, KEY_RECORDING_COUNT, getInt(context, KEY_RECORDING_COUNT, 0) + 1);
    }

    public static synchronized void incrementFilterCount(@NonNull Context context) {
        putInt(context, KEY_FILTER_COUNT, getInt(context, KEY_FILTER_COUNT, 0) + 1);
    }

    public static void setIfAskedForRate(@NonNull Context context, boolean asked) {
        prefs(context).edit().putBoolean(KEY_IF_ASKED_FOR_RATE, asked).apply();
    }

    /**
     * True once enough recordings are saved, until the user has been asked.
     */
    public static boolean ifAskForRate(@NonNull Context context) {
        return !prefs(context).getBoolean(KEY_IF_ASKED_FOR_RATE, false)
                && getInt(context, KEY_RECORDING_COUNT, 0) >= RECORDINGS_BEFORE_RATE;
    }
}

/*
 * Notification ids used with notify and cancel are all distinct, so each replaces or removes only
 * its own notification. The channel id names the channel that builders post to.
 */
package ixlevel.audio.notifications;

public class NotificationConstants {
	public static final int NOTIFICATION_PLAYBACK_ID = 101;
	public static final int NOTIFICATION_PROCESSING_ID = 102;
	public static final int NOTIFICATION_RECORDING_ID = 103;
	public static final int NOTIFICATION_BACKGROUND_PROCESSING_ID = 104;
	public static final int NOTIFICATION_BACKGROUND_PROCESSING_COMPLETED_ID = 105;
	public static final String CHANNEL_ID = "audio";
}

/*
 * Shows the background batch queue as an ongoing notification whose title, progress bar and count
 * come straight from each BatchProcessStatus the service reports. Every update builds a new
 * notification and posts it under one fixed id, so it replaces the previous one. Its
 * cancel-current and stop actions are broadcasts restricted to this app's package and carry the
 * service's action strings. Errors are not shown here.
 */
package ixlevel.audio.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ixlevel.audio.services.AudioBackgroundProcessObserver;
import ixlevel.audio.services.AudioBackgroundProcessingService;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;

/**
 * Ongoing notification of the background queue: the current output file, its progress and the
 * number of commands left, with cancel-current and stop-all actions.
 */
public class AudioBackgroundProcessingNotification implements AudioBackgroundProcessObserver{
	/**
	 * The labels and the manager are looked up once in the constructor, so each progress update
	 * only builds and posts.
	 */
	private final Context appContext;
	private final NotificationManager notificationManager;
	private final String actionCancelString;
	private final String actionStopString;

	private AudioBackgroundProcessingNotification( AudioBackgroundProcessingService service){
		appContext = service.getApplicationContext();
		actionCancelString = service.getString( ixlevel.play.R.string.button_cancel);
		actionStopString = service.getString( R.string.action_stop);
		notificationManager = (NotificationManager)service.getSystemService( Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 on; creating a channel whose id already exists
		// does not add a second one.
		if( Build.VERSION.SDK_INT >= 26){
			notificationManager.createNotificationChannel( new NotificationChannel( NotificationConstants.CHANNEL_ID,
					service.getString( R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}
	public static AudioBackgroundProcessingNotification createNotification( AudioBackgroundProcessingService service){
		return new AudioBackgroundProcessingNotification( service);
	}
	public Notification getNotification( AudioBackgroundProcessingService.BatchProcessStatus status){
		NotificationCompat.Builder builder = new NotificationCompat.Builder( appContext, NotificationConstants.CHANNEL_ID);
		builder.setSmallIcon( ixlevel.play.R.drawable.ic_stat_av_play);
		builder.setContentTitle( status.currentOutputFileName);
		// The bar shows processed bytes against total bytes, so 250 of 1000 bytes draws a
		// quarter-full bar.
		builder.setProgress( status.currentTotalBytes, status.currentProcessedBytes, false);
		// commands left, the current one included
		builder.setNumber( status.numberLeft);
		builder.setOngoing( true);

		Intent returnToMainActivityIntent = new Intent( appContext, MainActivity.class);
		// SINGLE_TOP brings back a MainActivity already on top instead of stacking a new one.
		returnToMainActivityIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setContentIntent( PendingIntent.getActivity( appContext, 0, returnToMainActivityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		// Request codes 7 and 8 keep these two PendingIntents apart from each other and from 4 to
		// 6 used by the playback notification.
		builder.addAction( ixlevel.play.R.drawable.ic_stat_av_stop, actionCancelString,
				getBroadcast( 7, AudioBackgroundProcessingService.BROADCAST_ACTION_CANCEL_CURRENT));
		builder.addAction( ixlevel.play.R.drawable.ic_stat_av_stop, actionStopString,
				getBroadcast( 8, AudioBackgroundProcessingService.BROADCAST_ACTION_STOP));
		return builder.build();
	}

	private PendingIntent getBroadcast( int requestCode, String action){
		Intent intent = new Intent( action);
		// Restricting the intent to this package keeps the broadcast inside the app.
		intent.setPackage( appContext.getPackageName());
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
		// action, so only the newest notification's action stays live.
		return PendingIntent.getBroadcast( appContext, requestCode, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public void onAudioProcessUpdate( AudioBackgroundProcessingService.BatchProcessStatus status){
		// A fixed id makes each update replace the shown notification rather than add one.
		notificationManager.notify( NotificationConstants.NOTIFICATION_BACKGROUND_PROCESSING_ID, getNotification( status));
	}

	@Override
	public void onProcessError( int errorCode){
		// The service shows the error as a toast.
	}
}

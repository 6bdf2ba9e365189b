/*
 * Shows one playing or processed file as an ongoing notification titled with that file's name and
 * showing its position and duration. The service picks one of two factories, and the choice only
 * sets the id the notification is posted under. This lets a playback notification and a processing
 * notification be shown at the same time. Each status update rebuilds the notification, and the
 * first action offered depends on whether the status is paused or stopped. The actions go back to
 * the service as package-restricted broadcasts.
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

import java.io.File;
import java.util.List;

import ixlevel.audio.services.AudioProcessObserver;
import ixlevel.audio.services.AudioProcessingService;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;
import ixlevel.utils.datetime.TimeUtils;

/**
 * Ongoing notification of the playing or processed file, with its position and play/pause and
 * stop actions.
 */
public class AudioProcessingNotification implements AudioProcessObserver{
	private final Context appContext;
	private final NotificationManager notificationManager;
	// NOTIFICATION_PLAYBACK_ID or NOTIFICATION_PROCESSING_ID, the id the service starts it with
	private final int notificationId;
	/**
	 * The title is fixed when the object is built; a later change of position in the list needs a
	 * new object.
	 */
	private final String audioFileName;
	private final String actionPauseString;
	private final String actionResumeString;
	private final String actionStopString;

	private AudioProcessingNotification( AudioProcessingService service, List<String> filePaths, int position, int notificationId){
		appContext = service.getApplicationContext();
		this.notificationId = notificationId;
		// Only the last path element is shown, for example "take1.wav" from
		// "/sdcard/rec/take1.wav"; the position must be a valid index into filePaths or get
		// throws.
		audioFileName = new File( filePaths.get( position)).getName();
		actionPauseString = service.getString( R.string.action_pause);
		actionResumeString = service.getString( R.string.action_resume);
		actionStopString = service.getString( R.string.action_stop);
		notificationManager = (NotificationManager)service.getSystemService( Context.NOTIFICATION_SERVICE);
		// Uses the same channel id as the background notification, so both show under one channel.
		if( Build.VERSION.SDK_INT >= 26){
			notificationManager.createNotificationChannel( new NotificationChannel( NotificationConstants.CHANNEL_ID,
					service.getString( R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}
	/**
	 * Both factories differ only in the id passed on, which decides which notification later
	 * updates replace.
	 */
	public static AudioProcessingNotification createPlaybackNotification( AudioProcessingService service, List<String> filePaths, int position){
		return new AudioProcessingNotification( service, filePaths, position, NotificationConstants.NOTIFICATION_PLAYBACK_ID);
	}
	public static AudioProcessingNotification createProcessingNotification( AudioProcessingService service, List<String> filePaths, int position){
		return new AudioProcessingNotification( service, filePaths, position, NotificationConstants.NOTIFICATION_PROCESSING_ID);
	}
	public Notification getNotification( AudioProcessingService.ProcessStatus status){
		NotificationCompat.Builder builder = new NotificationCompat.Builder( appContext, NotificationConstants.CHANNEL_ID);
		builder.setSmallIcon( ixlevel.play.R.drawable.ic_stat_av_play);
		builder.setContentTitle( audioFileName);
		// Position and duration are both formatted by TimeUtils.getTimeDuration and joined as
		// "position / duration".
		builder.setContentText( TimeUtils.getTimeDuration( status.position) + " / " + TimeUtils.getTimeDuration( status.duration));
		builder.setOngoing( true);

		Intent returnToMainActivityIntent = new Intent( appContext, MainActivity.class);
		returnToMainActivityIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setContentIntent( PendingIntent.getActivity( appContext, 0, returnToMainActivityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		// A paused or stopped filter offers play, which also restarts a stopped one.
		if( status.isPaused || status.isStopped){
			// Request codes 4, 5 and 6 differ from 7 and 8 used by the background queue
			// notification.
			builder.addAction( ixlevel.play.R.drawable.ic_stat_av_play, actionResumeString,
					getBroadcast( 4, AudioProcessingService.BROADCAST_ACTION_PLAY));
		}else{
			builder.addAction( ixlevel.play.R.drawable.ic_stat_av_pause, actionPauseString,
					getBroadcast( 5, AudioProcessingService.BROADCAST_ACTION_PAUSE));
		}
		// Stop is always offered, whatever the paused or stopped state.
		builder.addAction( ixlevel.play.R.drawable.ic_stat_av_stop, actionStopString,
				getBroadcast( 6, AudioProcessingService.BROADCAST_ACTION_STOP));
		return builder.build();
	}

	private PendingIntent getBroadcast( int requestCode, String action){
		// The action string decides which service command the broadcast carries; setPackage keeps
		// it inside this app.
		Intent intent = new Intent( action);
		intent.setPackage( appContext.getPackageName());
		return PendingIntent.getBroadcast( appContext, requestCode, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public void onAudioProcessUpdate( AudioProcessingService.ProcessStatus status){
		// Posting under notificationId replaces only this kind's notification and leaves the other
		// kind untouched.
		notificationManager.notify( notificationId, getNotification( status));
	}

	@Override
	public void onProcessError( int errorCode){
		// The service's clients show the error; the notification goes with the filter.
	}
}

/*
 * Builds and reposts the ongoing status-bar notification for a recording service. The title is the
 * audio file name, the text shows recording or paused plus the elapsed time, or stopped, and
 * tapping it reopens the main activity. It also carries either a pause or a resume action, plus a
 * stop action, each sent as a broadcast. The constructor reads the strings and the notification
 * manager once, and on API 26+ it registers a low-importance channel. getNotification and the
 * observer callback share one throttle counter: the callback adds to it and skips reposts, and
 * each build resets it.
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

import ixlevel.audio.recorder.AudioRecorder;
import ixlevel.audio.services.AudioRecordingObserver;
import ixlevel.audio.services.AudioRecordingService;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;
import ixlevel.utils.datetime.TimeUtils;

/**
 * Ongoing notification showing the recording status with pause/resume and stop actions.
 */
public class AudioRecordingNotification implements AudioRecordingObserver{
	/**
	 * Compared against the summed REPORT_PROGRESS_INTERVAL values, not against wall-clock time.
	 */
	private static final int NOTIFICATION_UPDATE_MIN_INTERVAL = 1000; //1 sec
	
	private final Context appContext;
	
	private final String recordingActionPauseString;
	private final String recordingActionResumeString;
	private final String recordingActionStopString;
	private final String recordingStatusStoppedString;
	private final String recordingStatusRecordingString;
	private final String recordingStatusRecordingPaused;

	/**
	 * Captured once, so the timestamp shown with the notification stays the same across every
	 * rebuild.
	 */
	private final long notificationCreationTimeMillis;
	private final String audioFileName;
	private final NotificationManager notificationManager;
	
	/**
	 * Reported time accumulated since the last build. getNotification resets it to zero, and each
	 * skipped status update grows it by one reporting interval.
	 */
	private int timeSinceLastUpdateMillis;

	private AudioRecordingNotification( AudioRecordingService service, String audioFileName){
		recordingStatusRecordingString = service.getString( R.string.status_recording);
		recordingStatusRecordingPaused = service.getString( R.string.status_paused);
		recordingStatusStoppedString = service.getString( R.string.status_stopped);
		recordingActionStopString = service.getString( R.string.action_stop);
		recordingActionResumeString = service.getString( R.string.action_resume);
		recordingActionPauseString = service.getString( R.string.action_pause);
		
		// The application context, not the service, is kept for the builder and the PendingIntents
		// created on every rebuild.
		appContext = service.getApplicationContext();
		this.audioFileName = audioFileName;
		notificationCreationTimeMillis = System.currentTimeMillis();
		
		notificationManager = (NotificationManager)service.getSystemService( Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, and notifications posted to CHANNEL_ID
		// there need the channel registered first.
		if( Build.VERSION.SDK_INT >= 26){
			notificationManager.createNotificationChannel( new NotificationChannel( NotificationConstants.CHANNEL_ID,
					service.getString( R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}
	public static AudioRecordingNotification createRecordingNotification( AudioRecordingService service, String audioFileName){
		return new AudioRecordingNotification( service, audioFileName);
	}
	public void cancel(){
		notificationManager.cancel( NotificationConstants.NOTIFICATION_RECORDING_ID);
	}
	public Notification getNotification( AudioRecordingService.RecordingStatus status){
		// Resetting here means any build restarts the throttle window, including a build the
		// service requests directly.
		timeSinceLastUpdateMillis = 0;
		NotificationCompat.Builder builder = new NotificationCompat.Builder( appContext, NotificationConstants.CHANNEL_ID);
		
		builder.setContentTitle( audioFileName);
		String recordingStatusText;
		
		//this icon will be shown in the status bar
		builder.setSmallIcon( R.drawable.ic_stat_device_access_mic);
		
		//state 2 = recording, state 3 = paused
		if( status.state == AudioRecorder.RECORDING){
			// Recording and paused states append the elapsed recording time to their label; any
			// other state shows only the stopped label.
			recordingStatusText = recordingStatusRecordingString +
					" " + TimeUtils.getTimeDuration( status.recordingTime);
			
		}else if( status.state == AudioRecorder.PAUSED){
			recordingStatusText = recordingStatusRecordingPaused + 
					" " + TimeUtils.getTimeDuration( status.recordingTime);
		}else{
			//stopped
			recordingStatusText = recordingStatusStoppedString;
		}
		
		//recording status to be shown in notification
		builder.setContentText( recordingStatusText);
		
		//Active notification
		builder.setOngoing( true);
		
		// Uses the creation time rather than the current time, so updates do not move the
		// notification's timestamp.
		builder.setWhen( notificationCreationTimeMillis);
		
		//Use this Intent to return to the Activity
		Intent returnToMainActivityIntent = new Intent( appContext, MainActivity.class);
		
		//Reuse the activity on top instead of creating a new one
		returnToMainActivityIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// FLAG_UPDATE_CURRENT keeps a single activity PendingIntent for request code 0 and
		// refreshes its contents on each rebuild.
		PendingIntent returnToMainActivityPendingIntent = PendingIntent.getActivity( appContext, 
				0, returnToMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent( returnToMainActivityPendingIntent);
		
		// This Intent carries only an action and no component, so it reaches whatever receivers
		// are registered for that action.
		Intent intent = new Intent();
		// Exactly one toggle action is added: paused shows resume, and every other state, stopped
		// included, shows pause.
		if( status.state == AudioRecorder.PAUSED){
			intent.setAction( "broadcast_recording_resume");
			// The three broadcasts use request codes 1, 2 and 0. FLAG_CANCEL_CURRENT cancels any
			// earlier matching PendingIntent before a new one is created.
			PendingIntent resumePendingIntent = PendingIntent.getBroadcast( appContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			builder.addAction( ixlevel.play.R.drawable.ic_stat_av_play, recordingActionResumeString, resumePendingIntent);
		}else{
			intent.setAction( "broadcast_recording_pause");
			PendingIntent pausePendingIntent = PendingIntent.getBroadcast( appContext, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			builder.addAction( ixlevel.play.R.drawable.ic_stat_av_pause, recordingActionPauseString, pausePendingIntent);
		}
		
		// A fresh Intent is used because the previous one already had the pause or resume action
		// set.
		intent = new Intent();
		intent.setAction( "broadcast_recording_stop");
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast( appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.addAction( ixlevel.play.R.drawable.ic_stat_av_stop, recordingActionStopString, stopPendingIntent);
		
		
		return builder.build();
	}

	@Override
	public void onRecordingStatusUpdate( AudioRecordingService.RecordingStatus status){
		// Worked example: if the interval were 250 ms, updates arriving at counts 0, 250, 500 and
		// 750 are skipped, and the fifth update posts. Right after construction the counter is 0,
		// so the first update is always skipped.
		if( timeSinceLastUpdateMillis<NOTIFICATION_UPDATE_MIN_INTERVAL ){
			timeSinceLastUpdateMillis += AudioRecordingService.REPORT_PROGRESS_INTERVAL;
			return;
		}
		// Posting under the same id replaces the existing recording notification instead of adding
		// a second one.
		notificationManager.notify( NotificationConstants.NOTIFICATION_RECORDING_ID, getNotification( status));
	}

}

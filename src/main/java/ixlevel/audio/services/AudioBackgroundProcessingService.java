/*
 * Runs queued audio processing commands one at a time in the background, and keeps a foreground
 * notification while work remains. The queue comes from Globals. Its head is the command being
 * run, and it stays there until its filter stops or fails to start. A main-thread handler polls
 * every second: each poll pushes the shared BatchProcessStatus to the registered observers and
 * calls maybeStartProcessing, which records or deletes the finished output and starts the next
 * command. Two broadcasts stop everything or cancel only the current filter, and the service stops
 * itself when its last observer is removed.
 */
package ixlevel.audio.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.DatabaseExecutor;
import ixlevel.audio.notifications.AudioBackgroundProcessingNotification;
import ixlevel.audio.notifications.NotificationConstants;
import ixlevel.audio.processing.C;
import ixlevel.audio.processing.filter.AudioFilter;
import ixlevel.media.audiorecorder.FilterUtils;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.serialization.persist.DirectoryCacheSet;
import ixlevel.utils.Utils;
import ixlevel.utils.ui.ToastManager;

public class AudioBackgroundProcessingService extends Service implements Handler.Callback {
	/**
	 * Milliseconds between progress polls; each poll schedules the next one until the queue is
	 * empty.
	 */
	private static final int REPORT_PROGRESS_INTERVAL = 1000;

	private final IBinder binder = new LocalBinder();
	private final List<AudioBackgroundProcessObserver> clients = new ArrayList<>();
	/**
	 * Pending commands in order; the head is currentCommand while it runs, so size counts it as
	 * well as the commands still waiting.
	 */
	private DirectoryCacheSet<ProcessingCommand> filterCache;
	private ProcessingCommand currentCommand;
	private AudioFilter currentFilter;
	/**
	 * Built on the main looper in onCreate, so progress polls and the starts they trigger run on
	 * the main thread.
	 */
	private Handler handler;
	private static final int MSG_REPORT_PROGRESS = 1;
	private AudioBackgroundProcessingNotification notification;

	public static final String BROADCAST_ACTION_STOP = "background_processing_broadcast_stop";
	public static final String BROADCAST_ACTION_CANCEL_CURRENT = "background_processing_broadcast_cancel_current";

	/**
	 * Registered in onCreate for the two actions above and unregistered in onDestroy; any other
	 * action is ignored.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.equals(action, BROADCAST_ACTION_STOP)) {
				stopAllProcessing();
			} else if (TextUtils.equals(action, BROADCAST_ACTION_CANCEL_CURRENT)) {
				stopCurrentFilter();
			}
		}
	};

	private boolean checkInputFiles(ProcessingCommand command) {
		// A null or empty input list fails the check.
		if (command.inputFilePaths == null || command.inputFilePaths.size() == 0) {
			return false;
		}

		for (int i = 0, n = command.inputFilePaths.size(); i < n; i++) {
			String path = command.inputFilePaths.get(i);
			// Only entries containing a path separator are checked on disk; null entries and bare
			// names pass as they are.
			if (path != null && path.contains(File.separator)) {
				if (!new File(path).exists()) {
					return false;
				}
			}
		}

		return true;
	}

	private void finishCurrentCommand() {
		currentFilter = null;
		filterCache.remove(currentCommand);
		currentCommand = null;
	}

	private void maybeRemoveNotification() {
		if (filterCache.isEmpty()) {
			stopForeground(true);
			unregisterClient(notification);
			notification = null;
		}
	}

	private void maybeRemoveProcessed(boolean deleteOutput) {
		// Acts only on a filter that has stopped, whether it finished or was cancelled; a running
		// filter, or no filter, is left alone.
		if (currentFilter == null || !currentFilter.isStopped()) {
			return;
		}

		File file = new File(currentFilter.getOutputFilePath());
		// Cancelled work passes true, so its partial output file is deleted instead of recorded.
		if (deleteOutput) {
			if (file.exists()) {
				file.delete();
			}
		} else {
			// A finished output is stored as a new record, added to the media store and counted.
			AudioRecordMetadata record = new AudioRecordMetadata();
			record.filePath = file.getAbsolutePath();
			record.fileName = file.getName();
			record.fileSizeInBytes = file.length();
			record.recordLengthInMillis = currentFilter.getOutputDurationInMillis();
			record.recordTimestampMillis = System.currentTimeMillis();
			record.recordSampleRate = currentFilter.getOutputSampleRate();
			DatabaseExecutor.getInstance(getApplicationContext()).addRecord(record);
			Utils.updateMediaStore(getApplicationContext(), new String[]{record.filePath});
			P.incrementFilterCount(getApplicationContext());
		}

		// The command leaves the queue before the emptiness check, so finishing the last command
		// takes the notification down.
		finishCurrentCommand();
		maybeRemoveNotification();
	}

	private void maybeStartNofitication() {
		if (notification == null) {
			notification = AudioBackgroundProcessingNotification.createNotification(this);
			// The foreground notification starts from the shared status object, which the polls
			// then keep updating.
			startForeground(NotificationConstants.NOTIFICATION_BACKGROUND_PROCESSING_ID, notification.getNotification(BatchProcessStatus.getInstance()));
			// As an observer the notification receives each progress update and error; it is the
			// only observer this class registers.
			registerClient(notification);
		}
	}

	private void registerClient(AudioBackgroundProcessObserver observer) {
		clients.add(observer);
	}

	private void sendProgressUpdateDelayed(long delay) {
		// The delay is in milliseconds; the message comes back through handleMessage.
		handler.sendMessageDelayed(Message.obtain(handler, MSG_REPORT_PROGRESS), delay);
	}

	private void stopAllProcessing() {
		// The current filter is stopped and its output deleted before the queue is cleared, so
		// nothing from it is recorded.
		stopCurrentFilter();
		filterCache.clear();
		maybeRemoveNotification();
	}

	private void stopCurrentFilter() {
		if (currentFilter != null && !currentFilter.isStopped()) {
			currentFilter.stop();
			// Reporting before removal lets observers see the stopped state before the command is
			// dropped and its output deleted.
			updateProcessStatus();
			maybeRemoveProcessed(true);
		}
	}

	private void unregisterClient(AudioBackgroundProcessObserver observer) {
		clients.remove(observer);

		// With the notification gone and no other observer left, the service stops itself.
		if (clients.isEmpty()) {
			stopSelf();
		}
	}

	private void updateProcessStatus() {
		// No update is sent while no filter exists, so observers keep the last values they
		// received.
		if (currentFilter == null) {
			return;
		}

		BatchProcessStatus status = BatchProcessStatus.getInstance();
		// Counts the running command too: with three commands queued and the first one running,
		// numberLeft is 3.
		status.numberLeft = filterCache.size();
		status.currentOutputFileName = currentFilter.getOutputFileName();
		status.currentTotalBytes = currentFilter.getRawInputBytes();
		status.currentProcessedBytes = currentFilter.getPositionInBytes();
		// A stopped filter whose position ends one byte short is shown as complete: a total of
		// 1000 and a position of 999 after stopping reports 1000 of 1000.
		if (status.currentProcessedBytes == status.currentTotalBytes - 1 && currentFilter.isStopped()) {
			status.currentProcessedBytes = status.currentTotalBytes;
		}
		status.isCurrentStopped = currentFilter.isStopped();
		// Every observer receives the same mutable instance.
		for (int i = 0, n = clients.size(); i < n; i++) {
			clients.get(i).onAudioProcessUpdate(status);
		}
	}

	@Nullable
	public ProcessingCommand getCurrentCommand() {
		return currentCommand;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_REPORT_PROGRESS) {
			// Once the queue is empty, pending polls are dropped and the loop ends until
			// maybeStartProcessing starts another command.
			if (filterCache.isEmpty()) {
				handler.removeMessages(MSG_REPORT_PROGRESS);
				return true;
			}

			updateProcessStatus();
			// The next poll is scheduled before maybeStartProcessing, which replaces it with an
			// immediate poll when it starts a new filter.
			sendProgressUpdateDelayed(REPORT_PROGRESS_INTERVAL);
			// Records or removes the finished output, then starts the next command.
			maybeStartProcessing();
		}
		return true;
	}

	/**
	 * Takes the next command from the queue and starts it, unless a filter is
	 * already running. Commands whose input files are missing or that fail to
	 * start are dropped and the next one is tried.
	 *
	 * @return True if a filter is running afterwards and false otherwise.
	 */
	public boolean maybeStartProcessing() {
		// Each failing command is removed before the recursive call, so the depth is bounded by
		// the queue size. A filter that ended since the last poll is recorded first, so it is not
		// run again.
		maybeRemoveProcessed(false);
		if (currentFilter != null && !currentFilter.isStopped()) {
			return true;
		} else if (!filterCache.isEmpty()) {
			// The head stays queued while it runs; finishCurrentCommand removes it.
			currentCommand = filterCache.getFirstMember();
			if (!checkInputFiles(currentCommand)) {
				finishCurrentCommand();
				return maybeStartProcessing();
			}

			try {
				// Type 1 merges all inputs. Types 2 and 3 mix the first two inputs, and type 2 is
				// also given this service. Any other type filters the first input by itself, with
				// the type passed along.
				if (currentCommand.filterType == 1) {
					currentFilter = FilterUtils.createMergeFilter(currentCommand.inputFilePaths, currentCommand.outputFilePath);
				} else if (currentCommand.filterType == 2) {
					currentFilter = FilterUtils.createMixFilter(this, currentCommand.inputFilePaths.get(0),
							currentCommand.inputFilePaths.get(1), currentCommand.outputFilePath);
				} else if (currentCommand.filterType == 3) {
					currentFilter = FilterUtils.createMixFilter(currentCommand.inputFilePaths.get(0),
							currentCommand.inputFilePaths.get(1), currentCommand.outputFilePath);
				} else {
					currentFilter = FilterUtils.createAudioFilter(currentCommand.inputFilePaths.get(0),
							currentCommand.outputFilePath, currentCommand.filterType);
				}
			} catch (IOException e) {
				// A command that fails to open is reported and dropped, and the next one is tried.
				e.printStackTrace();
				onProcessError(C.Error.IO_ERROR);
				finishCurrentCommand();
				return maybeStartProcessing();
			} catch (UnsupportedFormatException e) {
				e.printStackTrace();
				onProcessError(C.Error.FORMAT_NOT_SUPPORTED);
				finishCurrentCommand();
				return maybeStartProcessing();
			}

			if (currentFilter == null) {
				return false;
			}

			// Editor types take the whole factors array; the rest read factors[0] and factors[1],
			// so their commands need at least two factors.
			if (FilterUtils.editorFilter(currentCommand.filterType)) {
				FilterUtils.adjustAudioFilter(currentFilter, currentCommand.filterType, currentCommand.factors);
			} else {
				FilterUtils.scaleAudioFilter(currentFilter, currentCommand.filterType,
						currentCommand.factors[0], currentCommand.factors[1]);
			}

			// Started at background thread priority; the polls then read its position.
			currentFilter.start(Process.THREAD_PRIORITY_BACKGROUND);
			maybeStartNofitication();
			// Any pending poll is replaced by one sent at once, so the new file shows in the
			// status without waiting a full interval.
			handler.removeMessages(MSG_REPORT_PROGRESS);
			sendProgressUpdateDelayed(0);
			return true;
		} else {
			handler.removeMessages(MSG_REPORT_PROGRESS);
			// The queue can empty here through a command that failed to start.
			if (notification != null) {
				maybeRemoveNotification();
			}
			return false;
		}
	}

	public void maybeStopService() {
		if (clients.isEmpty()) {
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new Handler(Looper.getMainLooper(), this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_ACTION_STOP);
		intentFilter.addAction(BROADCAST_ACTION_CANCEL_CURRENT);
		registerReceiver(broadcastReceiver, intentFilter);
		// The queue must be set before maybeStartProcessing below, which reads it.
		filterCache = Globals.getInstance(this).getBackgroundProcessingSet(getApplicationContext());
		// Commands saved before the last process ended go on.
		maybeStartProcessing();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Observers are dropped first, then the receiver registered in onCreate is released.
		clients.clear();
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * The C.Error codes also show a toast. Any code is forwarded to clients.
	 */
	public void onProcessError(int errorCode) {
		switch (errorCode) {
			case C.Error.IO_ERROR:
				ToastManager.getInstance().showLongToast(this, R.string.error_io);
				break;
			case C.Error.FORMAT_NOT_SUPPORTED:
				ToastManager.getInstance().showLongToast(this, R.string.error_format_not_supported);
				break;
			case C.Error.NO_AUDIO_FOCUS:
				ToastManager.getInstance().showLongToast(this, R.string.error_audio_focus);
				break;
		}

		for (int i = 0, n = clients.size(); i < n; i++) {
			clients.get(i).onProcessError(errorCode);
		}
	}

	/**
	 * One shared instance, overwritten in place by each update; observers that keep the reference
	 * see later values, not a snapshot.
	 */
	public static class BatchProcessStatus {
		public int numberLeft;

		public String currentOutputFileName;
		/**
		 * Byte counts are ints, read from the filter's raw input size and position.
		 */
		public int currentTotalBytes;
		public int currentProcessedBytes;
		public boolean isCurrentStopped;

		private static BatchProcessStatus instance;

		private BatchProcessStatus() {

		}

		public static BatchProcessStatus getInstance() {
			if (instance == null) {
				instance = new BatchProcessStatus();
			}
			return instance;
		}
	}

	/**
	 * Lets a client in the same process that binds get the service object itself.
	 */
	public class LocalBinder extends Binder {
		public AudioBackgroundProcessingService getService() {
			return AudioBackgroundProcessingService.this;
		}
	}
}

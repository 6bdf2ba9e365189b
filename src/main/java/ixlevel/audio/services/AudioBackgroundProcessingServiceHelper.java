/*
 * Connects app screens to the background processing service and queues work for it. One
 * process-wide instance holds the application context. Screens call init, which starts and binds
 * the service, and reset, which unbinds once the last of them is done and lets the service stop if
 * it is idle. The apply methods turn their arguments into processing commands with strictly
 * increasing timestamps, add them to the queue from Globals and ask the service to start. They
 * dereference the bound service, so onServiceConnected must have run first.
 */
package ixlevel.audio.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ixlevel.media.audiorecorder.Globals;
import ixlevel.utils.assertion.Assertion;

public final class AudioBackgroundProcessingServiceHelper {
	/**
	 * Set in onServiceConnected and cleared when the service disconnects; null before the first
	 * connection.
	 */
	private AudioBackgroundProcessingService backgroundProcessingService;
	private boolean isBackgroundProcessingBound;
	/**
	 * The screens that called init and have not reset yet. The service is unbound when the last
	 * one resets.
	 */
	private int users;
	/**
	 * The queue keeps one command per timestamp, so each command is stamped later than the last.
	 */
	private long lastTimestamp;
	@NonNull
	private final Context appContext;
	private static AudioBackgroundProcessingServiceHelper instance;

	private ServiceConnection backgroundProcessingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast relies on the binder being the service's LocalBinder, as returned by its
			// onBind.
			AudioBackgroundProcessingService.LocalBinder binder = (AudioBackgroundProcessingService.LocalBinder) service;
			backgroundProcessingService = binder.getService();
			isBackgroundProcessingBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			backgroundProcessingService = null;
			isBackgroundProcessingBound = false;
		}
	};

	private AudioBackgroundProcessingServiceHelper(@NonNull Context context) {
		Assertion.checkNotNull(context);
		appContext = context.getApplicationContext();
	}

	public static AudioBackgroundProcessingServiceHelper audioBackgroundProcessingServiceHelper(@NonNull Context context) {
		// Synchronized lazy creation; the context of the first call is kept and later contexts are
		// ignored.
		synchronized (AudioBackgroundProcessingServiceHelper.class) {
			if (instance == null) {
				instance = new AudioBackgroundProcessingServiceHelper(context);
			}

			return instance;
		}
	}

	private long nextTimestamp() {
		// With lastTimestamp at 5000 and the clock at 5000, the command gets 5001; with the clock
		// at 7000 it gets 7000.
		lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
		return lastTimestamp;
	}

	private void bindBackgroundProcessingService() {
		if (!isBackgroundProcessingBound) {
			Intent backgroundProcessingServiceIntent = new Intent(appContext, AudioBackgroundProcessingService.class);
			// Bound from here on, so a reset before onServiceConnected arrives still unbinds.
			isBackgroundProcessingBound = appContext.bindService(backgroundProcessingServiceIntent,
					backgroundProcessingServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void unbindBackgroundProcessingService() {
		if (isBackgroundProcessingBound) {
			appContext.unbindService(backgroundProcessingServiceConnection);
			isBackgroundProcessingBound = false;
		}
	}

	public boolean applyAudioFilter(int filterType, ArrayList<String> inputFilePaths,
	                                String outputFilePath, float... factors) {
		ProcessingCommand command = new ProcessingCommand();
		command.filterType = filterType;
		command.inputFilePaths = inputFilePaths;
		command.outputFilePath = outputFilePath;
		command.timestamp = nextTimestamp();
		// The factors are copied, so later changes to the caller's array do not reach the queued
		// command.
		if (factors != null) {
			command.factors = new float[factors.length];
			System.arraycopy(factors, 0, command.factors, 0, factors.length);
		}

		// The non-short-circuit & still calls maybeStartProcessing when add returns false; the
		// result is true only when the command was added and a filter is running.
		return Globals.getInstance(backgroundProcessingService)
				.getBackgroundProcessingSet(appContext.getApplicationContext()).add(command)
				& backgroundProcessingService.maybeStartProcessing();
	}

	public boolean applyBatchAudioFilter(int filterType, ArrayList<ArrayList<String>> inputFilePathLists,
	                                     List<String> outputFilePaths, float... factors) {
		// outputFilePaths is read by the same index, so it must be at least as long as
		// inputFilePathLists.
		int n = inputFilePathLists.size();
		for (int i = 0; i < n; i++) {
			ProcessingCommand command = new ProcessingCommand();
			command.filterType = filterType;
			command.inputFilePaths = inputFilePathLists.get(i);
			command.outputFilePath = outputFilePaths.get(i);
			command.timestamp = nextTimestamp();
			if (factors != null) {
				command.factors = new float[factors.length];
				System.arraycopy(factors, 0, command.factors, 0, factors.length);
			}

			// The loop only queues commands; one start request follows, and the service works
			// through the rest by itself.
			Globals.getInstance(backgroundProcessingService)
					.getBackgroundProcessingSet(appContext.getApplicationContext()).add(command);
		}

		return backgroundProcessingService.maybeStartProcessing();
	}

	@NonNull
	public List<String> getCurrentProcessingPaths() {
		// Returns an empty list when not connected or when nothing runs; otherwise it returns the
		// running command's own input list.
		if (backgroundProcessingService == null) {
			return new ArrayList<>(0);
		}

		ProcessingCommand command = backgroundProcessingService.getCurrentCommand();
		if (command == null) {
			return new ArrayList<>(0);
		} else {
			return command.inputFilePaths;
		}
	}

	public void init() {
		// The service is started as well as bound, so it keeps running after the last unbind while
		// it still has work.
		users++;
		Intent backgroundProcessingServiceIntent = new Intent(appContext, AudioBackgroundProcessingService.class);
		appContext.startService(backgroundProcessingServiceIntent);
		bindBackgroundProcessingService();
	}

	/**
	 * Once the last screen resets: unbind first, then let the service stop if it has no observers
	 * left.
	 */
	public void reset() {
		// Earlier users still need the service, so only the last reset unbinds.
		if (--users > 0) {
			return;
		}

		unbindBackgroundProcessingService();

		if (backgroundProcessingService != null) {
			// maybeStopService stops the service only when it has no observers, so a batch that
			// still holds its notification goes on.
			backgroundProcessingService.maybeStopService();
		}
	}
}

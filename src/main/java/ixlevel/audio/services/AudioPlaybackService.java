/*
 * Plays one audio file at a time with a single MediaPlayer driven from a dedicated background
 * thread. The public play, pause, stop and seekTo calls only post messages, so they return at once
 * and are carried out in order on that thread by handleMessage. Observers learn of a successful
 * start through the shared PlaybackStatus object and of a failed start through ERROR_PLAY. The
 * player and the thread are created in onCreate, and the player is released when the service is
 * destroyed.
 */
package ixlevel.audio.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioPlaybackService extends Service implements Handler.Callback {
	//Messages
	private static final int MSG_PLAY = 1;
	private static final int MSG_STOP = 2;
	private static final int MSG_PAUSE = 3;
	private static final int MSG_SEEK = 4;

	/**
	 * The only error code sent to observers here; every failure to load a file maps to it.
	 */
	public static final int ERROR_PLAY = 1;

	private final IBinder binder = new LocalBinder();
	// Changed on the caller's thread while the background thread notifies.
	private final List<AudioPlaybackObserver> clients = new CopyOnWriteArrayList<>();
	private Handler handler;
	private HandlerThread backgroundThread;
	private MediaPlayer mediaPlayer;

	public void pause() {
		Message.obtain(handler, MSG_PAUSE).sendToTarget();
	}

	public void play(String filepath) {
		// The path travels in obj and is read back with toString on the background thread.
		Message.obtain(handler, MSG_PLAY, filepath).sendToTarget();
	}

	public void registerClient(AudioPlaybackObserver observer) {
		clients.add(observer);
	}

	public void seekTo(int positionInMillis) {
		// The position travels in arg1; arg2 is unused.
		Message.obtain(handler, MSG_SEEK, positionInMillis, 0).sendToTarget();
	}

	public void stop() {
		Message.obtain(handler, MSG_STOP).sendToTarget();
	}

	public void unregisterClient(AudioPlaybackObserver observer) {
		clients.remove(observer);
	}

	/**
	 * Reads the player on the background thread. It is called only after a successful start, so
	 * observers get one update per play request.
	 */
	private void updatePlaybackStatus() {
		PlaybackStatus playbackStatus = PlaybackStatus.getInstance();
		playbackStatus.isPlaying = mediaPlayer.isPlaying();
		playbackStatus.position = mediaPlayer.getCurrentPosition();
		playbackStatus.duration = mediaPlayer.getDuration();
		for (int i = 0, n = clients.size(); i < n; i++) {
			clients.get(i).onPlaybackStatusUpdate(playbackStatus);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_PLAY:
				try {
					// prepare() is synchronous, but it blocks the background thread rather than
					// the caller. A player used before takes a new source only after a reset.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(msg.obj.toString());
					mediaPlayer.prepare();
				} catch (IllegalArgumentException e) {
					// Any failure to load the file is reported and the player is left unstarted.
					e.printStackTrace();
					onPlaybackError(ERROR_PLAY);
					return true;
				} catch (SecurityException e) {
					e.printStackTrace();
					onPlaybackError(ERROR_PLAY);
					return true;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					onPlaybackError(ERROR_PLAY);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					onPlaybackError(ERROR_PLAY);
					return true;
				}

				mediaPlayer.start();
				updatePlaybackStatus();
				return true;
			case MSG_STOP:
				mediaPlayer.stop();
				return true;
			case MSG_PAUSE:
				mediaPlayer.pause();
				return true;
			case MSG_SEEK:
				mediaPlayer.seekTo(msg.arg1);
				return true;
		}
		// Unknown message codes are left unhandled.
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		backgroundThread = new HandlerThread("audio playback thread");
		backgroundThread.start();
		// The handler is bound to the new thread's looper, so every message, and with it every
		// player call, runs on that thread.
		handler = new Handler(backgroundThread.getLooper(), this);
		mediaPlayer = new MediaPlayer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clients.clear();
		// Released on the background thread, after the message it is handling.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mediaPlayer.release();
			}
		});
		// quitSafely still runs messages already due, the release posted above included, before
		// the looper ends.
		backgroundThread.getLooper().quitSafely();
	}

	public void onPlaybackError(int errorType) {
		for (int i = 0, n = clients.size(); i < n; i++) {
			clients.get(i).onPlaybackError(errorType);
		}
	}

	public class LocalBinder extends Binder {
		public AudioPlaybackService getService() {
			return AudioPlaybackService.this;
		}
	}

	/**
	 * A shared instance overwritten by each update; position and duration are the values
	 * MediaPlayer reports, in milliseconds.
	 */
	public static class PlaybackStatus {
		public boolean isPlaying;
		public int position;
		public int duration;

		private static PlaybackStatus instance;

		private PlaybackStatus() {

		}

		public static PlaybackStatus getInstance() {
			if (instance == null) {
				instance = new PlaybackStatus();
			}
			return instance;
		}
	}
}

/*
 * Receives playback status updates and error codes from the playback service.
 */
package ixlevel.audio.services;

public interface AudioPlaybackObserver {
	void onPlaybackError(int errorCode);
	void onPlaybackStatusUpdate(AudioPlaybackService.PlaybackStatus playbackStatus);
}

/*
 * Receives batch progress snapshots and error codes from the background processing service.
 */
package ixlevel.audio.services;

public interface AudioBackgroundProcessObserver {
	void onAudioProcessUpdate(AudioBackgroundProcessingService.BatchProcessStatus status);
	void onProcessError(int errorCode);
}

/*
 * Receives progress status and error codes from the audio processing service.
 */
package ixlevel.audio.services;

public interface AudioProcessObserver {
	void onAudioProcessUpdate(AudioProcessingService.ProcessStatus status);
	void onProcessError(int errorCode);
}

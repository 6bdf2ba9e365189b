/*
 * Receives the shared recording status on each recording service report.
 */
package ixlevel.audio.services;

public interface AudioRecordingObserver {
  void onRecordingStatusUpdate(AudioRecordingService.RecordingStatus status);
}

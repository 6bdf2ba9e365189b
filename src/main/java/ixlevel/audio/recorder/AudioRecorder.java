/*
 * Contract shared by the compressed and WAV recorders: lifecycle calls, progress queries and the
 * state codes INITIALIZING through ERROR (0 to 6) that getState() returns.
 */
package ixlevel.audio.recorder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface AudioRecorder {
    int INITIALIZING = 0;
    int READY = 1;
    int RECORDING = 2;
    int PAUSED = 3;
    int STOPPED = 4;
    int RELEASED = 5;
    int ERROR = 6;

    void flush();

    int getBitsPerSample();

    int getMaxAmplitude();

    int getMaxAmplitudeChannelTwo();

    String getOutputFilePath();

    long getRecordingBytes();

    long getRecordingDurationMillis();

    int getRecordingFormat();

    int getSampleRate();

    /**
     * Returns one of the constants above; State is a source-only marker for that.
     */
    @State
    int getState();

    boolean pause();

    void prepare();

    void release();

    boolean resume();

    boolean rewind(double durationToRewind);

    void setOutputFilePath(String filePath);

    void start();

    void stop();

    @Retention(RetentionPolicy.SOURCE)
    @interface State {

    }
}

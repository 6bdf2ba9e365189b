/*
 * Records audio through the platform MediaRecorder into a compressed file and reports progress
 * using the shared state codes. The AAC encoder and MPEG-4 container are set only when the
 * configured format is AUDIO_FORMAT_AAC_M4A. The expected order is getInstance, setOutputFilePath
 * while INITIALIZING, prepare (READY or ERROR), start (RECORDING), stop (STOPPED or ERROR), then
 * release. Pause, resume and rewind report false, and flush does nothing.
 */
package ixlevel.audio.recorder;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import ixlevel.utils.assertion.Assertion;

public final class AudioMediaRecorder implements AudioRecorder {
    private MediaRecorder mediaRecorder;
    private File outputFile;
    private long startTime;
    private int maxAmplitude;
    private int sampleRate;
    private int state;
    private String outputFilePath;

    private AudioMediaRecorder(int audioSource, int sampleRate, int channelCount,
                               int format, int bitRate) {
        this.sampleRate = sampleRate;
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(audioSource);
        // Output format, encoder and bitrate are applied only for the AAC/M4A code; any other
        // format code leaves them unset on the MediaRecorder.
        if (format == AudioRecorderConfig.AUDIO_FORMAT_AAC_M4A) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(bitRate);
        }
        mediaRecorder.setAudioSamplingRate(sampleRate);
        mediaRecorder.setAudioChannels(channelCount);
        // INITIALIZING is the only state in which setOutputFilePath takes effect.
        state = INITIALIZING;
    }

    public static AudioMediaRecorder getInstance(AudioRecorderConfig audioRecorderConfig) {
        return new AudioMediaRecorder(audioRecorderConfig.getRecorderAudioSource(),
                audioRecorderConfig.getRecorderSampleRateHz(),
                audioRecorderConfig.getNumberOfChannels(),
                audioRecorderConfig.getRecorderAudioFormat(),
                audioRecorderConfig.getRecorderBitrate());
    }

    @Override
    public void flush() {

    }

    @Override
    public int getBitsPerSample() {
        return 16;
    }

    @Override
    public int getMaxAmplitude() {
        // MediaRecorder reports the peak since its previous call, so each call restarts the
        // window; the value is cached for the channel-two getter.
        maxAmplitude = mediaRecorder.getMaxAmplitude();
        return maxAmplitude;
    }

    @Override
    public int getMaxAmplitudeChannelTwo() {
        // There is no separate second channel here: this is the value from the latest
        // getMaxAmplitude() call, or 0 before the first.
        return maxAmplitude;
    }

    @Override
    public String getOutputFilePath() {
        return outputFilePath;
    }

    @Override
    public long getRecordingBytes() {
        // Size of the output file on disk as written so far; needs setOutputFilePath() to have
        // created outputFile.
        return outputFile.length();
    }

    @Override
    public long getRecordingDurationMillis() {
        // Wall-clock time since start(), converted from nanoseconds: 2,500,000,000 ns elapsed
        // gives 2500 ms.
        return (System.nanoTime() - startTime) / 1000000;
    }

    @Override
    public int getRecordingFormat() {
        return AudioRecorderConfig.AUDIO_FORMAT_AAC_M4A;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean pause() {
        return false;
    }

    @Override
    public void prepare() {
        try {
            mediaRecorder.prepare();
            // Only a successful prepare leads to READY, which start() asserts.
            state = READY;
        } catch (IOException e) {
            e.printStackTrace();
            state = ERROR;
        }
    }

    @Override
    public void release() {
        // An active recording is stopped first so the file is finalized before the native recorder
        // is freed.
        if (state == RECORDING || state == PAUSED) {
            stop();
        }
        mediaRecorder.release();
        state = RELEASED;
    }

    @Override
    public boolean resume() {
        return false;
    }

    @Override
    public boolean rewind(double durationToRewind) {
        return false;
    }

    @Override
    public void setOutputFilePath(String outputFilePath) {
        // If the assertion does not halt execution, the guard below ignores the call outside
        // INITIALIZING.
        Assertion.assertTrue(state == INITIALIZING);
        if (state == INITIALIZING) {
            this.outputFilePath = outputFilePath;
            outputFile = new File(this.outputFilePath);
            mediaRecorder.setOutputFile(outputFilePath);
        }
    }

    @Override
    public void start() {
        Assertion.assertTrue(state == READY);
        mediaRecorder.start();
        startTime = System.nanoTime();
        state = RECORDING;
    }

    @Override
    public void stop() {
        // Repeated stop() calls, including the one from release(), return here without touching
        // MediaRecorder.
        if (state == STOPPED || state == RELEASED) return;
        Assertion.assertTrue(state == RECORDING || state == PAUSED);
        try {
            mediaRecorder.stop();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException e) {
            // No valid audio was written (stopped too soon, or no data captured).
            e.printStackTrace();
            state = ERROR;
            return;
        }
        state = STOPPED;
    }
}

/*
 * Captures raw PCM from AudioRecord and writes it as a WAV file. getInstanse walks the configured
 * rate list until the constructor can initialize AudioRecord, which also starts a handler thread
 * that receives a periodic notification about every 60 ms of audio. prepare() writes a 44-byte
 * header with zero sizes. start() discards one buffer of priming audio, and each notification then
 * reads a buffer, appends it, grows payloadSize and raises the peak values. State, the file and
 * payloadSize are shared with that thread under the instance monitor, which the callback, rewind()
 * and the close in stop() all take. The intended order is setOutputFilePath, prepare, start,
 * optional pause/resume/rewind, stop, release; failures log an analytics event and end in ERROR.
 */
package ixlevel.audio.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import ixlevel.analytics.firebase.FAnalytics;
import ixlevel.utils.ExceptionUtils;
import ixlevel.utils.Utils;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.log.L;
import ixlevel.utils.resource.StreamUtils;

import static ixlevel.audio.recorder.WavAudioRecorderConstants.EVENT_WAV_AUDIO_RECORDER_ERROR;
import static ixlevel.audio.recorder.WavAudioRecorderConstants.PARAM_ERROR_AUDIO_SOURCE;
import static ixlevel.audio.recorder.WavAudioRecorderConstants.PARAM_ERROR_EXCEPTION;
import static ixlevel.audio.recorder.WavAudioRecorderConstants.PARAM_ERROR_FORMAT;
import static ixlevel.audio.recorder.WavAudioRecorderConstants.PARAM_ERROR_MESSAGE;
import static ixlevel.audio.recorder.WavAudioRecorderConstants.PARAM_ERROR_NUM_OF_CHANNELS;
import static ixlevel.audio.recorder.WavAudioRecorderConstants.PARAM_ERROR_SAMPLE_RATE;

public final class WavAudioRecorder implements AudioRecorder {

    /**
     * INITIALIZING : recorder is initializing;
     * READY : recorder has been initialized, recorder not yet started
     * RECORDING : recording
     * PAUSED : recording paused
     * STOPPED: recording stopped
     * RELEASED: audio resources released
     * ERROR: error state
     */

    private static final int RECORD_BUFFER_READ_BUFFER_RATIO = 3;
    /**
     * Milliseconds of audio between position notifications, used to size periodInFrames.
     */
    public static final int TIMER_INTERVAL = 60;
    /**
     * Byte offset where PCM data begins; rewind() truncates relative to it.
     */
    private static final int WAVE_HEADER_LENGTH = 44;
    private final int sampleRate;
    private final FAnalytics fAnalytics;
    /**
     * Peaks since the last getter call; the getters reset them to 0, and only positive sample
     * values can raise them.
     */
    private short maxAmplitude = 0;
    private short maxAmplitudeChannelTwo = 0;
    /**
     * Bytes of PCM data written after the header, reset by start() and patched into the header by
     * updateRecordingSize().
     */
    private int payloadSize;
    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord
            .OnRecordPositionUpdateListener() {
        //periodic sampling callback function
        public void onPeriodicNotification(AudioRecord recorder) {
            // Locks the outer instance, the same monitor stop() holds while closing the file, so a
            // write never overlaps the close. Nothing is read while start() is still priming
            // (READY), nor after a stop or an error.
            synchronized (WavAudioRecorder.this) {
                if (WavAudioRecorder.this.state == STOPPED || WavAudioRecorder.this.state == READY
                        || WavAudioRecorder.this.state == ERROR) {
                    return;
                }
                // Data is read even while paused, so the recorder's buffer keeps being drained.
                int numOfBytes = WavAudioRecorder.this.audioRecorder.read(buffer, 0, buffer.length);
                if (WavAudioRecorder.this.state == PAUSED) {
                    // While paused the read data is dropped and only the header is rewritten with
                    // the current size.
                    updateRecordingSize();
                    return;
                }
                // Negative AudioRecord error codes are skipped without writing or counting
                // anything.
                if (WavAudioRecorder.this.state == PAUSED || WavAudioRecorder.this.state ==
                        INITIALIZING || numOfBytes == AudioRecord.ERROR_INVALID_OPERATION ||
                        numOfBytes == AudioRecord.ERROR_BAD_VALUE) {
                    return;
                }

                try {
                    randomAccessWriter.write(buffer, 0, numOfBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    L.e(this, "Error occured in updateListener");
                    WavAudioRecorder.this.onError();
                    Bundle bundle = new Bundle();
                    bundle.putString(PARAM_ERROR_EXCEPTION, ExceptionUtils.convertExceptionToString
                            (e));
                    bundle.putString(PARAM_ERROR_MESSAGE, "io exception in update listener");
                    WavAudioRecorder.this.fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR,
                            bundle);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e(this, "Error occured in updateListener");
                    WavAudioRecorder.this.onError();
                    Bundle bundle = new Bundle();
                    bundle.putString(PARAM_ERROR_EXCEPTION, ExceptionUtils.convertExceptionToString
                            (e));
                    bundle.putString(PARAM_ERROR_MESSAGE, "error in update listener");
                    WavAudioRecorder.this.fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR,
                            bundle);
                    return;
                }

                // The count grows only after a successful write, so the header never claims bytes
                // that are missing from the file.
                WavAudioRecorder.this.payloadSize += numOfBytes;

                updateMaxAmplitude(numOfBytes);
            }
        }

        private void updateMaxAmplitude(int numOfBytes) {
            short shortValue;
            if(bitsPerSample == 16) {
                // For 16-bit audio, i counts samples and steps one frame at a time; in stereo,
                // bytes i*2..i*2+1 are channel one and the next two bytes are channel two, so i=2
                // reads bytes 4-5 and 6-7.
                for (int i = 0; i < (numOfBytes /2)  ; i += numberOfChannels) {
                    shortValue =  getShort(buffer[i * 2],buffer[i * 2 + 1]);
                    if(shortValue > maxAmplitude) {
                        maxAmplitude = shortValue;
                    }
                    if(numberOfChannels == 2) {
                        shortValue = getShort(buffer[i * 2 + 2],buffer[i * 2 +3]);
                        if(shortValue > maxAmplitudeChannelTwo) {
                            maxAmplitudeChannelTwo = shortValue;
                        }
                    }
                }
            } else {
                // For 8-bit audio each byte is one sample, with channel two in the byte after
                // channel one.
                for (int i = 0; i < numOfBytes ; i +=numberOfChannels) {
                    if(buffer[i] > maxAmplitude) {
                        maxAmplitude = buffer[i];
                    }
                    if(numberOfChannels == 2) {
                        if (buffer[i+1] > maxAmplitudeChannelTwo) {
                            maxAmplitudeChannelTwo = buffer[i+1];
                        }
                    }
                }
            }
        }

        public void onMarkerReached(AudioRecord recorder) {
            // NOT USED
        }
    };

    private AudioRecord audioRecorder;
    private byte[] buffer;
    private HandlerThread handlerThread;
    /**
     * Frames between callbacks: at 44100 Hz, 44100 * 60 / 1000 = 2646.
     */
    private int periodInFrames;
    private String outputFilePath;
    private RandomAccessFile randomAccessWriter;
    /**
     * AudioRecord's internal buffer, three read buffers long; stereo 16-bit at 44100 Hz gives 2646
     * * 3 * 2 * 2 = 31752 bytes.
     */
    private int recordBufferSize;
    private int state;
    private final short numberOfChannels;
    private final short bitsPerSample;

    private WavAudioRecorder(int audioSource, int sampleRate, int channelCount, int audioFormat,
                             FAnalytics fAnalytics) {
        this.sampleRate = sampleRate;
        numberOfChannels = (short) channelCount;
        this.fAnalytics = fAnalytics;
        // Any encoding other than 16-bit PCM is treated as 8 bits per sample.
        bitsPerSample = (short) ((audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8);
        periodInFrames = sampleRate * TIMER_INTERVAL / 1000;
        recordBufferSize = periodInFrames * RECORD_BUFFER_READ_BUFFER_RATIO * numberOfChannels *
                bitsPerSample / 8;
        final int channelConfig = (channelCount == 1)? AudioFormat.CHANNEL_IN_MONO: AudioFormat.CHANNEL_IN_STEREO;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // An unsupported rate, channel or format combination leaves ERROR with no AudioRecord;
        // getInstanse then tries the next rate.
        if(minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            String s = "Requested parameter not supported by hardware: " + sampleRate + ":"
                    +channelCount +":"+audioFormat;
            L.e(s);
            state = ERROR;
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_ERROR_MESSAGE, "requested param not supported by hardware");
            bundle.putInt(PARAM_ERROR_FORMAT, audioFormat);
            bundle.putInt(PARAM_ERROR_NUM_OF_CHANNELS, channelCount);
            bundle.putInt(PARAM_ERROR_SAMPLE_RATE, sampleRate);
            bundle.putInt(PARAM_ERROR_AUDIO_SOURCE, audioSource);
            fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
            return;
        }
        if (minBufferSize == AudioRecord.ERROR) {
            L.e("Unable to query the hardware for its input properties");
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_ERROR_MESSAGE, "requested param not supported by hardware");
            bundle.putInt(PARAM_ERROR_FORMAT, audioFormat);
            bundle.putInt(PARAM_ERROR_NUM_OF_CHANNELS, channelCount);
            bundle.putInt(PARAM_ERROR_SAMPLE_RATE, sampleRate);
            bundle.putInt(PARAM_ERROR_AUDIO_SOURCE, audioSource);
            fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
            state = ERROR;
            return;
        }

        // When the platform minimum is larger, that minimum is used and the period is recomputed
        // so one read buffer is still a third of it.
        if(recordBufferSize < minBufferSize) {
            recordBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            periodInFrames = recordBufferSize / (numberOfChannels * RECORD_BUFFER_READ_BUFFER_RATIO * bitsPerSample / 8);
        }
        audioRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat,
                recordBufferSize);

        // The platform could not open the input, so the native object is freed and the instance
        // stays in ERROR.
        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            state = ERROR;
            if (audioRecorder != null) {
                audioRecorder.release();
                audioRecorder = null;
            }
            return;  // OS doesn't supports this kind of waverecorder
        }

        // The callback runs on this audio-priority thread, not the caller's thread.
        handlerThread = new HandlerThread("updateListenerThread", Process.THREAD_PRIORITY_AUDIO);
        handlerThread.start();
        audioRecorder.setRecordPositionUpdateListener(updateListener, new Handler(handlerThread
                .getLooper()));
        audioRecorder.setPositionNotificationPeriod(periodInFrames);
        // INITIALIZING marks success, which is what getInstanse checks for.
        state = INITIALIZING;
    }

    /**
     * Starts at the configured rate's index and tries it and every later rate, always with 16-bit
     * PCM. It returns the first instance reaching INITIALIZING; otherwise it returns the last
     * attempt, which is in ERROR.
     */
    public static WavAudioRecorder getInstanse(AudioRecorderConfig config, FAnalytics fAnalytics) {
        int[] allSampleRates = config.getRecorderAllSampleRateHz();
        int startingRateIndex;
        for (startingRateIndex = 0; startingRateIndex < allSampleRates.length; startingRateIndex++) {
            if(allSampleRates[startingRateIndex] == config.getRecorderSampleRateHz()) {
                break;
            }
        }

        WavAudioRecorder wavAudioRecorder;
        do {
            wavAudioRecorder = new WavAudioRecorder(config.getRecorderAudioSource(),
                    allSampleRates[startingRateIndex],
                    config.getNumberOfChannels(),
                    AudioFormat.ENCODING_PCM_16BIT,
                    fAnalytics);
            if (wavAudioRecorder.getState() == AudioRecorder.INITIALIZING) {
                break;
            }
        } while (++startingRateIndex < allSampleRates.length);
        return wavAudioRecorder;
    }

    private short getShort(byte lowByte, byte highByte) {
        // Assembles a little-endian 16-bit sample; masking the low byte stops sign extension, so
        // low 0x34 and high 0x12 give 0x1234.
        return (short) ((highByte << 8) | (lowByte & 0xff));
    }

    /**
     * ERROR is set before release(), so release() skips stopping and deleting the file and only
     * frees AudioRecord and the thread. The output file, if open, is closed here and kept.
     */
    private void onError() {
        String s = "state before error " +state;
        L.e(this, s);
        state = ERROR;
        release();
        StreamUtils.closeQuietly(randomAccessWriter);
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_ERROR_MESSAGE, s);
        fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
    }

    private void updateRecordingSize() {
        try {
            // RandomAccessFile writes big-endian, so values are byte-reversed to match WAV's
            // little-endian fields; the RIFF size is 36 plus the data, for example 1036 for 1000
            // data bytes.
            randomAccessWriter.seek(4); // Write size to RIFF header
            randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
            randomAccessWriter.seek(40); // Write size to Subchunk2Size field
            randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
            // Moves back to the end so the next append follows the last data rather than
            // overwriting the header.
            randomAccessWriter.seek(randomAccessWriter.length());
        } catch(IOException e) {
            e.printStackTrace();
            onError();
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_ERROR_EXCEPTION, ExceptionUtils.convertExceptionToString(e));
            bundle.putString(PARAM_ERROR_MESSAGE, "io exception in update recording size");
            fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
        }
    }

    public void flush() {
        if(state == ERROR) {
            return;
        }
        try {
            // Forces written audio to storage; needs prepare() to have opened the file.
            randomAccessWriter.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_ERROR_EXCEPTION, ExceptionUtils.convertExceptionToString(e));
            bundle.putString(PARAM_ERROR_MESSAGE, "flush error");
            fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
        }
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    /**
     * Returns the peak since the previous call and starts a new window; outside RECORDING it
     * reports 0 and leaves the stored peak untouched.
     */
    public int getMaxAmplitude() {
        if (state == RECORDING) {
            int result = maxAmplitude;
            maxAmplitude = 0;
            return result;
        } else {
            return 0;
        }
    }

    public int getMaxAmplitudeChannelTwo() {
        if (state == RECORDING) {
            int result = maxAmplitudeChannelTwo;
            maxAmplitudeChannelTwo = 0;
            return result;
        } else {
            return 0;
        }
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    @Override
    public long getRecordingBytes() {
        return payloadSize;
    }

    @Override
    public long getRecordingDurationMillis() {
        return payloadSize * 1000L / numberOfChannels / sampleRate / (bitsPerSample / 8);
    }

    @Override
    public int getRecordingFormat() {
        return AudioRecorderConfig.AUDIO_FORMAT_PCM_WAV;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Only the state changes: capture continues and the callback discards data until resume().
     */
    public boolean pause() {
        if(state == ERROR) {
            return false;
        }
        Assertion.assertTrue((state == RECORDING || state == PAUSED ), "illegal state "+ state);
        state = PAUSED;
        return true;
    }

    public void prepare() {
        Assertion.assertTrue(state == INITIALIZING);
        // Runs only with a path set and an initialized AudioRecord; otherwise the else branch ends
        // in ERROR and release.
        if (state == INITIALIZING && audioRecorder.getState() == AudioRecord.STATE_INITIALIZED && outputFilePath != null) {
            try {
                // "rw" creates the file if missing; setLength(0) then discards any old content.
                randomAccessWriter = new RandomAccessFile(outputFilePath, "rw");
                randomAccessWriter.setLength(0); // Set file length to 0, to prevent
                // unexpected behavior in case the file already existed
                randomAccessWriter.writeBytes("RIFF");
                randomAccessWriter.writeInt(0); // Final file size not known yet, write 0
                randomAccessWriter.writeBytes("WAVE");
                randomAccessWriter.writeBytes("fmt ");
                randomAccessWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for
                // PCM
                randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for
                // PCM
                randomAccessWriter.writeShort(Short.reverseBytes(numberOfChannels));// Number of channels, 1 for mono, 2 for stereo
                randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
                // For example, 44100 Hz stereo 16-bit gives 176400 bytes per second.
                randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate *numberOfChannels*bitsPerSample/8)); // Byte rate, (SampleRate*NumberOfChannels*bitsPerSample)/8
                randomAccessWriter.writeShort(Short.reverseBytes((short) (numberOfChannels * bitsPerSample/8))); // Block align, (NumberOfChannels*bitsPerSample)/8
                randomAccessWriter.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
                randomAccessWriter.writeBytes("data");
                randomAccessWriter.writeInt(0); // Data chunk size not known yet, write 0
            } catch(IOException e) {
                e.printStackTrace();
                onError();
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_ERROR_EXCEPTION, ExceptionUtils.convertExceptionToString(e));
                bundle.putString(PARAM_ERROR_MESSAGE, "error in prepare");
                fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
                return;
            }
            // One read buffer equals one notification period: 31752 / 3 = 10584 bytes, or 2646
            // stereo 16-bit frames.
            buffer = new byte[ recordBufferSize / RECORD_BUFFER_READ_BUFFER_RATIO ];
            state = READY;
        } else {
            String s = "prepare() method called on illegal state " + state + ":" + audioRecorder.getState() +
                    ":" + outputFilePath;
            L.e(this, s);
            onError();
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_ERROR_MESSAGE, s);
            fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
        }
    }

    /**
     * A READY recorder was prepared but never started, so its header-only file is closed and
     * deleted. An active one is stopped and its file kept, and in ERROR no file handling happens
     * here.
     */
    public void release() {
        if (state == RECORDING
                || state == PAUSED) {
            stop();
        } else {
            if(state == READY) {
                try {
                    randomAccessWriter.close(); // Remove prepared file
                } catch ( IOException e ) {
                    L.e(this, "I/O exception occured while closing output file");
                    Bundle bundle = new Bundle();
                    bundle.putString(PARAM_ERROR_EXCEPTION, ExceptionUtils
                            .convertExceptionToString(e));
                    bundle.putString(PARAM_ERROR_MESSAGE, "I/O exception occured while closing " +
                            "output file");
                    fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
                }
                (new File(outputFilePath)).delete();
            }
        }

        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }

        if (handlerThread != null) {
            // quitSafely, available from API 18, lets already queued callbacks run before the
            // thread ends.
            if (Utils.SDK_INT >= 18) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
    }

    /**
     * Clears the path, closes the output file and returns to INITIALIZING so setOutputFilePath()
     * and prepare() can run again. payloadSize is reset later by start().
     */
    public void reset() {
        if(state == ERROR) {
            return;
        }
        outputFilePath = null;
        // Capture is stopped only if the platform still reports it running, so a later start() can
        // begin again.
        if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecorder.stop();
        }
        state  = INITIALIZING;
        StreamUtils.closeQuietly(randomAccessWriter);
    }

    public boolean resume() {
        if(state == ERROR) {
            return false;
        }
        Assertion.assertTrue((state == RECORDING || state == PAUSED ), "illegal state "+ state);
        state = RECORDING;
        return true;
    }

    /**
     * Truncates the recording so that durationToRewind seconds of audio remain, rounded down to
     * whole frames and capped at the current data. For 0.5 s at stereo 16-bit 44100 Hz: 0.5 * 2 *
     * 2 * 44100 = 88200 bytes, already a multiple of the 4-byte frame. It holds the callback's
     * monitor, so no append or header patch runs between the cut and the new header.
     */
    public synchronized boolean rewind(double durationToRewind) {
        int noOfBytesPerFrame = numberOfChannels*(bitsPerSample / 8);
        // The double product is truncated to bytes, then rounded down to whole frames: 0.0003 s at
        // stereo 16-bit 8000 Hz gives 9.6, then 9, then 8 bytes.
        int noOfBytesToRewind = (int) (durationToRewind * bitsPerSample / 8.0 * numberOfChannels * sampleRate) / noOfBytesPerFrame * noOfBytesPerFrame;
        if(noOfBytesToRewind > payloadSize) {
            noOfBytesToRewind = payloadSize;
        }
        try {
            // The file is cut to the header plus the kept data, then the header sizes are
            // rewritten and the write position moves to the new end.
            randomAccessWriter.setLength(noOfBytesToRewind + WAVE_HEADER_LENGTH);
            payloadSize = noOfBytesToRewind;
            updateRecordingSize();
        } catch(IOException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_ERROR_MESSAGE, "error rewind");
            bundle.putString(PARAM_ERROR_EXCEPTION,
                    ExceptionUtils.convertExceptionToString(e));
            return false;
        }

        return true;
    }

    /**
     * The path is only stored here; prepare() opens the file.
     */
    public void setOutputFilePath(String outputFilePath) {
        Assertion.assertTrue(state == INITIALIZING);
        if (state == INITIALIZING) {
            this.outputFilePath = outputFilePath;
        }
    }

    public void start() {
        Assertion.assertTrue(state ==  READY);
        if (state == READY) {
            // The count restarts so durations and header sizes cover only this recording.
            payloadSize = 0;

            audioRecorder.startRecording();

            int numberOfBytes = 0;

            // Blocks until one buffer's worth has been read. These first samples are never written
            // to the file. A read error (the microphone busy or gone) ends in ERROR.
            while(numberOfBytes < buffer.length) {
                final int read = audioRecorder.read(buffer, 0 , buffer.length);
                if (read < 0) {
                    onError();
                    return;
                }
                numberOfBytes += read;
            }
            state = RECORDING;
        } else {
            L.e(this, "start() called on illegal state");
            onError();
        }

    }

    public void stop() {
        // Stopping twice, or after an error, is a no-op, which lets release() call stop() without
        // checking.
        if((state == STOPPED ) || (state == ERROR ) ) {
            return;
        }
        Assertion.assertTrue((state == RECORDING || state == PAUSED ), "illegal state "+ state);

        if (state == RECORDING || state == PAUSED) {
            // AudioRecord stops before the lock is taken. The header is then finalized and the
            // file closed under the callback's monitor, and the callback sees STOPPED (or ERROR)
            // afterwards and returns.
            audioRecorder.stop();
            synchronized (this) {
                try {
                    updateRecordingSize();
                    randomAccessWriter.close();
                } catch ( IOException e ) {
                    L.e(this, "I/O exception occured while closing output file");
                    onError();
                    Bundle bundle = new Bundle();
                    bundle.putString(PARAM_ERROR_EXCEPTION, ExceptionUtils
                            .convertExceptionToString(e));
                    bundle.putString(PARAM_ERROR_MESSAGE, "I/O exception occured while closing " +
                            "output file");
                    fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
                }
                // A failed header update or close has left ERROR, which stays.
                if (state != ERROR) {
                    state = STOPPED;
                }
            }
        } else {
            L.e(this, "stop() called on illegal state");
            onError();
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_ERROR_MESSAGE, "stop() called on illegal state");
            fAnalytics.logEvent(EVENT_WAV_AUDIO_RECORDER_ERROR, bundle);
        }
    }
}

package ixlevel.audio.processing.processors;

import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.utils.AudioFloatConverter;
import ixlevel.audio.source.DecodingAudioInput;
import ixlevel.audio.source.RandomAccessFileInputStream;
import ixlevel.audio.source.RawAudioFileInput;
import ixlevel.audio.source.RawAudioInput;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.log.L;

/**
 * 
 * <h3> Dispatches audio to the AudioProcessors</h3>
 *
 */
public final class AudioDispatcher implements Runnable, RawAudioInput.Listener {
	/**
	 * Buffer size in samples, used when no size is given. 2048 samples of 16 bits need 4096 bytes.
	 */
	private static final int DEFAULT_AUDIO_BUFFER_SIZE = 2048;
	private static final int NO_END_BYTE_POSITION = -1;

	/**
	 * Converts the audio byte buffers to floats that can be used in the
	 * processor chain.
	 */
	private final AudioFloatConverter converter;

	/**
	 * The buffer definitions.
	 */
	private int byteOverlap, floatOverlap;
	private int byteStepSize, floatStepSize;

	/**
	 * Position of the next sample to process in bytes
	 */
	private int bytePosition;

	/**
	 * The audio buffers.
	 */
	private byte[] audioByteBuffer;
	private float[] audioFloatBuffer;

	/**
	 * The input audio stream.
	 */
	private RawAudioInput audioInputStream;

	private final List<String> audioInputFilePathList;

	private int audioInputFileIndex;

	/**
	 * Payload bytes of the files after the first, since the position runs over all the files.
	 */
	private int laterInputBytes;

	/**
	 * The input format
	 */
	private AudioMediaFormat inputRawAudioFormat;

	/**
	 * The chunk of audio that is handed to the processors.
	 */
	private final AudioChunk audioChunk;

	/**
	 * Contains the AudioProcessors which are executed on every audio chunk.
	 */
	private final List<AudioProcessor> audioProcessors;

	/**
	 * If true the current thread is stopped as soon as possible.
	 */
	private volatile boolean stopped;

	/**
	 * If true the current thread is paused as soon as possible.
	 */
	private volatile boolean paused;

	/**
	 * True once the dispatcher has started running.
	 */
	private volatile boolean started;

	/**
	 * If not 0 the thread will seek to this position in milliseconds.
	 */
	private volatile long seekToMs;

	/**
	 * Byte position after which no more data is read.
	 * 
	 * NO_END_BYTE_POSITION if there is no end position.
	 */
	private volatile int endBytePosition = NO_END_BYTE_POSITION;

	/**
	 * If there is an IO exception the audio dispatcher stops and the exception
	 * is stored in this field.
	 */
	private volatile Exception exception;

	/**
	 * The thread priority of the thread.
	 */
	private volatile int threadPriority;

	/**
	 * Create a new dispatcher from an asset file descriptor.
	 * 
	 * @param assetFileDescriptor The descriptor to read data from.
	 * @param audioBufferSize The size of the buffer defines how much samples
	 *            are processed in one step. Common values are 1024,2048.
	 * @param bufferOverlap How much consecutive buffers overlap (in samples).
	 *            Half of the AudioBufferSize is common (512, 1024) for an FFT.
	 * @throws UnsupportedFormatException 
	 */
	private AudioDispatcher(final AssetFileDescriptor assetFileDescriptor,
			final int audioBufferSize, final int bufferOverlap)
			throws IOException, UnsupportedFormatException {
		audioInputFilePathList = new ArrayList<String>();
		this.audioInputStream = new DecodingAudioInput(assetFileDescriptor);
		audioProcessors = new ArrayList<AudioProcessor>();
		inputRawAudioFormat = this.audioInputStream.getMediaFormat();
		// A stream that reports no format cannot be converted, so construction closes it and fails
		// here.
		if(inputRawAudioFormat==null){
			this.audioInputStream.close();
			throw new UnsupportedFormatException(
					"Format not supported! Please contact us to see if we can add it.");
		}
		// The converter is chosen once from the first input's format and is reused for every later
		// file in the list.
		converter = AudioFloatConverter.getConverter(inputRawAudioFormat);
		audioChunk = new AudioChunk();
		init(audioBufferSize, bufferOverlap);
	}

	/**
	 * Create a new dispatcher from a list of files.
	 * 
	 * @param audioFilePathList
	 *            The paths of the files to read data from.
	 * @param audioBufferSize
	 *            The size of the buffer defines how much samples are processed
	 *            in one step. Common values are 1024,2048.
	 * @param bufferOverlap
	 *            How much consecutive buffers overlap (in samples). Half of the
	 *            AudioBufferSize is common (512, 1024) for an FFT.
	 * @throws UnsupportedFormatException
	 */
	private AudioDispatcher(final List<String> audioFilePathList,
			final int audioBufferSize, final int bufferOverlap)
			throws IOException, UnsupportedFormatException {
		Assertion.assertTrue(
				audioFilePathList != null && !audioFilePathList.isEmpty());

		audioInputFilePathList = new ArrayList<String>();
		audioInputFilePathList.addAll(audioFilePathList);
		// audioInputFileIndex is still 0 here. It is advanced below so that updateAudioInputStream
		// continues with the second path.
		final String path = audioFilePathList.get(audioInputFileIndex);
		this.audioInputStream = openAudioInput(path);
		audioInputFileIndex++;
		audioProcessors = new ArrayList<AudioProcessor>();
		inputRawAudioFormat = this.audioInputStream.getMediaFormat();
		if(inputRawAudioFormat==null){
			this.audioInputStream.close();
			throw new UnsupportedFormatException(
					"Format not supported! Please contact us to see if we can add it.");
		}
		converter = AudioFloatConverter.getConverter(inputRawAudioFormat);
		audioChunk = new AudioChunk();
		init(audioBufferSize, bufferOverlap);
		for (int i = 1; i < audioInputFilePathList.size(); i++) {
			final RawAudioInput laterInput = openAudioInput(audioInputFilePathList.get(i));
			laterInputBytes += laterInput.getMediaFormat().payloadSizeInBytes;
			laterInput.close();
		}
	}

	/**
	 * The suffix check ignores case. Paths ending in "wav" are read raw and all others go through
	 * the decoder.
	 */
	private static RawAudioInput openAudioInput(final String path)
			throws IOException, UnsupportedFormatException {
		if (path.toLowerCase().endsWith("wav")) {
			return new RawAudioFileInput(new RandomAccessFileInputStream(path));
		}
		return new DecodingAudioInput(path);
	}

	/**
	 * When finished release all resources.
	 */
	private void finish() {
		for (final AudioProcessor processor : audioProcessors) {
			processor.finish();
		}
		audioInputStream.close();
	}

	/**
	 * Reads data from the asset file descriptor and sends it to the
	 * AudioProcessors.
	 * 
	 * @param assetFileDescriptor
	 *            the asset file descriptor
	 * @return a newly constructed AudioDispatcher
	 * @throws IOException
	 * @throws UnsupportedFormatException
	 */
	public static AudioDispatcher fromAssetFileDescriptor(
			@NonNull final AssetFileDescriptor assetFileDescriptor)
			throws IOException, UnsupportedFormatException {
		return new AudioDispatcher(assetFileDescriptor,
				DEFAULT_AUDIO_BUFFER_SIZE, 0);
	}

	/**
	 * Reads data from the audio file and sends it as floats to the audio
	 * processors.
	 * 
	 * @param audioFile The audio file
	 *            .
	 * @return A newly constructed AudioDispatcher.
	 * @throws IOException 
	 * @throws UnsupportedFormatException 
	 */
	public static AudioDispatcher fromFile(final File audioFile)
			throws IOException, UnsupportedFormatException {
		final int audioBufferSize = DEFAULT_AUDIO_BUFFER_SIZE;
		final int bufferOverlap = 0;
		return fromFile(audioFile, audioBufferSize, bufferOverlap);
	}

	/**
	 * Reads data from the audio file and sends it as floats to the audio
	 * processors.
	 * 
	 * @param audioFile
	 *            The audio file
	 * @param bufferOverlap
	 *            How much consecutive buffers overlap (in samples).
	 * @return A newly constructed AudioDispatcher.
	 * @throws UnsupportedFormatException 
	 * @throws IOException 
	 */
	public static AudioDispatcher fromFile(final File audioFile,
			final int bufferOverlap) throws IOException, UnsupportedFormatException {
		final int audioBufferSize = DEFAULT_AUDIO_BUFFER_SIZE;
		return fromFile(audioFile, audioBufferSize, bufferOverlap);
	}

	/**
	 * Reads data from the audio file and sends it as floats to the audio
	 * processors.
	 * 
	 * @param audioFile
	 *            The audio file
	 * @param audioBufferSize
	 *            The size of the buffer defines how much samples are processed
	 *            in one step. Common values are 1024,2048.
	 * @param bufferOverlap
	 *            How much consecutive buffers overlap (in samples). Half of the
	 *            AudioBufferSize is common (512, 1024) for an FFT.
	 * @return A newly constructed AudioDispatcher.
	 * @throws UnsupportedFormatException 
	 * @throws IOException 
	 */
	public static AudioDispatcher fromFile(final File audioFile,
			final int audioBufferSize, final int bufferOverlap)
			throws IOException, UnsupportedFormatException {
		final List<String> audioFilePathList = new ArrayList<String>(1);
		audioFilePathList.add(audioFile.getAbsolutePath());
		return fromFilePathList(audioFilePathList, audioBufferSize,
				bufferOverlap);
	}

	/**
	 * Reads data from the audio files and converts them to a float
	 * array. The floats are stored in audio chunks and sent to the
	 * AudioProcessors.
	 * 
	 * @param audioFilePathList
	 *            The absolute path of the audio files which are played
	 *            sequentially.
	 * @return A newly constructed AudioDispatcher.
	 * @throws UnsupportedFormatException 
	 * @throws IOException 
	 */
	public static AudioDispatcher fromFilePathList(
			final List<String> audioFilePathList) throws IOException, UnsupportedFormatException {
		final int audioBufferSize = DEFAULT_AUDIO_BUFFER_SIZE;
		final int bufferOverlap = 0;
		return fromFilePathList(audioFilePathList, audioBufferSize,
				bufferOverlap);
	}

	/**
	 * Reads data from the audio files and converts them to a float
	 * array. The floats are stored in audio chunks and sent to the
	 * AudioProcessors.
	 * 
	 * @param audioFilePathList
	 *            The absolute path of the audio files which are played
	 *            sequentially.
	 * @param audioBufferSize
	 *            The size of the buffer defines how much samples are processed
	 *            in one step. Common values are 1024,2048.
	 * @param bufferOverlap
	 *            How much consecutive buffers overlap (in samples). Half of the
	 *            AudioBufferSize is common (512, 1024) for an FFT.
	 * @return A newly constructed AudioDispatcher.
	 * @throws UnsupportedFormatException 
	 * @throws IOException 
	 */
	public static AudioDispatcher fromFilePathList(
			final List<String> audioFilePathList, final int audioBufferSize,
			final int bufferOverlap) throws IOException, UnsupportedFormatException {
		return new AudioDispatcher(audioFilePathList, audioBufferSize,
				bufferOverlap);
	}

	/**
	 * Returns -1 when no end position is set. Otherwise the result can be zero or negative once
	 * bytePosition has reached the end.
	 */
	private int getRemainingBytes() {
		if (endBytePosition == NO_END_BYTE_POSITION) {
			return -1; // can not determine end position
		} else {
			return endBytePosition - bytePosition;
		}
	}

	/**
	 * Initialize the buffers and fields.
	 * 
	 * @param audioBufferSize
	 * @param bufferOverlap
	 */
	private void init(final int audioBufferSize, final int bufferOverlap) {
		// Registering as listener routes input format changes to onAudioFormatChanged and from
		// there to the processors.
		this.audioInputStream.setListener(this);
		audioFloatBuffer = new float[audioBufferSize];
		floatOverlap = bufferOverlap;
		floatStepSize = audioFloatBuffer.length - floatOverlap;

		// Byte sizes follow bitsPerSample. For example, 2048 floats at 16 bits give 4096 bytes,
		// and an overlap of 1024 floats gives 2048 bytes.
		audioByteBuffer = new byte[audioFloatBuffer.length
				* inputRawAudioFormat.bitsPerSample / 8];
		byteOverlap = floatOverlap * inputRawAudioFormat.bitsPerSample / 8;
		byteStepSize = floatStepSize * inputRawAudioFormat.bitsPerSample / 8;

		// The chunk shares these arrays rather than copying them, so every processor sees and can
		// modify the same samples.
		audioChunk.audioSamples = audioFloatBuffer;
		audioChunk.audioSampleBytes = audioByteBuffer;
		stopped = false;
		started = false;
		bytePosition = 0;
	}

	/**
	 * If needed pauses the current thread. Return true if the dispatcher is
	 * running and not stopped.
	 * 
	 * @return True if the dispatcher is not stopped.
	 */
	private boolean maybePause() {
		// Polls every 300 ms. stop() clears paused, so a stopped dispatcher also leaves this loop.
		while (paused) {
			SystemClock.sleep(300);
		}
		return !stopped;
	}

	/**
	 * Processes the current AudioChunk with the AudioProcessors.
	 * 
	 * @return true if a processor asked to stop dispatching, false otherwise.
	 */
	private boolean process() {
		// A stopped dispatcher returns false here. Callers detect the stop through the stopped
		// flag, not through this result.
		if (!maybePause()) {
			return false;
		}

		for (final AudioProcessor audioProcessor : audioProcessors) {
			if (audioProcessor.process(audioChunk)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates and send a first buffer to the AudioProcessors. Can handle the
	 * case where less bytes are available then the size of the audio buffer.
	 * 
	 * @return The number of bytes read from the stream.
	 * @throws IOException
	 * @throws UnsupportedFormatException 
	 */
	private int processFirstBuffer() throws IOException, UnsupportedFormatException {
		int bytesRead = 0;
		audioChunk.audioSamples = audioFloatBuffer;
		int currentBufferSizeInBytes = audioByteBuffer.length;
		int remainingBytes = getRemainingBytes();
		// Reads are capped at the end position when it falls inside one buffer. A zero or negative
		// remainder reads nothing and ends dispatching.
		if (remainingBytes != -1 && remainingBytes <= audioByteBuffer.length) {
			currentBufferSizeInBytes = remainingBytes;
		}

		while (bytesRead < currentBufferSizeInBytes) {
			final int read = audioInputStream.read(audioByteBuffer, bytesRead,
					currentBufferSizeInBytes - bytesRead);
			if (read != -1) {
				bytesRead += read;
			} else if (audioInputFileIndex < audioInputFilePathList.size()) {
				updateAudioInputStream();
			} else {
				break;
			}
		}
		// The first chunk is processed here, and then the next chunk is prepared by slideBuffer.
		// The returned count therefore belongs to that next chunk, which run processes.
		if (bytesRead > 0 && !stopped) {
			converter.toFloatArray(audioByteBuffer, audioFloatBuffer,
					bytesRead / (inputRawAudioFormat.bitsPerSample / 8));
			audioChunk.numberOfAudioSamples = bytesRead
					/ (inputRawAudioFormat.bitsPerSample / 8);

			process();
			bytePosition += bytesRead;
			bytesRead = slideBuffer();
		}
		return bytesRead;
	}

	/**
	 * Slide the buffer. Replace discarded samples with new ones from the stream.
	 * @throws UnsupportedFormatException 
	 */
	private int slideBuffer() throws IOException, UnsupportedFormatException {
		int bytesRead = 0;
		// The overlap must be smaller than the buffer, otherwise the step size would be zero or
		// negative.
		Assertion.assertTrue(floatOverlap < audioFloatBuffer.length, floatOverlap
				+ ":" + audioFloatBuffer.length);
		// Shift the audio information using array copy since it is faster than
		// manual loops.
		System.arraycopy(audioFloatBuffer, floatStepSize, audioFloatBuffer, 0,
				floatOverlap);

		if (!stopped) {
			int currentBufferSizeInBytes = byteStepSize;
			int remainingBytes = getRemainingBytes();
			if (remainingBytes == -1 || remainingBytes > byteStepSize) {
				currentBufferSizeInBytes = byteStepSize;
			} else {
				currentBufferSizeInBytes = remainingBytes;
			}
			// Fill the buffer with new bytes.
			while (bytesRead < currentBufferSizeInBytes) {
				final int read = audioInputStream.read(audioByteBuffer,
						byteOverlap + bytesRead,
						currentBufferSizeInBytes - bytesRead);
				if (read != -1) {
					bytesRead += read;
				} else if (audioInputFileIndex < audioInputFilePathList.size()) {
					updateAudioInputStream();
				} else {
					break;
				}
			}
			// Convert the bytes to floats.
			converter
					.toFloatArray(audioByteBuffer, byteOverlap,
							audioFloatBuffer, floatOverlap, bytesRead
									/ (inputRawAudioFormat.bitsPerSample / 8));
			// Counts only the newly read samples, not the overlap carried over from the previous
			// chunk.
			audioChunk.numberOfAudioSamples = bytesRead
					/ (inputRawAudioFormat.bitsPerSample / 8);
			return bytesRead;
		} else {
			// -1 ends the run loop, which continues only while bytesRead > 0.
			return -1;
		}
	}

	/**
	 * Update the input stream from the _list of files_ that needs to be played.
	 * After the update reading and processing can resume.
	 * @throws UnsupportedFormatException 
	 */
	private void updateAudioInputStream() throws IOException, UnsupportedFormatException {
		audioInputStream = openAudioInput(audioInputFilePathList.get(audioInputFileIndex));
		// The stored exception is cleared because the new file starts fresh.
		exception = null;
		audioInputFileIndex++;
		audioInputStream.getMediaFormat();
	}

	/**
	 * Add an AudioProcessor to the chain of processors.
	 * 
	 * @param audioProcessor The AudioProcessor to add.
	 */
	public void addAudioProcessor(final AudioProcessor audioProcessor) {
		audioProcessors.add(audioProcessor);
		L.d(this, "Added an audioprocessor: " + audioProcessor.toString());
	}

	/**
	 * Returns the exception (if any) that was thrown to stop the current
	 * dispatcher. If no exception occurred null is returned.
	 * 
	 * @return null or the exception that stopped the dispatcher.
	 */
	public Exception getException() {
		return exception;
	}

	
	public int getInputBitsPerSample(){
		return inputRawAudioFormat.bitsPerSample;
	}
	
	public int getInputChannelCount(){
		return inputRawAudioFormat.numberOfChannels;
	}
	
	public int getInputDurationInMillis(){
		if (inputRawAudioFormat.durationMillis != AudioMediaFormat.UNKNOWN) {
			return (int) inputRawAudioFormat.durationMillis;
		}else if(inputRawAudioFormat.payloadSizeInBytes != AudioMediaFormat.UNKNOWN
				&& inputRawAudioFormat.sampleRate != AudioMediaFormat.UNKNOWN
				&& inputRawAudioFormat.numberOfChannels != AudioMediaFormat.UNKNOWN
				&& inputRawAudioFormat.bitsPerSample != AudioMediaFormat.UNKNOWN){
			// Falls back to payload size divided by bytes per second. With 2 channels at
			// 44100 Hz and 16 bits, 1,764,000 bytes report 10000 ms.
			return (int) (inputRawAudioFormat.payloadSizeInBytes * 1000L
					/ (inputRawAudioFormat.numberOfChannels * inputRawAudioFormat.sampleRate
							* inputRawAudioFormat.bitsPerSample / 8));
		}else{
			return -1;
		}
	}
	
	public AudioMediaFormat getInputRawAudioFormat() {
		return inputRawAudioFormat;
	}
	
	public int getInputSampleRate(){
		return inputRawAudioFormat.sampleRate;
	}

	/**
	 * Get the payload duration of the first writing or encoding processor.
	 * 
	 * @return the output duration in milliseconds, or -1 if there is no
	 *         writing or encoding processor.
	 */
	public int getOutputDurationInMillis() {
		// Only the first writing or encoding processor in chain order counts.
		for (final AudioProcessor processor : audioProcessors) {
			if (processor instanceof WavWriteProcessor) {
				return ((WavWriteProcessor) processor).getPayloadDurationMillis();
			}else if (processor instanceof EncodeProcessor) {
				return ((EncodeProcessor) processor).getPayloadDurationMillis();
			}
		}

		return -1;
	}
	
	public int getOutputSampleRate() {
		return inputRawAudioFormat.sampleRate;
	}
	
	/**
	 * Get the current position in bytes
	 * 
	 * @return the current position in bytes( The position of the next sample
	 *         which will be converted to a {@link AudioChunk} object)
	 */
	public int getPositionInBytes() {
		return bytePosition;
	}
	
	/**
	 * Get the current position / seconds passed in the stream.
	 * 
	 * @return the current position in milliseconds.
	 */
	public int getPositionInMillis() {
		// We do not know the end and/or bitrate of the input stream.
		if (inputRawAudioFormat.sampleRate == AudioMediaFormat.UNKNOWN
				|| inputRawAudioFormat.numberOfChannels == AudioMediaFormat.UNKNOWN
				|| inputRawAudioFormat.bitsPerSample == AudioMediaFormat.UNKNOWN) {
			return -1;
		}
		// Guard against a division by zero.
		Assertion.assertTrue(inputRawAudioFormat.numberOfChannels != 0
				&& inputRawAudioFormat.sampleRate != 0
				&& inputRawAudioFormat.bitsPerSample != 0,
				"inputRawAudioFormat: "
						+ inputRawAudioFormat.numberOfChannels + ":"
						+ inputRawAudioFormat.sampleRate + ":"
						+ inputRawAudioFormat.bitsPerSample);

		// bytes * 1000 / (bytes / second) = millisecond
		return (int) (bytePosition * 1000L
				/ (inputRawAudioFormat.numberOfChannels
						* inputRawAudioFormat.sampleRate
						* inputRawAudioFormat.bitsPerSample / 8));
	}

	/**
	 * Obtain the number of bytes the input stream or file consists of
	 * (uncompressed).
	 * 
	 * @return the number of bytes the input streams or files consist of. -1 if
	 *         it cannot be determined.
	 */
	public int getRawInputBytes() {
		return inputRawAudioFormat.payloadSizeInBytes + laterInputBytes;
	}
	
	public boolean isPaused(){
		return paused;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isStopped(){
		return stopped;
	}
	
	/**
	 * Notify audio processors of an format change and fire
	 * {@link AudioProcessor#onAudioFormatChanged(AudioMediaFormat)}. The
	 * {@link AudioProcessor}s can do their setup here.
	 */
	@Override
	public void onAudioFormatChanged() {
		try {
			// The format is re-read before notifying processors, so they receive the new format.
			// An IOException here is only printed and dispatching goes on.
			inputRawAudioFormat = audioInputStream.getMediaFormat();
			for (final AudioProcessor audioProcessor : audioProcessors) {
				audioProcessor.onAudioFormatChanged(inputRawAudioFormat);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pause playing.
	 */
	public void pause() {
		// Pause and resume are ignored after stop, so a stopped dispatcher cannot be paused again.
		if (stopped) {
			return;
		}
		paused = true;
	}
	
	/**
	 * Continue playing after pause.
	 */
	public void resume() {
		if (stopped) {
			return;
		}
		paused = false;
	}

	@Override
	public void run() {
		// Set the thread priority
		android.os.Process.setThreadPriority(threadPriority);
		started = true;
		try {
			// A seek asked before the run takes effect before the first buffer.
			if (seekToMs != 0) {
				bytePosition = audioInputStream.seekTo(seekToMs);
				seekToMs = 0;
			}
			int bytesRead = processFirstBuffer();
			while (bytesRead > 0 && !stopped) {
				audioChunk.audioSamples = audioFloatBuffer;
				// firstSampleBytePosition is taken before bytePosition advances, so it marks the
				// start of the chunk being processed.
				audioChunk.firstSampleBytePosition = bytePosition;
				if (this.process()) {
					break;
				}
				bytePosition += bytesRead;

				// 0 means no seek is pending, so a seek to 0 ms cannot be requested through this
				// field. After a seek the position comes from the stream, and the buffer is
				// refilled whole without overlap.
				if (seekToMs != 0) {
					bytePosition = audioInputStream.seekTo(seekToMs);
					seekToMs = 0;
					bytesRead = processFirstBuffer();
				} else {
					bytesRead = slideBuffer();
				}
			}
			// The stream is ended before a call to {@link #stop()}.
			// Stop if needed.
			if (!stopped) {
				stop();
			}
			finish();
		} catch (IOException e) {
			L.e(this, "Error while reading data from audio stream.");
			// The IOException is kept for getException, and processors are still finished.
			exception = e;
			stop();
			finish();
		} catch (UnsupportedFormatException e) {
			L.e(this, "Format not supported");
			// A format error on a later file stops and finishes as an IOException does, then leaves
			// run as an unchecked exception.
			stop();
			finish();
			throw new RuntimeException(e.getMessage()+"; Format not supported",e);
		}
	}

	/**
	 * Seek to a certain percentage of the input.
	 * 
	 * @param percentage
	 *            An Integer between 0 and 100 the seek to the desired position.
	 */
	public void seek(int percentage) {
		final int audioDurationMiliSeconds = getInputDurationInMillis();
		// Integer math multiplies before dividing. For example, 200000 ms at 25 percent gives
		// 50000 ms.
		seekToMs = audioDurationMiliSeconds * percentage / 100;
	}

	/**
	 * Seek to a position in the stream.
	 * 
	 * @param seekToMs
	 *            the new position in milliseconds.
	 */
	public void seekToMs(long seekToMs) {
		this.seekToMs = seekToMs;
	}

	public void setBufferSize(final int bufferSize) {
		if (bufferSize == audioFloatBuffer.length) {
			return; // nothing to do, buffer already set
		}

		// Adjust the float buffer
		audioFloatBuffer = new float[bufferSize];
		floatStepSize = audioFloatBuffer.length - floatOverlap;

		// Adjust byte buffer
		Assertion.assertTrue(inputRawAudioFormat != null);
		audioByteBuffer = new byte[audioFloatBuffer.length
				* inputRawAudioFormat.bitsPerSample / 8];
		byteStepSize = floatStepSize * inputRawAudioFormat.bitsPerSample / 8;
	}

	/**
	 * Specifies that the processing stops at a position of the input.
	 * 
	 * @param positionMs
	 *            The end position in milliseconds.
	 */
	public void setEndPositionMillis(final long positionMs) {
		// Milliseconds become bytes. For example, 1000 ms of stereo 44100 Hz 16-bit audio is
		// 176400 bytes.
		this.endBytePosition = (int) (positionMs
				* inputRawAudioFormat.numberOfChannels
				* inputRawAudioFormat.sampleRate
				* inputRawAudioFormat.bitsPerSample / 8 / 1000);
		// Make sure the endBytePosition does not exceed the input size.
		if (endBytePosition >= getRawInputBytes()) {
			endBytePosition = getRawInputBytes();
		}
	}

	/**
	 * Adjusts the float overlap of the audio chunks. Can be handy if you want
	 * to process "sample per sample" instead of chunks.
	 * 
	 * @param floatOverlap
	 */
	public void setFloatOverlap(final int floatOverlap) {
		if (this.floatOverlap == floatOverlap) {
			return; // Nothing to do. The float overlap is already set to the
					// correct value.
		}
		// An overlap of buffer length minus 1 gives a step of one sample per chunk.
		this.floatOverlap = floatOverlap;
		floatStepSize = audioFloatBuffer.length - this.floatOverlap;

		// Adjust byte buffer
		Assertion.assertTrue(inputRawAudioFormat != null);
		byteOverlap = this.floatOverlap * inputRawAudioFormat.bitsPerSample / 8;
		byteStepSize = floatStepSize * inputRawAudioFormat.bitsPerSample / 8;
	}

	/**
	 * Sets the priority of the Thread. Should be called before the dispatcher
	 * is run.
	 * 
	 * @param priority
	 *            The new priority.
	 * @see android.os.Process#setThreadPriority(int)
	 */
	public void setThreadPriority(final int priority) {
		threadPriority = priority;
	}

	/**
	 * Stops dispatching audio data.
	 */
	public void stop() {
		// paused is cleared even when already stopped, so a thread waiting in maybePause always
		// wakes.
		paused = false;
		if (stopped) {
			return;
		}
		stopped = true;
	}
}

/*
 * Base for file-based audio effects. It holds a dispatcher, the output settings and a worker
 * thread, all of which subclass constructors fill in. Helpers append overshoot protection, a
 * playback processor and a save-to-file processor to the dispatcher. Status queries and seek,
 * pause, resume and stop calls are forwarded to the dispatcher. Subclasses must assign
 * audioDispatcher before calling any helper and assign audioThread before start is called.
 */
package ixlevel.audio.processing.filter;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.processing.C;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.AudioProcessor;
import ixlevel.audio.processing.processors.EncodeProcessor;
import ixlevel.audio.processing.processors.OvershootProtectionProcessor;
import ixlevel.audio.processing.processors.PlaybackProcessor;
import ixlevel.audio.processing.processors.WavWriteProcessor;

public abstract class AudioFilter {
	/**
	 * Stays null until a subclass constructor assigns it; every forwarding method dereferences it.
	 */
	protected AudioDispatcher audioDispatcher;
	protected final boolean playbackEnabled;
	protected final String outputFileName;
	protected final String outputFilePath;
	protected final boolean saveToFileEnabled;

	/**
	 * A Java Thread can be started only once, so start works once per filter instance.
	 */
	protected Thread audioThread;

	/**
	 * Playback-only form with saving off and a null output path.
	 */
	AudioFilter( boolean playbackEnabled){
		this( playbackEnabled, false, null);
	}

	AudioFilter( boolean playbackEnabled,
			boolean saveToFileEnabled,
			String outputFilePath){

		this.playbackEnabled = playbackEnabled;
		this.saveToFileEnabled = saveToFileEnabled;
		this.outputFilePath = outputFilePath;
		if( outputFilePath != null){
			// Takes the last path segment, e.g. "/sdcard/rec/out.wav" gives "out.wav". A null path
			// leaves the name null.
			outputFileName =  new File( outputFilePath).getName();
		}else{
			outputFileName = null;
		}

	}
	
	protected void enableOvershootProtection(){
	    OvershootProtectionProcessor overshootProtectionProcessor  = new OvershootProtectionProcessor();
	    audioDispatcher.addAudioProcessor( overshootProtectionProcessor);
	}

	@Nullable
	public Exception getException(){
		return audioDispatcher.getException();
	}
	public int getInputBitsPerSample(){
		return audioDispatcher.getInputBitsPerSample();
	}
	public int getInputChannelCount(){
		return audioDispatcher.getInputChannelCount();
	}

	public int getInputDurationInMillis() {
		return audioDispatcher.getInputDurationInMillis();
	}
	public int getInputSampleRate(){
		return audioDispatcher.getInputSampleRate();
	}

	public int getOutputDurationInMillis() {
		return audioDispatcher.getOutputDurationInMillis();
	}
	public String getOutputFileName(){
		return outputFileName;
	}
	public String getOutputFilePath() {
		return outputFilePath;
	}
	public int getOutputSampleRate() {
		return audioDispatcher.getOutputSampleRate();
	}
	public int getPositionInBytes() {
		return audioDispatcher.getPositionInBytes();
	}

	public int getPositionInMillis() {
		return audioDispatcher.getPositionInMillis();
	}
	public int getRawInputBytes() {
		return audioDispatcher.getRawInputBytes();
	}

	public boolean isPaused() {
		return audioDispatcher.isPaused();
	}
	public boolean isPreview() {
		// Example: playback on and saving off gives true; playback and saving both on gives false.
		return playbackEnabled && !saveToFileEnabled;
	}
	public boolean isStarted() {
		return audioDispatcher.isStarted();
	}
	public boolean isStopped() {
		return audioDispatcher.isStopped();
	}

	protected void maybeEnablePlayback(){
		if( playbackEnabled){
	        // Playback is configured from the decoded input's raw format.
	        PlaybackProcessor playbackProcessor  = new PlaybackProcessor( audioDispatcher.getInputRawAudioFormat() );
	        audioDispatcher.addAudioProcessor( playbackProcessor);
		}
	}

	protected void maybeEnableSaveToFile() throws IOException{
		// With no format given, output is written as WAV.
		maybeEnableSaveToFile( C.EncodingFormats.ENCODING_PCM_WAV);
	}


	protected void maybeEnableSaveToFile( int encodingFormat) throws IOException{
		// Returns without doing anything when saving is off, which is why outputFilePath may be
		// null in that case.
		if( !saveToFileEnabled ) return;

		AudioProcessor saveToFileProcessor;

		switch (encodingFormat) {
			// All four AAC variants go to the encoder, which receives the chosen format code.
			case C.EncodingFormats.ENCODING_FORMAT_AAC_ELD_MP4:
			case C.EncodingFormats.ENCODING_FORMAT_AAC_HE_MP4:
			case C.EncodingFormats.ENCODING_FORMAT_AAC_LC_ADTS:
			case C.EncodingFormats.ENCODING_FORMAT_AAC_LC_MP4:
				saveToFileProcessor = new EncodeProcessor(
						outputFilePath, encodingFormat,
						audioDispatcher.getInputRawAudioFormat());
				break;
			case C.EncodingFormats.ENCODING_PCM_WAV_MONO:
				saveToFileProcessor = new WavWriteProcessor(
						outputFilePath,
						audioDispatcher.getInputRawAudioFormat(), (short) 1);
				break;
			case C.EncodingFormats.ENCODING_PCM_WAV:
			// Unknown format codes fall through to the same WAV writer used for ENCODING_PCM_WAV.
			default:
				saveToFileProcessor = new WavWriteProcessor(
						outputFilePath,
						audioDispatcher.getInputRawAudioFormat());
				break;
		}

		// Appended after every processor added so far.
		audioDispatcher.addAudioProcessor( saveToFileProcessor);
	}

	public void pause(){
		audioDispatcher.pause();
	}

	public void resume(){
		audioDispatcher.resume();
	}

	public void seek( int percentage){
		audioDispatcher.seek( percentage);
	}
	
	public void seekToMs( long timeInMillis){
		audioDispatcher.seekToMs( timeInMillis);
	}

	public void setEndPosition( long endPositionInMillis){
		audioDispatcher.setEndPositionMillis( endPositionInMillis);
	}

	public void start(int priority){
		// The priority is set on the dispatcher before the thread starts.
		audioDispatcher.setThreadPriority( priority);
		audioThread.start();
	}

	public void stop(){
		audioDispatcher.stop();
	}

}

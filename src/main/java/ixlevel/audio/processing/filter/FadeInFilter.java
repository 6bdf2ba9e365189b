package ixlevel.audio.processing.filter;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.FadeInProcessor;

/**
 * Processor chain in order: fade-in, overshoot protection, then optional playback and file output.
 */
public final class FadeInFilter extends AudioFilter {	
	private FadeInProcessor fadeProcessor;
	
	/**
	 * Constructor creates a new FadeInFilter 
	 * for the given input audio file
	 * @param input - the path to the input audio file
	 * @throws IOException
	 * @throws UnsupportedFormatException
	 */
	private FadeInFilter( @NonNull String input, 
						boolean playbackEnabled, 
						boolean saveToFileEnabled, 
						String outputFilePath) throws IOException, UnsupportedFormatException {
		super(playbackEnabled, saveToFileEnabled, outputFilePath);

        audioDispatcher = AudioDispatcher.fromFile( new File( input));

        // Created without fade settings; they are applied through setFadeParams.
        fadeProcessor = new FadeInProcessor();
        audioDispatcher.addAudioProcessor( fadeProcessor);

        //Overshoot protection follows the effect processor
        enableOvershootProtection();
        
        // Added last so that playback and the saved file receive the faded signal.
        maybeEnablePlayback();
        maybeEnableSaveToFile();

		audioThread = new Thread( audioDispatcher);        
    }
			
	/**
	 * Preview defaults: playback on, nothing saved.
	 */
	public static FadeInFilter createFilter( @NonNull String input) throws IOException, UnsupportedFormatException{
		return createFilter( input, true, false, null);
	}

	public static FadeInFilter createFilter( @NonNull String input, 
				boolean playbackEnabled,
				boolean saveToFileEnabled, 
				String outputFilePath) throws IOException, UnsupportedFormatException{
		return new FadeInFilter( input, 
				playbackEnabled, saveToFileEnabled, outputFilePath);
	}
	
	/**
	 * Argument order differs from FadeOutFilter.setFadeParams, where total duration comes first.
	 */
	public void setFadeParams( int timeMillis, int sampleRate,
	        int channelCount, int bitsPerSample) {
		fadeProcessor.setFadeParams( timeMillis, sampleRate, 
		        channelCount, bitsPerSample);
	}
	
}

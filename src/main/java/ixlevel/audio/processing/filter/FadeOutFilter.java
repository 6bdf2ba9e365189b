package ixlevel.audio.processing.filter;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.FadeOutProcessor;

/**
 * Processor chain in order: fade-out, overshoot protection, then optional playback and file
 * output.
 */
public final class FadeOutFilter extends AudioFilter {	
	private FadeOutProcessor fadeProcessor;
	
	/**
	 * Constructor creates a new FadeOutFilter 
	 * for the given input audio file
	 * @param input - the path to the input audio file
	 * @throws IOException
	 * @throws UnsupportedFormatException
	 */
	private FadeOutFilter( @NonNull String input, 
						boolean playbackEnabled, 
						boolean saveToFileEnabled, 
						String outputFilePath) throws IOException, UnsupportedFormatException {
		
		super(playbackEnabled, saveToFileEnabled, outputFilePath);
        audioDispatcher = AudioDispatcher.fromFile( new File( input));

        // Created without fade settings; they are applied through setFadeParams.
        fadeProcessor = new FadeOutProcessor();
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
	public static FadeOutFilter createFilter( @NonNull String input) throws IOException, UnsupportedFormatException{
		return createFilter( input, true, false, null);
	}

	public static FadeOutFilter createFilter( @NonNull String input, 
				boolean playbackEnabled,
				boolean saveToFileEnabled, 
				String outputFilePath) throws IOException, UnsupportedFormatException{
		return new FadeOutFilter( input, 
				playbackEnabled, saveToFileEnabled, outputFilePath);
	}
	
	/**
	 * Here total duration is the first argument, unlike in FadeInFilter.setFadeParams, which
	 * takes none.
	 */
	public void setFadeParams( int durationMillis, int timeMillis,
	        int sampleRate, int channelCount,
	        int bitsPerSample) {
		fadeProcessor.setFadeParams( durationMillis, timeMillis,
		        sampleRate, channelCount, 
		        bitsPerSample);
	}
	
}

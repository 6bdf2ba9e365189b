/*
 * Runs an alien-wah effect over a single decoded input file. The dispatcher reads the file, the
 * effect processor is added, then overshoot protection, then optional playback and an optional WAV
 * writer. The constructor only creates the worker thread; AudioFilter.start runs it.
 */
package ixlevel.audio.processing.filter;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AlienWahProcessor;
import ixlevel.audio.processing.processors.AudioDispatcher;

public final class AlienWahFilter extends AudioFilter {
	
	private AlienWahProcessor alienWahProcessor;
	
	/**
	 * Constructor creates a new AlienWahFilter 
	 * for the given input audio file
	 * @param input - the path to the input audio file
	 * @throws IOException
	 * @throws UnsupportedFormatException
	 */
	private AlienWahFilter( @NonNull String input,
							boolean playbackEnabled,
							boolean saveToFileEnabled,
							String outputFilePath) throws IOException, UnsupportedFormatException {
		// The base constructor records the playback and save settings that maybeEnablePlayback and
		// maybeEnableSaveToFile read afterwards.
		super(playbackEnabled, saveToFileEnabled, outputFilePath);
        audioDispatcher = AudioDispatcher.fromFile( new File(input));

        alienWahProcessor = new AlienWahProcessor( 0.6f, 0.0f, 20);
        // Added before protection, playback and saving, as the comment below requires.
        audioDispatcher.addAudioProcessor( alienWahProcessor);

        //Overshoot protection follows the effect processor
        enableOvershootProtection();
        
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        
		// The dispatcher serves as the thread's Runnable, and the thread is not started here.
		audioThread = new Thread( audioDispatcher);
    }
	
	public static AlienWahFilter createFilter( @NonNull String input) throws IOException, UnsupportedFormatException{
		// Preview defaults: playback on, no file saved, and no output path.
		return createFilter( input, true, false, null);
	}

	public static AlienWahFilter createFilter( @NonNull String input, 
					boolean playbackEnabled,
					boolean saveToFileEnabled,
					String outputFilePath) throws IOException, UnsupportedFormatException{
		return new AlienWahFilter( input, playbackEnabled, saveToFileEnabled, outputFilePath);
	}
	
	/**
	 * Forwards new parameters to the processor already in the chain, so they can change after
	 * construction.
	 */
	public void setParams( int sampleRate, float feedback){
		alienWahProcessor.setParams( sampleRate, feedback);	
	}
	
}

/*
 * Applies dynamic-range compression to a single decoded input file. The chain is the compressor,
 * then overshoot protection, then optional playback and an optional WAV writer. The worker thread
 * is created here and started later through AudioFilter.start.
 */
package ixlevel.audio.processing.filter;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.CompressorProcessor;

public final class CompressorFilter extends AudioFilter {	
	private CompressorProcessor compressorProcessor;
			
	/**
	 * Constructor creates a new CompressorFilter 
	 * for the given input audio file
	 * @param input - the path to the input audio file
	 * @throws IOException
	 * @throws UnsupportedFormatException
	 */
	private CompressorFilter( @NonNull String input, 
						boolean playbackEnabled, 
						boolean saveToFileEnabled, 
						String outputFilePath) throws IOException, UnsupportedFormatException {
		super(playbackEnabled, saveToFileEnabled, outputFilePath);

        audioDispatcher = AudioDispatcher.fromFile( new File(input));

        // Created through the processor's static factory rather than a constructor.
        compressorProcessor = CompressorProcessor.compressorProcessor();
        // Added before protection, playback and saving, as the comment below requires.
        audioDispatcher.addAudioProcessor( compressorProcessor);

        // Overshoot protection follows the effect processor
        enableOvershootProtection();
        
        maybeEnablePlayback();
        maybeEnableSaveToFile();
		// The dispatcher is the thread's Runnable, and the thread is created but not started.
		audioThread = new Thread( audioDispatcher);        

    }
	
	public static CompressorFilter createFilter( @NonNull String input) throws IOException, UnsupportedFormatException{
		// Preview defaults: playback on, no file saved, and no output path.
		return createFilter( input, true, false, null);
	}

	public static CompressorFilter createFilter( @NonNull String input, 
					boolean playbackEnabled, 
					boolean saveToFileEnabled, 
					String outputFilePath) throws IOException, UnsupportedFormatException{
		return new CompressorFilter( input, playbackEnabled, saveToFileEnabled, outputFilePath);
	}
	
	/**
	 * Forwards the sample rate and channel count to the compressor that is already in the chain.
	 */
	public void setCompressorParams( int sampleRate, int numOfChannels){
		compressorProcessor.setParams( sampleRate, numOfChannels);	
	}
	
}

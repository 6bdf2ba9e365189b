/*
 * Adds an echo to a single decoded input file. The echo length and decay are fixed at construction
 * and can be changed later. The chain is the echo, then overshoot protection, then optional
 * playback and an optional WAV writer. Unlike the other effect filters shown, this class is not
 * final.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.EchoProcessor;

public class EchoFilter extends AudioFilter {	
	private EchoProcessor echoProcessor;
			
	/**
	 * Constructor creates a new EchoFilter 
	 * for the given input audio file
	 * @param input - the path to the input audio file
	 * @throws IOException
	 * @throws UnsupportedFormatException
	 */
	private EchoFilter( String input, double echoLength, double decay, 
			boolean playbackEnabled) throws IOException, UnsupportedFormatException {
		// Playback-only form: saving off and a null output path.
		this( input, echoLength, decay, playbackEnabled, false, null);
	}
	
	private EchoFilter( String input, double echoLength, double decay, 
						boolean playbackEnabled, 
						boolean saveToFileEnabled, 
						String outputFilePath) throws IOException, UnsupportedFormatException {
		super(playbackEnabled, saveToFileEnabled, outputFilePath);

        audioDispatcher = AudioDispatcher.fromFile( new File(input));

        // The echo processor needs the input sample rate, so the dispatcher must be created before
        // it.
        echoProcessor = new EchoProcessor( echoLength, decay, audioDispatcher.getInputRawAudioFormat().sampleRate);
        // Added before protection, playback and saving, as the comment below requires.
        audioDispatcher.addAudioProcessor( echoProcessor);

        //Overshoot protection follows the effect processor
        enableOvershootProtection();
        
        maybeEnablePlayback();
        maybeEnableSaveToFile();

		// The worker thread is created but not started until start is called.
		audioThread = new Thread( audioDispatcher);        
    }
	
	public static EchoFilter createFilter( String input, double echoLength, double decay) throws IOException, UnsupportedFormatException{
		// Preview defaults with the given echo settings: playback on and nothing saved.
		return createFilter( input, echoLength, decay, true, false, null);
	}

	public static EchoFilter createFilter( String input, double echoLength, double decay, 
					boolean playbackEnabled, 
					boolean saveToFileEnabled, 
					String outputFilePath) throws IOException, UnsupportedFormatException{
		return new EchoFilter( input, echoLength, decay, 
				playbackEnabled, saveToFileEnabled, outputFilePath);
	}
		
	/**
	 * Changes the decay on the running processor.
	 */
	public void setDecay( double decay){
		echoProcessor.setDecay( decay);
	}
	
	/**
	 * Changes the echo length on the running processor.
	 */
	public void setEchoLength( double echoLength){
		echoProcessor.setEchoLength( echoLength);
	}
}

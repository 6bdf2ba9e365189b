/*
 * Mixes a second audio source into the stream decoded from a main file. The two constructor
 * families differ only in how the second source is supplied: as a file path or as a
 * DecodingAudioInput. Both pass the main file's sample size, signedness and byte order to the mix
 * processor. The chain is the mixer, then overshoot protection, then optional playback and an
 * optional WAV writer, run later on the worker thread.
 */
package ixlevel.audio.processing.filter;

import java.io.File;
import java.io.IOException;

import ixlevel.audio.AudioMediaFormat;
import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;
import ixlevel.audio.processing.processors.MixProcessor;
import ixlevel.audio.source.DecodingAudioInput;

public class MixFilter extends AudioFilter {	
	private MixProcessor mixProcessor;
			
	/**
	 * Constructor creates a new MixFilter 
	 * mixing a second audio file into the main one
	 * @param mainFilePath - the path to the main audio-file
	 * @param mixFilePath - the path to the input file to be mixed in
	 * @throws IOException
	 * @throws UnsupportedFormatException
	 */
	private MixFilter( String mainFilePath, String mixFilePath, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
		// Playback-only form: saving off and a null output path.
		this( mainFilePath, mixFilePath, playbackEnabled, false, null);
	}

	private MixFilter( String mainFilePath, String mixFilePath, boolean playbackEnabled, 
						boolean saveToFileEnabled, 
						String outputFilePath) throws IOException, UnsupportedFormatException {
		super(playbackEnabled, saveToFileEnabled, outputFilePath);

        audioDispatcher = AudioDispatcher.fromFile( new File( mainFilePath));

        // The main file's raw format is read before the mixer is built, because the mixer is
        // configured from it.
        AudioMediaFormat audioMediaFormat = audioDispatcher.getInputRawAudioFormat(); 
        // The mix source is given as a path, and the mixer receives the main format's bits per
        // sample, signed flag and big-endian flag.
        mixProcessor = new MixProcessor( mixFilePath, audioMediaFormat.bitsPerSample,
        		audioMediaFormat.signed, audioMediaFormat.bigEndian);
        // Added before protection, playback and saving, as the comment below requires.
        audioDispatcher.addAudioProcessor( mixProcessor);

        //Overshoot protection follows the effect processor
        enableOvershootProtection();
        
        maybeEnablePlayback();
        maybeEnableSaveToFile();

		audioThread = new Thread( audioDispatcher);        
    }
	
	private MixFilter( String mainFilePath, DecodingAudioInput mixFileInput, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
		// Playback-only form for an already-opened mix input.
		this( mainFilePath, mixFileInput, playbackEnabled, false, null);
	}

	private MixFilter( String mainFilePath, DecodingAudioInput mixFileInput, 
					boolean playbackEnabled, 
						boolean saveToFileEnabled, 
						String outputFilePath) throws IOException, UnsupportedFormatException {
		super(playbackEnabled, saveToFileEnabled, outputFilePath);

        audioDispatcher = AudioDispatcher.fromFile( new File( mainFilePath));

        AudioMediaFormat audioMediaFormat = audioDispatcher.getInputRawAudioFormat(); 
        // The same setup as the path-based constructor, except the mix source is an existing
        // DecodingAudioInput.
        mixProcessor = new MixProcessor( mixFileInput, audioMediaFormat.bitsPerSample,
        		audioMediaFormat.signed, audioMediaFormat.bigEndian);
        audioDispatcher.addAudioProcessor( mixProcessor);

        //Overshoot protection follows the effect processor
        enableOvershootProtection();
        
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        
		// The worker thread is created but not started until start is called.
		audioThread = new Thread( audioDispatcher);
    }
	
	public static MixFilter createFilter( String mainFilePath, String mixFilePath) throws IOException, UnsupportedFormatException{
		// Preview defaults: playback on, no file saved, and no output path.
		return createFilter( mainFilePath, mixFilePath, true, false, null);
	}

	public static MixFilter createFilter( String mainFilePath, String mixFilePath, 
					boolean playbackEnabled, 
					boolean saveToFileEnabled, 
					String outputFilePath) throws IOException, UnsupportedFormatException{
		return new MixFilter( mainFilePath, mixFilePath, playbackEnabled, saveToFileEnabled, outputFilePath);
	}

	public static MixFilter createFilter( String mainFilePath, DecodingAudioInput mixFileInput) throws IOException, UnsupportedFormatException{
		// Preview defaults for a DecodingAudioInput mix source.
		return createFilter( mainFilePath, mixFileInput, true, false, null);
	}

	public static MixFilter createFilter( String mainFilePath, DecodingAudioInput mixFileInput, 
					boolean playbackEnabled, 
					boolean saveToFileEnabled, 
					String outputFilePath) throws IOException, UnsupportedFormatException{
		return new MixFilter( mainFilePath, mixFileInput, playbackEnabled, saveToFileEnabled, outputFilePath);
	}
		
	/**
	 * Forwards the main source's weighting factor to the mixer.
	 */
	public void setMainFactor( float mainFactor){
		if( mixProcessor!=null)
			mixProcessor.setMainFactor( mainFactor);
	}
	
}

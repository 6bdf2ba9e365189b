package ixlevel.audio.processing.filter;

import java.io.IOException;
import java.util.List;

import ixlevel.audio.UnsupportedFormatException;
import ixlevel.audio.processing.processors.AudioDispatcher;

/**
 * Has no effect processor: the dispatcher reads the listed files one after another, and only
 * overshoot protection is applied.
 */
public class MergeFilter extends AudioFilter {	
				
	/**
	 * Constructor creates a new MergeFilter 
	 * provided with a list of audio file path Strings
	 * @param filePaths - the List<String> containing the paths to the input audio files
	 * @throws IOException
	 * @throws UnsupportedFormatException
	 */
	private MergeFilter( List<String> filePaths, boolean playbackEnabled) throws IOException, UnsupportedFormatException {
		this( filePaths, playbackEnabled, false, null);
	}

	private MergeFilter( List<String> filePaths, boolean playbackEnabled, 
						boolean saveToFileEnabled, 
						String outputFilePath) throws IOException, UnsupportedFormatException {
		super(playbackEnabled, saveToFileEnabled, outputFilePath);

        // Playback and saving below use whatever input format this dispatcher reports for the
        // list.
        audioDispatcher = AudioDispatcher.fromFilePathList( filePaths);

        enableOvershootProtection();
        
        maybeEnablePlayback();
        maybeEnableSaveToFile();
        
        audioThread = new Thread( audioDispatcher);
        
    }
	
	/**
	 * Preview defaults: playback on, nothing saved.
	 */
	public static MergeFilter createFilter( List<String> filePaths) throws IOException, UnsupportedFormatException{
		return createFilter( filePaths, true, false, null);
	}

	public static MergeFilter createFilter( List<String> filePaths, 
				boolean playbackEnabled, 
				boolean saveToFileEnabled, 
				String outputFilePath) throws IOException, UnsupportedFormatException{
		return new MergeFilter( filePaths, playbackEnabled, saveToFileEnabled, outputFilePath);
	}
}

package ixlevel.audio.processing;

/**
 * Constants used when processing audio files.
 */
public class C {
	
	/**
	 * Values passed to AudioFilter.maybeEnableSaveToFile; any value not handled there is written
	 * as plain WAV.
	 */
	public interface EncodingFormats {
		//raw audio aka 'WAV'
		int ENCODING_PCM_WAV = 0;
		
		//AAC format ADTS
		int ENCODING_FORMAT_AAC_LC_ADTS = 1; 

		//AAC format in MP4 container
		int ENCODING_FORMAT_AAC_LC_MP4 = 2;

		//AAC format in MP4 container
		int ENCODING_FORMAT_AAC_HE_MP4 = 3;
		
		//AAC format in MP4 container
		int ENCODING_FORMAT_AAC_ELD_MP4 = 4;

		//Mono Wav File
		int ENCODING_PCM_WAV_MONO = 5;
		
	}
	public interface Error {
		//An I/O error
		int IO_ERROR = 1;
		
		//The input format is not supported
		int FORMAT_NOT_SUPPORTED = 2;

		//App doesn't have the audio focus
		int NO_AUDIO_FOCUS = 3;
	}	
	
	/**
	 * Holds no leading dot, unlike the *_EXT constants below.
	 */
	public interface FileExtensions {
		String WAV = "wav";
	}

	public interface ErrorMessage {
		String ERROR_FORMAT_NOT_SUPPORTED = "Format not supported! Please contact us to see if we can add it.";
	}
	
	/**
	 * Includes the leading dot, so it can be appended straight to a base name.
	 */
	public final static String WAV_EXT = ".wav";
	public final static String M4A_EXT = ".m4a";
	public final static String AAC_EXT = ".aac";
}

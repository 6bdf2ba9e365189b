package ixlevel.audio.processing.processors;

import ixlevel.audio.AudioChunk;
import ixlevel.audio.AudioMediaFormat;

/**
 * <h3>Interface for the processing of live and recorded audio in white box
 * style.</h3>
 *
 */
public interface AudioProcessor {

	/**
	 * Operate on the incoming audio data. This code should be able to run
	 * cooperatively. So it should never block for longer then a few
	 * milliseconds.
	 * 
	 * @param audioChunk
	 *            The information about the offset etc. Processors can make
	 *            their own copy of the data.
	 * @return True if the chain of AudioProcessors should be stopped.
	 */
	boolean process(AudioChunk audioChunk);

	/**
	 * Called when the AudioDispatcher is stopped. All resources allocated
	 * during the process phase can be cleaned. No new data will be sent to this
	 * AudioProcessor and buffers can thus be safely flushed.
	 */
	void finish();

	/**
	 * Called before audio arrives and again whenever the input reports a new format. Sample-rate
	 * and channel-dependent setup belongs here.
	 */
	void onAudioFormatChanged(AudioMediaFormat audioFormat);
}

// Stand-in for CheapSoundFile of the Ringdroid sound file package (com.ringdroid.soundfile), which
// no registry serves. Own code: it reads the layout of a PCM WAV file (8 or 16 bit), or decodes any
// other audio file the platform decoder takes (MediaExtractor and MediaCodec) into memory as 16-bit
// PCM. The audio counts in frames of 1024 samples a channel. WriteFile writes a PCM WAV file.
package com.ringdroid.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CheapSoundFile {
    /**
     * Every input gets 1024 samples a frame here, while Ringdroid's MP3 reader counts 1152, so the
     * same frame index marks a different time there.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final long TIME_OUT_US = 10000;

    public interface ProgressListener {
        /**
         * Returns false to stop reading.
         */
        boolean reportProgress(double fractionComplete);
    }

    private ProgressListener progressListener;
    private File file;
    private int sampleRate;
    private int channels;
    private int bitsPerSample;
    /** WAV data start and size in the file; decoded audio lives in pcm instead. */
    private long dataOffset;
    private long dataSize;
    private byte[] pcm;
    private int numFrames;

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * One class reads any file here: WAV by its header and anything else through the platform
     * decoder. Ringdroid's CheapSoundFile.create instead picks a reader by file extension.
     */
    public void ReadFile(File inputFile) throws IOException {
        file = inputFile;
        dataOffset = 0;
        pcm = null;
        if (!readWavHeader()) {
            decode();
        }
        final int frameBytes = getFrameBytes();
        numFrames = (int) ((dataSize + frameBytes - 1) / frameBytes);
        if (progressListener != null) {
            progressListener.reportProgress(1.0);
        }
    }

    /**
     * Returns false when the file is no RIFF WAVE file, and throws for a WAV file it cannot read.
     */
    private boolean readWavHeader() throws IOException {
        final RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            final byte[] head = new byte[12];
            if (in.length() < 12) {
                return false;
            }
            in.readFully(head);
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                return false;
            }
            final byte[] chunk = new byte[8];
            int format = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                final String id = new String(chunk, 0, 4, "US-ASCII");
                final long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                final long start = in.getFilePointer();
                if (id.equals("fmt ")) {
                    final byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    final ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    format = b.getShort(0) & 0xFFFF;
                    channels = b.getShort(2);
                    sampleRate = b.getInt(4);
                    bitsPerSample = b.getShort(14);
                } else if (id.equals("data")) {
                    dataOffset = start;
                    // A header written before the recording ended may give a wrong size.
                    dataSize = Math.min(size, in.length() - start);
                    break;
                }
                // Chunks are padded to an even size.
                in.seek(start + size + (size & 1));
            }
            // 1 is PCM and 0xFFFE the extensible form of it.
            if ((format != 1 && format != 0xFFFE) || (bitsPerSample != 8 && bitsPerSample != 16)
                    || channels < 1 || dataOffset == 0) {
                throw new IOException("Unsupported WAV file: " + file);
            }
            return true;
        } finally {
            in.close();
        }
    }

    /**
     * Decodes the whole track into memory as 16-bit PCM, while Ringdroid's MP3 and AAC readers
     * only scan the compressed frames.
     */
    private void decode() throws IOException {
        final MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getPath());
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                final String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + file);
            }
            final String mime = format.getString(MediaFormat.KEY_MIME);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            bitsPerSample = 16;
            final long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // A decoder that gives nothing back for a second after the input ended is given up.
            int idle = 0;
            while (!outputDone && idle < 100) {
                if (!inputDone) {
                    final int inIndex = codec.dequeueInputBuffer(TIME_OUT_US);
                    if (inIndex >= 0) {
                        final int size = extractor.readSampleData(codec.getInputBuffer(inIndex), 0);
                        inputDone = size < 0;
                        codec.queueInputBuffer(inIndex, 0, Math.max(size, 0), inputDone ? 0 : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                        if (progressListener != null && durationUs > 0 && !inputDone
                                && !progressListener.reportProgress(extractor.getSampleTime() / (double) durationUs)) {
                            throw new IOException("Reading stopped: " + file);
                        }
                    }
                }
                final int outIndex = codec.dequeueOutputBuffer(info, TIME_OUT_US);
                idle = inputDone && outIndex < 0 ? idle + 1 : 0;
                if (outIndex >= 0) {
                    final ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                    final byte[] bytes = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(bytes);
                    out.write(bytes);
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sampleRate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            }
            pcm = out.toByteArray();
            dataOffset = 0;
            dataSize = pcm.length;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new IOException("Cannot decode " + file, e);
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    private int getFrameBytes() {
        return SAMPLES_PER_FRAME * channels * (bitsPerSample / 8);
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Writes numFrames frames from startFrame on as a PCM WAV file. Frames past the end are left
     * out.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // Always writes PCM WAV, whatever was read, while Ringdroid's MP3 reader writes the chosen
        // MP3 frames and its AAC reader an M4A file.
        final int frameBytes = getFrameBytes();
        final long start = Math.min(dataSize, Math.max(0L, (long) startFrame * frameBytes));
        final long length = Math.max(0L, Math.min(dataSize - start, (long) numFrames * frameBytes));

        final OutputStream out = new FileOutputStream(outputFile);
        try {
            final int blockAlign = channels * bitsPerSample / 8;
            final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes("US-ASCII")).putInt((int) (36 + length)).put("WAVE".getBytes("US-ASCII"));
            header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign)
                    .putShort((short) bitsPerSample);
            header.put("data".getBytes("US-ASCII")).putInt((int) length);
            out.write(header.array());

            if (pcm != null) {
                out.write(pcm, (int) start, (int) length);
            } else {
                final RandomAccessFile in = new RandomAccessFile(file, "r");
                try {
                    in.seek(dataOffset + start);
                    final byte[] buffer = new byte[64 * 1024];
                    long left = length;
                    while (left > 0) {
                        final int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }
}

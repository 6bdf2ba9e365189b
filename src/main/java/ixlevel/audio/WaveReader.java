/*
 * Reads the fields of a WAV header at the fixed offsets of the canonical 44-byte layout into a
 * WaveHeader. Afterwards the stream sits just past those 44 bytes, so getPayload returns payload
 * bytes in order. A missing file leaves both the header and the stream null, and an IOException
 * during the read leaves the header null.
 */
package ixlevel.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import ixlevel.utils.log.L;
import ixlevel.utils.resource.StreamUtils;

public class WaveReader {

    private WaveHeader header;

    private InputStream waveInputStream;

    public WaveReader(String waveFilePath) {

        File file = new File(waveFilePath);
        if (!file.exists()) {
            L.d(WaveReader.this,  "wave file not exist!!!");
            return;
        }

        try {

            waveInputStream = new FileInputStream(file);

            header = new WaveHeader();

            // Skips the "RIFF" id; the chunk size follows at offset 4.
            waveInputStream.skip(4);

            byte[] strBuf = new byte[4];
            waveInputStream.read(strBuf, 0, 4);
            header.mChunkSize = Integer.reverseBytes(ByteBuffer.wrap(strBuf)
                    .getInt());

            // Skips "WAVE" and "fmt ".
            waveInputStream.skip(8);

            // Skips the fmt subchunk size.
            waveInputStream.skip(4);

            // Skips the format tag and channel count, so neither is stored in the header.
            waveInputStream.skip(4);

            waveInputStream.read(strBuf, 0, 4);
            header.mSampleRate = Integer.reverseBytes(
                    ByteBuffer.wrap(strBuf).getInt());

            waveInputStream.read(strBuf, 0, 4);
            header.mByteRate = Integer.reverseBytes(
                    ByteBuffer.wrap(strBuf).getInt());

            byte[] strBuf2 = new byte[2];
            waveInputStream.read(strBuf2, 0, 2);
            header.mBlockAlign = Short.reverseBytes(ByteBuffer.wrap(strBuf2)
                    .getShort());

            waveInputStream.read(strBuf2, 0, 2);
            header.mBitsPerSample = Short.reverseBytes(ByteBuffer
                    .wrap(strBuf2).getShort());

            // Skips the "data" id at offset 36.
            waveInputStream.skip(4);

            waveInputStream.read(strBuf, 0, 4);
            header.mSubChunk2Size = Integer.reverseBytes(ByteBuffer.wrap(strBuf)
                    .getInt());

            // Assumes exactly 44 header bytes; a 1044-byte file gives 1000.
            header.mPayloadLength = (int) (file.length() - 44);

            // A mismatch is only logged; the header is kept.
            if (header.mSubChunk2Size != header.mPayloadLength) {
                L.e(WaveReader.this,  "size mismatch in wave file");
            }

            L.d(WaveReader.this,  header.toString());
        } catch (IOException e) {
            e.printStackTrace();
            // A header read only in part is not used.
            header = null;
        }
    }

    public void close() {
        StreamUtils.closeQuietly(waveInputStream);
    }

    public WaveHeader getHeader() {
        return this.header;
    }

    /**
     * Returns the number of bytes read, or -1 at end of stream or when the read throws.
     */
    public int getPayload(byte[] buf, int nOffset, int nLen) {
        try {
            return waveInputStream.read(buf, nOffset, nLen);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
}

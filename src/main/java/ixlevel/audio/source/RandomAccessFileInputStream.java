/*
 * Wraps a read-only RandomAccessFile as an InputStream that can also seek and report its length,
 * as RawAudioFileInput needs. I/O errors from length and bulk read are thrown again with the path
 * and the file's existence added.
 */
package ixlevel.audio.source;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class RandomAccessFileInputStream extends InputStream {
    private final RandomAccessFile file;
    private final String filePath;

    public RandomAccessFileInputStream(String filePath) throws IOException {
        this.filePath = filePath;
        this.file = new RandomAccessFile(filePath, "r");
    }

    @Override
    public void close() throws IOException {
        super.close();
        this.file.close();
    }

    public long getLength() throws IOException {
        try {
            return this.file.length();
        } catch (IOException ie) {
            File f = new File(this.filePath);
            throw new IOException(ie.getMessage() + ":" + this.filePath + ":" + f.exists(), ie);
        }
    }

    /**
     * Single-byte reads pass straight through, with no added error detail.
     */
    public int read() throws IOException {
        return this.file.read();
    }

    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        try {
            return this.file.read(buffer, byteOffset, byteCount);
        } catch (IOException ie) {
            File f = new File(this.filePath);
            // The file's length as File sees it is also added to the message.
            throw new IOException(ie.getMessage() + ":" + this.filePath + ":" + f.exists() + ":" + f.length(), ie);
        }

    }

    /**
     * Sets the absolute byte offset of the next read; an offset past the end is allowed, and reads
     * there return -1.
     */
    public void seek(long offset) throws IOException {
        this.file.seek(offset);
    }
}

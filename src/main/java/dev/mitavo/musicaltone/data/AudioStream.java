/*
 * Contract for an audio source that reports channels, sample rate and format, reads samples into a
 * ShortBuffer, and closes.
 */
package dev.mitavo.musicaltone.data;

import java.nio.ShortBuffer;

public interface AudioStream {
    public int getChannels();
    public int getSampleRate();
    public int getFormat();
    public int readSamples(ShortBuffer buffer);
    boolean isFinished();
    void close() throws Exception;
}

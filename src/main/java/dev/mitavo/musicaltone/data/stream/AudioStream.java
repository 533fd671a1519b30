package dev.mitavo.musicaltone.data.stream;

import java.nio.ShortBuffer;

/**
 * Source of 16-bit PCM samples, read in chunks into a ShortBuffer.
 */
public interface AudioStream {

    int getSampleRate();
    int getChannels();

    /**
     * Reads PCM samples
     * @param buffer destination buffer
     * @return number of shorts written
     */
    int readSamples(ShortBuffer buffer);

    boolean isFinished();

    void close() throws Exception;
}

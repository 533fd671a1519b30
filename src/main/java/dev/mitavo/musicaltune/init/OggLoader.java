package dev.mitavo.musicaltune.init;

import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;

/**
 * Decodes a whole Ogg Vorbis file into memory for AudioThread to buffer.
 */
public class OggLoader {

    /**
     * The decoded file: interleaved 16-bit PCM, its channel count and sample rate.
     */
    public static class AudioData {
        public final int channels;
        public final int sampleRate;
        public final ShortBuffer samples;

        public AudioData(int channels, int sampleRate, ShortBuffer samples) {
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.samples = samples;
        }
    }

    public static AudioData load(String path) throws IOException {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer channels = stack.mallocInt(1);
            IntBuffer sampleRate = stack.mallocInt(1);
            // The samples are allocated by stb outside the Java heap and live as long as the program.
            ShortBuffer samples = STBVorbis.stb_vorbis_decode_filename(path, channels, sampleRate);
            if (samples == null) {
                throw new IOException("Could not decode Ogg Vorbis file: " + path);
            }
            return new AudioData(channels.get(0), sampleRate.get(0), samples);
        }
    }
}

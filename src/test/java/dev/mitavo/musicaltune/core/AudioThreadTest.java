package dev.mitavo.musicaltune.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.mitavo.musicaltune.init.OggLoader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.ALC10;

/**
 * Plays through OpenAL Soft's wave driver (stubs/alsoft.conf, set by surefire), which writes what
 * would be heard to target/audio-out.wav.
 */
class AudioThreadTest {
    private static final File WAV = new File("target/audio-out.wav");

    @Test
    void playsThenFadesToSilenceAndShutsDown() throws Exception {
        AudioThread thread = play("stereo.ogg");
        waitForSound();
        thread.requestFadeOut(0.2f);
        // The fade takes 21 steps of 10 ms; the tune itself would still play for over a second.
        Thread.sleep(600);
        thread.shutdown();
        thread.join(5000);
        assertFalse(thread.isAlive());

        ShortBuffer samples = readWav();
        int end = samples.limit();
        double loud = peak(samples, 0, end);
        assertTrue(loud > 0.2, "loud before the fade");
        // The gain falls in steps over 0.2 s, so many 10 ms windows (of 48 kHz stereo) lie between
        // loud and silent.
        int fading = 0;
        for (int from = 0; from < end; from += 960) {
            double window = peak(samples, from, Math.min(from + 960, end));
            if (window > 0.1 * loud && window < 0.9 * loud) fading++;
        }
        assertTrue(fading >= 10, "fades out, " + fading + " windows");
        // the last 50 ms
        assertTrue(peak(samples, end - 4800, end) < 0.001, "silent at the end");
    }

    @Test
    void shutdownInTheMiddleOfALongFadeEndsPromptly() throws Exception {
        AudioThread thread = play("stereo.ogg");
        waitForSound();
        // 1.5 s between gain steps
        thread.requestFadeOut(30f);
        Thread.sleep(200);
        thread.shutdown();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    void threeChannelFileEndsTheThreadAfterCleanup() throws Exception {
        AudioThread thread = play("three-channels.ogg");
        thread.join(5000);
        assertFalse(thread.isAlive());
        // run() made its context current before it refused the file; its cleanup unmakes it.
        assertEquals(0L, ALC10.alcGetCurrentContext());
        ShortBuffer samples = readWav();
        assertTrue(peak(samples, 0, samples.limit()) < 0.001, "nothing played");
    }

    /** Starts the file in src/test/resources the way Main does, into a new WAV file. */
    private static AudioThread play(String name) throws Exception {
        Files.deleteIfExists(WAV.toPath());
        AudioThread thread = new AudioThread(OggLoader.load("src/test/resources/" + name));
        thread.start();
        return thread;
    }

    private static void waitForSound() throws Exception {
        for (int i = 0; i < 250; i++) {
            try {
                ShortBuffer samples = readWav();
                if (peak(samples, 0, samples.limit()) > 0.2) return;
            } catch (IOException | UnsupportedAudioFileException e) {
                // the driver has not written the WAV header yet
            }
            Thread.sleep(20);
        }
        fail("the tune never played");
    }

    /** All samples written so far, read as 16-bit little-endian PCM. */
    private static ShortBuffer readWav() throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(WAV)) {
            assertEquals(16, in.getFormat().getSampleSizeInBits());
            return ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        }
    }

    /** Peak absolute sample between the given indexes, as a fraction of full scale. */
    private static double peak(ShortBuffer samples, int from, int to) {
        int peak = 0;
        for (int i = Math.max(from, 0); i < to; i++) {
            peak = Math.max(peak, Math.abs(samples.get(i)));
        }
        return peak / 32768.0;
    }
}

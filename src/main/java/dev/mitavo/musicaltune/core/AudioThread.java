package dev.mitavo.musicaltune.core;

import dev.mitavo.musicaltune.init.OggLoader;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

/**
 * This class owns the OpenAL device, context, source and buffer. It makes its context current on
 * itself, so all AL calls here run on this thread.
 */
public class AudioThread extends Thread {
    private volatile boolean running = true;
    private volatile boolean fadeOutRequested = false;
    private volatile float fadeDuration = 0.0f;

    private long device = 0L;
    private long context = 0L;
    private volatile int sourceId = 0;
    private int bufferId = 0;
    private OggLoader.AudioData audioData;

    public AudioThread(OggLoader.AudioData data) {
        this.audioData = data;
        // As a daemon, this thread does not keep the JVM alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // Open device
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                System.err.println("AudioThread: Failed to open device");
                throw new IllegalStateException("Failed to open device");
            }

            // Create context
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            if (context == 0L) {
                ALC10.alcCloseDevice(device);
                device = 0L;
                System.err.println("AudioThread: Failed to create context");
                throw new IllegalStateException("Failed to create context");
            }

            // Make context current
            ALC10.alcMakeContextCurrent(context);
            // AL capabilities must be created after the context is made current and before any
            // AL10 call on this thread.
            AL.createCapabilities(ALC.createCapabilities(device));
            System.out.println("AudioThread: OpenAL initialized and context current.");

            // Create buffer and source
            bufferId = AL10.alGenBuffers();
            sourceId = AL10.alGenSources();
            // alGetError reports the first error since the last check, so this one check covers
            // both gen calls.
            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR) {
                System.err.println("AudioThread: Error generating source/buffer: " + AL10.alGetString(error));
                // Clean up partially created resources if IDs are valid
                if (bufferId != 0) AL10.alDeleteBuffers(bufferId);
                if (sourceId != 0) AL10.alDeleteSources(sourceId);
                sourceId = 0; bufferId = 0;
                running = false; // Don't proceed if basic setup failed
            }

            // Set buffer data based on channel count
            if (running && sourceId != 0) { // Check if setup was okay
                int format;
                if (audioData.channels == 1) {
                    format = AL10.AL_FORMAT_MONO16;
                } else if (audioData.channels == 2) {
                    format = AL10.AL_FORMAT_STEREO16;
                } else {
                    System.err.println("AudioThread: Unsupported audio channels: " + audioData.channels);
                    AL10.alDeleteSources(sourceId); AL10.alDeleteBuffers(bufferId); // Clean up
                    sourceId = 0; bufferId = 0;
                    running = false;
                    throw new IllegalStateException("Only mono or stereo is supported");
                }

                AL10.alBufferData(bufferId, format, audioData.samples, audioData.sampleRate);
                error = AL10.alGetError();
                if (error != AL10.AL_NO_ERROR) {
                    System.err.println("AudioThread: Error buffering data: " + AL10.alGetString(error));
                    AL10.alDeleteSources(sourceId); AL10.alDeleteBuffers(bufferId); // Clean up
                    sourceId = 0; bufferId = 0;
                    running = false;
                }

                // Attach buffer to source
                if (running && sourceId != 0) {
                    AL10.alSourcei(sourceId, AL10.AL_BUFFER, bufferId);
                    AL10.alSourcePlay(sourceId);
                    error = AL10.alGetError();
                    if (error != AL10.AL_NO_ERROR) {
                        System.err.println("AudioThread: Error starting playback: " + AL10.alGetString(error));
                        AL10.alDeleteSources(sourceId); AL10.alDeleteBuffers(bufferId); // Clean up
                        sourceId = 0; bufferId = 0;
                        running = false;
                    } else {
                        System.out.println("AudioThread: Started playing source: " + sourceId);
                    }
                }
            }

            // Wait for fade requests until shut down
            while (running) {
                // Check if fade was requested
                if (fadeOutRequested) {
                    // After a completed fade, sourceId is zero, so a late request finds no source.
                    if (sourceId != 0) {
                        performFadeOut(fadeDuration);
                    } else {
                        System.out.println("AudioThread: Fade requested but source is invalid.");
                    }
                    // The flag is cleared only after the blocking fade returns, so requestFadeOut
                    // rejects new requests while a fade is in progress.
                    fadeOutRequested = false; // Reset request flag
                }

                // Small sleep to avoid busy-waiting indefinitely
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // This restores the interrupt status that catching InterruptedException
                    // cleared.
                    Thread.currentThread().interrupt();
                    running = false; // Exit loop if interrupted during sleep
                }
            }

        } catch (Exception e) {
            System.err.println("AudioThread Error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // --- OpenAL Cleanup ---
            System.out.println("AudioThread: Cleaning up OpenAL.");

            // Delete OpenAL resources if they haven't been deleted by fade
            if (sourceId != 0) {
                AL10.alDeleteSources(sourceId);
            }
            if (bufferId != 0) {
                AL10.alDeleteBuffers(bufferId);
            }

            // Unmake context before destroying
            ALC10.alcMakeContextCurrent(0L);
            if (context != 0L) {
                ALC10.alcDestroyContext(context);
            }
            if (device != 0L) {
                ALC10.alcCloseDevice(device);
            }

            // Reset state
            device = 0L;
            context = 0L;
            sourceId = 0;
            bufferId = 0;
            System.out.println("AudioThread: OpenAL cleanup complete.");
        }
    }

    /**
     * Requests a fade-out; the fade itself runs in the run() loop when it checks the flag.
     */
    public void requestFadeOut(float duration) {
        // Check if already shutting down or a fade is pending. The source is checked in run(), as
        // it is still zero until run() has set it up.
        if (!running || fadeOutRequested) {
            System.out.println("AudioThread: Fade out request ignored (running: " + running + ", sourceId: " + sourceId + ", requested: " + fadeOutRequested + ")");
            return;
        }
        // The duration is written before the volatile flag, so the audio thread sees this duration
        // once it sees the flag set.
        this.fadeDuration = duration;
        this.fadeOutRequested = true;
        System.out.println("AudioThread: Fade out requested.");
    }

    /**
     * Performs the actual fade out logic. Blocks the AudioThread.
     */
    private void performFadeOut(float durationSeconds) {
        if (sourceId == 0) return;
        System.out.println("AudioThread: Performing fade out logic.");
        float initialGain = AL10.alGetSourcef(sourceId, AL10.AL_GAIN);
        int steps = 20;
        float sleepTime = durationSeconds / steps;
        // The loop runs from 20 down to 0 inclusive, so it sets 21 gains ending at exactly zero.
        // With a gain of 1.0 and 2 seconds, that is 1.0, 0.95, … 0.0 with a 100 ms sleep after
        // each, about 2.1 s in all.
        for (int i = steps; i >= 0 && running; i--) {
            float gain = initialGain * ((float) i / steps);
            AL10.alSourcef(sourceId, AL10.AL_GAIN, gain);
            try {
                // The cast truncates to whole milliseconds, so a 0.01 s fade sleeps 0 ms per step.
                Thread.sleep((long) (sleepTime * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                running = false; // Ensure main loop exits
                break;
            }
        }
        // If running is false, the fade was cut short by shutdown or interrupt. The source is then
        // left as is, and run()'s finally block deletes it.
        if (running) {
            // Stop the source after fade completes only if it wasn't interrupted mid-fade
            AL10.alSourceStop(sourceId);
            System.out.println("AudioThread: Fade out complete. Source stopped.");
            // The IDs are zeroed after deletion so the finally block in run() does not delete them
            // a second time.
            if (sourceId != 0) AL10.alDeleteSources(sourceId); sourceId = 0;
            if (bufferId != 0) AL10.alDeleteBuffers(bufferId); bufferId = 0;
        } else {
            System.out.println("AudioThread: Fade out interrupted.");
        }
    }

    /**
     * Signals the AudioThread to shut down gracefully.
     */
    public void shutdown() {
        System.out.println("AudioThread: Shutdown requested.");
        running = false; // Signal thread loops to exit
        // The interrupt wakes the sleep in run() or in performFadeOut. Both handlers also clear
        // running.
        this.interrupt(); // Interrupt potential sleep in run() or performFadeOut()
    }
}

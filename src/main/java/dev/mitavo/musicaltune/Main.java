/*
 * Decodes the Ogg Vorbis file named by the one argument and plays it on an AudioThread, then reads
 * standard input line by line. "fade" with optional seconds asks that thread to fade out, while
 * "quit" or end of input ends the loop, after which it asks the thread to shut down and waits for
 * it. It exits with 2 when no argument is given and with 1 when decoding fails.
 */
package dev.mitavo.musicaltune;

import dev.mitavo.musicaltune.core.AudioThread;
import dev.mitavo.musicaltune.init.OggLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the tune on its AudioThread, then takes commands from standard input until quit.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Main <file.ogg>");
            System.exit(2);
        }
        OggLoader.AudioData data;
        try {
            data = OggLoader.load(args[0]);
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // The compiler does not know System.exit never returns, so this return keeps data
            // definitely assigned below.
            return;
        }
        AudioThread audioThread = new AudioThread(data);
        audioThread.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.trim();
            if (command.equals("quit")) {
                break;
            } else if (command.matches("fade(\\s+\\d+(\\.\\d+)?)?")) {
                // For "fade 1.5", substring(4) gives " 1.5", which trims to 1.5f; the regex admits
                // only digits, so parseFloat never sees a sign or junk.
                audioThread.requestFadeOut(command.equals("fade") ? 2.0f : Float.parseFloat(command.substring(4).trim()));
            } else {
                System.out.println("Commands: fade [seconds] (2 if left out), quit");
            }
        }
        // The thread is a daemon, so wait for its OpenAL cleanup before main returns.
        audioThread.shutdown();
        audioThread.join();
    }
}

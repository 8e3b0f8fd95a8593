/*
 * Stand-in for the native LAME wrapper (com.ccl.ndk.lamemp3), which no registry here serves: encodes a WAV
 * file to MP3 with the pure-Java LAME port de.sciss:jump3r.
 */
package com.ccl.ndk.lamemp3;

import java.io.IOException;

import de.sciss.jump3r.Main;

public class LameUtil {

    /**
     * The app deletes the WAV itself, so this stand-in leaves the flag unused.
     */
    public static void pcm2mp3(String wavPath, boolean flag, String mp3Path) {
        try {
            new Main().run(new String[]{"--silent", wavPath, mp3Path});
        } catch (IOException e) {
            throw new IllegalStateException("mp3 encoding failed: " + wavPath, e);
        }
    }
}

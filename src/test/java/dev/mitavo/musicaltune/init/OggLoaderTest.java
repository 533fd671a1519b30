/*
 * Checks that OggLoader decodes a stereo test resource in full and rejects a file that is not Ogg
 * Vorbis.
 */
package dev.mitavo.musicaltune.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class OggLoaderTest {

    @Test
    void decodesWholeStereoFile() throws IOException {
        OggLoader.AudioData data = OggLoader.load("src/test/resources/stereo.ogg");
        assertEquals(2, data.channels);
        assertEquals(8000, data.sampleRate);
        // two seconds of 8000 frames, two shorts per frame
        assertEquals(2 * 8000 * 2, data.samples.remaining());
    }

    @Test
    void fileThatIsNotOggVorbisGivesIOExceptionNamingIt() {
        // The path is relative to the working directory, as the resource path above is; the
        // exception must name it.
        IOException e = assertThrows(IOException.class, () -> OggLoader.load("pom.xml"));
        assertTrue(e.getMessage().contains("pom.xml"));
    }
}

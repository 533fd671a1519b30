/*
 * Declares a factory that makes an AudioStream from an extension string.
 */
package dev.mitavo.musicaltone.data.factory;

import dev.mitavo.musicaltone.data.AudioStream;

public interface AudioStreamFactory {
    /**
     * Callers must handle any checked exception, since Exception is declared.
     */
    AudioStream create(String extension) throws Exception;
}

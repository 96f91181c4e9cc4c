/*
 * Jackson bean for a catalogue file's header line; unknown keys are ignored, and a missing version
 * reads as 0.
 */
package ca.elnoren.catalogue.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** First line of a catalogue file: its format version. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileHeader {
    public int version;

    public FileHeader() {
    }

    public FileHeader(int version) {
        this.version = version;
    }
}

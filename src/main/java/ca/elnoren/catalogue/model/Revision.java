/*
 * Plain fields for one revision. serialVersionUID is fixed at 1, so deserialization checks against
 * that value rather than one computed from the class.
 */
package ca.elnoren.catalogue.model;

import java.io.Serializable;
import java.util.Date;

/** One Drive revision of a catalogue file; text is the HTML summary of its changes. */
public class Revision implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public Date modifiedDate;
    public String modifiedBy;
    public String downloadUrl;
    public String text;
}

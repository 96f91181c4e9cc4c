/*
 * Gives each catalogue format the label the dialogs show, and converts between a format and its
 * list position, which is its ordinal: getStringList()[1] is "DVD" and indexToFormat(1) is DVD.
 */
package ca.elnoren.catalogue.model;

/**
 * Stored by constant name. The dialog lists use the declaration order: getStringList()[i] is the
 * label of indexToFormat(i).
 */
public enum Format {
    BLURAY("Blu-ray"), DVD("DVD"), DIGITAL("Digital"), OTHER("Other");

    private final String readable;

    Format(String readable) {
        this.readable = readable;
    }

    public static String[] getStringList() {
        Format[] formats = values();
        String[] list = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            list[i] = formats[i].readable;
        }
        return list;
    }

    public static Format indexToFormat(int index) {
        // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return values()[index];
    }

    public static int formatToIndex(Format format) {
        return format.ordinal();
    }

    public static String formatToReadableString(Format format) {
        return format.readable;
    }

    @Override
    public String toString() {
        // String concatenation uses this label, so "" + Format.BLURAY gives "Blu-ray".
        return readable;
    }
}

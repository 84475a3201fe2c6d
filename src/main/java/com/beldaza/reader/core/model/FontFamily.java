package com.beldaza.reader.core.model;

/** All font families supported by the reader. */
public enum FontFamily {

    ORIGINAL("original", "original"),
    SANS("sans", "sans-serif"),
    SERIF("serif", "serif"),
    MONOSPACE("monospace", "monospace");

    /** A key that identifies a font family inside the app. For example "sans". */
    private String key;
    /** The CSS font family name. For example "sans-serif". */
    private String cssFamily;

    FontFamily(String key, String cssFamily) {
        this.key = key;
        this.cssFamily = cssFamily;
    }

    /**
     * Returns the CSS name. It differs from the key only for SANS ("sans" vs "sans-serif").
     */
    public String getCssFamily() {
        return cssFamily;
    }

    /**
     * The default is sans-serif, not the book's original font.
     */
    public static FontFamily getDefault() {
        return SANS;
    }

}

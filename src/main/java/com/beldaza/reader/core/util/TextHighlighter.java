package com.beldaza.reader.core.util;

import java.text.Normalizer;
import java.util.Locale;

public class TextHighlighter {

    /**
     * Lower case without accents, so "Canción" and "cancion" compare equal. A precomposed accented
     * letter stays one character, so indexes into the result match the original text.
     */
    public static String normalize(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}

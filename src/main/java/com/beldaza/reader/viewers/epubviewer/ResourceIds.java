/*
 * Gathers the EPUB viewer's resource ids into nested classes by kind, each constant a plain int
 * copied from com.beldaza.reader.R, the class imported above. Where a name also appears in
 * ViewerResources, that table reads it from its own package's R instead. Every id here still has
 * to be resolved through Resources or Context before use.
 */
package com.beldaza.reader.viewers.epubviewer;

import com.beldaza.reader.R;

/**
 * Resource ids of the EPUB viewer, under the group names its classes use. Each constant is the
 * id that aapt gives the resource in R.
 */
public final class ResourceIds {

    /**
     * Colour ids.
     */
    public static final class ColorIds {
        /**
         * These are colour ids, not ARGB values, so resolve them with getColor before drawing with
         * them.
         */
        public static final int epub_highlight_color = R.color.epub_highlight_color;
        public static final int epub_note_color = R.color.epub_note_color;
    }

    /**
     * Drawable ids.
     */
    public static final class DrawableIds {
        public static final int transparent = R.drawable.transparent;
    }

    /**
     * Layout ids.
     */
    public static final class LayoutIds {
        public static final int note_dialog = R.layout.note_dialog;
    }

    /**
     * String ids.
     */
    public static final class StringIds {
        /**
         * The analytics names in this group also appear in ViewerResources.StringIds, which reads
         * them from a different R class.
         */
        public static final int analytics_event_reader = R.string.analytics_event_reader;
        public static final int analytics_event_reader_highlights_and_notes = R.string.analytics_event_reader_highlights_and_notes;
        public static final int analytics_event_reader_highlights_and_notes_delete_highlight = R.string.analytics_event_reader_highlights_and_notes_delete_highlight;
        public static final int analytics_event_reader_highlights_and_notes_delete_note = R.string.analytics_event_reader_highlights_and_notes_delete_note;
        public static final int analytics_screen_reader_epub_edit_note = R.string.analytics_screen_reader_epub_edit_note;
        public static final int analytics_screen_reader_epub_main = R.string.analytics_screen_reader_epub_main;
        public static final int analytics_screen_reader_fixedlayout_main = R.string.analytics_screen_reader_fixedlayout_main;
        public static final int cancel = R.string.cancel;
        public static final int delete_action = R.string.delete_action;
        public static final int note = R.string.note;
        public static final int save_action = R.string.save_action;
    }

    /**
     * Style ids.
     */
    public static final class StyleIds {
        /**
         * A style id, passed where a theme resource id is taken, such as the constructor of a
         * Dialog or an AlertDialog.Builder; the int is not a Theme object.
         */
        public static final int NoteDialogTheme = R.style.NoteDialogTheme;
    }

    /**
     * View ids.
     */
    public static final class ViewIds {
        /**
         * findViewById returns null for these unless it is called on a view hierarchy that holds
         * them.
         */
        public static final int note_dialog_content_edit_text = R.id.note_dialog_content_edit_text;
        public static final int note_dialog_text_in_range_text_view = R.id.note_dialog_text_in_range_text_view;
    }
}

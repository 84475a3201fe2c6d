/*
 * Gathers, as final instance fields, the string keys and screen labels that analytics code reads;
 * callers create an instance to read them, as buildUserProperties does with the first four keys.
 */
package com.beldaza.reader.analytics;

class AnalyticsNames {
    
    /**
     * The user id, language, premium and subscription keys become the Firebase user property names
     * in AnalyticsTracker.buildUserProperties, so changing one of these values changes the
     * property name that gets reported.
     */
    final String userIdKey = "Id_usuario";
    final String preferredLanguageKey = "preferredLanguage";
    final String isPremiumKey = "isPremium";
    final String subscriptionStatusKey = "subscriptionStatus";
    /**
     * readerSettingsKey and readerSettingsPrefsKey hold the same string, so code reading either
     * one gets the same key.
     */
    final String readerSettingsKey = "reader_settings";
    final String fontSizeKey = "font_size";
    final String readerSettingsPrefsKey = "reader_settings";
    
    // SCREEN NAMES
    final String homeScreen = "Home ";
    /**
     * Each screen label ends in a trailing space, and some use an en dash where others use a plain
     * hyphen, so any lookup or comparison on these strings must match them exactly.
     */
    final String landingScreen = "Landing ";
    final String helpScreen = "Help ";
    final String helpCompatibilityScreen = "Help - Content (1-compatibility) ";
    final String helpAccessLibraryScreen = "Help - Content (2-access-my-bookcloud- library) ";
    final String helpAddEbooksScreen = "Help - Content (3-add-ebooks-and- magazines) ";
    final String helpLibraryFeaturesScreen = "Help - Content (4-features-of-the- library) ";
    final String helpViewerFeaturesScreen = "Help - Content (5-features-of-the- reading-viewer) ";
    final String helpFreeSamplesScreen = "Help - Content (6-adding-free-samples) ";
    final String helpAccountScreen = "Help - Content (7-configuring-account) ";
    final String helpSyncScreen = "Help - Content (8-syncing-your- account) ";
    /**
     * The escape makes this label hold an en dash, not the ASCII hyphen used in "Settings - Main
     * ".
     */
    final String settingsInformationScreen = "Settings \u2013 Information ";
    final String settingsUserInfoScreen = "Settings \u2013 User Information ";
    final String settingsTitlePagesScreen = "Settings - ShowTitle & ShowPages switch ";
    final String settingsMainScreen = "Settings - Main ";
    final String settingsTextScreen = "Settings \u2013 Text Settings ";
    final String settingsUnlinkAllScreen = "Settings \u2013 Unlink all books ";
    final String settingsUnlinkDeleteScreen = "Settings \u2013 Unlink and delete content ";
    final String readerSynopsisScreen = "Reader (ePub) - Book Synopsis ";
    final String readerBookmarksScreen = "Reader (ePub) - Bookmarks & Notes ";
    final String readerBrightnessScreen = "Reader (ePub) - Brightness Settings ";
    final String readerEditNoteScreen = "Reader (ePub) - Edit Note ";
    final String readerImagePreviewScreen = "Reader (ePub) - Image Preview ";
    final String readerMainScreen = "Reader (ePub) - Main ";
    final String readerSearchScreen = "Reader (ePub) \u2013 Search ";
    final String readerTocScreen = "Reader (ePub) - TOC ";
    final String readerFixedLayoutMainScreen = "Reader (FixedLayout) - Main ";
    final String readerPdfMainScreen = "Reader (PDF) - Main ";
}

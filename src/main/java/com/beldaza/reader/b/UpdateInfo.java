package com.beldaza.reader.b;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * What the version check answers: the newest release, the oldest app version still allowed, the
 * lowest OS level it runs on, a message and the release notes.
 */
public class UpdateInfo {
    private final String newReleaseVersion;
    private final String minAppVersion;
    private final int minOsVersion;
    private final String message;
    private final ArrayList<String> releaseNotes = new ArrayList<>();

    public UpdateInfo(String newReleaseVersion, String minAppVersion, int minOsVersion, String message, JSONArray releaseNotes) {
        this.newReleaseVersion = newReleaseVersion;
        this.minAppVersion = minAppVersion;
        this.minOsVersion = minOsVersion;
        this.message = message;
        for (int i = 0; i < releaseNotes.length(); i++) {
            this.releaseNotes.add(releaseNotes.optString(i));
        }
    }

    public String getNewReleaseVersion() {
        return newReleaseVersion;
    }

    public String getVersion() {
        return newReleaseVersion;
    }

    public String getMinAppVersion() {
        return minAppVersion;
    }

    public int getMinOsVersion() {
        return minOsVersion;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<String> getReleaseNotes() {
        return releaseNotes;
    }
}

/*
 * Lists the reading color schemes, each with a name and a CSS color string, and maps each one to a
 * color resource id. DAY carries a null color and is the default.
 */
package com.beldaza.reader.core.model;

import com.beldaza.reader.core.AppResources;

public enum ReadingMode {

    DAY("day", null),
    NIGHT("night", "black"),
    GRAY("gray", "#AAAAAA"),
    BEIGE("beige", "#f1ebde");

    private String name;
    private String color;

    ReadingMode(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    /**
     * Picks the resource by comparing this mode's name with each constant's name. Each of the four
     * constants matches one branch, and any other name would get the day color.
     */
    public int getColorResource() {
        if (name.equals(ReadingMode.DAY.getName())) {
            return AppResources.ColorIds.day_reading_mode_color;
        } else if (name.equals(ReadingMode.NIGHT.getName())) {
            return AppResources.ColorIds.night_reading_mode_color;
        } else if (name.equals(ReadingMode.GRAY.getName())) {
            return AppResources.ColorIds.gray_reading_mode_color;
        } else if (name.equals(ReadingMode.BEIGE.getName())) {
            return AppResources.ColorIds.beige_reading_mode_color;
        } else {
            return AppResources.ColorIds.day_reading_mode_color;
        }
    }

    public static ReadingMode getDefault() {
        return DAY;
    }
}

package com.zennenix.reader.builder;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.beldaza.reader.nubicoapp";
    public static final String BUILD_TYPE = "pro";
    public static final String FLAVOR = "tiendaSuscripcionNubico";
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "3.0.15";
}

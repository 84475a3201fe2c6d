package com.melvarel.sdk;

/**
 * The configuration given to SMManager.start. Texts default to "" and a null refresh type leaves
 * that fetch off.
 */
public class SMSettings {
    public String WebServiceUrl = "";
    public String ClientId = "";
    public String PrivateKey = "";
    public String GoogleApplicationId = "";
    public SMClearCache ClearCacheIntervalValue = SMClearCache.Auto;
    public SMInAppRefreshType InAppMessageRefreshType;
    public SMInAppRefreshType InAppContentRefreshType;
    public SMRemoteMessageDisplayType RemoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;
    public boolean ConfigureGeolocation;
    public boolean LoadCacheAsynchronously;
    public boolean DoNotFetchTheToken;
    public boolean DoNotListenToThePush;
}

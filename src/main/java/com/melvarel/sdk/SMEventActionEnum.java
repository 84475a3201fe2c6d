package com.melvarel.sdk;

/**
 * The action of an event. The constant's name is sent to the platform as "Action".
 */
enum SMEventActionEnum {
    UserCustomEvent, TriggerExecutionRequest, UserRegistration, UserUnregistration, UserLogin,
    UserLogout, ClickButton, MediaEvent, ClickButtonCancel, PushReceived, PushOpened, SetInfo,
    InAppOptOut, RegionIntersectionExit, RegionIntersectionEnter, RegionOnEnter, RegionOnLeave
}

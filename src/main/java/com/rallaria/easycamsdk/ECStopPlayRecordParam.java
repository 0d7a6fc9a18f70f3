package com.rallaria.easycamsdk;

/** Stops the recording the device is playing on this handle; it carries nothing. */
public class ECStopPlayRecordParam {
}

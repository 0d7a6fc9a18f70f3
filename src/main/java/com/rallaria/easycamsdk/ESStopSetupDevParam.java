package com.rallaria.easycamsdk;

/** ESStopSetupDevCommand carries no values. */
public class ESStopSetupDevParam {
}

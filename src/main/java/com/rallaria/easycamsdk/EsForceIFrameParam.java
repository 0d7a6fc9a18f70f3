package com.rallaria.easycamsdk;

/** EsForceIFrameCommand carries no values. */
public class EsForceIFrameParam {
}

package com.rallaria.easycamsdk;

/** A factory reset carries no values. */
public class ECRestoreToFactoryParam {
}

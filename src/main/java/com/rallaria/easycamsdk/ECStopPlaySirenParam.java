/*
 * Carries no data; ECStopPlaySirenCommand only returns it in its success callback.
 */
package com.rallaria.easycamsdk;

public class ECStopPlaySirenParam {
}

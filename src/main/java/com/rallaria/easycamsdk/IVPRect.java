package com.rallaria.easycamsdk;

/** A detection rectangle that comes with a video frame. */
public class IVPRect {
    public int x;
    public int y;
    public int width;
    public int height;
}

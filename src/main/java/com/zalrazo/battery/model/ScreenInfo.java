/*
 * Holds a screen's density and size; getScreenInfo in DeviceUtils fills width and height in dp,
 * not pixels.
 */
package com.zalrazo.battery.model;

public class ScreenInfo {
    public float density;
    public float width;
    public float height;

    public ScreenInfo(float density, float width, float height) {
        this.density = density;
        this.width = width;
        this.height = height;
    }
}

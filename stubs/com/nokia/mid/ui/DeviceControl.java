/*
 * Stand-in for the Nokia UI API's light control, which no registry serves: this host has no
 * backlight to drive, so the call is accepted and does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}

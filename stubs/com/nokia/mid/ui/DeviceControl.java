package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI DeviceControl, which no registry serves. The host has no backlight,
 * so setLights only prints what was asked.
 */
public class DeviceControl {
  public static void setLights(int num, int level) {
    System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
  }
}

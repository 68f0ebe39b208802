/*
 * Plain holder of three public strings set once by the constructor; the ids stay text and are
 * never parsed here.
 */
package com.gardetia.v8.bootloader.utils;

/** A joystick that the update config lists, by its USB vendor and product ids. */
public class GardetiaJoystickDeviceInfo {

    public String Name;
    public String Vid;
    public String Pid;

    public GardetiaJoystickDeviceInfo(String name, String vid, String pid) {
        Name = name;
        Vid = vid;
        Pid = pid;
    }
}

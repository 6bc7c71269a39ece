/*
 * Stand-in for the location SDK's LocServiceMode: the version of the SDK that this app calls is
 * not served, so this plain replacement lets the app's code run. Only the members the app uses.
 */
package com.baidu.location;

public enum LocServiceMode {
    Immediat, Background
}

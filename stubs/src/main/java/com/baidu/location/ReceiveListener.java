/*
 * Stand-in for the location SDK's ReceiveListener: the version of the SDK that this app calls is
 * not served. Receives each answer of LocationClient as JSON text.
 */
package com.baidu.location;

public interface ReceiveListener {
    void onReceive(String json);
}

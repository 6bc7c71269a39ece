/*
 * Stand-in for the location SDK's LocationChangedListener: the version of the SDK that this app
 * calls is not served. Told by LocationClient that a new fix can be asked for.
 */
package com.baidu.location;

public interface LocationChangedListener {
    void onLocationChanged();
}

/*
 * Stand-in for the Samsung SDK's SsdkUnsupportedException: thrown when the device does not
 * support the SDK, which is always the case here.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}

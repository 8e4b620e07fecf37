// Stand-in for Google Play services' Status: the result code of a call (0 is success).
package com.google.android.gms.common.api;

public class Status {

    private final int statusCode;

    /** Created by the stand-in's services. */
    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

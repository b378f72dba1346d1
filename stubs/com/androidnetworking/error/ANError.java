// Stand-in for Fast Android Networking (not served here): the error a request reports. Its cause
// is always the underlying failure: the I/O exception, or for an HTTP error status an
// IOException naming the status.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}

// Stand-in for Fast Android Networking (not served here): request priorities. Waiting requests
// start highest priority first.
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}

// Stand-in for Fast Android Networking's request priority (com.androidnetworking.common.Priority).
// OkHttp's dispatcher has no priorities, so the value is accepted and not used.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}

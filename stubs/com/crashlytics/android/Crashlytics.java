// Stand-in for Crashlytics (com.crashlytics.android), a crash-report service that can't run here: reports
// nothing.
package com.crashlytics.android;

public class Crashlytics {
}

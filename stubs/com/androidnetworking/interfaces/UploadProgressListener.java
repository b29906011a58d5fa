// Stand-in for Fast Android Networking's UploadProgressListener (com.androidnetworking.interfaces).
// Called on the main thread.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}

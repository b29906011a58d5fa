// Stand-in for Fast Android Networking's request error (com.androidnetworking.error.ANError).
// errorDetail: "responseFromServerError" (HTTP status not 2xx, body in errorBody), "connectionError"
// (I/O failure), "parseError" (a 2xx body that is not a JSON object).
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    /** The HTTP status, 0 when no response came. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}

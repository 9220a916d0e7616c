/*
 * Being an IOException, it is also caught by handlers for transport failures; callers tell a
 * device refusal from other failures through getResult, which gives Result.UNKNOWN for the
 * message-only form.
 */
package com.draratro.filemgr.webapi;

import java.io.IOException;

/**
 * A web API call that the device answered with a RESULT other than success, or that could not be
 * made. getResult gives the device's code (WebApiClient.Result); an exception made from a message
 * alone gives Result.UNKNOWN.
 */
public class WebApiException extends IOException {

    private static final long serialVersionUID = 1L;

    final int result;

    public WebApiException(int result) {
        super("result=" + result);
        this.result = result;
    }

    public WebApiException(String message) {
        super(message);
        this.result = WebApiClient.Result.UNKNOWN;
    }

    public int getResult() {
        return result;
    }

}

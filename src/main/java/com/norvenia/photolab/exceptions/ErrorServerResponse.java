package com.norvenia.photolab.exceptions;

import retrofit2.Response;

/**
 * An unsuccessful HTTP answer from the server, with its status code and message.
 */
public class ErrorServerResponse extends HttpException {

    public ErrorServerResponse(Response<?> response) {
        super(response.code(), response.message());
    }
}

package com.norvenia.photolab.exceptions;

import retrofit2.Response;

/**
 * A first feed page failed while online, which is taken as the server being under high load.
 */
public class HighLoadServerResponse extends HttpException {

    public HighLoadServerResponse(Response<?> response) {
        super(response.code(), response.message());
    }

    public HighLoadServerResponse(String message) {
        super(null, message);
    }
}

package com.norvenia.photolab.exceptions;

import retrofit2.Response;

/**
 * An HTTP 401 answer: the user's token is no longer accepted.
 */
public class UnauthorizedResponse extends HttpException {

    public UnauthorizedResponse(Response<?> response) {
        super(response.code(), response.message());
    }
}

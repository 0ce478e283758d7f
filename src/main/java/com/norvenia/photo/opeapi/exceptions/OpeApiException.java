/*
 * Exception that carries a service error code and description, plus a factory that turns raw
 * response text into a typed subclass by the code the text contains. The message joins both parts.
 */
package com.norvenia.photo.opeapi.exceptions;

import android.text.TextUtils;

public class OpeApiException extends Exception {

    public final String code;
    public final String description;

    public OpeApiException(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Parse the raw message from api and return appropriate exception
     */
    public static Exception parse(String response) {
        Exception e;
        // Null or empty text gives null, not an exception, so callers must check the result.
        if (TextUtils.isEmpty(response)) {
            return null;
        } else if (response.contains(Integer.toString(NoFace.ERROR_CODE))) {
            e = new NoFace();
        } else if (response.contains(Integer.toString(-1011))) {
            e = new AnotherPhoto(response);
        } else if (response.contains(Integer.toString(-1002))) {
            e = new BadImage(response);
        } else if (response.contains(Integer.toString(-6))) {
            e = new ImageIsTooLarge(response);
        } else if (response.contains(Integer.toString(-2))) {
            e = new ImageUrlNotFound(response);
        } else if (response.contains(Integer.toString(-1001))) {
            e = new InvalidRectangle(response);
        } else if (response.contains(Integer.toString(-1010))) {
            e = new MouthClosed(response);
        } else if (response.contains(Integer.toString(-1003))) {
            e = new NoSuchTemplate(response);
        } else {
            e = new OpeApiException(null, response);
        }
        return e;
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        // For example, code "-1000" and description "No face" give "No face (-1000)". An empty
        // description returns the code alone, and an empty code returns the description alone.
        return TextUtils.isEmpty(description) ? code :
                (TextUtils.isEmpty(code) ? description : description + " (" + code + ")");
    }

}

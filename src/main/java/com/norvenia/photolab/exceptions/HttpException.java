/*
 * Represents an HTTP failure as an IOException holding a nullable status code, a description and
 * an optional original description. The Response constructor copies the response's code and
 * message, and both message getters return the same composed text.
 */
package com.norvenia.photolab.exceptions;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Response;

import unnamed.CameraPreviewHelper;

public class HttpException extends IOException {

    public final Integer code;
    public final String description;
    public final String originalDescription;

    public HttpException(Integer code, String description) {
        this(code, description, null);
    }

    public HttpException(Response response) {
        this(response.code(), response.message());
    }

    public HttpException(Integer code, String description, String originalDescription) {
        this.code = code;
        this.description = description;
        this.originalDescription = originalDescription;
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        String codeStr = code != null ? code.toString() : "";
        // The original description wins when it is non-empty. If neither description is non-empty,
        // the message is just the code text, which is empty for a null code. Otherwise the
        // description follows the code text, and the space-joined form is used only when a code is
        // present.
        String descr = !TextUtils.isEmpty(originalDescription) ? originalDescription : description;
        return !TextUtils.isEmpty(descr) ?
                CameraPreviewHelper.newBuilder(codeStr).append(
                        !TextUtils.isEmpty(codeStr) ? CameraPreviewHelper.concat2(" ", descr) : descr)
                .toString() : codeStr;
    }

}

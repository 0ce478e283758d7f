package com.norvenia.photo.opeapi.retrofit;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;

/**
 * Answer of getresult: the task's status, and on success the result image url with optional
 * alternative results (variants) and masks. On failure err_code and description tell why.
 */
@Root(name = "image_process_response", strict = false)
public class ProcessResult {

    public static final String STATUS_OK = "OK";
    public static final String STATUS_IN_PROGRESS = "InProgress";
    public static final String STATUS_ERROR = "Error";

    @Element(name = "request_id", required = false)
    public String mRequestId;

    @Element(name = "status", required = false)
    public String mStatus;

    @Element(name = "err_code", required = false)
    public String mErrorCode;

    @Element(name = "description", required = false)
    public String mDescription;

    @Element(name = "result_url", required = false)
    public String resultUri;

    @ElementList(name = "results", entry = "result", required = false)
    public ArrayList<ResultVariant> variants;

    @ElementList(name = "masks", entry = "mask", required = false)
    public ArrayList<Mask> masks;
}

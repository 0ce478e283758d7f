package com.norvenia.photo.opeapi.retrofit;

import org.simpleframework.xml.Root;

/**
 * Answer of addtask: the request id of the queued task, or an error code and description.
 */
@Root(name = "image_process_response", strict = false)
public class ProcessQueueResult extends ProcessResult {
}

/*
 * Turns an XML image-processing response into a RawProcessResult through a Simple XML converter
 * rather than annotation mapping. read creates the result and its map, then parse walks the node
 * tree depth first. Four known top-level elements go into the result's inherited status fields.
 * Every other element, at any depth, is stored in mMap under its dotted path. write leaves the
 * output node untouched, so results are only ever read.
 */
package com.norvenia.photo.opeapi.retrofit;

import java.util.HashMap;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

import unnamed.CameraPreviewHelper;

@Root(name = "image_process_response", strict = false)
@Convert(RawProcessResult.ExternalConverter.class)
public class RawProcessResult extends ProcessResult {

    /**
     * Keys are dotted element paths and values are element text; only the converter creates this
     * map, so a result built another way has it null.
     */
    public HashMap<String, String> mMap;

    public static class ExternalConverter implements Converter<RawProcessResult> {

        /**
         * Recursion depth follows the XML nesting; the four named elements are special only when
         * parentKey is null, so a nested "data.status" still lands in the map.
         */
        private static void parse(InputNode node, String parentKey, RawProcessResult result) throws Exception {
            while (true) {
                InputNode childNode = node.getNext();
                if (childNode == null) {
                    break;
                }
                String name = childNode.getName();
                // The key is built from parentKey, "." and the child name, so a child "url" under
                // "result.image" gets the key "result.image.url".
                String key = parentKey != null ? CameraPreviewHelper.concat3(parentKey, ".", name) : name;
                // The child's text is taken before the recursive call descends into its own
                // children.
                String value = childNode.getValue();
                if (parentKey == null) {
                    if ("status".equals(name)) {
                        result.mStatus = value;
                        continue;
                    }
                    if ("request_id".equals(name)) {
                        result.mRequestId = value;
                        continue;
                    }
                    if ("err_code".equals(name)) {
                        result.mErrorCode = value;
                        continue;
                    }
                    if ("description".equals(name)) {
                        result.mDescription = value;
                        continue;
                    }
                }
                result.mMap.put(key, value);
                parse(childNode, key, result);
            }
        }

        @Override
        public RawProcessResult read(InputNode node) {
            RawProcessResult result = new RawProcessResult();
            try {
                result.mMap = new HashMap<>();
                parse(node, null, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void write(OutputNode node, RawProcessResult value) {
        }

    }

}

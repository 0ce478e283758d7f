package com.norvenia.photolab.models;

import android.content.Context;

/**
 * The parameters of one processing request: the template, and the api that runs it as its
 * apiType names it.
 */
public class ProcessingModel {

    /**
     * Processing apis by their config id. WEB_PROCESSING and WEB_POST_PROCESSING templates are
     * made by a web page instead of the processing server.
     */
    public enum ApiType {
        PROCESSING(0),
        WEB_PROCESSING(1),
        WEB_POST_PROCESSING(2);

        private final int id;

        ApiType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * The type with this id, or PROCESSING for an unknown id.
         */
        public static ApiType fromId(int id) {
            for (ApiType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return PROCESSING;
        }

        /**
         * Ids of the effects this app can run; others are left out of the database.
         */
        public static int[] getSupportedApiTypesArray() {
            ApiType[] values = values();
            int[] ids = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                ids[i] = values[i].id;
            }
            return ids;
        }
    }

    public final TemplateModel templateModel;
    private final ApiType apiType;

    public ProcessingModel(Context context, TemplateModel templateModel) {
        this.templateModel = templateModel;
        this.apiType = ApiType.fromId(templateModel.apiType);
    }

    public ApiType getApiType() {
        return apiType;
    }
}

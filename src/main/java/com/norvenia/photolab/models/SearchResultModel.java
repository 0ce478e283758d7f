package com.norvenia.photolab.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Wrapper class that represents a search result
 */
public class SearchResultModel extends TypedContent{
    public static final String TAG = UtilsCommon.getTag(SearchResultModel.class.getSimpleName());
    //type that allow us to distinguish this class from other
    private static final String TYPE = "search_result";
    @NonNull
    public final TemplateModel templateModel;
    //group title of templateModel
    @Nullable
    public final String groupTitleJson;

    public SearchResultModel(@NonNull TemplateModel templateModel,
                             @Nullable String groupTitleJson) {
        // The template id is used as the content id with the fixed "search_result" type, so a
        // search result shares its template's id but differs by type.
        super(templateModel.id, TYPE);
        this.templateModel = templateModel;
        this.groupTitleJson = groupTitleJson;
    }
}

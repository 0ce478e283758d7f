package unnamed;

import android.content.Context;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.CategoryModel;

import kotlin.jvm.functions.Function0;

/**
 * Background lookup of the category that holds the given content, for the "more effects" line of
 * the result progress screen. A failed lookup gives null, which leaves that line unchanged.
 */
public final class CategoryModelLoader implements Function0<CategoryModel> {

    public final Context context;
    public final int contentId;

    public CategoryModelLoader(Context context, int contentId) {
        this.context = context;
        this.contentId = contentId;
    }

    @Override
    public final CategoryModel invoke() {
        try {
            // No group id is given, so the first group that contains the content is returned.
            return DbHelper.getInstance(context).findCategory(contentId, null);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}

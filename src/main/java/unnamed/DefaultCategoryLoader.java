package unnamed;

import android.content.Context;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TemplateModel;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Background load of random free templates for the vote cards on the result progress screen. A
 * failed read gives null, which the callback skips.
 */
public final class DefaultCategoryLoader implements Function0<List<TemplateModel>> {

    /**
     * Templates fetched per load; the screen asks again while fewer than 4 are pooled.
     */
    public static final int COUNT = 10;

    public final Context context;

    public DefaultCategoryLoader(Context context) {
        this.context = context;
    }

    @Override
    public final List<TemplateModel> invoke() {
        try {
            return DbHelper.getInstance(context).getRandomTemplates(COUNT);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}

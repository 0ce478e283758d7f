/*
 * Runs one deferred fragment job picked by kind: logging a composition_list event, preloading the
 * next web banner, or hiding recent images. data and extra are cast per kind, so kind 0 needs a
 * Context and FeedType, kind 1 a Context and placement id, and other kinds a source string and
 * list of row ids; a mismatch throws ClassCastException.
 */
package unnamed

import android.content.Context
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.HighLoadWebBannerFragment
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon

class DeferredFragmentAction(
    val fragment: ToolbarFragment,
    val data: Any?,
    val extra: java.io.Serializable?,
    val kind: Int
) : Runnable
{
    override fun run() {
        // Any kind other than 0 or 1 takes the photo chooser path.
        when (kind) {
            0 -> { // CompositionFragment
                runCompositionSideEffects(
                    fragment as CompositionFragment,
                    data as Context,
                    extra as FeedFragment.FeedType?
                )
            }
            1 -> { // HighLoadWebBannerFragment
                runHighLoadSideEffects(
                    fragment as HighLoadWebBannerFragment,
                    data as Context?,
                    extra as String?
                )
            }
            else -> { // PhotoChooserImageFragment
                runPhotoChooserSideEffects(
                    data as String?,
                    extra as java.util.ArrayList<String>?,
                    fragment
                )
            }
        }
    }

    private fun runCompositionSideEffects(frag: CompositionFragment, ctx: Context, extra: FeedFragment.FeedType?) {
        if (UtilsCommon.isInvalid(frag)) return
        val value = extra

        val wrapper = AnalyticsWrapper.getManager(ctx)
        // Calling toString on a null FeedType yields the string "null", so the event is still sent
        // with that parameter.
        wrapper.sendEvent(
            "composition_list",
            EventParams.newBuilder().apply { putString("feedType", value.toString()) }.getEventParams(),
            false
        )
    }

    private fun runHighLoadSideEffects(web: HighLoadWebBannerFragment, ctx: Context?, placementId: String?) {
        web.banner.preloadNext(ctx, placementId)
    }

    private fun runPhotoChooserSideEffects(s: String?, strings: java.util.ArrayList<String>?, it: ToolbarFragment) {
        if (UtilsCommon.isInvalid(it)) return

        val recentSource = RecentImageSource.getInstance(it.context)
        // Nothing is opened or written when the id list is empty.
        if (UtilsCommon.isEmpty(strings)) {
            return
        }

        // Each matched row gets is_hidden set to 1 and iws cleared; the rows stay in the table.
        val values = android.content.ContentValues(2).apply {
            put("is_hidden", 1)
            putNull("iws")
        }
        val db0 = recentSource.db.getWritableDatabase()

        // Holding the recentSource monitor keeps this transaction from interleaving with other
        // blocks synchronized on the same instance.
        kotlin.synchronized(recentSource) {
            db0.beginTransaction()
            var changedRows = 0
            try {
                for (rowId in strings!!) {
                    // A failure on one id is recorded and later ids are still processed.
                    try {
                        // Empty ids count as zero updated rows without a query, and only an update
                        // of exactly one row counts; for example ids "5", "", "7" with rows 5 and
                        // 7 present give changedRows 2 and two recent_removed events.
                        val updatedRows = if (android.text.TextUtils.isEmpty(rowId)) 0 else db0.update("recent", values, "_id=?", arrayOf(rowId))
                        if (1 == updatedRows) {
                            changedRows += 1

                            val md5 = Utils.getMd5OrNull(rowId)
                            val wrapper = AnalyticsWrapper.getManager(recentSource.appContext)
                            wrapper.sendEvent(
                                "recent_removed",
                                EventParams.newBuilder().apply {
                                    // legacyId comes from s and is the same for every row;
                                    // localIdentifier is the md5 of that row's id.
                                    putString("legacyId", AnalyticsEvent.getLegacyId(s))
                                    putString("localIdentifier", md5)
                                }.getEventParams(),
                                false
                            )
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        AnalyticsUtils.recordCrash(recentSource.appContext, null, t)
                    }
                }
            } catch (t2: Throwable) {
                // Catches anything thrown outside the per-row handler so the finally block still
                // ends the transaction.
                t2.printStackTrace()
                AnalyticsUtils.recordCrash(recentSource.appContext, null, t2)
            } finally {
                // Commit and notify only when at least one row was hidden
                if (changedRows > 0) {
                    db0.setTransactionSuccessful()
                }
                // endTransaction always runs; without setTransactionSuccessful the updates are
                // rolled back.
                db0.endTransaction()
                if (changedRows > 0) {
                    // Runs after endTransaction, so observers of recentUiUri see the committed
                    // rows.
                    recentSource.appContext.getContentResolver().notifyChange(RecentImageSource.recentUiUri, null)
                }
            }
        }
    }
}

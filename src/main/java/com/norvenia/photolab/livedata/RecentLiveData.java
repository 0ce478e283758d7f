/*
 * Publishes the list of recent images that are not hidden, newest first, filtered by a search text
 * and optionally capped by a row count. While observed, it listens through a wrapped content
 * observer, and both a change notification and becoming active launch reloadTask through KtUtils.
 * reloadTask builds one SQL query over the recent table left-joined with face, copies the rows
 * into RecentData objects and posts the list. A failed reload records the crash and posts an empty
 * list, so every completed run leaves observers holding a list.
 */
package com.norvenia.photolab.livedata;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.RecentData;
import com.norvenia.photolab.observers.DeliverSelfContentObserver;
import com.norvenia.photolab.observers.RecentObserverWrapper;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks recent images from the local database that are not hidden, filtered by search query and limit.
 * Reloads when related content of the database is changed.
 */
public class RecentLiveData extends LiveData<List<RecentData>> {
    public static final int defaultId;
    public final Context context;
    public final Integer limit;
    public String searchQuery;
    public final RecentObserverWrapper recentObserver = new RecentObserverWrapper(new DeliverSelfContentObserver() {
        @Override
        public final void onChange(boolean selfChange) {
            // A change arriving while nothing observes is ignored, because onActive reloads anyway
            // when observers return.
            if (RecentLiveData.this.hasActiveObservers()) {
                KtUtils.Companion.launch(reloadTask);
            }
        }
    });

    static {
        defaultId = 0;
        UtilsCommon.logTag("RecentLiveData");
    }

    /**
     * @param limit limit of getting recent images. Zero means nothing will received, null means as many as possible
     */
    public RecentLiveData(Application application, Integer limit, String searchQuery) {
        this.context = application;
        // searchQuery is not final and may be changed later; reloadTask reads its current value at
        // the start of each run.
        this.searchQuery = searchQuery;
        this.limit = limit;
    }

    @Override
    public final void onActive() {
        // The observer is registered before the first reload is launched, so a change that lands
        // after registration still triggers another reload.
        recentObserver.register(context);
        if (hasActiveObservers()) {
            KtUtils.Companion.launch(reloadTask);
        }
    }

    @Override
    public final void onInactive() {
        // Unregistering stops reloads while unobserved; the last posted list stays as the value.
        recentObserver.unregister(context);
    }

    public final Runnable reloadTask = new Runnable() {
        @Override
        public final void run() {
            // The fields are copied into locals once, so the whole query is built from one
            // snapshot of searchQuery.
            final String searchQuery = RecentLiveData.this.searchQuery;
            final Integer limit = RecentLiveData.this.limit;
            final RecentImageSource recentImageSource = RecentImageSource.getInstance(context);
            final SQLiteDatabase sqLiteDatabase = recentImageSource.db.getReadableDatabase();

            final String selectionName = "iws";
            // An empty or null search selects rows whose iws IS NULL; otherwise iws LIKE ? matches
            // any part of the text. For example, "cat" is bound as "%cat%".
            final String selectionValue = TextUtils.isEmpty(searchQuery) ? " IS NULL" : " LIKE ?";
            final String selection = selectionName + selectionValue;
            // the search query is bound as an argument instead of being written into the SQL
            final String[] selectionArgs = TextUtils.isEmpty(searchQuery) ? null : new String[]{"%" + searchQuery + "%"};
            final StringBuilder queryBuilder = new StringBuilder()
                    .append("select r.")
                    .append(TextUtils.join(", r.", RecentImageSource.projection))
                    .append(", f.face_detection")
                    .append(" from recent as r left join face as f on f.uri=r._id")
                    .append(" where NOT(r.is_hidden) and r.").append(selection)
                    .append(" order by r.date DESC");
            // A null limit leaves the query unbounded, while a limit of 0 appends " limit 0" and
            // returns no rows.
            if (limit != null) {
                queryBuilder.append(" limit ").append(limit);
            }
            final String query = queryBuilder
                    .append(';')
                    .toString();
            Cursor cursor = null;
            final List<RecentData> recentImages;

            // The query and setNotificationUri run under the RecentImageSource lock, so they are
            // serialised with other code that locks the same instance.
            synchronized (recentImageSource) {
                cursor = sqLiteDatabase.rawQuery(query, selectionArgs);
                // Ties the cursor to recentUiUri so that notifications on that uri are delivered
                // to the cursor.
                cursor.setNotificationUri(recentImageSource.appContext.getContentResolver(), RecentImageSource.recentUiUri);
            }

            try {
                recentImages = readRecentDatas(cursor);
                // postValue can be called from any thread and hands the list over to the main
                // thread.
                postValue(recentImages);
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.recordCrash(context, null, e);
                // On any failure, observers still receive an empty list after the crash is
                // recorded.
                postValue(new ArrayList<>());
            } finally {
                // The cursor is closed in every case, after its rows have been copied out.
                UtilsCommon.closeCursor(cursor);
            }
        }
    };

    /**
     * Read recent images from given cursor
     */
    private List<RecentData> readRecentDatas(Cursor cursor) {
        // An empty result skips moveToFirst and returns an empty list.
        final int size = cursor.getCount();
        final List<RecentData> recentImages = new ArrayList<>(size);
        if (size > 0 && cursor.moveToFirst()) {
            // Column indexes are resolved once per cursor and reused for every row.
            final ColumnIndex.RecentPublic idx = ColumnIndex.RecentPublic.getInstance(cursor);
            do {
                recentImages.add(new RecentData(cursor, idx));
            } while (cursor.moveToNext());
        }
        return recentImages;
    }
}

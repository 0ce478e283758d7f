/*
 * Keeps the app's SQLite helper for "stickers.db" at schema version 5 and opens the writable
 * database as soon as it is constructed. If that first open throws, the constructor reports the
 * failure to analytics. It then runs `ps` and kills every other process running under this app's
 * uid, and tries the open once more. Subclasses get two shared steps: `runCreateScript`, which
 * loads the schema and seed data from a bundled SQL asset, and a downgrade path that simply calls
 * `onCreate`.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public abstract class AbsDbImpl extends SQLiteOpenHelper {

    public final Context context;
    /**
     * Column positions of PID and USER in the `ps` header. They are static, so they are worked out
     * once per process and reused by later instances; -1 means not yet found.
     */
    public static int pid_col = -1;
    public static int user_col = -1;

    public AbsDbImpl(Context context) {
        super(context, "stickers.db", null, 5);
        this.context = context;
        try {
            //noinspection ConstantConditions
            super.getWritableDatabase();
        } catch (Throwable e) {
            Log.i("AbsDbImpl", "Database is locked, trying to kill any zombie processes.", e);
            String description = "Database is locked, trying to kill any zombie processes: " + e.getMessage();
            IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(context);
            EventParams.Builder params = EventParams.builder();
            params.putString("description", description);
            params.putBoolean("fatal", false);
            tracker.trackEvent(context, "exception", params.build());

            // Kill other processes of this app that may still hold the database
            InputStream in = null;
            InputStreamReader input = null;
            BufferedReader bufferedReader = null;
            // Any failure while listing or killing processes is caught below and only reported.
            // The final open after the finally block is still attempted.
            try {
                Process process = Runtime.getRuntime().exec("ps");
                in = process.getInputStream();
                input = new InputStreamReader(in);
                bufferedReader = new BufferedReader(input, 2 * 1024);
                String headerLine = bufferedReader.readLine();

                if (pid_col == -1 || user_col == -1) {
                    // Header tokens are counted from 0. For a header such as "USER PID PPID NAME",
                    // user_col becomes 0 and pid_col becomes 1.
                    final StringTokenizer headerParser = new StringTokenizer(headerLine);
                    int pos = 0;
                    while (headerParser.hasMoreTokens()) {
                        String title = headerParser.nextToken();
                        if ("PID".equalsIgnoreCase(title)) {
                            pid_col = pos;
                        } else if ("USER".equalsIgnoreCase(title)) {
                            user_col = pos;
                        }
                        pos++;
                    }
                }

                final int myPid = android.os.Process.myPid();
                final int myUid = android.os.Process.myUid();
                String line;
                //noinspection NestedAssignment
                while ((line = bufferedReader.readLine()) != null) {
                    // Columns are split on runs of whitespace, so the header positions line up
                    // with the data positions only when no earlier field contains spaces.
                    String[] processParts = line.split("\\s+");
                    // A row is skipped if it is too short to hold both columns, if its user name
                    // does not map to this app's uid, or if its last field is "ps", which is the
                    // listing process itself.
                    if (processParts.length <= pid_col
                            || processParts.length <= user_col
                            || android.os.Process.getUidForName(processParts[user_col]) != myUid
                            || "ps".equalsIgnoreCase(processParts[processParts.length - 1])) {
                        continue;
                    }

                    int pid = Integer.parseInt(processParts[pid_col]);
                    // Our own pid is spared, so only other processes of the same app are killed.
                    if (pid != myPid) {
                        android.os.Process.killProcess(pid);
                    }
                }

            } catch (Throwable ex) {
                Log.i("AbsDbImpl", "Finding zombie processes throws", ex);
                IStickerAnalyticsTracker errorTracker = AnalyticsHelper.getTracker(context);
                EventParams.Builder errorParams = EventParams.builder();
                errorParams.putString("description", "Finding zombie processes throws");
                errorParams.putBoolean("fatal", false);
                errorTracker.trackEvent(context, "exception", errorParams.build());
            } finally {
                // The reader, then the wrapping InputStreamReader, then the raw stream are each
                // closed in their own try, so a failure closing one does not stop the others from
                // closing.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }

            //noinspection ConstantConditions
            super.getWritableDatabase();
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade rebuilds the schema in place through the subclass's `onCreate` instead of
        // failing the open.
        onCreate(db);
    }

    /**
     * Reads the asset "sticker_collection.sql" and runs it one statement at a time. A statement is
     * complete at the first line ending in ";". Blank lines and lines starting with "--" are left
     * out of the statement text, but such a line ending in ";" still ends the statement. A failing
     * statement is logged with its last line and the script carries on. Text left after the final
     * ";" is also executed.
     */
    public final void runCreateScript(SQLiteDatabase db) {
        String line;
        StringBuilder stringBuilder;
        try {
            InputStream stream = context.getAssets().open("sticker_collection.sql");
            BufferedReader bfr = new BufferedReader(new InputStreamReader(stream));

            do {
                stringBuilder = new StringBuilder(1000);
                //noinspection NestedAssignment
                while ((line = bfr.readLine()) != null) {
                    if (!TextUtils.isEmpty(line) && !line.startsWith("--")) {
                        stringBuilder.append(line).append("\n");
                    }
                    if (line.endsWith(";")) { // ';' - is end of a single SQL request
                        break;
                    }
                }
                try {
                    String inst = stringBuilder.toString();
                    if (!TextUtils.isEmpty(inst)) {
                        db.execSQL(inst);
                    }
                } catch (Throwable t) {
                    Log.e("AbsDbImpl", line, t);
                }
            } while (line != null);
            stream.close();
        } catch (IOException e) {
            Log.e("AbsDbImpl", "runCreateScript", e);
        }
    }

}

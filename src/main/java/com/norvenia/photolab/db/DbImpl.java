/*
 * Keeps the app's SQLite database photolab.db and fills its catalog tables from a bundled
 * config.json. A lazily built singleton helper opens the file through a context wrapper that can
 * add the no-localized-collators flag. It recovers from open failures by deleting a corrupt file,
 * or by killing other processes of the same uid and retrying. Creation and every upgrade end by
 * dropping and recreating the templates, groups, group_content, tabs and tab_content tables and
 * refilling them through runCreateScript and fillDb. fillDb stamps the constant 22 into
 * preferences; needsFillAssetsConfig reads that stamp and a cached config's generate datetime to
 * choose between the asset config and the cached one. loadSettings reads the settings blob and,
 * when it cannot, escalates through a refill, table recreation and file deletion before trying
 * once more.
 */
package com.norvenia.photolab.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.ProcessingModel;
import com.norvenia.photolab.models.TemplateFlags;
import com.norvenia.photolab.models.config.Category;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Rules;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.models.config.Tab;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.photolab.sync.Constants;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Singleton SQLiteOpenHelper for schema version 119. Both database getters lock the DbImpl class
 * monitor, the same lock that getInstance and the delete path in loadSettings use.
 */
public final class DbImpl extends SQLiteOpenHelper {
    public static final String TAG = UtilsCommon.getTag("DbImpl");

    /**
     * Handed to SQLiteOpenHelper as its Context, so every open of this helper's database goes
     * through the two overrides below.
     */
    public static final class NoLocalizedDatabaseContextWrapper extends ContextWrapper {

        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            // Delegates to the four-argument overload, so both entry points share the flag
            // handling and the fallback open.
            return openOrCreateDatabase(name, mode, factory, null);
        }

        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            try {
                // Whether MODE_NO_LOCALIZED_COLLATORS is added depends only on
                // UtilsCommon.useNoLocalizedCollators(); the flag tells the framework not to set
                // up locale collators for this database.
                if (UtilsCommon.useNoLocalizedCollators()) mode |= Context.MODE_NO_LOCALIZED_COLLATORS;
                return super.openOrCreateDatabase(name, mode, factory, errorHandler);
            } catch (Throwable ex) {
                ex.printStackTrace();
                AnalyticsUtils.recordCrash(null, null, ex);
                // If the normal open throws, the file is opened directly by path with
                // CREATE_IF_NECESSARY and NO_LOCALIZED_COLLATORS always set. Write-ahead logging
                // is kept only when the caller's mode asked for it. The path is always
                // photolab.db, whatever name was passed in.
                return SQLiteDatabase.openDatabase(getDatabasePath("photolab.db").getPath(), null,
                        SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                                ((mode & MODE_ENABLE_WRITE_AHEAD_LOGGING) != 0 ? SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING : 0),
                        errorHandler);
            }
        }

        protected NoLocalizedDatabaseContextWrapper(Context base) {
            super(base);
        }
    }

    /**
     * The Context used for assets, files, preferences and crash reports throughout this class.
     */
    public final NoLocalizedDatabaseContextWrapper wrapperContext;
    /**
     * volatile, so the unlocked first read in getInstance sees a fully built helper that another
     * thread published.
     */
    public static volatile DbImpl instance;

    /**
     * Double-checked locking: the volatile field is read once into a local, and only when it is
     * null does the method lock DbImpl.class and check again, so at most one instance is built.
     * Only the first call's context is used. The constructor opens the database while this lock is
     * held; monitors are reentrant, so the nested synchronized getWritableDatabase does not block.
     */
    public static DbImpl getInstance(Context context) {
        DbImpl goodInstance = instance;
        if (goodInstance == null) {
            synchronized (DbImpl.class) {
                goodInstance = instance;
                if (goodInstance == null) {
                    instance = goodInstance = new DbImpl(context);
                }
            }
        }
        return goodInstance;
    }

    /**
     * Always wraps the application context rather than the context passed in. A DbImpl made
     * directly here is separate from the singleton.
     */
    public DbImpl(Context context) {
        this(new NoLocalizedDatabaseContextWrapper(context.getApplicationContext()));
    }

    private DbImpl(NoLocalizedDatabaseContextWrapper wrapper) {
        // Name photolab.db, default cursor factory, schema version 119. The framework compares
        // this version with the file's version to choose onCreate, onUpgrade or onDowngrade on the
        // first open.
        super(wrapper, "photolab.db", null, 119);
        wrapperContext = wrapper;
        // Opens the database during construction, so creation or upgrade happens now. A corruption
        // error deletes the file and opens once more; if the delete fails, the original exception
        // is rethrown. Any other failure is treated as a lock held elsewhere: same-uid processes
        // are killed and the open is retried once, and a second failure leaves the constructor.
        try {
            getWritableDatabase();
        } catch (SQLiteDatabaseCorruptException ex) {
            Log.i(TAG, "Database is corrupted, trying to delete db file.", ex);
            if (deleteDatabaseFile()) {
                getWritableDatabase();
            } else {
                throw ex;
            }
        } catch (Throwable ex) {
            Log.i(TAG, "Database is locked, trying to kill any zombie processes.", ex);
            killZombieProcesses();
            getWritableDatabase();
        }
        // This check runs apart from the framework's version check: the fill is redone when the
        // stored stamp is not 22 and needsFillAssetsConfig says the asset config is needed.
        try {
            if (needsFillAssetsConfig()) {
                Log.i(TAG, "Do manually onUpgrade");
                SQLiteDatabase database = getWritableDatabase();
                database.beginTransaction();
                try {
                    // With old and new both 119, no versioned branch in onUpgrade matches, since
                    // its highest threshold is 118. Only the five config tables are dropped,
                    // recreated and refilled. onUpgrade catches its own errors and falls back to
                    // onCreate, and this transaction commits whichever of the two ran.
                    onUpgrade(database, 119, 119);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (Throwable t) {
            // Failures here are only logged; the constructor still finishes with the database as
            // it stood.
            Log.e(TAG, "Manually onUpgrade: failed", t);
        }
    }

    /**
     * Column positions of PID and USER in the ps header. They are found on the first call that
     * sees both and are cached for later calls; -1 means not found yet.
     */
    public static int pidIndex = -1;
    public static int userIndex = -1;

    /**
     * Runs ps and finds the PID and USER columns from its header. It then kills each listed
     * process whose user resolves to this app's uid, except this process and rows whose last
     * column is ps. Any failure, such as missing ps or output that cannot be parsed, is logged and
     * ends the scan.
     */
    public static void killZombieProcesses() {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec("ps");
            is = process.getInputStream();
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr, 2048);
            String line = reader.readLine();
            int index = 0;
            StringTokenizer st;
            // The header is parsed only while either index is unknown; once both are cached, the
            // first line is read and ignored. Tokens are counted by position: for a header "USER
            // PID PPID ...", userIndex becomes 0 and pidIndex 1.
            if (pidIndex == -1 || userIndex == -1) {
                st = new StringTokenizer(line);
                for (; st.hasMoreTokens(); index++) {
                    String part = st.nextToken();
                    if ("PID".equalsIgnoreCase(part)) {
                        pidIndex = index;
                    } else if ("USER".equalsIgnoreCase(part)) {
                        userIndex = index;
                    }
                }
            }
            // Own pid and uid: the pid keeps this process alive, and the uid limits kills to
            // processes of the same user.
            int myPid = android.os.Process.myPid();
            int myUid = android.os.Process.myUid();
            while ((line = reader.readLine()) != null) {
                // Rows are split on runs of whitespace. The length checks keep a short row from
                // indexing past the end of the array.
                String[] lineSplit = line.split("\\s+");
                // The last column is taken as the command name, which keeps the ps process started
                // above out of the kill list. If the header had no PID or USER column, indexing
                // with -1 throws and the catch below ends the scan.
                if (lineSplit.length > pidIndex && lineSplit.length > userIndex &&
                        android.os.Process.getUidForName(lineSplit[userIndex]) == myUid &&
                        !"ps".equalsIgnoreCase(lineSplit[lineSplit.length - 1])) {
                    // A PID cell that is not a number throws NumberFormatException, which ends the
                    // whole scan through the outer catch.
                    final int pid = Integer.parseInt(lineSplit[pidIndex]);
                    if (pid != myPid) {
                        android.os.Process.killProcess(pid);
                    }
                }
            }
        } catch (Throwable t) {
            Log.i(TAG, "Finding zombie processes throws", t);
        } finally {
            UtilsCommon.closeSilently(reader);
            UtilsCommon.closeSilently(isr);
            UtilsCommon.closeSilently(is);
        }
    }


    /**
     * Deletes the file that getDatabaseName() resolves to through the wrapper. It returns true
     * only when a regular file existed and File.delete reported success. If delete throws,
     * same-uid processes are killed and the delete is tried once more; any other failure is
     * reported and gives false. Only the main file at that path is deleted.
     */
    public final boolean deleteDatabaseFile() {
        Context context = wrapperContext;
        try {
            File dbFile = context.getDatabasePath(getDatabaseName());
            if (dbFile != null && dbFile.isFile()) {
                try {
                    return dbFile.delete();
                } catch (Throwable t) {
                    killZombieProcesses();
                    return dbFile.delete();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, t);
        }
        return false;
    }

    // always hands out the writable database under the class lock
    @Override
    public final SQLiteDatabase getReadableDatabase() {
        // Readers get the writable handle, so a read also triggers creation or upgrade on first
        // use and shares the helper's cached database object with writers.
        synchronized (DbImpl.class) {
            return super.getWritableDatabase();
        }
    }

    /**
     * Locks DbImpl.class, the monitor also used by getInstance and by the close-and-delete step in
     * loadSettings, so opens, upgrades and that deletion do not overlap one another.
     */
    @Override
    public final SQLiteDatabase getWritableDatabase() {
        synchronized (DbImpl.class) {
            return super.getWritableDatabase();
        }
    }

    /**
     * Builds the whole schema from nothing. It first drops all nine tables, because it also serves
     * as the fallback from onUpgrade, onDowngrade and loadSettings, where those tables may exist.
     * It then creates them and fills the config tables from assets. A fill failure is rethrown
     * wrapped, so the open fails rather than leaving the config tables empty.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "templates"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "groups"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "face"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "group_content"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tabs"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tab_content"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "blobs"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "history_models"));
        // The same definition is repeated in onUpgrade for versions below 58; the two must stay in
        // step.
        db.execSQL("CREATE TABLE recent (" +
                "_id TEXT PRIMARY KEY," +
                "uri TEXT," +
                "file TEXT," +
                "date TIMESTAMP," +
                "is_hidden BOOLEAN DEFAULT 0," +
                "email_notifications BOOLEAN DEFAULT 1," +
                "upload_date TIMESTAMP," +
                "original_width INTEGER," +
                "original_height INTEGER," +
                "upload_width INTEGER," +
                "upload_height INTEGER," +
                "iws TEXT," +
                "celebrity TEXT)");

        // integer PRIMARY KEY makes _id the rowid. The defaults of -1 for face_count and 0 for the
        // sizes match the ALTER statements in onUpgrade.
        db.execSQL("CREATE TABLE face (" +
                "_id integer PRIMARY KEY," +
                "uri TEXT," +
                "face_detection BOOLEAN DEFAULT 0," +
                "type INTEGER DEFAULT 0," +
                "datetaken LARGEINT," +
                "date_modified LARGEINT," +
                "facenet_blob BLOB," +
                "face_count INTEGER DEFAULT -1," +
                "face_rect TEXT," +
                "original_width INTEGER DEFAULT 0," +
                "original_height INTEGER DEFAULT 0)");

        // Key/value rows. fillDb stores the settings JSON under _id 'settings', and loadSettings
        // reads that row back as a blob stream.
        db.execSQL("CREATE TABLE blobs (" +
                "_id TEXT PRIMARY KEY," +
                "data BLOB)");

        // onUpgrade recreates this table with the same definition for versions below 116.
        db.execSQL("CREATE TABLE history_models (" +
                "_id integer PRIMARY KEY," +
                "date TIMESTAMP," +
                "is_hidden BOOLEAN DEFAULT 0," +
                "type INTEGER DEFAULT 0," +
                "new_count INTEGER DEFAULT 0," +
                "data TEXT)");

        // One row per supported effect, written by fillDb. Each row must carry the NOT NULL
        // columns title, order_number, pricing and legacy_id.
        db.execSQL("CREATE TABLE templates (" +
                "_id integer PRIMARY KEY," +
                "title TEXT NOT NULL," +
                "max_photos INTEGER DEFAULT 1," +
                "face_detection BOOLEAN DEFAULT 0," +
                "aspects TEXT," +
                "is_animated BOOLEAN DEFAULT 0," +
                "order_number INTEGER NOT NULL," +
                "popular_pos INTEGER DEFAULT 0," +
                "is_new BOOLEAN DEFAULT 0," +
                "pricing TEXT NOT NULL," +
                "preview TEXT," +
                "legacy_id TEXT NOT NULL," +
                "api_type INTEGER," +
                "result_type INTEGER," +
                "version INTEGER DEFAULT 1," +
                "iws TEXT," +
                "processing_url TEXT," +
                "tutorial TEXT," +
                "face_filter TEXT," +
                "original_url TEXT," +
                "original_asp FLOAT," +
                "result_url TEXT," +
                "result_video_url TEXT," +
                "result_asp FLOAT," +
                "thumbnail_url TEXT," +
                "thumbnail_asp FLOAT," +
                "flags INTEGER," +
                "keywords TEXT)");

        // _order is UNIQUE, so fillDb numbers categories with a running counter; preview and
        // legacy_id are NOT NULL.
        db.execSQL("CREATE TABLE groups (" +
                "_id integer PRIMARY KEY," +
                "title TEXT NOT NULL," +
                "_order INTEGER UNIQUE," +
                "type TEXT NOT NULL," +
                "new_count INTEGER NOT NULL DEFAULT 0," +
                "preview TEXT NOT NULL," +
                "legacy_id TEXT NOT NULL," +
                "extras TEXT," +
                "theme TEXT," +
                "sort TEXT," +
                "preview_asp FLOAT)");

        // Links a group id to a content id, with its type and optional extras JSON. Only the rowid
        // is a key, so each insert adds a new row.
        db.execSQL("CREATE TABLE group_content (" +
                "_id integer PRIMARY KEY," +
                "group_id INTEGER NOT NULL," +
                "content_id INTEGER NOT NULL," +
                "type TEXT," +
                "extras TEXT)");

        // legacy_id is NOT NULL here, which is why fillDb puts a placeholder in when a tab has
        // none; _order is UNIQUE as in groups.
        db.execSQL("CREATE TABLE tabs (" +
                "_id integer PRIMARY KEY," +
                "title TEXT NOT NULL," +
                "_order INTEGER UNIQUE," +
                "type INTEGER NOT NULL," +
                "legacy_id TEXT NOT NULL," +
                "icon TEXT," +
                "side_icon TEXT," +
                "promo_in_app BOOLEAN DEFAULT 0," +
                "theme TEXT," +
                "show_as TEXT," +
                "rules TEXT," +
                "sort TEXT," +
                "unique_key TEXT)");

        // Same layout as group_content, keyed by tab_id instead of group_id.
        db.execSQL("CREATE TABLE tab_content (" +
                "_id integer PRIMARY KEY," +
                "tab_id INTEGER NOT NULL," +
                "content_id INTEGER NOT NULL," +
                "type TEXT," +
                "extras TEXT)");

        // runCreateScript declares Throwable, which onCreate cannot throw, so any failure is
        // wrapped as a RuntimeException.
        try {
            runCreateScript(db);
        } catch (Throwable t) {
            throw new RuntimeException("onCreate", t);
        }
    }

    /**
     * Migrates recent, face and history_models according to oldVersion, creates blobs below 111,
     * and always rebuilds and refills the config tables. A migration error is reported, and
     * onCreate then rebuilds the whole schema, so such errors do not leave this method.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        Context context = wrapperContext;
        boolean upgradeComplete = false;
        try {
            // Below 58, recent is recreated with every current column, so none of the ALTER steps
            // apply. The else branch covers versions 58 to 109.
            if (oldVersion < 58) {
                db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent"));
                db.execSQL("CREATE TABLE recent (" +
                        "_id TEXT PRIMARY KEY," +
                        "uri TEXT," +
                        "file TEXT," +
                        "date TIMESTAMP," +
                        "is_hidden BOOLEAN DEFAULT 0," +
                        "email_notifications BOOLEAN DEFAULT 1," +
                        "upload_date TIMESTAMP," +
                        "original_width INTEGER," +
                        "original_height INTEGER," +
                        "upload_width INTEGER," +
                        "upload_height INTEGER," +
                        "iws TEXT," +
                        "celebrity TEXT)");
            } else if (oldVersion < 110) {
                // The nested checks form a cascade: the deepest step that applies runs first, then
                // every shallower one. From version 95, the checks for 109 and 108 pass but the
                // one for 94 fails, so celebrity, email_notifications and processing_url are
                // added, in that order.
                if (oldVersion < 109) {
                    if (oldVersion < 108) {
                        if (oldVersion < 94) {
                            if (oldVersion < 90) {
                                if (oldVersion < 80) {
                                    if (oldVersion < 61) {
                                        db.execSQL("ALTER TABLE recent ADD COLUMN upload_date TIMESTAMP");
                                    }
                                    db.execSQL("ALTER TABLE recent ADD COLUMN original_width INTEGER");
                                    db.execSQL("ALTER TABLE recent ADD COLUMN original_height INTEGER");
                                }
                                db.execSQL("ALTER TABLE recent ADD COLUMN upload_width INTEGER");
                                db.execSQL("ALTER TABLE recent ADD COLUMN upload_height INTEGER");
                            }
                            db.execSQL("ALTER TABLE recent ADD COLUMN iws TEXT");
                        }
                        db.execSQL("ALTER TABLE recent ADD COLUMN celebrity TEXT");
                    }
                    db.execSQL("ALTER TABLE recent ADD COLUMN email_notifications BOOLEAN DEFAULT 1");
                }
                db.execSQL("ALTER TABLE recent ADD COLUMN processing_url TEXT");
            }
            if (oldVersion < 77) {
                db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "fb_test"));
            }
            // Below 79, face is recreated. Versions 79 to 116 get all five newer columns, version
            // 117 gets only facenet_blob, and 118 or later needs nothing.
            if (oldVersion < 79) {
                db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "face"));
                db.execSQL("CREATE TABLE face (" +
                        "_id integer PRIMARY KEY," +
                        "uri TEXT," +
                        "face_detection BOOLEAN DEFAULT 0," +
                        "type INTEGER DEFAULT 0," +
                        "datetaken LARGEINT," +
                        "date_modified LARGEINT," +
                        "facenet_blob BLOB," +
                        "face_count INTEGER DEFAULT -1," +
                        "face_rect TEXT," +
                        "original_width INTEGER DEFAULT 0," +
                        "original_height INTEGER DEFAULT 0)");
            } else if (oldVersion < 117) {
                db.execSQL("ALTER TABLE face ADD COLUMN facenet_blob BLOB");
                db.execSQL("ALTER TABLE face ADD COLUMN face_count INTEGER DEFAULT -1");
                db.execSQL("ALTER TABLE face ADD COLUMN face_rect TEXT");
                db.execSQL("ALTER TABLE face ADD COLUMN original_width INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE face ADD COLUMN original_height INTEGER DEFAULT 0");
            } else if (oldVersion < 118) {
                db.execSQL("ALTER TABLE face ADD COLUMN facenet_blob BLOB");
            }
            // blobs first appears at this step. The same step deletes settings.json from the files
            // directory; a failure there is only reported.
            if (oldVersion < 111) {
                db.execSQL("CREATE TABLE blobs (" +
                        "_id TEXT PRIMARY KEY," +
                        "data BLOB)");
                try {
                    File settingsFile = new File(context.getFilesDir(), "settings.json");
                    if (settingsFile.exists()) settingsFile.delete();
                } catch (Throwable t) {
                    t.printStackTrace();
                    AnalyticsUtils.recordCrash(context, null, t);
                }
            }
            // Everything below 116 drops and recreates history_models, which discards its earlier
            // rows.
            if (oldVersion < 116) {
                db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "history_models"));
                db.execSQL("CREATE TABLE history_models (" +
                        "_id integer PRIMARY KEY," +
                        "date TIMESTAMP," +
                        "is_hidden BOOLEAN DEFAULT 0," +
                        "type INTEGER DEFAULT 0," +
                        "new_count INTEGER DEFAULT 0," +
                        "data TEXT)");
            }
            // The config tables are rebuilt on every upgrade whatever the version. Their rows are
            // regenerated from config.json by runCreateScript, not migrated.
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "templates"));
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "groups"));
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "group_content"));
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tabs"));
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tab_content"));

            // These definitions duplicate those in onCreate and must match them, so that new and
            // upgraded installs end with the same config schema.
            db.execSQL("CREATE TABLE templates (" +
                    "_id integer PRIMARY KEY," +
                    "title TEXT NOT NULL," +
                    "max_photos INTEGER DEFAULT 1," +
                    "face_detection BOOLEAN DEFAULT 0," +
                    "aspects TEXT," +
                    "is_animated BOOLEAN DEFAULT 0," +
                    "order_number INTEGER NOT NULL," +
                    "popular_pos INTEGER DEFAULT 0," +
                    "is_new BOOLEAN DEFAULT 0," +
                    "pricing TEXT NOT NULL," +
                    "preview TEXT," +
                    "legacy_id TEXT NOT NULL," +
                    "api_type INTEGER," +
                    "result_type INTEGER," +
                    "version INTEGER DEFAULT 1," +
                    "iws TEXT," +
                    "processing_url TEXT," +
                    "tutorial TEXT," +
                    "face_filter TEXT," +
                    "original_url TEXT," +
                    "original_asp FLOAT," +
                    "result_url TEXT," +
                    "result_video_url TEXT," +
                    "result_asp FLOAT," +
                    "thumbnail_url TEXT," +
                    "thumbnail_asp FLOAT," +
                    "flags INTEGER," +
                    "keywords TEXT)");

            db.execSQL("CREATE TABLE groups (" +
                    "_id integer PRIMARY KEY," +
                    "title TEXT NOT NULL," +
                    "_order INTEGER UNIQUE," +
                    "type TEXT NOT NULL," +
                    "new_count INTEGER NOT NULL DEFAULT 0," +
                    "preview TEXT NOT NULL," +
                    "legacy_id TEXT NOT NULL," +
                    "extras TEXT," +
                    "theme TEXT," +
                    "sort TEXT," +
                    "preview_asp FLOAT)");

            db.execSQL("CREATE TABLE group_content (" +
                    "_id integer PRIMARY KEY," +
                    "group_id INTEGER NOT NULL," +
                    "content_id INTEGER NOT NULL," +
                    "type TEXT," +
                    "extras TEXT)");

            db.execSQL("CREATE TABLE tabs (" +
                    "_id integer PRIMARY KEY," +
                    "title TEXT NOT NULL," +
                    "_order INTEGER UNIQUE," +
                    "type INTEGER NOT NULL," +
                    "legacy_id TEXT NOT NULL," +
                    "icon TEXT," +
                    "side_icon TEXT," +
                    "promo_in_app BOOLEAN DEFAULT 0," +
                    "theme TEXT," +
                    "show_as TEXT," +
                    "rules TEXT," +
                    "sort TEXT," +
                    "unique_key TEXT)");

            db.execSQL("CREATE TABLE tab_content (" +
                    "_id integer PRIMARY KEY," +
                    "tab_id INTEGER NOT NULL," +
                    "content_id INTEGER NOT NULL," +
                    "type TEXT," +
                    "extras TEXT)");

            runCreateScript(db);
            // Set only after every statement and the asset fill have succeeded.
            upgradeComplete = true;
        } catch (Throwable t) {
            // Reporting is wrapped in its own try, so an error while reporting cannot stop the
            // fallback below.
            try {
                AnalyticsUtils.recordCrash(context, null, t);
                t.printStackTrace();
            } catch (Throwable ignored) {
            }
            upgradeComplete = false;
        }

        // On any failure, the whole schema is dropped and rebuilt, which loses recent, face and
        // history rows.
        if (!upgradeComplete) onCreate(db);
    }

    /**
     * A file from a newer schema version is rebuilt from scratch rather than rejected; onCreate
     * drops every table first.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Loads config.json from assets, writes it into the config tables with fillDb, and records its
     * version in the remote_config preferences. Errors are reported and rethrown, so onCreate,
     * onUpgrade and loadSettings each choose their own fallback.
     */
    public final void runCreateScript(SQLiteDatabase db) throws Throwable {
        try {
            // 1. заливаем новый конфиг
            Config config = readAssetsConfig();
            fillDb(db, config);
            // rules.version is rewritten in place to an underscore plus the part after the
            // separator. Writing the separator as #: 'a#42' becomes '_42' and 'abc' becomes
            // '_abc', and 'abc#', with nothing after the separator, keeps the whole string as
            // '_abc#'. An empty version stays empty, and a null one is stored below as '_'.
            Rules rules = config.rules;
            String tmp = rules.version;
            if (!TextUtils.isEmpty(tmp)) {
                // keep only the part after the version separator
                int i = tmp.indexOf(Constants.separator);
                if (i != -1 && (++i) < tmp.length()) {
                    tmp = tmp.substring(i);
                }
                tmp = "_" + tmp;
            }

            rules.version = tmp;
            Context context = wrapperContext;
            String configVersion = config.rules != null ? config.rules.version : null;
            // apply() writes asynchronously. SyncConfigService.lastUpdateMillis is zeroed after
            // every asset fill that reaches this point.
            context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
                    .putString("config_version", configVersion != null ? configVersion : "_").apply();
            SyncConfigService.lastUpdateMillis = 0L;
        } catch (Throwable t) {
            try {
                AnalyticsUtils.recordCrash(wrapperContext, null, t);
                Log.e(TAG, "runCreateScript", t);
            } catch (Throwable ignored) {
            }
            throw t;
        }
    }

    /**
     * Parses the bundled assets/config.json with the config Gson. Both streams are closed even
     * when parsing throws, and parse errors reach the caller.
     */
    public final Config readAssetsConfig() throws Throwable {
        InputStream in = null;
        InputStreamReader reader = null;
        try {
            in = wrapperContext.getAssets().open("config.json");
            reader = new InputStreamReader(in);
            return Helper.getConfigGson().fromJson(reader, Config.class);
        } finally {
            UtilsCommon.closeSilently(reader);
            UtilsCommon.closeSilently(in);
        }
    }

    /**
     * Replaces every config-derived row in one transaction. It clears six tables, inserts
     * templates for supported effects, groups with their content rows, the settings blob and tabs
     * with their content rows, then sets the live settings and marks success. Any exception before
     * that mark rolls back every delete and insert. The stamp 22 is written only after success is
     * marked, so an earlier failure leaves the stamp as it was and the next construction tries
     * again.
     */
    public final void fillDb(final SQLiteDatabase db, Config config) {
        Context context = wrapperContext;

        db.beginTransaction();
        try {
            db.delete("templates", null, null);
            db.delete("groups", null, null);
            db.delete("group_content", null, null);

            db.delete("tabs", null, null);
            db.delete("tab_content", null, null);

            // Every blobs row is removed, not only the settings entry.
            db.delete("blobs", null, null);

            Settings.prepare(context, config);

            // Compositions are indexed by id so Combo content can be matched below. Ids are
            // narrowed to int, and a later doc with the same id replaces an earlier one.
            final ArrayList<CompositionAPI.Doc> docs = config.combos;
            final SparseArray<CompositionAPI.Doc> docsMap;
            if (UtilsCommon.isEmpty(docs)) {
                docsMap = new SparseArray<>();
            } else {
                docsMap = new SparseArray<>(docs.size());
                for (CompositionAPI.Doc doc : docs) {
                    docsMap.put((int) doc.id, doc);
                }
            }

            // Ids of inserted effects flagged as new, used to count new_count for each group.
            // Skipped effects never reach the add.
            final ArrayList<Integer> newEffectsModels = new ArrayList<>();
            final ArrayList<Effect> effects = config.effects;
            // Both ContentValues are reused and cleared before each row. Several columns are put
            // only on some branches, and without the clear a value from the previous row would be
            // written into the next.
            ContentValues values = new ContentValues(23);
            ContentValues valuesForGroupContent = new ContentValues(4);
            if (!UtilsCommon.isEmpty(effects)) {
                int[] supportedApiTypes = ProcessingModel.ApiType.getSupportedApiTypesArray();
                for (Effect effect : effects) {
                    // An effect whose apiType is not in the supported list gets no template row
                    // and is not counted as new.
                    if (!UtilsCommon.contains(supportedApiTypes, effect.apiType)) continue;

                    values.clear();

                    values.put("_id", effect.id);
                    values.put("title", effect.title.getJson());
                    // keywords holds the lowercase raw form of the title next to its JSON form.
                    values.put("keywords", effect.title.getRawLowercaseString());
                    values.put("max_photos", effect.mphotos);
                    values.put("face_detection", effect.faceDetection);
                    values.put("is_new", effect.isNew);
                    values.put("is_animated", effect.animated);
                    values.put("pricing", effect.type);
                    values.put("aspects", effect.getAspect());
                    values.put("legacy_id", effect.legacyId);
                    values.put("api_type", effect.apiType);
                    values.put("result_type", effect.resultType);
                    values.put("version", effect.version);
                    values.put("iws", effect.getIws());
                    values.put("processing_url", effect.processingUrl);
                    values.put("tutorial", effect.tutorial);
                    values.put("face_filter", effect.faceFilter);
                    if (effect.preview != null) values.put("preview", effect.preview);

                    if (effect.isResultAndOriginalPreview()) {
                        values.put("original_url", effect.original.url);
                        values.put("original_asp", effect.original.getAspect());
                        values.put("result_url", effect.result.url);
                        values.put("result_asp", effect.result.getAspect());
                        if (effect.result.urlVideo != null)
                            values.put("result_video_url", effect.result.urlVideo);
                    }
                    if (effect.hasThumbnail()) {
                        values.put("thumbnail_url", effect.thumbnail.url);
                        values.put("thumbnail_asp", effect.thumbnail.getAspect());
                    }

                    values.put("flags", new TemplateFlags(effect).toIntBites());

                    // order_number is NOT NULL in the schema, and every template gets 0.
                    values.put("order_number", 0);

                    // A repeated effect id replaces the earlier row, so the last occurrence in the
                    // config wins.
                    db.insertWithOnConflict("templates", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                    if (effect.isNew) newEffectsModels.add(effect.id);
                }
            }

            if (!UtilsCommon.isEmpty(config.categories)) {
                // One preview aspect shared by all categories. When getCommonAspect returns null,
                // preview_asp stays NULL.
                Float commonAspect = Category.getCommonAspect(config.categories);

                int order = 0;
                for (Category group : config.categories) {
                    values.clear();

                    values.put("_id", group.id);
                    values.put("title", group.title.getJson());
                    // The counter moves before the screen check, so a category dropped by
                    // checkScreen still uses up its number. _order values stay unique but can have
                    // gaps, for example 0, 2, 3.
                    values.put("_order", order++);
                    values.put("type", group.type);
                    values.put("legacy_id", group.legacyId);
                    values.put("preview", group.getPreview());
                    if (commonAspect != null) {
                        values.put("preview_asp", commonAspect);
                    }

                    int new_count = 0;
                    ArrayList<Content> groupContent = group.content;
                    boolean screenGroup = false;
                    if (groupContent.size() == 1) { // check for "one header screen model" case
                        Content one = groupContent.get(0);
                        if (one != null && one instanceof Content.Screen) {

                            Content.Screen screenContentModel = (Content.Screen) one;

                            try {
                                // If checkScreen throws IllegalArgumentException, the whole
                                // category is dropped: neither a groups row nor any content rows
                                // are written.
                                CategoryModel.checkScreen(context, screenContentModel);
                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace(); // skip adding group model
                                continue;
                            }

                            values.put("extras", screenContentModel.getExtras());
                            screenGroup = true;
                        }
                    }

                    // a single screen group has no content rows
                    if (!screenGroup) {
                        // A row is written for each item except Unknown types and Combo items
                        // whose id is not in combos. Skipped items do not count toward new_count.
                        for (int i = 0; i < groupContent.size(); i++) {
                            final Content content = groupContent.get(i);

                            if (content instanceof Content.Unknown) {
                                Log.w(TAG, "fillDb: Unknown Categories content: " + content.type);
                                continue;
                            }

                            if (content instanceof Content.Combo) {
                                // A matching doc is attached to the content object before
                                // getExtras runs below.
                                CompositionAPI.Doc doc = docsMap.get(content.id);
                                if (doc == null) {
                                    Log.w(TAG, "fillDb: Unknown Doc id: " + content.id);
                                    continue;
                                }
                                ((Content.Combo) content).data = doc;
                            }

                            valuesForGroupContent.clear();

                            valuesForGroupContent.put("group_id", group.id);
                            valuesForGroupContent.put("content_id", content.id);
                            valuesForGroupContent.put("type", content.getType());
                            String extras = content.getExtras();
                            if (extras != null)
                                valuesForGroupContent.put("extras", extras);

                            db.insertWithOnConflict("group_content", null, valuesForGroupContent,
                                    SQLiteDatabase.CONFLICT_REPLACE);

                            // Counts Fx items whose id is a new supported effect. With content Fx
                            // 5, Fx 7 and Combo 9 and new ids [5], new_count is 1. A single-screen
                            // group keeps 0.
                            if (content instanceof Content.Fx && newEffectsModels.contains(content.id)) {
                                new_count++;
                            }
                        }
                    }

                    String theme = group.getThemeJson();
                    if (theme != null) {
                        values.put("theme", theme);
                    }

                    Sort sort = group.sort;
                    if (sort != null) {
                        values.put("sort", sort.getSortJson());
                    }

                    values.put("new_count", new_count);

                    db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // The settings are written as JSON under 'settings', the row that loadSettings reads.
            // With no settings object no row is written, and since blobs was cleared above,
            // loadSettings finds nothing.
            final Settings settings = config.settings;
            if (settings != null) {
                values.clear();
                values.put("_id", "settings");
                values.put("data", Helper.getConfigGson().toJson(settings));
                db.insertWithOnConflict("blobs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            final ArrayList<Tab> tabs = config.tabs;
            if (!UtilsCommon.isEmpty(tabs)) {
                int order = 0;
                for (Tab tab : tabs) {
                    ArrayList<Content> tabContent = tab.content;

                    // findTabType decides the stored type and throws IllegalArgumentException for
                    // content it rejects, which skips the tab entirely. When the type is 10, the
                    // first content item is read as a Content.Screen for its in-app option.
                    int type;
                    boolean inAppPromo = false;
                    try {
                        type = com.norvenia.photolab.models.Tab.findTabType(context, tabContent, tab.id, config);
                        if (type == 10) {
                            inAppPromo = ((Content.Screen) tabContent.get(0)).hasInappOption();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace(); // skip bad tab content
                        continue;
                    }

                    values.clear();
                    values.put("_id", tab.id);
                    values.put("title", tab.title.getJson());
                    String legacyId = tab.legacyId;
                    // legacy_id is NOT NULL in tabs, so a tab without one stores the placeholder
                    // 'stub!'.
                    if (legacyId == null) {
                        legacyId = "stub!";
                    }
                    values.put("legacy_id", legacyId);
                    // Rejected tabs skip before this increment, so tab _order values, unlike group
                    // ones, have no gaps.
                    values.put("_order", order++);
                    values.put("type", type);
                    values.put("icon", tab.icon);
                    values.put("side_icon", tab.sideIcon);
                    values.put("promo_in_app", inAppPromo ? 1 : 0);
                    values.put("unique_key", tab.uniqueKey);
                    String theme = tab.getThemeJson();
                    if (theme != null) values.put("theme", theme);
                    String showAs = tab.getShowAsJson();
                    if (showAs != null) values.put("show_as", showAs);
                    String rules = tab.getRulesJson();
                    if (rules != null) values.put("rules", rules);

                    Sort sort = tab.sort;
                    if (sort != null) {
                        values.put("sort", sort.getSortJson());
                    }

                    db.insertWithOnConflict("tabs", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                    // Follows the same rules as group content: Unknown items and Combos without a
                    // matching doc are skipped. There is no single-screen case, so a screen tab
                    // also gets content rows.
                    for (int i = 0; i < tabContent.size(); i++) {
                        final Content content = tabContent.get(i);

                        if (content instanceof Content.Unknown) {
                            Log.w(TAG, "fillDb: Unknown Tab content: " + content.type);
                            continue;
                        }

                        if (content instanceof Content.Combo) {
                            CompositionAPI.Doc doc = docsMap.get(content.id);
                            if (doc == null) {
                                Log.w(TAG, "fillDb: Unknown Doc id: " + content.id);
                                continue;
                            }
                            ((Content.Combo) content).data = doc;
                        }

                        valuesForGroupContent.clear();

                        valuesForGroupContent.put("tab_id", tab.id);
                        valuesForGroupContent.put("content_id", content.id);
                        valuesForGroupContent.put("type", content.getType());
                        String extras = content.getExtras();
                        if (extras != null)
                            valuesForGroupContent.put("extras", extras);

                        db.insertWithOnConflict("tab_content", null, valuesForGroupContent, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }

            // Called even when config.settings is null, and before the commit.
            Settings.set(config.settings);

            db.setTransactionSuccessful();

            // commit() writes at once, so the next startup's needsFillAssetsConfig sees 22. If the
            // write fails it is only reported, and the next construction fills again.
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("last_config_version_code", 22);
                editor.commit();
                Log.i(TAG, "Set last fill db VERSION_CODE=22");
            } catch (Throwable tt) {
                try {
                    AnalyticsUtils.recordCrash(context, null, tt);
                    Log.e(TAG, "storeVersionCode", tt);
                } catch (Throwable ignored) {
                }
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false when the stored stamp already equals 22 or cannot be read. Otherwise, with a
     * cached last_config.json whose generate datetime is non-empty, it compares that datetime with
     * the bundled one. The assets are needed when the asset datetime is empty, differs in length,
     * or sorts later. When the cache is at least as new, it is written with fillDb here and false
     * is returned. Any exception in this second stage gives true.
     */
    public final boolean needsFillAssetsConfig() {
        Context context = wrapperContext;
        boolean is_version_changed = false;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            int lastVersionCode = sharedPreferences.getInt("last_config_version_code", -1);
            Log.i(TAG, "Check last config VERSION_CODE: last=" + lastVersionCode + "; current=22");
            // A missing key reads as -1, which never equals 22, so a first run always goes on to
            // the file check.
            is_version_changed = 22 != lastVersionCode;
        } catch (Throwable t) {
            Log.e(TAG, "Check last config VERSION_CODE failed", t);
        }

        if (!is_version_changed) return false;

        try {
            File oldVersionFile = new File(UtilsCommon.getConfigCacheDir(context), "last_config.json");
            // With no cached config, the asset config has to be used.
            if (!oldVersionFile.isFile()) return true;
            Log.i(TAG, "Last cached config file found " + oldVersionFile);

            Config lastConfig;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(oldVersionFile));
                lastConfig = Helper.getConfigGson().fromJson(reader, Config.class);
            } finally {
                UtilsCommon.closeSilently(reader);
            }

            final Settings lastSettings = lastConfig.settings;
            String lastGenerateDatetime = lastSettings.configGenerateDatetime;
            if (TextUtils.isEmpty(lastGenerateDatetime)) {
                Log.i(TAG, "Current config generate_datetime is empty");
                return true;
            } else {
                Log.i(TAG, "Last config generate_datetime " + lastGenerateDatetime);
            }

            Log.i(TAG, "Get AssetsConfig generate_datetime");
            Config assetsConfig = readAssetsConfig();

            Settings assetsSettings = assetsConfig.settings;
            final String assetsGenerateDatetime = assetsSettings.configGenerateDatetime;

            Log.i(TAG, "Check isNeedFillAssetsConfig: current=" + lastGenerateDatetime + "; assets=" + assetsGenerateDatetime);

            // Strings of equal length are compared character by character. Last '0105' against
            // assets '0107' is below zero, so the assets are used; '0107' against '0105' keeps the
            // cache; any length difference picks the assets.
            boolean isNeed = TextUtils.isEmpty(assetsGenerateDatetime) ||
                    lastGenerateDatetime.length() != assetsGenerateDatetime.length() ||
                    lastGenerateDatetime.compareTo(assetsGenerateDatetime) < 0;

            if (!isNeed) {
                Log.i(TAG, "fillDb with last cached config file");
                // fillDb runs its own transaction here and writes the stamp 22, so the next
                // startup stops at the first check.
                fillDb(getWritableDatabase(), lastConfig);
                Log.i(TAG, "Abort FillAssetsConfig");
            }
            return isNeed;
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, t);
        }
        return true;
    }

    /**
     * Reads the settings JSON blob as a stream. When that fails with canSync false, it throws a
     * RuntimeException. With canSync true it restores the database in escalating steps and calls
     * itself once with canSync false, so the recursion is at most two deep.
     */
    public static Settings loadSettings(Context context, boolean canSync) {
        ParcelFileDescriptor fd = null;
        SQLiteStatement statement = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            String sql = "SELECT data FROM blobs WHERE _id='settings'";

            statement = getInstance(context.getApplicationContext()).getReadableDatabase()
                    .compileStatement(sql);
            // The blob is returned through a file descriptor. When no row matches, this throws,
            // and the catch below handles it.
            fd = statement.simpleQueryForBlobFileDescriptor();
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            return Helper.getConfigGson().fromJson(reader, Settings.class);
        } catch (Throwable ex) {
            // With canSync false this is the last attempt, so any failure propagates to the
            // caller.
            if (!canSync) throw new RuntimeException(ex);
            Log.e(TAG, "Restore default config", ex);
        } finally {
            UtilsCommon.closeSilently(reader);
            UtilsCommon.closeSilently(inputStreamReader);
            UtilsCommon.closeSilently(inputStream);
            if (statement != null) statement.close();
            if (fd != null) try {
                fd.close();
            } catch (Throwable ex) {
                AnalyticsHelper.reportError(ex);
                ex.printStackTrace();
            }
        }

        // settings is corrupted
        // so step 1 - full database restore from asset
        try {
            DbImpl dbImpl = DbImpl.getInstance(context);
            // A successful refill falls through to the final reload.
            dbImpl.runCreateScript(dbImpl.getWritableDatabase());
        } catch (Throwable ex) {
            // Only printed; the next step rebuilds every table, which drops recent, face and
            // history rows as well.
            ex.printStackTrace();
            // step 2 - database is corrupted, recreate the tables
            // step 3 - if that fails too, delete the database file
            try {
                DbImpl dbImpl = DbImpl.getInstance(context);
                dbImpl.onCreate(dbImpl.getWritableDatabase());
            } catch (Throwable inex) {
                // The close and delete run under the class lock, so the synchronized getters and
                // getInstance cannot open the file while it is being removed.
                synchronized (DbImpl.class) {
                    DbImpl dbImpl = DbImpl.getInstance(context);
                    dbImpl.close();
                    dbImpl.deleteDatabaseFile();
                }
                // step 4 - crash
                throw new RuntimeException(inex);
            }
        }

        // after restore settings is loaded from restored db
        return loadSettings(context, false);
    }
}

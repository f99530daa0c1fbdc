/*
 * Stores the wallpaper app's image records in a local SQLite database and keeps the cached image
 * files on disk in step with those rows. Helper is a single shared SQLiteOpenHelper that creates
 * and upgrades three tables: images, history and image_size_url. Each table has a nested class
 * that maps one row to fields and back, with static query, delete and cleanup methods. Image rows
 * also own two files in the app's files directory, named after the row id; the cleanup methods
 * delete those files and then either delete the row or mark it as no longer downloaded. History
 * writes notify HistoryProvider URIs so that observers refresh. isSize checks whether an image URL
 * carries the marker for a given size code.
 */
package eu.chainfire.firepaper.fivehundredpx.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import eu.chainfire.firepaper.fivehundredpx.Logger;
import eu.chainfire.firepaper.fivehundredpx.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class Database {

    /**
     * Type suffixes begin with a space so they can be appended straight after a column name,
     * giving for example "px_id INTEGER".
     */
    public static final String TYPE_TEXT = " TEXT";
    public static final String TYPE_INTEGER = " INTEGER";
    public static final String COMMA_SEP = ",";
    /**
     * The leading space lets this be appended directly to a column name in an ORDER BY clause, as
     * in "added DESC".
     */
    public static final String ORDER_DESCENDING = " DESC";

    /**
     * Getting a database through this helper runs table creation or upgrade first. The lock and
     * the content notifications it offers apply only to callers that use them.
     */
    public static class Helper extends SQLiteOpenHelper {
        public static final String DATABASE_NAME = "images.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
         * next open. Each step in onUpgrade is keyed on a version threshold.
         */
        public static final int DATABASE_VERSION = 16;

        /**
         * Created lazily by getInstance and then kept for the life of the process. Every caller
         * shares this one object.
         */
        private static Helper instance = null;
        /**
         * Static, but it is set only in the constructor, so notifyUri works only after getInstance
         * has built the instance.
         */
        private static ContentResolver resolver = null;
        /**
         * A fair lock hands the lock to waiting threads in the order they asked for it. No method
         * in this file takes it, so callers must pair acquireLock with releaseLock themselves,
         * ideally in a finally block.
         */
        private ReentrantLock lock = new ReentrantLock(true);

        /**
         * Synchronized so that two threads racing on first use cannot both build a helper. The
         * process check runs before the instance check, so a secondary process is refused on every
         * call, not just the first one.
         */
        public static synchronized Helper getInstance(Context context) {
            if (!ProcessHelper.isMainProcess()) throw new IllegalStateException("Cannot access database from secondary process");
            // Wrapping the application context stops the singleton from holding on to a
            // short-lived Activity or Service context.
            if (instance == null) instance = new Helper(context.getApplicationContext());
            return instance;
        }

        private Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            resolver = context.getContentResolver();
            // Opening the database here forces onCreate or onUpgrade to run during construction.
            // Schema work therefore happens on the first getInstance call and not on some later
            // query.
            getReadableDatabase();
        }

        public void acquireLock() {
            // Blocks until the lock is free. The lock is reentrant, so a thread that already holds
            // it must call releaseLock once for each acquireLock.
            lock.lock();
        }

        public void releaseLock() {
            // Throws IllegalMonitorStateException if the calling thread does not hold the lock.
            lock.unlock();
        }

        public void notifyUri(Uri uri) {
            // Passing a null observer means every registered observer of the URI is notified,
            // including the one that made the change.
            resolver.notifyChange(uri, null);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table sits in its own try block, so a failure on one table does not stop the
            // others from being created. The indices are inside the same try, after CREATE TABLE.
            // When the table already exists, its CREATE fails and the index statements are
            // skipped. This is what lets onUpgrade call onCreate again to add only the tables that
            // are missing. The columns of a table that already exists are never changed here.
            try { db.execSQL(Image.SQL_CREATE_TABLE); for (String index : Image.SQL_CREATE_INDICES) db.execSQL(index); } catch (Exception e) { }
            try { db.execSQL(History.SQL_CREATE_TABLE); for (String index : History.SQL_CREATE_INDICES) db.execSQL(index); } catch (Exception e) { }
            try { db.execSQL(ImageUrl.SQL_CREATE_TABLE); for (String index : ImageUrl.SQL_CREATE_INDICES) db.execSQL(index); } catch (Exception e) { }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // In this branch only the images table is dropped before everything is recreated;
            // history and image_size_url are left as they are.
            if ((oldVersion == 0) && (newVersion == 0)) {
                db.execSQL(Image.SQL_DROP_TABLE);
                onCreate(db);
            } else {
                // An upgrade from version 0 or 1 drops images and so loses all image rows. History
                // and URL rows are kept. Setting oldVersion to 2 stops later steps from treating
                // the database as older than it now is.
                if ((oldVersion < 2) && (newVersion >= 2)) {
                    db.execSQL(Image.SQL_DROP_TABLE);
                    onCreate(db);
                    oldVersion = 2;
                }
                // No drop here. onCreate only adds the tables that do not exist yet. For example,
                // going from 11 to 16 runs this step and then the next one. The second onCreate
                // finds all three tables present and changes nothing.
                if ((oldVersion < 12) && (newVersion >= 12)) {
                    onCreate(db);
                    oldVersion = 12;
                }
                if ((oldVersion < 16) && (newVersion >= 16)) {
                    onCreate(db);
                }
            }
        }
    }

    /**
     * Records one image per row, keyed by px_id, with its size, title, author and the time it was
     * added. A History built with new has id -1, so saveToDatabase inserts it instead of updating.
     */
    public static class History implements BaseColumns {
        public static final String TABLE_NAME = "history";
        public static final String COLUMN_NAME_PX_ID = "px_id";
        public static final String COLUMN_NAME_WIDTH = "width";
        public static final String COLUMN_NAME_HEIGHT = "height";
        public static final String COLUMN_NAME_ADDED_MS = "added";
        public static final String COLUMN_NAME_FILE_SIZE = "file_size";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_AUTHOR = "author";

        public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                COLUMN_NAME_PX_ID + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_WIDTH + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_HEIGHT + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_ADDED_MS + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_FILE_SIZE + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_TITLE + TYPE_TEXT + COMMA_SEP +
                COLUMN_NAME_AUTHOR + TYPE_TEXT +
            ")";
        /**
         * Indexing px_id and added matches the lookups in getByIdPX and deleteByIdPX, the ordering
         * in getList and the cutoff in deleteOld.
         */
        public static final String[] SQL_CREATE_INDICES = new String[] {
            "CREATE INDEX " + TABLE_NAME + "_idx_1 ON " + TABLE_NAME + "(" + COLUMN_NAME_PX_ID + ")",
            "CREATE INDEX " + TABLE_NAME + "_idx_2 ON " + TABLE_NAME + "(" + COLUMN_NAME_ADDED_MS + ")",
        };
        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * -1 means the row has not been stored yet. saveToDatabase branches on id < 0.
         */
        private long id = -1;
        private long idPX = -1;
        private int width = -1;
        private int height = -1;
        private long addedMS = -1;
        private long fileSize = 0;
        private String title = "";
        private String author = "";

        public long getId() { return this.id; }
        public long getIdPX() { return this.idPX; }
        public int getWidth() { return this.width; }
        public int getHeight() { return this.height; }
        public long getAddedMS() { return this.addedMS; }
        public long getFileSize() { return this.fileSize; }
        public String getTitle() { return this.title; }
        public String getAuthor() { return this.author; }

        public void setId(long id) { this.id = id; }
        public void setIdPX(long idPX) { this.idPX = idPX; }
        public void setWidth(int width) { this.width = width; }
        public void setHeight(int height) { this.height = height; }
        public void setAddedMS(long addedMS) { this.addedMS = addedMS; }
        public void setFileSize(long fileSize) { this.fileSize = fileSize; }
        public void setTitle(String title) { this.title = title; }
        public void setAuthor(String author) { this.author = author; }

        /**
         * Column indices are looked up by name, so the cursor must include every history column,
         * which SELECT * guarantees. The cursor must already be on a row.
         */
        public void loadFromCursor(Cursor cursor) {
            this.id = cursor.getLong(cursor.getColumnIndex(_ID));
            this.idPX = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_PX_ID));
            this.width = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH));
            this.height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
            this.addedMS = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ADDED_MS));
            this.fileSize = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_FILE_SIZE));
            this.title = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TITLE));
            this.author = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_AUTHOR));
        }

        /**
         * Copies only what describes the image. id and addedMS are not touched, so a fresh History
         * keeps id -1 and inserts a new row, and the caller must set addedMS for the row to sort
         * and expire correctly.
         */
        public void loadFromImage(Image image) {
            this.idPX = image.getIdPX();
            this.width = image.getWidth();
            this.height = image.getHeight();
            this.fileSize = image.getFileSize();
            this.title = image.getTitle();
            this.author = image.getAuthor();
        }

        /**
         * Writes every field. A negative id means insert, and the new row id is stored back into
         * this object. Otherwise the row with this id is updated.
         */
        public long saveToDatabase(Helper helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_PX_ID, idPX);
            values.put(COLUMN_NAME_WIDTH, width);
            values.put(COLUMN_NAME_HEIGHT, height);
            values.put(COLUMN_NAME_ADDED_MS, addedMS);
            values.put(COLUMN_NAME_FILE_SIZE, fileSize);
            values.put(COLUMN_NAME_TITLE, title);
            values.put(COLUMN_NAME_AUTHOR, author);
            if (id < 0) {
                // SQLiteDatabase.insert returns -1 on failure, which leaves id negative. The
                // notification below is then skipped, and a later save tries to insert again.
                id = db.insert(Database.History.TABLE_NAME, null, values);
            } else {
                db.update(Database.History.TABLE_NAME, values, _ID + " = ?", new String[] { String.valueOf(id) });
            }
            // The list URI and the single-item URI are both notified after an update or a
            // successful insert, so list observers and item observers both refresh.
            if (id >= 0) {
                helper.notifyUri(HistoryProvider.URIList());
                helper.notifyUri(HistoryProvider.URIItem(id));
            }
            return id;
        }

        /**
         * Fills `into` when the caller passes one, so an existing object can be reused; otherwise
         * it creates a new History. Returns null when no row matches. The finally block closes the
         * cursor even on the early return.
         */
        public static History getById(Helper helper, long id, History into) {
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM " + Database.History.TABLE_NAME + " WHERE " + Database.History._ID + " = ?", new String[] { String.valueOf(id) });
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        if (into == null) into = new History();
                        into.loadFromCursor(cursor);
                        return into;
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * px_id has no unique constraint, so when several rows share it, only the first row the
         * query returns is loaded.
         */
        public static History getByIdPX(Helper helper, long idPX, History into) {
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM " + Database.History.TABLE_NAME + " WHERE " + Database.History.COLUMN_NAME_PX_ID + " = ?", new String[]{String.valueOf(idPX)});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        if (into == null) into = new History();
                        into.loadFromCursor(cursor);
                        return into;
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Every filter parameter is ignored; the result is always the number of rows in the whole
         * history table.
         */
        public static long getListCount(Helper helper, Long notID, Boolean portrait, Boolean landscape, Long downloaded, Boolean seen, Boolean scaled, Boolean hotspot, Boolean nsfw) {
            return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE_NAME);
        }

        /**
         * Newest first by added time. A limit of 0 or less passes a null LIMIT, so every row is
         * returned; for example, a limit of 20 returns at most the 20 most recent entries.
         */
        public static List<History> getList(Helper helper, long limit) {
            ArrayList<History> list = new ArrayList<History>();
            // An empty selection with no arguments makes the query select every row.
            Cursor c = helper.getReadableDatabase().query(
                    TABLE_NAME,
                    null,
                    "",
                    new String[] {},
                    null,
                    null,
                    COLUMN_NAME_ADDED_MS + ORDER_DESCENDING,
                    (limit > 0 ? String.valueOf(limit) : null)
            );
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        History i = new History();
                        i.loadFromCursor(c);
                        list.add(i);
                    }
                } finally {
                    c.close();
                }
            }
            return list;
        }

        /**
         * Removes the row and notifies both the list URI and the URI of that item, whether or not
         * a row was actually deleted.
         */
        public static void delete(Helper helper, long id) {
            helper.getWritableDatabase().delete(Database.History.TABLE_NAME, Database.History._ID + " = ?", new String[] { String.valueOf(id) });
            helper.notifyUri(HistoryProvider.URIList());
            helper.notifyUri(HistoryProvider.URIItem(id));
        }

        /**
         * This can remove several rows that share a px_id. Their row ids are not known here, so
         * only the list URI is notified.
         */
        public static void deleteByIdPX(Helper helper, long idPX) {
            helper.getWritableDatabase().delete(Database.History.TABLE_NAME, Database.History.COLUMN_NAME_PX_ID + " = ?", new String[] { String.valueOf(idPX) });
            helper.notifyUri(HistoryProvider.URIList());
        }

        /**
         * An age of 0 clears the whole table. Otherwise rows added more than ageMS ago are
         * removed. For example, with now at 10,000,000 and ageMS at 3,600,000, rows with added
         * below 6,400,000 are deleted.
         */
        public static void deleteOld(Context context, Helper helper, long ageMS) {
            if (ageMS == 0) {
                helper.getWritableDatabase().delete(Database.History.TABLE_NAME, null, null);
            } else {
                helper.getWritableDatabase().delete(Database.History.TABLE_NAME, Database.History.COLUMN_NAME_ADDED_MS + " < ?", new String[] { String.valueOf(System.currentTimeMillis() - ageMS) });
            }
            helper.notifyUri(HistoryProvider.URIList());
        }
    }

    /**
     * One row per known image. The fields track its size, which orientations it can fill, when it
     * was added and downloaded, how often it has been seen, its scaled size and its hotspot.
     * Instances also travel between components as Parcelables.
     */
    public static class Image implements BaseColumns, Parcelable {

        /**
         * These are bit flags. ACCEPTABLE_BOTH equals PORTRAIT | LANDSCAPE, so callers test them
         * with a bitwise AND.
         */
        public static final int ACCEPTABLE_NO = 0;
        public static final int ACCEPTABLE_PORTRAIT = 1;
        public static final int ACCEPTABLE_LANDSCAPE = 2;
        public static final int ACCEPTABLE_BOTH = 3;

        public static final String TABLE_NAME = "images";
        public static final String COLUMN_NAME_PX_ID = "px_id";
        public static final String COLUMN_NAME_WIDTH = "width";
        public static final String COLUMN_NAME_HEIGHT = "height";
        public static final String COLUMN_NAME_PORTRAIT = "portrait";
        public static final String COLUMN_NAME_LANDSCAPE = "landscape";
        public static final String COLUMN_NAME_ADDED_MS = "added";
        public static final String COLUMN_NAME_DOWNLOADED_MS = "downloaded";
        public static final String COLUMN_NAME_FILE_SIZE = "file_size";
        public static final String COLUMN_NAME_SEEN_COUNT = "seen_count";
        public static final String COLUMN_NAME_SCALED_WIDTH = "scaled_width";
        public static final String COLUMN_NAME_SCALED_HEIGHT = "scaled_height";
        public static final String COLUMN_NAME_HOTSPOT_X = "hotspot_x";
        public static final String COLUMN_NAME_HOTSPOT_Y = "hotspot_y";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_AUTHOR = "author";
        public static final String COLUMN_NAME_NSFW = "nsfw";

        public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                COLUMN_NAME_PX_ID + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_WIDTH + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_HEIGHT + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_PORTRAIT + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_LANDSCAPE + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_ADDED_MS + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_DOWNLOADED_MS + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_FILE_SIZE + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_SEEN_COUNT + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_SCALED_WIDTH + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_SCALED_HEIGHT + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_HOTSPOT_X + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_HOTSPOT_Y + TYPE_INTEGER + COMMA_SEP +
                COLUMN_NAME_TITLE + TYPE_TEXT + COMMA_SEP +
                COLUMN_NAME_AUTHOR + TYPE_TEXT + COMMA_SEP +
                COLUMN_NAME_NSFW + TYPE_INTEGER +
            ")";
        /**
         * The indexed columns are the ones that getByIdPX, the age cutoffs, the download filters
         * and the default seen_count ordering select or sort on.
         */
        public static final String[] SQL_CREATE_INDICES = new String[] {
            "CREATE INDEX " + TABLE_NAME + "_idx_1 ON " + TABLE_NAME + "(" + COLUMN_NAME_PX_ID + ")",
            "CREATE INDEX " + TABLE_NAME + "_idx_2 ON " + TABLE_NAME + "(" + COLUMN_NAME_ADDED_MS + ")",
            "CREATE INDEX " + TABLE_NAME + "_idx_3 ON " + TABLE_NAME + "(" + COLUMN_NAME_DOWNLOADED_MS + ")",
            "CREATE INDEX " + TABLE_NAME + "_idx_4 ON " + TABLE_NAME + "(" + COLUMN_NAME_SEEN_COUNT + ")",
        };
        public static final String SQL_DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Set only by loadFromParcel and cleared by both loadFromCursor and loadFromHistory. While
         * it is set, saveToDatabase throws. It is not written to the parcel.
         */
        private boolean readOnly = false;
        private long id = -1;
        private long idPX = -1;
        private int width = -1;
        private int height = -1;
        private boolean portrait = false;
        private boolean landscape = false;
        private long addedMS = -1;
        /**
         * In the code here, -1 means the cached files were deleted and 0 means the image was never
         * downloaded. Any value above 0 is a download time. The filters and cleanup queries depend
         * on exactly these ranges.
         */
        private long downloadedMS = -1;
        private long fileSize = 0;
        private int seenCount = 0;
        private int scaledWidth = -1;
        private int scaledHeight = -1;
        /**
         * A hotspot counts as set only when both coordinates are 0 or more; the hotspot filter in
         * getListArgs tests them that way.
         */
        private int hotspotX = -1;
        private int hotspotY = -1;
        private String title = "";
        private String author = "";
        private boolean nsfw = false;

        /**
         * Portrait needs height at least two thirds of width and a width of at least 1024.
         * Landscape needs width at least 1.5 times height and a height of at least 1024. A
         * 3000x2000 image meets both tests (6000 >= 6000 each way) and returns 3. A 2048x1365
         * image fails portrait (4095 < 4096) but passes landscape and returns 2. A square
         * 1536x1536 image returns only 1.
         */
        public static int isResolutionAcceptable(int width, int height) {
            int ret = ACCEPTABLE_NO;

            if ((height * 3 >= width * 2) && (width >= 1024)) ret |= ACCEPTABLE_PORTRAIT;
            if ((width * 2 >= height * 3) && (height >= 1024)) ret |= ACCEPTABLE_LANDSCAPE;

            return ret;
        }

        public int isResolutionAcceptable() {
            return isResolutionAcceptable(getWidth(), getHeight());
        }

        public long getId() { return this.id; }
        public long getIdPX() { return this.idPX; }
        public int getWidth() { return this.width; }
        public int getHeight() { return this.height; }
        public boolean isPortrait() { return this.portrait; }
        public boolean isLandscape() { return this.landscape; }
        public long getAddedMS() { return this.addedMS; }
        public long getDownloadedMS() { return this.downloadedMS; }
        public long getFileSize() { return this.fileSize; }
        public int getSeenCount() { return this.seenCount; }
        public int getScaledWidth() { return this.scaledWidth; }
        public int getScaledHeight() { return this.scaledHeight; }
        public int getHotspotX() { return this.hotspotX; }
        public int getHotspotY() { return this.hotspotY; }
        public String getTitle() { return this.title; }
        public String getAuthor() { return this.author; }
        public boolean getNSFW() { return this.nsfw; }

        public void setId(long id) { this.id = id; }
        public void setIdPX(long idPX) { this.idPX = idPX; }
        public void setWidth(int width) { this.width = width; }
        public void setHeight(int height) { this.height = height; }
        public void setPortrait(boolean portrait) { this.portrait = portrait; }
        public void setLandscape(boolean landscape) { this.landscape = landscape; }
        public void setAddedMS(long addedMS) { this.addedMS = addedMS; }
        public void setDownloadedMS(long downloadedMS) { this.downloadedMS = downloadedMS; }
        public void setFileSize(long fileSize) { this.fileSize = fileSize; }
        public void setSeenCount(int seenCount) { this.seenCount = seenCount; }
        public void setScaledWidth(int scaledWidth) { this.scaledWidth = scaledWidth; }
        public void setScaledHeight(int scaledHeight) { this.scaledHeight = scaledHeight; }
        public void setHotspotX(int hotspotX) { this.hotspotX = hotspotX; }
        public void setHotspotY(int hotspotY) { this.hotspotY = hotspotY; }
        public void setTitle(String title) { this.title = title; }
        public void setAuthor(String author) { this.author = author; }
        public void setNSFW(boolean nsfw) { this.nsfw = nsfw; }

        /**
         * Booleans are stored as 1 or 0, so any other stored integer reads as false. Loading from
         * the database makes the object writable again, even if it came from a parcel.
         */
        public void loadFromCursor(Cursor cursor) {
            this.readOnly = false;
            this.id = cursor.getLong(cursor.getColumnIndex(_ID));
            this.idPX = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_PX_ID));
            this.width = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH));
            this.height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
            this.portrait = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PORTRAIT)) == 1;
            this.landscape = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LANDSCAPE)) == 1;
            this.addedMS = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ADDED_MS));
            this.downloadedMS = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DOWNLOADED_MS));
            this.fileSize = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_FILE_SIZE));
            this.seenCount = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SEEN_COUNT));
            this.scaledWidth = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SCALED_WIDTH));
            this.scaledHeight = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SCALED_HEIGHT));
            this.hotspotX = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HOTSPOT_X));
            this.hotspotY = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HOTSPOT_Y));
            this.title = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TITLE));
            this.author = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_AUTHOR));
            this.nsfw = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_NSFW)) == 1;
        }

        /**
         * Rebuilds an Image from a history entry. The orientation flags are derived from the size,
         * added is set to now and downloaded to 0, which means not yet downloaded, and the scale,
         * hotspot, seen count and nsfw are reset. id is left unchanged, so a new Image inserts a
         * fresh row.
         */
        public void loadFromHistory(History history) {
            this.readOnly = false;
            this.idPX = history.getIdPX();
            this.width = history.getWidth();
            this.height = history.getHeight();
            int acceptable = isResolutionAcceptable(this.width, this.height);
            this.portrait = (acceptable & ACCEPTABLE_PORTRAIT) > 0;
            this.landscape = (acceptable & ACCEPTABLE_LANDSCAPE) > 0;
            this.addedMS = System.currentTimeMillis();
            this.downloadedMS = 0;
            this.fileSize = 0;
            this.seenCount = 0;
            this.scaledWidth = -1;
            this.scaledHeight = -1;
            this.hotspotX = -1;
            this.hotspotY = -1;
            this.title = history.getTitle();
            this.author = history.getAuthor();
            this.nsfw = false;
        }

        /**
         * Unlike History.saveToDatabase, this sends no content notification. On a failed insert,
         * id becomes -1 again and -1 is returned.
         */
        public long saveToDatabase(Helper helper) {
            if (readOnly) throw new IllegalStateException("Image is read-only");
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_PX_ID, idPX);
            values.put(COLUMN_NAME_WIDTH, width);
            values.put(COLUMN_NAME_HEIGHT, height);
            values.put(COLUMN_NAME_PORTRAIT, (portrait ? 1 : 0));
            values.put(COLUMN_NAME_LANDSCAPE, (landscape ? 1 : 0));
            values.put(COLUMN_NAME_ADDED_MS, addedMS);
            values.put(COLUMN_NAME_DOWNLOADED_MS, downloadedMS);
            values.put(COLUMN_NAME_FILE_SIZE, fileSize);
            values.put(COLUMN_NAME_SEEN_COUNT, seenCount);
            values.put(COLUMN_NAME_SCALED_WIDTH, scaledWidth);
            values.put(COLUMN_NAME_SCALED_HEIGHT, scaledHeight);
            values.put(COLUMN_NAME_HOTSPOT_X, hotspotX);
            values.put(COLUMN_NAME_HOTSPOT_Y, hotspotY);
            values.put(COLUMN_NAME_TITLE, title);
            values.put(COLUMN_NAME_AUTHOR, author);
            values.put(COLUMN_NAME_NSFW, nsfw ? 1 : 0);
            if (id < 0) {
                id = db.insert(Database.Image.TABLE_NAME, null, values);
            } else {
                db.update(Database.Image.TABLE_NAME, values, _ID + " = ?", new String[] { String.valueOf(id) });
            }
            return id;
        }

        /**
         * Every Image rebuilt from a parcel is read-only, so a copy passed between components
         * cannot be saved back by accident.
         */
        public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                Image i = new Image();
                i.loadFromParcel(in);
                return i;
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(idPX);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeInt((portrait ? 1 : 0));
            dest.writeInt((landscape ? 1 : 0));
            dest.writeLong(addedMS);
            dest.writeLong(downloadedMS);
            dest.writeLong(fileSize);
            dest.writeInt(seenCount);
            dest.writeInt(scaledWidth);
            dest.writeInt(scaledHeight);
            dest.writeInt(hotspotX);
            dest.writeInt(hotspotY);
            dest.writeString(title);
            dest.writeString(author);
            dest.writeInt(nsfw ? 1 : 0);
        }

        public void loadFromParcel(Parcel src) {
            readOnly = true;
            id = src.readLong();
            idPX = src.readLong();
            width = src.readInt();
            height = src.readInt();
            portrait = src.readInt() == 1;
            landscape = src.readInt() == 1;
            addedMS = src.readLong();
            downloadedMS = src.readLong();
            fileSize = src.readLong();
            seenCount = src.readInt();
            scaledWidth = src.readInt();
            scaledHeight = src.readInt();
            hotspotX = src.readInt();
            hotspotY = src.readInt();
            title = src.readString();
            author = src.readString();
            nsfw = src.readInt() == 1;
        }

        /**
         * Same contract as History.getById: `into` is reused if given, null is returned when
         * nothing matches, and the cursor is always closed.
         */
        public static Image getById(Helper helper, long id, Image into) {
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM " + Database.Image.TABLE_NAME + " WHERE " + Database.Image._ID + " = ?", new String[] { String.valueOf(id) });
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        if (into == null) into = new Image();
                        into.loadFromCursor(cursor);
                        return into;
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }

        public static Image getByIdPX(Helper helper, long idPX, Image into) {
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM " + Database.Image.TABLE_NAME + " WHERE " + Database.Image.COLUMN_NAME_PX_ID + " = ?", new String[]{String.valueOf(idPX)});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        if (into == null) into = new Image();
                        into.loadFromCursor(cursor);
                        return into;
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Builds a WHERE clause from the non-null filters, joined with AND and using ?
         * placeholders. It appends the matching values to selectionArgs in the same order, so the
         * list must start empty. It returns null when no filter applies. For example,
         * portrait=true and seen=false give "portrait = ? AND seen_count = ?" with the arguments
         * ["1", "0"].
         */
        private static String getListArgs(long[] notID, Boolean portrait, Boolean landscape, Long downloaded, Boolean seen, Boolean scaled, Boolean hotspot, Boolean nsfw, List<String> selectionArgs) {
            ArrayList<String> selection = new ArrayList<String>();
            if (notID != null) {
                for (long id : notID) {
                    // Ids of 0 or less are skipped; they add no clause and no argument.
                    if (id > 0) {
                        selection.add(String.format("%s <> ?", _ID));
                        selectionArgs.add(String.valueOf(id));
                    }
                }
            }
            if (portrait != null) {
                selection.add(String.format("%s = ?", COLUMN_NAME_PORTRAIT));
                selectionArgs.add(String.valueOf(portrait ? 1 : 0));
            }
            if (landscape != null) {
                selection.add(String.format("%s = ?", COLUMN_NAME_LANDSCAPE));
                selectionArgs.add(String.valueOf(landscape ? 1 : 0));
            }
            // 0 selects never-downloaded or cleared rows (downloaded <= 0), and 1 selects
            // downloaded rows (> 0). Any other value is an age in ms. For example, 3,600,000 with
            // now at 10,000,000 selects rows with 0 < downloaded < 6,400,000, meaning rows
            // downloaded more than an hour ago.
            if (downloaded != null) {
                if (downloaded == 0) {
                    selection.add(String.format("%s <= ?", Image.COLUMN_NAME_DOWNLOADED_MS));
                    selectionArgs.add(String.valueOf(0));
                } else if (downloaded == 1) {
                    selection.add(String.format("%s > ?", Image.COLUMN_NAME_DOWNLOADED_MS));
                    selectionArgs.add(String.valueOf(0));
                } else {
                    selection.add(String.format("%s < ?", Image.COLUMN_NAME_DOWNLOADED_MS));
                    selectionArgs.add(String.valueOf(System.currentTimeMillis() - downloaded));
                    selection.add(String.format("%s > ?", Image.COLUMN_NAME_DOWNLOADED_MS));
                    selectionArgs.add(String.valueOf(0));
                }
            }
            if (seen != null) {
                if (seen) {
                    selection.add(String.format("%s > ?", COLUMN_NAME_SEEN_COUNT));
                } else {
                    selection.add(String.format("%s = ?", COLUMN_NAME_SEEN_COUNT));
                }
                selectionArgs.add(String.valueOf(0));
            }
            // Both dimensions are tested. A row with one scaled dimension above 0 and the other at
            // 0 or below matches neither true nor false.
            if (scaled != null) {
                if (scaled) {
                    selection.add(String.format("%s > ?", COLUMN_NAME_SCALED_WIDTH));
                    selectionArgs.add(String.valueOf(0));
                    selection.add(String.format("%s > ?", COLUMN_NAME_SCALED_HEIGHT));
                    selectionArgs.add(String.valueOf(0));
                } else {
                    selection.add(String.format("%s <= ?", COLUMN_NAME_SCALED_WIDTH));
                    selectionArgs.add(String.valueOf(0));
                    selection.add(String.format("%s <= ?", COLUMN_NAME_SCALED_HEIGHT));
                    selectionArgs.add(String.valueOf(0));
                }
            }
            if (hotspot != null) {
                if (hotspot) {
                    selection.add(String.format("%s >= ?", COLUMN_NAME_HOTSPOT_X));
                    selectionArgs.add(String.valueOf(0));
                    selection.add(String.format("%s >= ?", COLUMN_NAME_HOTSPOT_Y));
                    selectionArgs.add(String.valueOf(0));
                } else {
                    selection.add(String.format("%s < ?", COLUMN_NAME_HOTSPOT_X));
                    selectionArgs.add(String.valueOf(0));
                    selection.add(String.format("%s < ?", COLUMN_NAME_HOTSPOT_Y));
                    selectionArgs.add(String.valueOf(0));
                }
            }
            if (nsfw != null) {
                selection.add(String.format("%s = ?", COLUMN_NAME_NSFW));
                selectionArgs.add(String.valueOf(nsfw ? 1 : 0));
            }
            // A null return, rather than an empty string, tells the callers to drop the WHERE
            // clause and its arguments.
            if (selection.size() != 0) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < selection.size(); i++) {
                    if (i > 0) s.append(" AND ");
                    s.append(selection.get(i));
                }
                return s.toString();
            } else {
                return null;
            }
        }

        /**
         * Counts the rows that match the same filters getList uses. With no filters at all, it
         * counts the whole table.
         */
        public static long getListCount(Helper helper, long[] notID, Boolean portrait, Boolean landscape, Long downloaded, Boolean seen, Boolean scaled, Boolean hotspot, Boolean nsfw) {
            ArrayList<String> selectionArgs = new ArrayList<String>();
            String selection = Image.getListArgs(notID, portrait, landscape, downloaded, seen, scaled, hotspot, nsfw, selectionArgs);
            if (selection == null) {
                return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE_NAME);
            } else {
                return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE_NAME, selection, selectionArgs.toArray(new String[selectionArgs.size()]));
            }
        }

        public static List<Image> getList(Helper helper, long[] notID, Boolean portrait, Boolean landscape, Long downloaded, Boolean seen, Boolean scaled, Boolean hotspot, Boolean nsfw, long limit) {
            return Image.getList(helper, notID, portrait, landscape, downloaded, seen, scaled, hotspot, nsfw, limit, null);
        }

        public static List<Image> getList(Helper helper, long[] notID, Boolean portrait, Boolean landscape, Long downloaded, Boolean seen, Boolean scaled, Boolean hotspot, Boolean nsfw, long limit, String order) {
            ArrayList<Image> list = new ArrayList<Image>();
            Cursor c = null;
            ArrayList<String> selectionArgs = new ArrayList<String>();
            String selection = getListArgs(notID, portrait, landscape, downloaded, seen, scaled, hotspot, nsfw, selectionArgs);
            // By default, the least-seen images come first, and ties go to the earliest added. A
            // caller's order string goes into ORDER BY unchanged.
            if (order == null) order = COLUMN_NAME_SEEN_COUNT + ", " + COLUMN_NAME_ADDED_MS;
            if (selection == null) {
                c = helper.getReadableDatabase().query(
                        TABLE_NAME,
                        null,
                        "",
                        new String[] {},
                        null,
                        null,
                        order,
                        (limit > 0 ? String.valueOf(limit) : null)
                );
            } else {
                c = helper.getReadableDatabase().query(
                        TABLE_NAME,
                        null,
                        selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]),
                        null,
                        null,
                        order,
                        (limit > 0 ? String.valueOf(limit) : null)
                );
            }
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        Image i = new Image();
                        i.loadFromCursor(c);
                        list.add(i);
                    }
                } finally {
                    c.close();
                }
            }
            return list;
        }

        /**
         * Removes only the row. The image files are left alone and nothing is notified;
         * deleteCachedImage handles the files.
         */
        public static void delete(Helper helper, long id) {
            helper.getWritableDatabase().delete(Database.Image.TABLE_NAME, Database.Image._ID + " = ?", new String[] { String.valueOf(id) });
        }

        /**
         * Picks every row (age 0) or only rows added before now minus ageMS, and deletes their
         * files. Rows for special image ids, which deleteCachedImage refuses, keep both their
         * files and their row. save=false skips writing rows that are about to be deleted anyway.
         */
        public static void deleteOld(Context context, Helper helper, long ageMS) {
            ArrayList<Long> deleted = new ArrayList<Long>();
            Cursor c;
            if (ageMS == 0) {
                c = helper.getReadableDatabase().query(Database.Image.TABLE_NAME, null, null, null, null, null, null);
            } else {
                c = helper.getReadableDatabase().query(Database.Image.TABLE_NAME, null, Database.Image.COLUMN_NAME_ADDED_MS + " < ?", new String[] { String.valueOf(System.currentTimeMillis() - ageMS) }, null, null, null);
            }
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        Image i = new Image();
                        i.loadFromCursor(c);
                        if (Image.deleteCachedImage(context, helper, i, false)) {
                            deleted.add(i.getId());
                        }
                    }
                } finally {
                    c.close();
                }
            }
            // The rows are deleted only after the cursor has been read to the end and closed, so
            // the loop never removes rows from the table it is still walking.
            for (Long id: deleted) {
                Image.delete(helper, id);
            }
        }

        /**
         * Removes the cached files of images downloaded before now minus ageMS, but keeps their
         * rows. The > -1 test leaves out rows already cleared, and it includes rows at 0. Clearing
         * sets downloaded to -1, so a cleared row is not picked up again.
         */
        public static void deleteCached(Context context, Helper helper, long ageMS) {
            Cursor c = helper.getReadableDatabase().query(Database.Image.TABLE_NAME, null,
                    Database.Image.COLUMN_NAME_DOWNLOADED_MS + " < ? AND " + Database.Image.COLUMN_NAME_DOWNLOADED_MS + " > -1",
                    new String[] { String.valueOf(System.currentTimeMillis() - ageMS) }, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        Image i = new Image();
                        i.loadFromCursor(c);
                        Image.deleteCachedImage(context, helper, i, true);
                    }
                } finally {
                    c.close();
                }
            }
        }

        /**
         * Returns false only for a null argument or a special image id. Otherwise it returns true,
         * even when the files did not exist, because the result of File.delete is ignored. With
         * save=true the row is marked as cleared: downloaded becomes -1 and the file size 0. This
         * throws if the image is read-only.
         */
        public static boolean deleteCachedImage(Context context, Helper helper, Image image, boolean save) {
            if ((context == null) || (helper == null) || (image == null)) return false;
            if (Settings.isSpecialImageId(context, image.getId())) {
                return false;
            } else {
                new File(Image.getFilename(context, image)).delete();
                new File(Image.getFilenameThumb(context, image)).delete();
                if (save) {
                    image.setDownloadedMS(-1);
                    image.setFileSize(0);
                    image.saveToDatabase(helper);
                }
                return true;
            }
        }

        /**
         * Adds up the recorded file_size of every downloaded row (downloaded > 0). Cleared rows
         * have downloaded at -1 and are not counted.
         */
        public static long spaceUsed(Helper helper) {
            long ret = 0;
            Cursor c = helper.getReadableDatabase().query(Database.Image.TABLE_NAME, null,
                    Database.Image.COLUMN_NAME_DOWNLOADED_MS + " > ?",
                    new String[] { String.valueOf(0) }, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        ret += c.getLong(c.getColumnIndex(COLUMN_NAME_FILE_SIZE));
                    }
                } finally {
                    c.close();
                }
            }
            return ret;
        }

        /**
         * Clears cached images one at a time, most-seen first and then oldest added, until the
         * bytes freed reach `space`. It returns the bytes freed, which may overshoot. For example,
         * with space at 5 MB and files of 3 MB and 4 MB, it stops after the second and returns 7
         * MB. If it runs out of rows, it returns less than was asked.
         */
        public static long freeSpace(Context context, Helper helper, long space) {
            long saved = 0;
            long size = 0;
            Cursor c = helper.getReadableDatabase().query(Database.Image.TABLE_NAME, null,
                    Database.Image.COLUMN_NAME_DOWNLOADED_MS + " > ?",
                    new String[] { String.valueOf(0) }, null, null, Database.Image.COLUMN_NAME_SEEN_COUNT + " DESC, " + Database.Image.COLUMN_NAME_ADDED_MS);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        Image i = new Image();
                        i.loadFromCursor(c);
                        // The size is read before the call below, because with save=true that call
                        // resets the file size to 0.
                        size = i.getFileSize();
                        Logger.d("Freeing space: %d (%d) (%d)", i.getId(), i.getSeenCount(), i.getFileSize());
                        if (Image.deleteCachedImage(context, helper, i, true)) {
                            saved += size;
                        }
                        // This check runs after a deletion, so even a request of 0 or less clears
                        // one image. Returning from inside the try still closes the cursor through
                        // the finally block.
                        if (saved >= space) return saved;
                    }
                } finally {
                    c.close();
                }
            }
            return saved;
        }

        /**
         * The name comes from the row id, not px_id, so it stays valid only as long as the row
         * keeps its id. Locale.ENGLISH keeps the digits in ASCII whatever the device locale.
         */
        public static String getFilename(Context context, Image image) {
            return String.format(Locale.ENGLISH, "%s/image_%d", context.getFilesDir().getAbsolutePath(), image.getId());
        }

        public static String getFilenameThumb(Context context, Image image) {
            return String.format(Locale.ENGLISH, "%s/thumb_%d", context.getFilesDir().getAbsolutePath(), image.getId());
        }
    }

    /**
     * Holds the URLs of each size of an image, keyed by px_id, with the time they were added. They
     * can be looked up again by px_id and expired by age.
     */
    public static class ImageUrl implements BaseColumns {
        public static final String TABLE_NAME = "image_size_url";
        public static final String COLUMN_NAME_PX_ID = "px_id";
        public static final String COLUMN_NAME_URL_1 = "url_1";
        public static final String COLUMN_NAME_URL_2 = "url_2";
        public static final String COLUMN_NAME_URL_3 = "url_3";
        public static final String COLUMN_NAME_URL_4 = "url_4";
        public static final String COLUMN_NAME_URL_5 = "url_5";
        public static final String COLUMN_NAME_URL_2048 = "url_2048";
        public static final String COLUMN_NAME_ADDED_MS = "added";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                        COLUMN_NAME_PX_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_URL_1 + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_URL_2 + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_URL_3 + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_URL_4 + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_URL_5 + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_URL_2048 + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_ADDED_MS + TYPE_INTEGER +
                        ")";
        public static final String[] SQL_CREATE_INDICES = new String[] {
                "CREATE INDEX " + TABLE_NAME + "_idx_1 ON " + TABLE_NAME + "(" + COLUMN_NAME_PX_ID + ")",
                "CREATE INDEX " + TABLE_NAME + "_idx_2 ON " + TABLE_NAME + "(" + COLUMN_NAME_ADDED_MS + ")",
        };
        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        private long id = -1;
        private long idPX = -1;
        private String url1 = null;
        private String url2 = null;
        private String url3 = null;
        private String url4 = null;
        private String url5 = null;
        private String url2048 = null;
        private long addedMS = -1;

        public long getId() { return this.id; }
        public long getIdPX() { return this.idPX; }
        public String getUrl1() { return this.url1; }
        public String getUrl2() { return this.url2; }
        public String getUrl3() { return this.url3; }
        public String getUrl4() { return this.url4; }
        public String getUrl5() { return this.url5; }
        public String getUrl2048() { return this.url2048; }
        public long getAddedMS() { return this.addedMS; }

        public void setId(long id) { this.id = id; }
        public void setIdPX(long idPX) { this.idPX = idPX; }
        public void setUrl1(String url1) { this.url1 = url1; }
        public void setUrl2(String url2) { this.url2 = url2; }
        public void setUrl3(String url3) { this.url3 = url3; }
        public void setUrl4(String url4) { this.url4 = url4; }
        public void setUrl5(String url5) { this.url5 = url5; }
        public void setUrl2048(String url2048) { this.url2048 = url2048; }
        public void setAddedMS(long addedMS) { this.addedMS = addedMS; }

        /**
         * Returns null for a NULL column, so an unset URL stays null after it is loaded.
         */
        private String getStringOrNull(Cursor cursor, int index) {
            return cursor.isNull(index) ? null : cursor.getString(index);
        }

        public void loadFromCursor(Cursor cursor) {
            this.id = cursor.getLong(cursor.getColumnIndex(_ID));
            this.idPX = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_PX_ID));
            this.url1 = getStringOrNull(cursor, cursor.getColumnIndex(COLUMN_NAME_URL_1));
            this.url2 = getStringOrNull(cursor, cursor.getColumnIndex(COLUMN_NAME_URL_2));
            this.url3 = getStringOrNull(cursor, cursor.getColumnIndex(COLUMN_NAME_URL_3));
            this.url4 = getStringOrNull(cursor, cursor.getColumnIndex(COLUMN_NAME_URL_4));
            this.url5 = getStringOrNull(cursor, cursor.getColumnIndex(COLUMN_NAME_URL_5));
            this.url2048 = getStringOrNull(cursor, cursor.getColumnIndex(COLUMN_NAME_URL_2048));
            this.addedMS = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ADDED_MS));
        }

        /**
         * A null URL field is stored as SQL NULL. Like Image, this sends no content notification.
         */
        public long saveToDatabase(Helper helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_PX_ID, idPX);
            values.put(COLUMN_NAME_URL_1, url1);
            values.put(COLUMN_NAME_URL_2, url2);
            values.put(COLUMN_NAME_URL_3, url3);
            values.put(COLUMN_NAME_URL_4, url4);
            values.put(COLUMN_NAME_URL_5, url5);
            values.put(COLUMN_NAME_URL_2048, url2048);
            values.put(COLUMN_NAME_ADDED_MS, addedMS);
            if (id < 0) {
                id = db.insert(Database.ImageUrl.TABLE_NAME, null, values);
            } else {
                db.update(Database.ImageUrl.TABLE_NAME, values, _ID + " = ?", new String[] { String.valueOf(id) });
            }
            return id;
        }

        /**
         * Loads the first row with the given px_id into `into`, or into a new object. Returns null
         * when there is none.
         */
        public static ImageUrl getByIdPX(Helper helper, long idPX, ImageUrl into) {
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM " + Database.ImageUrl.TABLE_NAME + " WHERE " + Database.ImageUrl.COLUMN_NAME_PX_ID + " = ?", new String[]{String.valueOf(idPX)});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        if (into == null) into = new ImageUrl();
                        into.loadFromCursor(cursor);
                        return into;
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }

        public static void deleteByIdPX(Helper helper, long idPX) {
            helper.getWritableDatabase().delete(Database.ImageUrl.TABLE_NAME, Database.ImageUrl.COLUMN_NAME_PX_ID + " = ?", new String[] { String.valueOf(idPX) });
        }

        /**
         * Same age rule as History.deleteOld: 0 clears every row, and any other value removes rows
         * added before now minus ageMS.
         */
        public static void deleteOld(Context context, Helper helper, long ageMS) {
            if (ageMS == 0) {
                helper.getWritableDatabase().delete(Database.ImageUrl.TABLE_NAME, null, null);
            } else {
                helper.getWritableDatabase().delete(Database.ImageUrl.TABLE_NAME, Database.ImageUrl.COLUMN_NAME_ADDED_MS + " < ?", new String[] { String.valueOf(System.currentTimeMillis() - ageMS) });
            }
        }
    }

    // True only when size is one of the known sizes and the url carries that size's marker
    public static boolean isSize(String url, int size) {
        while (url.indexOf("%3D") > -1) url = url.replace("%3D", "=");
        // The url must not be null. "%3D" is decoded to "=" repeatedly until none is left, so
        // URL-encoded query markers match as well. Each clause is true when size is not its code
        // or the url has neither of its markers. Negating the AND of all clauses is true only when
        // the clause for the given size fails. For example, size 4 with a url containing "m%3D900"
        // becomes "m=900" and returns true, while size 7 matches no clause and returns false.
        return !(
            ((size != 1) || (!url.contains("/1.jpg") && !url.contains("w=70_h=70"))) &&
            ((size != 2) || (!url.contains("/2.jpg") && !url.contains("w=140_h=140"))) &&
            ((size != 3) || (!url.contains("/3.jpg") && !url.contains("w=280_h=280"))) &&
            ((size != 4) || (!url.contains("/4.jpg") && !url.contains("m=900"))) &&
            ((size != 5) || (!url.contains("/5.jpg") && !url.contains("m=1170"))) &&
            ((size != 20) || (!url.contains("/20.jpg") && !url.contains("m=300"))) &&
            ((size != 21) || (!url.contains("/21.jpg") && !url.contains("m=600"))) &&
            ((size != 30) || (!url.contains("/30.jpg") && !url.contains("m=256"))) &&
            ((size != 1080) || (!url.contains("/1080.jpg") && !url.contains("m=1080"))) &&
            ((size != 1600) || (!url.contains("/1600.jpg") && !url.contains("m=1600"))) &&
            ((size != 2048) || (!url.contains("/2048.jpg") && !url.contains("m=2048")))
        );
    }
}

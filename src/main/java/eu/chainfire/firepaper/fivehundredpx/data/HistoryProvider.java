/*
 * Exposes the history table as a query-only content provider. query matches the URI to either the
 * whole table or one row by id, runs the query on the shared Database.Helper's readable database,
 * and registers the requested URI on the cursor so it refreshes when that URI is notified. getType
 * reports directory or item MIME types, and each write method throws.
 */
package eu.chainfire.firepaper.fivehundredpx.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * Read-only access to the history table. Writes go through Database.History, which notifies
 * URIList() and URIItem(id); the cursors returned here watch those URIs.
 */
public class HistoryProvider extends ContentProvider {
    public static final String AUTHORITY = "eu.chainfire.firepaper.fivehundredpx.history";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Database.History.TABLE_NAME);

    private static final int LIST = 1;
    private static final int ITEM = 2;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI(AUTHORITY, Database.History.TABLE_NAME, LIST);
        // The # wildcard matches only a numeric segment, so TABLE_NAME/abc gives NO_MATCH and
        // query throws.
        matcher.addURI(AUTHORITY, Database.History.TABLE_NAME + "/#", ITEM);
    }

    public static Uri URIList() {
        return CONTENT_URI;
    }

    public static Uri URIItem(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
        case LIST:
            break;
        case ITEM:
            // The id filter is ANDed onto any caller selection, and its value is appended after
            // the caller's args so it binds the last placeholder; e.g. selection "x = ?" with args
            // [a] on .../7 becomes "(x = ?) AND (_id = ?)" with [a, 7].
            selection = DatabaseUtils.concatenateWhere(selection, Database.History._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = Database.Helper.getInstance(getContext()).getReadableDatabase().query(Database.History.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the exact URI it was queried with, item or list, so the notifications
        // Database.History sends reach the matching cursors.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
        case LIST: return "vnd.android.cursor.dir/vnd." + AUTHORITY;
        case ITEM: return "vnd.android.cursor.item/vnd." + AUTHORITY;
        }
        // An unmatched URI gives null here instead of the exception query throws.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

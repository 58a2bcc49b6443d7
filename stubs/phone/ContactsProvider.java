/*
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), on SQLite. It answers
 * the queries the app makes: PhoneLookup by number, Contacts by name, Phone rows by contact id;
 * contacts and their numbers are added with insert on Contacts and Phone.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, PHONES = 2, PHONE_LOOKUP = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                        + " contact_presence INTEGER, photo_id INTEGER, lookup TEXT,"
                        + " has_phone_number INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT,"
                        + " digits TEXT, data2 INTEGER, is_primary INTEGER DEFAULT 0, display_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                // This stub ignores the selection and sort order and matches only identical digit
                // strings. The platform PhoneLookup compares phone numbers loosely.
                return db.query("phones", projection, "digits = ?",
                        new String[]{digits(uri.getLastPathSegment())}, null, null, null);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContentUris.withAppendedId(uri, db.insert("contacts", null, values));
            case PHONES:
                ContentValues row = new ContentValues(values);
                String contactId = row.getAsString("contact_id");
                row.put("digits", digits(row.getAsString("data1")));
                try (Cursor c = db.query("contacts", new String[]{"display_name"}, "_id = ?",
                        new String[]{contactId}, null, null, null)) {
                    if (c.moveToFirst()) {
                        row.put("display_name", c.getString(0));
                    }
                }
                ContentValues hasPhone = new ContentValues();
                hasPhone.put("has_phone_number", 1);
                db.update("contacts", hasPhone, "_id = ?", new String[]{contactId});
                return ContentUris.withAppendedId(uri, db.insert("phones", null, row));
            default:
                return null;
        }
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\D", "");
    }

    /**
     * This stub returns 0 and changes nothing, unlike the platform contacts provider, which
     * applies updates.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

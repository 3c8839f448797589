/*
 * Stand-in for Android's contacts and call-log providers (authorities "com.android.contacts" and
 * "call_log"), which Robolectric does not have; not a rebuild of them. It keeps, in an in-memory
 * SQLite database, the URIs and columns the client uses, and is registered the way Robolectric
 * allows, once per authority:
 *   Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
 *   Robolectric.setupContentProvider(ContactsProviderStandIn.class, CallLog.AUTHORITY);
 * Each contact has one raw contact of the same id. Numeric columns are table columns, so that
 * selection arguments (always text) compare as numbers.
 */
package com.jalreto.pbx;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ContactsProviderStandIn extends ContentProvider {

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String PHOTO = "vnd.android.cursor.item/photo";
    private static final String DISPLAY_NAME = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = %s AND n.mimetype = '" + NAME + "')";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            columns.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0" + columns + ", data15 BLOB)");
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT raw_contacts.*, " + String.format(DISPLAY_NAME, "raw_contacts._id") + " AS display_name FROM raw_contacts");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id, " + String.format(DISPLAY_NAME, "data.raw_contact_id")
                + " AS display_name FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
        db.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, display_name, display_name AS display_name_primary, in_visible_group FROM view_raw_contacts WHERE deleted = 0");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER, numberlabel TEXT, is_read INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        List<String> where = new ArrayList<>();
        List<String> path = uri.getPathSegments();
        String source;
        switch (path.isEmpty() ? "" : path.get(0)) {
            case "contacts":
                if (path.size() > 2 && path.get(2).equals("photo")) {
                    source = "view_data";
                    where.add("mimetype = '" + PHOTO + "' AND contact_id = ?");
                } else {
                    source = "view_contacts";
                    if (path.size() > 1) {
                        where.add("_id = ?");
                    }
                }
                if (path.size() > 1) {
                    args.add(path.get(1));
                }
                break;
            case "raw_contacts":
                source = "view_raw_contacts";
                break;
            case "data":
                source = "view_data";
                if (path.size() > 1 && (path.get(1).equals("phones") || path.get(1).equals("emails"))) {
                    where.add("mimetype = '" + (path.get(1).equals("phones") ? PHONE : EMAIL) + "'");
                }
                break;
            case "phone_lookup":
                // numbers match when equal, or when both have at least 7 digits and their last 7 agree
                String number = normalize(uri.getLastPathSegment());
                source = "(SELECT contact_id AS _id, display_name, data1 AS number, data1, data2 AS type, data3 AS label, NULL AS custom_ringtone FROM view_data"
                        + " WHERE mimetype = '" + PHONE + "' AND (data4 = ? OR length(?) >= 7 AND substr(data4, -7) = substr(?, -7)))";
                args.addAll(Arrays.asList(number, number, number));
                break;
            case "calls":
                source = "calls";
                break;
            default:
                // URIs outside the handled paths give null here.
                return null;
        }
        if (!path.get(0).equals("contacts") && !path.get(0).equals("phone_lookup") && path.size() > 1 && isId(path.get(1))) {
            where.add("_id = ?");
            args.add(path.get(1));
        }
        if (selection != null && !selection.isEmpty()) {
            where.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        String sql = "SELECT " + (projection == null || projection.length == 0 ? "*" : String.join(", ", projection))
                + " FROM " + source + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                + (sortOrder != null && !sortOrder.isEmpty() ? " ORDER BY " + sortOrder : "");
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues v = new ContentValues(values);
        if (table.equals("data")) {
            // A name row without data1 gets a display name joined from prefix, given, middle,
            // family and suffix. A given display name is not split into those parts here, as the
            // platform provider does.
            if (NAME.equals(v.getAsString("mimetype")) && v.getAsString("data1") == null) {
                StringBuilder name = new StringBuilder();
                for (String part : new String[] {"data4", "data2", "data5", "data3", "data6"}) {
                    if (v.getAsString(part) != null && !v.getAsString(part).isEmpty()) {
                        name.append(name.length() > 0 ? " " : "").append(v.getAsString(part));
                    }
                }
                v.put("data1", name.toString());
            } else if (PHONE.equals(v.getAsString("mimetype")) && v.getAsString("data4") == null) {
                // The normalized number here is only the digits, keeping a leading '+'. The
                // platform provider stores an E.164 form for the device's country, adding the
                // country code to a national number.
                v.put("data4", normalize(v.getAsString("data1")));
            }
        }
        long id = db.insert(table, null, v);
        if (id < 0) {
            return null;
        }
        if (table.equals("raw_contacts")) {
            // Each raw contact becomes a contact of its own, while the platform provider
            // aggregates matching raw contacts into one contact.
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            db.update("raw_contacts", contact, "_id = ?", new String[] {String.valueOf(id)});
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int n = db.update(table(uri), values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        List<String> list = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, list);
        String[] args = list.toArray(new String[0]);
        if (table.equals("raw_contacts")) {
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (where != null ? " WHERE " + where : "") + ")", args);
        }
        int n = db.delete(table, where, args);
        changed(uri);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the platform contacts and call-log providers return the MIME type of
        // the URI.
        return null;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (first.equals("raw_contacts") || first.equals("data") || first.equals("calls")) {
            return first;
        }
        // Writes through contacts or phone_lookup URIs throw here, while the platform provider
        // lets some contact columns, such as starred, be updated.
        throw new IllegalArgumentException("not writable here: " + uri);
    }

    /** The row id of the URI, if any, and the caller's selection; their values go to {@code args}. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> where = new ArrayList<>();
        if (uri.getPathSegments().size() > 1 && isId(uri.getLastPathSegment())) {
            where.add("_id = ?");
            args.add(uri.getLastPathSegment());
        }
        if (selection != null && !selection.isEmpty()) {
            where.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where.isEmpty() ? null : String.join(" AND ", where);
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static boolean isId(String s) {
        return s != null && s.matches("\\d+");
    }

    /** Digits, with a leading '+' kept. */
    private static String normalize(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }
}

// Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:android-database-sqlcipher is served, but
// its native library cannot load on the JVM): the members the app calls, over Android's own
// android.database.sqlite.SQLiteDatabase, opening plain (unencrypted) database files.
// THE PASSWORD IS ACCEPTED AND IGNORED: nothing is encrypted or decrypted, and no key or cipher
// is applied anywhere. Likewise in rawExecSQL an ATTACH's KEY clause is dropped, and
// sqlcipher_export('db') copies the main database's schema and rows into the attached db as
// plain SQL.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    /** ATTACH ... AS name KEY '...': group 1 is the statement without its KEY clause. */
    private static final Pattern ATTACH_WITH_KEY = Pattern.compile(
            "(?is)\\s*(ATTACH\\s+.+?\\s+AS\\s+\\S+)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*");
    /** SELECT sqlcipher_export('name'): group 1 is the target database's name. */
    private static final Pattern EXPORT = Pattern.compile(
            "(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*;?\\s*");
    /** The head of a CREATE statement, up to the created object's name. */
    private static final Pattern CREATE_HEAD = Pattern.compile(
            "(?is)^\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?");

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; the plain stand-in has nothing to load. */
    public static void loadLibs(Context context) {
    }

    /** Opens the database file at path with the given flags; password is ignored. */
    public static SQLiteDatabase openDatabase(String path, String password,
            CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    /** Opens the database file, creating it when missing; password is ignored. */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    /** Cursor factory of SQLCipher's API; callers pass null and the stand-in uses Android's cursors. */
    public interface CursorFactory {
    }

    public int getVersion() {
        return db.getVersion();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Runs one SQL statement, including ones that return rows (which are read and dropped).
     * ATTACH ... KEY and sqlcipher_export are handled as described at the top of this file.
     */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_WITH_KEY.matcher(sql);
        if (attach.matches()) {
            db.execSQL(attach.group(1));
            return;
        }
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            exportTo(export.group(1).replace("''", "'"));
            return;
        }
        int type = DatabaseUtils.getSqlStatementType(sql);
        if (type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA) {
            try (Cursor cursor = db.rawQuery(sql, null)) {
                while (cursor.moveToNext()) {
                    // rows are dropped
                }
            }
        } else {
            db.execSQL(sql);
        }
    }

    /**
     * Creates main's tables, indexes, views and triggers in the attached database and copies the
     * rows (and the AUTOINCREMENT counters).
     */
    private void exportTo(String schemaName) {
        String target = quote(schemaName);
        List<String[]> objects = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\'"
                + " ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END, rowid", null)) {
            while (cursor.moveToNext()) {
                objects.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        }
        boolean hasSequence = DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null) > 0;
        db.beginTransaction();
        try {
            for (String[] object : objects) {
                // Objects the target has already (Android's android_metadata) are left as they are.
                if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + target + ".sqlite_master WHERE name = ?",
                        new String[]{object[1]}) > 0) {
                    continue;
                }
                Matcher head = CREATE_HEAD.matcher(object[2]);
                if (!head.find()) {
                    throw new android.database.SQLException("Cannot export: " + object[2]);
                }
                db.execSQL(object[2].substring(0, head.end()) + target + "." + object[2].substring(head.end()));
                if ("table".equals(object[0])) {
                    db.execSQL("INSERT INTO " + target + "." + quote(object[1]) + " SELECT * FROM main." + quote(object[1]));
                }
            }
            if (hasSequence) {
                db.execSQL("DELETE FROM " + target + ".sqlite_sequence");
                db.execSQL("INSERT INTO " + target + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}

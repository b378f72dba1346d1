/*
 * Groups several helpers behind one lazily created singleton. As an InstanceFactory it makes
 * DefaultModel objects, and as a FileEncoder it writes ByteBuffers to files. It also builds ZIP
 * general-purpose flag bytes and AES extra data from EntryParameters, passes log calls straight to
 * com.onesignal.n3_2.h, and runs two SQLite migrations that rebuild outcome tables inside a
 * transaction. No instance state is shared, so the methods can be called independently and in any
 * order.
 */
package app.analytics;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import net.lingala.zip4j.exception.ZipException;

import buffers.BufferFiles;
import compat.EnumCompat;
import factory.InstanceFactory;
import flags.AudioTypeUtils;
import layout.LayoutTarget;
import lifecycle.ActivityCallback;
import model.DefaultModel;
import storage.EncodeOptions;
import storage.FileEncoder;
import text.TextChecks;
import zipmodel.AesExtraData;
import zipmodel.EntryParameters;
import ziputil.ZipCharsets;

public class OutcomeMigrator implements FileEncoder, InstanceFactory, ActivityCallback {
    public static OutcomeMigrator instance;

    public OutcomeMigrator(int i) {
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized OutcomeMigrator getInstance() {
        if (instance == null) {
            instance = new OutcomeMigrator(0);
        }
        return instance;
    }

    @Override
    public Object create() {
        return new DefaultModel();
    }

    /**
     * Returns the two-byte flag field. Byte 0 comes from computeFlags, and byte 1 is marked at bit
     * 3 (flag bit 11, which the ZIP format uses for UTF-8 names) when the charset equals
     * ZipCharsets.UTF_8. A null charset throws NullPointerException.
     */
    public byte[] encodeHeader(boolean encrypted, EntryParameters parameters, Charset charset) {
        byte[] header = {0, 0};
        header[0] = computeFlags(encrypted, parameters);
        if (charset.equals(ZipCharsets.UTF_8)) {
            header[1] = AudioTypeUtils.setBit(header[1], 3);
        }
        return header;
    }

    public AesExtraData buildAesParams(EntryParameters parameters) throws ZipException {
        AesExtraData aesData = new AesExtraData();
        int version = parameters.aesVersion;
        // A version of 0 keeps AesExtraData's default value.
        if (version != 0) {
            aesData.aesVersion = version;
        }
        int strength = parameters.aesKeyStrength;
        // Only strengths 1, 2 and 3 are accepted; any other value, including an unset 0, throws
        // ZipException.
        if (strength == 1) {
            aesData.aesKeyStrength = 1;
        } else if (strength == 2) {
            aesData.aesKeyStrength = 2;
        } else if (strength == 3) {
            aesData.aesKeyStrength = 3;
        } else {
            throw new ZipException("invalid AES key strength");
        }
        aesData.compressionMethod = parameters.compressionMethod;
        return aesData;
    }

    /**
     * Builds byte 0 of the flag field. Encrypted entries get bit 0, entries that write a data
     * descriptor get bit 3, and bits 1 and 2 follow compressionLevel only when compressionMethod
     * matches 2.
     */
    public byte computeFlags(boolean encrypted, EntryParameters parameters) {
        byte b = 0;
        if (encrypted) {
            b = AudioTypeUtils.setBit((byte) 0, 0);
        }
        // Level 3 clears both bits, 4 sets bit 1 only, 2 sets bit 2 only, and 1 or 5 set both;
        // other levels leave them 0. For example, an unencrypted entry at level 4 with a data
        // descriptor gives bits 1 and 3, which is 10.
        if (EnumCompat.isSame(2, parameters.compressionMethod)) {
            if (EnumCompat.isSame(3, parameters.compressionLevel)) {
                b = AudioTypeUtils.clearBit(AudioTypeUtils.clearBit(b, 1), 2);
            } else if (EnumCompat.isSame(4, parameters.compressionLevel)) {
                b = AudioTypeUtils.clearBit(AudioTypeUtils.setBit(b, 1), 2);
            } else if (EnumCompat.isSame(2, parameters.compressionLevel)) {
                b = AudioTypeUtils.setBit(AudioTypeUtils.clearBit(b, 1), 2);
            } else if (EnumCompat.isSame(1, parameters.compressionLevel) || EnumCompat.isSame(5, parameters.compressionLevel)) {
                b = AudioTypeUtils.setBit(AudioTypeUtils.setBit(b, 1), 2);
            }
        }
        return parameters.writeDataDescriptor ? AudioTypeUtils.setBit(b, 3) : b;
    }

    @Override
    public boolean writeFile(Object data, File file, EncodeOptions options) {
        boolean z;
        try {
            BufferFiles.writeToFile((ByteBuffer) data, file);
            z = true;
        } catch (IOException e) {
            if (Log.isLoggable("ByteBufferEncoder", 3)) {
                Log.d("ByteBufferEncoder", "Failed to write data", e);
            }
            z = false;
        }
        return z;
    }

    @Override
    public void onActivity(Activity activity) {
    }

    public void logOneSignal(String tag, String message, int logLevel) {
        com.onesignal.n3_2.h(tag, message, logLevel);
    }

    /**
     * Replaces cached_unique_outcome_notification with cached_unique_outcome. Rows keep _id and
     * name, notification_id moves to channel_influence_id, and every copied row gets channel_type
     * 'notification'. The old table is dropped only after the copy and update, and SQLite errors
     * are printed rather than rethrown.
     */
    public void migrateUniqueOutcome(SQLiteDatabase database) {
        try {
            database.execSQL("BEGIN TRANSACTION;");
            database.execSQL("CREATE TABLE cached_unique_outcome (_id INTEGER PRIMARY KEY,channel_influence_id TEXT,channel_type TEXT,name TEXT);");
            database.execSQL("INSERT INTO cached_unique_outcome(_id,name,channel_influence_id) SELECT _id,name,notification_id FROM cached_unique_outcome_notification;");
            database.execSQL("UPDATE cached_unique_outcome SET channel_type = 'notification';");
            database.execSQL("DROP TABLE cached_unique_outcome_notification;");
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.execSQL("COMMIT;");
        }
    }

    /**
     * The old table is renamed first so that the new outcome table can take its name; rows are
     * copied across, and then the renamed table is dropped.
     */
    public void migrateOutcomeTable(SQLiteDatabase db) {
        NullChecks.checkParameter(db, "db");
        try {
            db.execSQL("BEGIN TRANSACTION;");
            db.execSQL("ALTER TABLE outcome RENAME TO outcome_aux;");
            db.execSQL("CREATE TABLE outcome (" +
                    "_id INTEGER PRIMARY KEY," +
                    "notification_influence_type TEXT," +
                    "iam_influence_type TEXT," +
                    "notification_ids TEXT," +
                    "iam_ids TEXT," +
                    "name TEXT," +
                    "timestamp TIMESTAMP," +
                    "weight FLOAT);");

            // Old session values become notification_influence_type, while iam_influence_type and
            // iam_ids stay NULL for migrated rows.
            String insertQuery = "INSERT INTO " + "outcome" + "(" +
                    "_id,name,timestamp,notification_ids,weight,notification_influence_type" + ")" +
                    " SELECT " + "_id,name,timestamp,notification_ids,weight,session" + " FROM " +
                    "outcome_aux" + ";";
            db.execSQL(insertQuery);

            db.execSQL("DROP TABLE outcome_aux;");
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.execSQL("COMMIT;");
        }
    }

    /**
     * Returns the name unchanged when TextChecks.isNotEmpty accepts it; otherwise it throws
     * ZipException.
     */
    public String validateFileName(String fileName) throws ZipException {
        if (TextChecks.isNotEmpty(fileName)) {
            return fileName;
        }
        throw new ZipException("fileNameInZip is null or empty");
    }

    public void applyLayout(LayoutTarget target, float x, float y, float z) {
        throw null;
    }
}

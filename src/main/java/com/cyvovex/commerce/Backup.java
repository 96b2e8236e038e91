/*
 * Serialises every table listed in Db.TABLES into one JSON document and rebuilds the database from
 * such a document. exportTo reads each table with SELECT * and maps each column's SQLite type to a
 * JSON value. importFrom reads the whole stream, checks the format marker, then in one transaction
 * empties each table, resets its autoincrement counter and reinserts the rows, keys becoming
 * column names so ids are kept. Three device settings (trial start, last seen date, licence key)
 * are read before the overwrite and merged back afterwards, then App reloads its currency, cart
 * and walk-in customer.
 */
package com.cyvovex.commerce;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sauvegarde et restauration complètes de la boutique.
 *
 * Format : un fichier JSON (format, version, date d'export, boutique, tables).
 * Toutes les tables sont sérialisées et recréées à l'identique
 * (ids préservés, donc l'historique reste cohérent).
 */
public final class Backup {

    /**
     * Written into every export and required on import; any other value makes importFrom throw
     * before the database is touched.
     */
    public static final String FORMAT = "cyvovex-commerce-backup";

    private Backup() {}

    public static void exportTo(Context ctx, OutputStream out) throws Exception {
        // out is closed in finally, on success or failure, so the stream belongs to this method
        // once passed in.
        try {
            SQLiteDatabase db = App.get().db.getReadableDatabase();
            JSONObject root = new JSONObject();
            root.put("format", FORMAT);
            root.put("version", 1);
            root.put("exported", System.currentTimeMillis());
            root.put("shop", App.get().shopName());

            JSONObject tables = new JSONObject();
            for (String table : Db.TABLES) {
                JSONArray rows = new JSONArray();
                Cursor c = db.rawQuery("SELECT * FROM " + table, null);
                try {
                    String[] cols = c.getColumnNames();
                    while (c.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cols.length; i++) {
                            // SQLite types map to JSON null, long, double or string; any other
                            // type, such as a blob, falls to getString.
                            switch (c.getType(i)) {
                                case Cursor.FIELD_TYPE_NULL: row.put(cols[i], JSONObject.NULL); break;
                                case Cursor.FIELD_TYPE_INTEGER: row.put(cols[i], c.getLong(i)); break;
                                case Cursor.FIELD_TYPE_FLOAT: row.put(cols[i], c.getDouble(i)); break;
                                default: row.put(cols[i], c.getString(i)); break;
                            }
                        }
                        rows.put(row);
                    }
                } finally { c.close(); }
                tables.put(table, rows);
            }
            root.put("tables", tables);
            // The whole document is built in memory and written as UTF-8 in one write.
            out.write(root.toString().getBytes("UTF-8"));
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Restaure : remplace les données actuelles par celles du fichier.
     * @return nombre de lignes restaurées dans products (aperçu).
     */
    public static int importFrom(Context ctx, InputStream in) throws Exception {
        // The whole file is buffered in memory in 16 KB reads before parsing; the loop stops when
        // read returns -1.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        try {
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        } finally { in.close(); }

        JSONObject root = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
        // A missing "format" key gives "" from optString, so it fails the check just like a wrong
        // value.
        if (!FORMAT.equals(root.optString("format")))
            throw new Exception("Ce fichier n'est pas une sauvegarde CyvoVex Commerce.");
        JSONObject tables = root.getJSONObject("tables");

        SQLiteDatabase db = App.get().db.getWritableDatabase();
        // Réglages propres à l'appareil, relus avant d'écraser la base.
        String oldTrial = App.get().db.getSetting("trial_start", "");
        String oldSeen = App.get().db.getSetting("last_seen", "");
        String oldLic = App.get().db.getSetting("license_key", "");
        int restored = 0;
        db.beginTransaction();
        try {
            for (String table : Db.TABLES) {
                db.delete(table, null, null);
                // Resets the autoincrement counter for the table; rows are reinserted with their
                // own ids, so the history stays consistent.
                db.execSQL("DELETE FROM sqlite_sequence WHERE name=?", new Object[] { table });
                JSONArray rows = tables.optJSONArray(table);
                // A table absent from the file is left empty after the delete above.
                if (rows == null) continue;
                for (int r = 0; r < rows.length(); r++) {
                    JSONObject row = rows.getJSONObject(r);
                    ContentValues cv = new ContentValues();
                    Iterator<String> keys = row.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        Object v = row.get(k);
                        // JSON null becomes SQL NULL, numbers keep their Java type, booleans
                        // become 1 or 0, and anything else is stored as its string form.
                        if (v == JSONObject.NULL) cv.putNull(k);
                        else if (v instanceof Integer) cv.put(k, (Integer) v);
                        else if (v instanceof Long) cv.put(k, (Long) v);
                        else if (v instanceof Double) cv.put(k, (Double) v);
                        else if (v instanceof Boolean) cv.put(k, ((Boolean) v) ? 1 : 0);
                        else cv.put(k, String.valueOf(v));
                    }
                    // insertOrThrow makes any failed row throw, and endTransaction without
                    // setTransactionSuccessful then rolls back the whole restore, deletions
                    // included.
                    db.insertOrThrow(table, null, cv);
                    if ("products".equals(table)) restored++;
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }

        // Garder le début d'essai le plus ancien, la dernière date vue la plus
        // récente et la licence locale si elle est valide pour cet appareil.
        Db d = App.get().db;
        long st = parseL(oldTrial);
        long curTrial = parseL(d.getSetting("trial_start", ""));
        // Keeps the older trial start: old 1000 and restored 2000 keep 1000; a restored value that
        // is missing or 0 also keeps the old one; an old value of 0 changes nothing.
        if (st > 0 && (curTrial == 0 || st < curTrial)) d.setSetting("trial_start", oldTrial);
        // Keeps the later of the two last-seen values, any unparsable value counting as 0.
        if (parseL(oldSeen) > parseL(d.getSetting("last_seen", ""))) d.setSetting("last_seen", oldSeen);
        // The device's previous licence key is put back only if it verifies against this device's
        // code.
        if (oldLic.length() > 0 && License.verify(License.deviceCode(ctx), oldLic))
            d.setSetting("license_key", oldLic);

        // The currency comes from the restored settings, and the cart is emptied because its lines
        // refer to products from before the restore.
        App.get().loadCurrency();
        App.get().cart.clear();
        App.get().ensureWalkIn();
        return restored;
    }

    private static long parseL(String s) {
        // Empty or non-numeric text gives 0, which the merge rules above treat as no value.
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }
}

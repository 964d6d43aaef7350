/*
 * Stores records in one SQLite table and reads them back as JSON objects, with a 0/1 flag that
 * marks favourites. dba_save inserts the incoming JSON objects in one transaction with the flag
 * cleared. dba_getAll and dba_getFavs turn table rows into JSON objects, and the two fav methods
 * set or clear the flag by matching on title. Each method opens the database into the shared
 * _dba_db field and closes it before returning, so no connection stays open between calls. Errors
 * are caught and printed, not thrown.
 */
package fri.end.smodd5.bazka;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Callers get the shared instance through getInstance, but the constructor is public, so a second
 * helper on the same file can still be created.
 */
public class Dba_Helper extends SQLiteOpenHelper implements Dba_Interface {

    /**
     * Table name used by every statement. The column name fields below also serve as JSON keys
     * when rows are read back, except favs, which is read out under "fav".
     */
    private String _db_table = "_table";
    SQLiteDatabase _dba_db;

    /**
     * Created on first use; getInstance builds it from the application context so that it does not
     * hold an activity.
     */
    private static Dba_Helper helperInst = null;

    String _dba_ID = "_sql_id";

    String _dba_db_title = "title";
    String _dba_db_desc = "desc";
    String _dba_db_image = "image";
    String _dba_db_file = "file";
    String _dba_db_favs = "favs";

    public Dba_Helper(Context context) {
        // Opens the database file mDb.db at schema version 1. Raising the version number makes the
        // framework call onUpgrade.
        super(context, "mDb.db", null, 1);
    }

    public static Dba_Helper getInstance(Context context) {
        if (helperInst == null) {
            helperInst = new Dba_Helper(context.getApplicationContext());
        }
        return helperInst;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "CREATE TABLE " + _db_table + "( " +
                _dba_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                _dba_db_title + " TEXT, " +
                _dba_db_desc + " TEXT, " +
                _dba_db_file + " TEXT, " +
                _dba_db_image + " TEXT, " +
                _dba_db_favs + " INTEGER);";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table with all its rows and rebuilds an empty schema, so saved data
        // is lost until dba_save runs again.
        db.execSQL("DROP TABLE IF EXISTS " + _db_table);
        onCreate(db);
    }

    @Override
    public void dba_save(ArrayList<JSONObject> mods) {
        try {
            _dba_db = this.getWritableDatabase();
            _dba_db.beginTransaction();

            // Each JSON object must carry all four string keys. getString throws on a missing key,
            // which jumps to the catch and stops the loop before the remaining objects are
            // inserted.
            for (int i = 0; i < mods.size(); i++) {
                JSONObject mod = mods.get(i);
                ContentValues _dba_cv = new ContentValues();
                _dba_cv.put(_dba_db_title, mod.getString("15-d4"));
                _dba_cv.put(_dba_db_desc, mod.getString("15-i1"));
                _dba_cv.put(_dba_db_image, mod.getString("15-f2"));
                _dba_cv.put(_dba_db_file, mod.getString("15-t3"));
                // New rows always start as non-favourites, whatever flag the incoming object
                // carries.
                _dba_cv.put(_dba_db_favs, 0);
                _dba_db.insert(_db_table, null, _dba_cv);
            }

            // Marking the transaction successful before endTransaction is what commits the
            // inserts; without it they are rolled back.
            _dba_db.setTransactionSuccessful();
            _dba_db.endTransaction();
            _dba_db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public ArrayList<JSONObject> dba_getAll() {
        ArrayList<JSONObject> dba_all = new ArrayList<>();
        try {
            _dba_db = this.getReadableDatabase();
            String selectQuery = "SELECT  * FROM " + _db_table;
            Cursor cursor = _dba_db.rawQuery(selectQuery, null);

            // moveToFirst returns false on an empty table, so the loop is skipped and an empty
            // list, not null, is returned.
            if (cursor.moveToFirst()) {
                do {
                    JSONObject dba_js = new JSONObject();
                    dba_js.put(_dba_db_title, cursor.getString(cursor.getColumnIndex(_dba_db_title)));
                    dba_js.put(_dba_db_desc, cursor.getString(cursor.getColumnIndex(_dba_db_desc)));
                    dba_js.put(_dba_db_image, cursor.getString(cursor.getColumnIndex(_dba_db_image)));
                    dba_js.put(_dba_db_file, cursor.getString(cursor.getColumnIndex(_dba_db_file)));
                    // The flag is exposed under the key "fav", not the column name "favs". This is
                    // the same key recalcitrance adds to objects read from the asset.
                    dba_js.put("fav", cursor.getInt(cursor.getColumnIndex(_dba_db_favs)));
                    dba_all.add(dba_js);
                } while (cursor.moveToNext());
            }
            cursor.close();
            _dba_db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dba_all;
    }

    @Override
    public ArrayList<JSONObject> dba_getFavs() {
        ArrayList<JSONObject> dba_favs = new ArrayList<>();
        try {
            _dba_db = this.getReadableDatabase();
            // Uses the same row-to-JSON mapping as dba_getAll, limited to rows whose flag is 1.
            String selectQuery = "SELECT  * FROM " + _db_table + " WHERE " + _dba_db_favs + " = 1";
            Cursor cursor = _dba_db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    JSONObject dba_js = new JSONObject();
                    dba_js.put(_dba_db_title, cursor.getString(cursor.getColumnIndex(_dba_db_title)));
                    dba_js.put(_dba_db_desc, cursor.getString(cursor.getColumnIndex(_dba_db_desc)));
                    dba_js.put(_dba_db_image, cursor.getString(cursor.getColumnIndex(_dba_db_image)));
                    dba_js.put(_dba_db_file, cursor.getString(cursor.getColumnIndex(_dba_db_file)));
                    dba_js.put("fav", cursor.getInt(cursor.getColumnIndex(_dba_db_favs)));
                    dba_favs.add(dba_js);
                } while (cursor.moveToNext());
            }
            cursor.close();
            _dba_db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dba_favs;
    }

    @Override
    public void dba_addToFav(String modName) {
        try {
            _dba_db = this.getWritableDatabase();
            // Matches on title, so every row with that title is marked. The title is bound as a
            // parameter rather than joined into the SQL text.
            String dba_request = "UPDATE " + _db_table + " SET " + _dba_db_favs + " = 1 WHERE " + _dba_db_title + "=?";
            _dba_db.execSQL(dba_request, new Object[]{modName});
            _dba_db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void dba_removeFromFav(String modName) {
        try {
            _dba_db = this.getWritableDatabase();
            // Clears the flag on every row with this title. An unknown title updates nothing and
            // raises no error.
            String dba_request = "UPDATE " + _db_table + " SET " + _dba_db_favs + " = 0 WHERE " + _dba_db_title + "=?";
            _dba_db.execSQL(dba_request, new Object[]{modName});
            _dba_db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Creates and versions the SQLite file userdata.db, which holds one generic table, currentappdata,
 * where every kind of record is a row told apart by its name column. The columns array and the
 * index constants must stay in the same order, because UserDataStore picks column names through
 * these indexes and reads cursor values by the same positions.
 */
package app.campaign;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDataHelper extends SQLiteOpenHelper {
    
    public static final String[] columns = {
            "_id", "name", "package", "first", "updated", "counts",
            "lastused", "timestamp_epoch", "extra"
    };
    
    /**
     * Positions into columns; since every query requests columns in this order, each is also the
     * cursor index of that field.
     */
    public static int ROW_ID_INDEX = 0;
    public static int NAME_INDEX = 1;
    public static int PACKAGE_NAME_INDEX = 2;
    public static int FIRST_INSTALL_INDEX = 3;
    public static int LAST_UPDATE_INDEX = 4;
    public static int USED_COUNT_INDEX = 5;
    public static int LAST_USED_INDEX = 6;
    public static int TIMESTAMP_INDEX = 7;
    public static int EXTRA_INDEX = 8;
    
    public UserDataHelper(Context context) {
        // Version 2 is the schema that has the extra column; existing files at a lower version are
        // passed to onUpgrade.
        super(context, "userdata.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table currentappdata" +
                "(_id integer primary key autoincrement, " +
                "name text, " + "package text, "
                + "first integer, " + "updated integer, " + "counts integer, "
                + "lastused integer, " + "timestamp_epoch integer, "
                + "extra text " + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Only the step from 1 to 2 is handled: a fresh install gets extra from onCreate, and
            // a version 1 file gets it added here. Any error is swallowed, so a failed alter
            // leaves the table without extra.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("alter table currentappdata add column extra text");
            }
        } catch (Exception e) {
        }
    }
}

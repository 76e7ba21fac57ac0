/*
 * Keeps a local SQLite database of queued connection strings, which are read in insertion order.
 * The constructor opens the database at once; every access reopens it first if it has been closed,
 * and finalize closes the handle. insertConnection adds rows, getFirstConnection reads the oldest,
 * deleteConnection removes one by id and isEmpty reports whether any are left.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ConnectionDatabase extends SQLiteOpenHelper {
  private SQLiteDatabase database = null;

  ConnectionDatabase(Context appContext) {

    super(appContext, "ContextAnalytics", null, 1);
    openDatabase();
  }

  private void openDatabase() {
    try {
      if (database == null || !database.isOpen()) {
        database = getReadableDatabase();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void finalize() {
    try {
      if (database != null && database.isOpen()) {
        database.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override

  public void onCreate(SQLiteDatabase db) {
    try {
      // The tables are created once, at version 1; onUpgrade is empty, so raising the version
      // leaves them as they are.
      db.execSQL("CREATE TABLE CONNECTIONS (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, CONNECTION TEXT NOT NULL);");

      db.execSQL("CREATE TABLE EVENTS (ID INTEGER UNIQUE NOT NULL, EVENT TEXT NOT NULL);");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /**
   * Returns the id and the connection text of the lowest-ID row, or two nulls when the table is
   * empty or the query fails; unlike the other methods, it is synchronized on this.
   */
  public String[] getFirstConnection() {
    synchronized (this) {
      openDatabase();
      String[] result = new String[2];
      Cursor cursor = null;
      try {
        cursor = database.query("CONNECTIONS", null, null, null, null, null, "ID ASC", "1");
        if (cursor != null) {
          if (cursor.getCount() > 0) {
            cursor.moveToFirst();


            result[0] = cursor.getString(0);
            result[1] = cursor.getString(1);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (cursor != null) {
            cursor.close();
          }
        } catch (Exception e) {

        }
      }

      return result;
    }
  }

  public void deleteConnection(String id) {
    try {
      openDatabase();
      // The id is bound as a parameter, for example the first element returned by
      // getFirstConnection.
      database.execSQL("DELETE FROM CONNECTIONS" + " WHERE " + "ID" + " = ?;", new Object[] { id });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void insertConnection(String data) {
    try {
      openDatabase();
      database.execSQL("INSERT INTO CONNECTIONS(CONNECTION)" + " VALUES(?);", new Object[] { data });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * A failed query leaves result false, so an error reads as not empty.
   */
  public boolean isEmpty() {
    boolean result = false;
    Cursor cursor = null;
    try {
      openDatabase();

      cursor = database.query("CONNECTIONS", null, null, null, null, null, "ID ASC", "1");
      if (cursor != null) {
        result = cursor.getCount() <= 0;
      } else {
        result = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try{
        if(cursor != null && !cursor.isClosed()){
          cursor.close();
        }
      } catch(Exception e){}
    }
    return result;
  }

}

/*
 * Wraps one writable connection to currentappdata behind a process-wide instance and turns rows
 * into UsageRecord objects and back. Callers must go through getInstance, which builds the helper
 * and opens the database once; every later method uses that shared database field. queryTable
 * turns a TableName into a filter on the name column, with special filters for a few kinds, and
 * getPendingCampaigns merges four campaign kinds into one list. Almost every method swallows its
 * exceptions and returns a default: -1 from insert, 0 from update, or the rows gathered so far
 * from the queries.
 */
package app.campaign;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

public class UserDataStore {
    
    public static boolean enabled = false;
    
    public static void setEnabled(boolean isenabled) {
        enabled = isenabled;
    }
    
    private UserDataStore() {
    }
    
    /**
     * Helper and database are set by open and shared by every instance method; both stay null if
     * opening fails before they are assigned.
     */
    private UserDataHelper helper;
    private SQLiteDatabase database;
    
    /**
     * Created by the first getInstance call; later calls return it and ignore their context.
     */
    private static UserDataStore instance;
    
    /**
     * The instance is assigned before open runs, so if opening fails the same half-opened store is
     * still cached and returned on every later call. OutOfMemoryError is caught along with
     * exceptions, followed by a request for garbage collection.
     */
    public static UserDataStore getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new UserDataStore();
                instance.open(context);
            }
        } catch (OutOfMemoryError | Exception em) {
            System.gc();
        }
        return instance;
    }
    
    /**
     * Building the helper does not touch the file; getWritableDatabase is where the file is
     * created or upgraded through onCreate or onUpgrade. If the helper could not be built, the
     * second step fails on it and lands in its catch as well.
     */
    private void open(Context context) {
        try {
            helper = new UserDataHelper(context);
        } catch (SQLiteException e) {
            // closeQuietly closes the database before the helper, and each close is guarded, so a
            // null field here does no harm.
            closeQuietly();
        } catch (Exception e) {
            closeQuietly();
        }
        
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            closeQuietly();
        } catch (Exception e) {
            closeQuietly();
        }
    }
    
    /**
     * Closes the database, then the helper, each in its own try, so a null or failed database
     * never keeps the helper from closing.
     */
    private void closeQuietly() {
        try {
            database.close();
        } catch (Exception e_db) {
        }
        try {
            helper.close();
        } catch (Exception e_hp) {
        }
    }
    
    /**
     * Reads the cursor's current row by position with the index constants, which line up because
     * both queries request UserDataHelper.columns in that order. If any read throws, the fields
     * read so far are kept and the rest keep their constructor defaults, so a partly filled record
     * is returned, not an error.
     */
    private UsageRecord readRecord(Cursor cursor) {
        UsageRecord record = new UsageRecord();
        try {
            record.setRowId(cursor.getLong(UserDataHelper.ROW_ID_INDEX));
            record.setName(cursor.getString(UserDataHelper.NAME_INDEX));
            record.setPackageName(cursor.getString(UserDataHelper.PACKAGE_NAME_INDEX));
            record.setFirstInstall(cursor.getLong(UserDataHelper.FIRST_INSTALL_INDEX));
            record.setLastUpdate(cursor.getLong(UserDataHelper.LAST_UPDATE_INDEX));
            record.setUsedCount(cursor.getInt(UserDataHelper.USED_COUNT_INDEX));
            record.setLastUsed(cursor.getLong(UserDataHelper.LAST_USED_INDEX));
            record.setTimestamp(cursor.getLong(UserDataHelper.TIMESTAMP_INDEX));
            record.setExtra(cursor.getString(UserDataHelper.EXTRA_INDEX));
        } catch (Exception e) {
        }
        return record;
    }
    
    /**
     * When the store is garbage collected, an open database is closed; nothing else releases it.
     */
    @Override
    public void finalize() {
        try {
            if (database != null && database.isOpen()) {
                database.close();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Writes every field except the row id, which the autoincrement key assigns.
     */
    public long insert(UsageRecord record) {
        // Returns the new _id, or -1 when SQLite rejects the insert or building the values throws;
        // the record's own rowId is left unchanged.
        long rowId = -1L;
        try {
            ContentValues insertValues = new ContentValues();
            insertValues.put(UserDataHelper.columns[UserDataHelper.NAME_INDEX], record.getName());
            insertValues.put(UserDataHelper.columns[UserDataHelper.PACKAGE_NAME_INDEX], record.getPackageName());
            insertValues.put(UserDataHelper.columns[UserDataHelper.FIRST_INSTALL_INDEX], record.getFirstInstall());
            insertValues.put(UserDataHelper.columns[UserDataHelper.LAST_UPDATE_INDEX], record.getLastUpdate());
            insertValues.put(UserDataHelper.columns[UserDataHelper.USED_COUNT_INDEX], record.getUsedCount());
            insertValues.put(UserDataHelper.columns[UserDataHelper.LAST_USED_INDEX], record.getLastUsed());
            insertValues.put(UserDataHelper.columns[UserDataHelper.TIMESTAMP_INDEX], record.getTimestamp());
            insertValues.put(UserDataHelper.columns[UserDataHelper.EXTRA_INDEX], record.getExtra());
            rowId = database.insert("currentappdata", null, insertValues);
        } catch (Exception e) {
        }
        return rowId;
    }
    
    /**
     * Runs any SQL text as given; errors are discarded, so the caller cannot tell whether the
     * statement ran.
     */
    public void execSql(String query) {
        try {
            database.execSQL(query);
        } catch (Exception e) {
        }
    }
    
    /**
     * Overwrites every column of the row whose _id equals the record's row id, so a caller must
     * fill all fields, not just the changed ones.
     */
    public int update(UsageRecord record) {
        // Result is the number of rows changed: 1 on a match, and 0 when no row matches, for
        // example a record still at -1, or on any error.
        int rows = 0;
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put(UserDataHelper.columns[UserDataHelper.NAME_INDEX], record.getName());
            updateValues.put(UserDataHelper.columns[UserDataHelper.PACKAGE_NAME_INDEX], record.getPackageName());
            updateValues.put(UserDataHelper.columns[UserDataHelper.FIRST_INSTALL_INDEX], record.getFirstInstall());
            updateValues.put(UserDataHelper.columns[UserDataHelper.LAST_UPDATE_INDEX], record.getLastUpdate());
            updateValues.put(UserDataHelper.columns[UserDataHelper.USED_COUNT_INDEX], record.getUsedCount());
            updateValues.put(UserDataHelper.columns[UserDataHelper.LAST_USED_INDEX], record.getLastUsed());
            updateValues.put(UserDataHelper.columns[UserDataHelper.TIMESTAMP_INDEX], record.getTimestamp());
            updateValues.put(UserDataHelper.columns[UserDataHelper.EXTRA_INDEX], record.getExtra());
            
            // The id is a long, so the concatenation is always a plain number, for example _id=42.
            String where = UserDataHelper.columns[UserDataHelper.ROW_ID_INDEX]
                    + "=" + record.getRowId();
            rows = database.update("currentappdata", updateValues, where, null);
        } catch (Exception e) {
        }
        return rows;
    }
    
    /**
     * Removes the row with the record's id; a record never stored, still at -1, matches nothing
     * and deletes nothing.
     */
    public void delete(UsageRecord record) {
        long rowid = record.getRowId();
        try {
            database.delete("currentappdata",
                    "_id = " + rowid, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Concatenates the rows of four campaign kinds in a fixed order: push, then in-app, then
     * rating, then survey. Feedback, at-risk and funnel campaigns are not part of this list. If a
     * step throws, the rows collected before it are returned.
     */
    public List<UsageRecord> getPendingCampaigns() {
        List<UsageRecord> cmp = new ArrayList<UsageRecord>();
        try {
            // For campaign kinds queryTable filters only by name, so the 0L and empty string
            // passed here have no effect.
            List<UsageRecord> cmpTemp = queryTable(TableName.EAppPushCmpTbl, 0L, "");
            if (cmpTemp != null && cmpTemp.size() > 0) {
                for (UsageRecord record : cmpTemp) {
                    cmp.add(record);
                }
            }
            cmpTemp = queryTable(TableName.EAppInAppCmpTbl, 0L, "");
            if (cmpTemp != null && cmpTemp.size() > 0) {
                for (UsageRecord record : cmpTemp) {
                    cmp.add(record);
                }
            }
            cmpTemp = queryTable(TableName.EAppRatingCmpTbl, 0L, "");
            if (cmpTemp != null && cmpTemp.size() > 0) {
                for (UsageRecord record : cmpTemp) {
                    cmp.add(record);
                }
            }
            cmpTemp = queryTable(TableName.EAppSurveyCmpTbl, 0L, "");
            if (cmpTemp != null && cmpTemp.size() > 0) {
                for (UsageRecord record : cmpTemp) {
                    cmp.add(record);
                }
            }
        } catch (Exception e) {
        }
        return cmp;
    }
    
    /**
     * Runs a caller-supplied filter and sort order over all columns; whereArgs fill the ?
     * placeholders in where.
     */
    public List<UsageRecord> query(String where, String[] whereArgs, String order) {
        List<UsageRecord> records = new ArrayList<UsageRecord>();
        Cursor cursorData = null;
        try {
            cursorData = database.query("currentappdata",
                    UserDataHelper.columns, where, whereArgs, null, null, order);
            // moveToFirst is false on an empty result, which leaves the list empty; on an error
            // the rows already read are returned.
            if (cursorData != null && cursorData.moveToFirst()) {
                while (!cursorData.isAfterLast()) {
                    records.add(readRecord(cursorData));
                    cursorData.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed in finally on every path, including errors while reading.
            if (cursorData != null && !cursorData.isClosed()) {
                cursorData.close();
            }
        }
        return records;
    }
    
    /**
     * Most kinds select the rows whose name equals the kind's display string; for example
     * EAppPushCmpTbl selects rows where name is pushcmp. validTxn and where are used only by
     * EAppUsageSearch and EPlaceCurrentTbl. Results come back in SQLite's natural order, except
     * for EPlaceCurrentTbl.
     */
    public List<UsageRecord> queryTable(TableName tblName, long validTxn, String where) {
        List<UsageRecord> records = new ArrayList<UsageRecord>();
        Cursor cursorData = null;
        try {
            // These defaults are what reach the query if no branch matches: with a null kind the
            // empty filter adds no condition, so every row in the table is returned.
            String whereClause = "";
            String[] whereArgs = null;
            String orderBy = null;
            // Usage search matches rows named time, the same rows EAppUsageTbl reads, narrowed to
            // those with timestamp_epoch equal to validTxn and package equal to where. For example
            // validTxn 5000 and where "x" bind name='time', timestamp_epoch='5000' and
            // package='x'.
            if (tblName == TableName.EAppUsageSearch) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? "
                        + "AND " + UserDataHelper.columns[UserDataHelper.TIMESTAMP_INDEX] + " = ? "
                        + "AND " + UserDataHelper.columns[UserDataHelper.PACKAGE_NAME_INDEX] + " = ? "
                ;
                whereArgs = new String[]{
                        "time", validTxn + "", where
                };
            } else if (tblName == TableName.EAppSessionTbl) {
                // Session rows are stored under two names, start and end, and both are returned
                // together.
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? "
                        + "OR " + UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ?";
                whereArgs = new String[]{
                        "start", "end"
                };
            } else if (tblName == TableName.EAppUsageTbl) {
                // EAppUsageTbl's display string is time, so this returns every usage row without
                // the timestamp and package narrowing of the search kind.
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EAppInstallTbl) {
                // Install history is stored under two names, install and remove, and both are
                // returned together.
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? "
                        + "OR " + UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ?";
                whereArgs = new String[]{
                        "install", "remove"
                };
            } else if (tblName == TableName.EAppFeedbackCmpTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EAppPushCmpTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EAppInAppCmpTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EAppRatingCmpTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EAppSurveyCmpTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EAppAtRiskCmpTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EAppFunnelCmpTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.ELocationMatchedtbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.ELocationFrequentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EGeoFrequentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.ELocationCachedTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EWifiMatchedTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EWifiFrequentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EWifiScannedTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.ENetworkCurrentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EBatteryCurrentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EBtCurrentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EPlaceCurrentTbl) {
                // A validTxn of 0 returns every place row. Any other value also requires the first
                // column to equal it; for example 7 binds name='placecurrent' and first='7'.
                if (validTxn == 0) {
                    whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                    whereArgs = new String[]{
                            tblName.toString()
                    };
                } else {
                    whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? "
                            + "AND " + UserDataHelper.columns[UserDataHelper.FIRST_INSTALL_INDEX] + " = ? ";
                    whereArgs = new String[]{
                            tblName.toString(), validTxn + ""
                    };
                }
                // Sorting by _id ascending gives insertion order, because the key autoincrements.
                orderBy = UserDataHelper.columns[UserDataHelper.ROW_ID_INDEX] + " ASC";
            } else if (tblName == TableName.ECacheDemographicsTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EGenderFrequentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EInterestFrequentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EEventsFrequentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EHeightFrequentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EWeightFrequentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EActivityCurrentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EActivityHistoryTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EPedometerHistoryTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EIPCurrentTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.EUserProfileTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.ECachedApiCallsTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.ECampaignHistoryTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            } else if (tblName == TableName.ECampaignExecStatsTbl) {
                whereClause = UserDataHelper.columns[UserDataHelper.NAME_INDEX] + " = ? ";
                whereArgs = new String[]{
                        tblName.toString()
                };
            }
            // Always reads the one shared table; the kind only decides the filter.
            cursorData = database.query("currentappdata",
                    UserDataHelper.columns, whereClause, whereArgs, null,
                    null, orderBy);
            if (cursorData != null && cursorData.moveToFirst()) {
                while (!cursorData.isAfterLast()) {
                    records.add(readRecord(cursorData));
                    cursorData.moveToNext();
                }
            }
        } catch (OutOfMemoryError | Exception em) {
            System.gc();
        } finally {
            if (cursorData != null && !cursorData.isClosed()) {
                cursorData.close();
            }
        }
        return records;
    }
    
    /**
     * Each display string is the value stored in the name column for that kind, and toString
     * returns it so queryTable can bind the constant directly. Changing a display string stops
     * matching rows already stored under the old one. Search, session and install have empty
     * display strings and rely on their own filters instead.
     */
    public enum TableName {
        EAppUsageTbl("time"), EAppUsageSearch(""), EAppSessionTbl(""), EAppInstallTbl(""),
        EAppFeedbackCmpTbl("feedback"), EAppPushCmpTbl("pushcmp"), EAppInAppCmpTbl("inappcmp"), EAppRatingCmpTbl("ratingcmp"),
        EAppSurveyCmpTbl("surveycmp"), EAppAtRiskCmpTbl("atriskcmp"), EAppFunnelCmpTbl("funnelcmp"),
        ELocationMatchedtbl("locationmatched"), ELocationFrequentTbl("locationfrequent"),
        EGeoFrequentTbl("geofrequent"), ELocationCachedTbl("locationcached"),
        EWifiMatchedTbl("wifimatched"), EWifiFrequentTbl("wififrequent"), EWifiScannedTbl("wifiscanned"),
        ENetworkCurrentTbl("networkcurrent"), EBatteryCurrentTbl("batterycurrent"), EBtCurrentTbl("btcurrent"),
        EPlaceCurrentTbl("placecurrent"), ECacheDemographicsTbl("cachedemographics"),
        EGenderFrequentTbl("genderfrequent"), EInterestFrequentTbl("interestfrequent"), EEventsFrequentTbl("eventsfrequent"), EHeightFrequentTbl("heightfrequent"), EWeightFrequentTbl("weightfrequent"),
        EActivityCurrentTbl("activitycurrent"), EActivityHistoryTbl("activityhistory"),
        EPedometerHistoryTbl("pedometerhistory"), EIPCurrentTbl("ipcurrent"), EUserProfileTbl("userprofile"),
        ECachedApiCallsTbl("cachedapicalls"), ECampaignHistoryTbl("campaignhistory"), ECampaignExecStatsTbl("cmpaignexecstats");
        
        private final String display;
        
        TableName(String name) {
            this.display = name;
        }
        
        @Override
        public String toString() {
            return display;
        }
    }
}

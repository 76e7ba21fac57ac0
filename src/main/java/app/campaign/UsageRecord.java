/*
 * Holds one row of the shared currentappdata table as a mutable bean. UserDataStore fills it field
 * by field from a cursor when reading, and reads it back through the getters when inserting or
 * updating. The row id is the key used by update and delete. For campaign rows the package field
 * carries the campaign JSON, so one column has two meanings depending on the row's name.
 */
package app.campaign;

public class UsageRecord {
    /**
     * Primary key _id of the stored row; it stays -1 until the record is read from the table,
     * because insert does not write the new id back.
     */
    private long rowId;
    private String name;
    private String packageName;
    private String extra;
    private long firstInstall;
    private long lastUpdate;
    private int usedCount;
    private long lastUsed;
    private long timestamp;
    
    /**
     * The row id starts at -1, the same value insert returns on failure, so an unstored record
     * never matches a real autoincrement key. The name starts null while the other strings start
     * empty, and the numbers start at zero.
     */
    public UsageRecord() {
        rowId = -1L;
        packageName = "";
        extra = "";
        firstInstall = 0;
        lastUpdate = 0;
        usedCount = 0;
        lastUsed = 0;
        timestamp = 0;
    }
    
    @Override
    public String toString() {
        // Builds the text in two guarded halves, so a failure in the second half still returns the
        // first half instead of losing everything.
        String toS = "";
        try {
            toS += "rowid: " + rowId + " , name: " + name + " , package: "
                    + packageName + " , firstinstall: " + firstInstall;
        } catch (Exception e) {
            return toS;
        }
        try {
            toS += " , lastupdate: " + lastUpdate + " , usedcount: " + usedCount + " , lastused: " + lastUsed + " , timestmp: " + timestamp;
        } catch (Exception e) {
        }
        return toS;
    }
    
    public void setRowId(long rowid) {
        rowId = rowid;
    }
    
    public long getRowId() {
        return rowId;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public void setExtra(String extra) {
        this.extra = extra;
    }
    
    public String getExtra() {
        return extra;
    }
    
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    public String getPackageName() {
        return packageName;
    }

    /** The campaign JSON of a campaign row, kept in the package column. */
    public String getData() {
        // Reads the same field as getPackageName, so setPackageName is also how campaign JSON is
        // stored.
        return packageName;
    }
    
    public void setFirstInstall(long epochTime) {
        firstInstall = epochTime;
    }
    
    public long getFirstInstall() {
        return firstInstall;
    }
    
    public void setLastUpdate(long epochTime) {
        lastUpdate = epochTime;
    }
    
    public long getLastUpdate() {
        return lastUpdate;
    }
    
    public void setUsedCount(int count) {
        usedCount = count;
    }
    
    public int getUsedCount() {
        return usedCount;
    }
    
    public void setLastUsed(long epochTime) {
        lastUsed = epochTime;
    }
    
    public long getLastUsed() {
        return lastUsed;
    }
    
    public void setTimestamp(long time) {
        timestamp = time;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
}

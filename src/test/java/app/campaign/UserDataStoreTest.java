/*
 * Tests the campaign store singleton under Robolectric. Before each test the static instance is
 * cleared by reflection, so getInstance builds a new store. Rows of several TableName kinds are
 * then inserted through one helper and checked back through queryTable, getPendingCampaigns,
 * update and delete.
 */
package app.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.campaign.UserDataStore.TableName;

/** The campaign store as the sync task and the rule manager use it: rows by kind in one table. */
@RunWith(RobolectricTestRunner.class)
public class UserDataStoreTest {
    private UserDataStore store;

    @Before
    public void openFreshStore() throws Exception {
        // Without clearing the static `instance`, getInstance would hand back the store an earlier
        // test made.
        Field instance = UserDataStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        store = UserDataStore.getInstance(context);
    }

    private long insertCampaign(TableName kind, String json) {
        // The kind goes into the record's name and the JSON into packageName, and the tests read
        // that JSON back with getData. insert's result is passed on, and a new row is expected to
        // give a value above 0.
        UsageRecord record = new UsageRecord();
        record.setName(kind.toString());
        record.setPackageName(json);
        record.setFirstInstall(1);
        return store.insert(record);
    }

    @Test
    public void campaignsOfEachKindAreStoredQueriedUpdatedAndDeleted() {
        assertTrue(insertCampaign(TableName.EAppPushCmpTbl, "{\"id\":\"p1\"}") > 0);
        insertCampaign(TableName.EAppInAppCmpTbl, "{\"id\":\"i1\"}");
        insertCampaign(TableName.EAppAtRiskCmpTbl, "{\"id\":\"r1\"}");

        // Three kinds were inserted but only the single push row comes back, so queryTable filters
        // by the kind in the row's name.
        List<UsageRecord> push = store.queryTable(TableName.EAppPushCmpTbl, 0L, "");
        assertEquals(1, push.size());
        assertEquals("{\"id\":\"p1\"}", push.get(0).getData());
        // pending campaigns are push, in-app, rating and survey, not at-risk
        assertEquals(2, store.getPendingCampaigns().size());

        // update on a record read from the store returns 1, the count of rows it changed. The
        // reread shows that usedCount and lastUsed were saved.
        UsageRecord shown = push.get(0);
        shown.setUsedCount(3);
        shown.setLastUsed(1234L);
        assertEquals(1, store.update(shown));
        UsageRecord reread = store.queryTable(TableName.EAppPushCmpTbl, 0L, "").get(0);
        assertEquals(3, reread.getUsedCount());
        assertEquals(1234L, reread.getLastUsed());

        // The delete removes only this push row: the at-risk row of the other kind is still there.
        store.delete(reread);
        assertTrue(store.queryTable(TableName.EAppPushCmpTbl, 0L, "").isEmpty());
        assertEquals(1, store.queryTable(TableName.EAppAtRiskCmpTbl, 0L, "").size());
    }

    @Test
    public void aRecordNeverStoredUpdatesNoRow() {
        insertCampaign(TableName.EAppRatingCmpTbl, "{}");
        // This record is built in memory and never inserted, so update changes nothing and returns
        // 0, and the stored rating row is left as it was.
        UsageRecord unsaved = new UsageRecord();
        unsaved.setName(TableName.EAppRatingCmpTbl.toString());
        assertEquals(0, store.update(unsaved));
        assertEquals(1, store.queryTable(TableName.EAppRatingCmpTbl, 0L, "").size());
    }
}

/*
 * Keeps one repeating alarm whose period is the shortest interval among stored push campaigns that
 * still qualify, and on each alarm dispatches a time event through the Api. setupTimeTickReceiver
 * works out that interval, compares it with the period saved last time, and then schedules or
 * cancels. scheduleTimeTick and cancelTimeTick build the same PendingIntent, with request code 100
 * and this receiver as target, so a cancel always matches the alarm that was set.
 */
package velverix.context.counthandler;

import app.fenranex.model.UserAttribute;
import app.campaign.CampaignRule;
import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.device.PrefsStore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import velverix.activitysdk.Api;

public class TimeTickReceiver extends BroadcastReceiver
{
    /**
     * With isDeviceRegistered true, the alarm is cancelled and rebuilt whenever a short interval
     * exists; with false, an alarm whose period equals the saved one is left untouched.
     */
    public static void setupTimeTickReceiver(Context context, boolean isDeviceRegistered){
        try{
            if(isDeviceRegistered){
                cancelTimeTick(context);
            }

            List<UsageRecord> usageRecords = UserDataStore.getInstance(context).queryTable(UserDataStore.TableName.EAppPushCmpTbl, 0L, "");
            if(usageRecords!=null && usageRecords.size()>0){
                long minPushInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

                // shortest interval among the push campaigns still allowed to show
                for(UsageRecord usageRecord : usageRecords){
                    if(usageRecord !=null){
                        try{
                            CampaignRule campaignRule = new CampaignRule(usageRecord.getPackageName());
                            boolean isRuleInDate = campaignRule.isWithinDateRange();
                            int pushCnt = usageRecord.getUsedCount();
                            int pushLimit = campaignRule.parseShowLimit();

                            // A record counts only when isWithinDateRange is false, its used count
                            // is below the show limit (-1 skips the limit), and the type is PUSH
                            // in any case.
                            if(!isRuleInDate && (pushLimit==-1 || pushCnt < pushLimit) && campaignRule.getType().equalsIgnoreCase("PUSH")){
                                long pushIntval = campaignRule.getIntervalMillis();
                                // Only positive intervals under fifteen minutes can lower the
                                // minimum. For example, intervals of 5 and 10 minutes give 300000
                                // ms, while intervals of 20 minutes leave the default, and the
                                // alarm is then cancelled.
                                if(pushIntval > 0 && pushIntval < minPushInterval){
                                    minPushInterval = pushIntval;
                                }
                            }
                        }catch (Exception err){}
                    }
                }

                long lastTime = PrefsStore.getLong("pushMinLastDiffTime", context);

                if(minPushInterval < AlarmManager.INTERVAL_FIFTEEN_MINUTES){
                    boolean canSch = true;
                    if(!isDeviceRegistered){
                        // For example, a saved 600000 and a new 300000 compare greater than zero,
                        // so the old alarm is cancelled and a 300000 ms one is scheduled; equal
                        // values schedule nothing.
                        int compare = Long.compare(lastTime, minPushInterval);
                        if(compare==0){
                            canSch = false;
                        }else if(compare > 0){
                            canSch = true;
                            cancelTimeTick(context);
                        }else{
                            canSch = true;
                        }
                    }

                    if(canSch) {
                        scheduleTimeTick(context, minPushInterval);
                        // Saving the period lets the next unregistered call tell whether it
                        // changed.
                        PrefsStore.saveLong("pushMinLastDiffTime", minPushInterval, context);
                    }
                }else{
                    cancelTimeTick(context);
                }
            }else{
                // An empty or null result from the campaign table cancels any alarm.
                cancelTimeTick(context);
            }
        }catch (Exception  err){

        }
    }

    private static void scheduleTimeTick(Context context, long minPushInterval){
        try{
            Intent intent = new Intent(context, TimeTickReceiver.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A trigger time of 1000 ms since boot has already passed, so the first alarm fires at
            // once and then repeats every minPushInterval ms, waking the device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, minPushInterval, pIntent);
        }catch (Exception err){
        }
    }
    private static void cancelTimeTick(Context context){
        try{
            Intent intent = new Intent(context, TimeTickReceiver.class);
            // The intent, request code and flag match scheduleTimeTick, so this PendingIntent
            // identifies that alarm for cancel.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pIntent);
        }catch (Exception err){

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            // Each tick dispatches a TIME-typed event through the Api singleton, and failures are
            // ignored.
            Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", UserAttribute.TIME.toString());
        }catch (Exception err){

        }
    }
}

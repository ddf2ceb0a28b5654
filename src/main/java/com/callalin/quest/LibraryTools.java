/*
 * Provides device checks and a per-account activity log. model lowercases Build.MODEL, strips
 * spaces and matches a few headset names with an optional meta or oculus prefix. headset also
 * accepts the head-tracking system feature. lowControllers lists gamepad or joystick controllers
 * at 15% battery or less. observe compares the installed list with a stored snapshot to log
 * update, uninstall and removed events, and favorites logs saved and unsaved changes using titles
 * from that snapshot. Both start from history, so events older than 24 hours are dropped whenever
 * they write.
 */
package com.callalin.quest;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.BatteryState;
import android.os.Build;
import android.text.TextUtils;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LibraryTools {
    static String model(){
        String value=Build.MODEL.toLowerCase(Locale.ROOT).replace(" ", "");
        // Matching is exact after normalizing. "Meta Quest 3" becomes "metaquest3" and returns
        // "quest3", and any other model returns an empty string.
        for(String name:new String[]{"quest3s","quest3","questpro","quest2","quest"}){
            if(value.equals(name)||value.equals("meta"+name)||value.equals("oculus"+name))return name;
        }
        return "";
    }
    static boolean headset(Context context){
        return !model().isEmpty()||context.getPackageManager().hasSystemFeature("android.hardware.vr.headtracking");
    }
    static String lowControllers(Context context){
        // InputDevice battery state needs API level 31, so older systems report no controllers.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)return "";
        List<String> names=new ArrayList<>();
        for(int id:InputDevice.getDeviceIds()){
            InputDevice device=InputDevice.getDevice(id);
            if(device==null||device.isVirtual()||(!device.supportsSource(InputDevice.SOURCE_GAMEPAD)&&!device.supportsSource(InputDevice.SOURCE_JOYSTICK)))continue;
            // A runtime error from one device is swallowed so the remaining devices are still
            // checked.
            try {
                BatteryState battery=device.getBatteryState();
                // Capacity is a fraction, and the range check drops unknown values. A controller
                // at 0.12 is listed as its name followed by "12%".
                float level=battery.getCapacity();
                if(battery.isPresent()&&level>=0&&level<=.15f)names.add(device.getName()+" "+Math.round(level*100)+"%");
            } catch(RuntimeException ignored){}
        }
        // Entries are joined with a middle dot, giving an empty string when no controller is low.
        return TextUtils.join(" \u00b7 ", names);
    }

    private static SharedPreferences prefs(Context context){
        // Each account gets its own preference file.
        return context.getSharedPreferences("library-log-" + JobState.account(context), Context.MODE_PRIVATE);
    }
    static JSONArray history(Context context) throws JSONException {
        JSONArray all=new JSONArray(prefs(context).getString("events", "[]"));
        JSONArray recent=new JSONArray();
        // The cutoff is 24 hours before now. Only the filtered copy is returned, but observe and
        // favorites write it back, so the pruning persists.
        long edge=System.currentTimeMillis()-24L*60*60*1000;
        for(int index=0;index<all.length();index++)if(all.getJSONObject(index).getLong("time")>=edge)recent.put(all.get(index));
        return recent;
    }
    private static void add(JSONArray events,String kind,String title)throws JSONException{
        events.put(new JSONObject().put("kind",kind).put("title",title).put("time",System.currentTimeMillis()));
    }
    static synchronized void observe(Context context, JSONArray installed) throws JSONException {
        SharedPreferences preferences=prefs(context);
        JSONObject old=new JSONObject(preferences.getString("snapshot", "{}")), current=new JSONObject();
        JSONArray events=history(context);
        for(int index=0;index<installed.length();index++){
            JSONObject game=installed.getJSONObject(index);
            String id = game.getString("id"), title=game.optString("title", id);
            // A missing installed_version, or an id absent from the old snapshot, becomes -1.
            long version=game.optLong("installed_version", -1), previous=old.optJSONObject(id)==null ? -1 : old.optJSONObject(id).optLong("version", -1);
            // Only games already known with a version produce events. Previous 5 and current 7
            // logs update, previous 5 and current -1 logs uninstall, and previous -1 logs nothing.
            if(previous>=0&&version>previous)add(events,"update",title);
            if(previous>=0&&version<0)add(events,"uninstall",title);
            current.put(id,new JSONObject().put("title",title).put("version",version));
        }
        Iterator<String> known=old.keys();
        // Ids in the old snapshot that are missing from the new list are logged as removed under
        // their stored title.
        while(known.hasNext()){ String key=known.next(); if(!current.has(key))add(events,"removed",old.getJSONObject(key).optString("title",key)); }
        // The snapshot is replaced with the current list, so the next call compares against this
        // state.
        preferences.edit().putString("snapshot",current.toString()).putString("events",events.toString()).apply();
    }
    static synchronized void favorites(Context context,JSONArray before,JSONArray after)throws JSONException{
        // With no account nothing is logged, unlike observe, which has no such check.
        if(JobState.account(context).isEmpty())return;
        Set<String>left=new HashSet<>(),right=new HashSet<>();
        for(int i=0;i<before.length();i++)left.add(before.getString(i)); for(int i=0;i<after.length();i++)right.add(after.getString(i));
        SharedPreferences prefs=prefs(context); JSONObject snapshot=new JSONObject(prefs.getString("snapshot","{}")); JSONArray events=history(context);
        Set<String>changed=new HashSet<>(left); changed.addAll(right);
        // Duplicates collapse in the sets. An id found in only one set is logged as saved if it is
        // in after and unsaved if it is in before, titled from the snapshot or by the bare id.
        for(String id:changed)if(left.contains(id)!=right.contains(id)){ JSONObject game=snapshot.optJSONObject(id); add(events,right.contains(id)?"saved":"unsaved",game==null?id:game.optString("title",id)); }
        prefs.edit().putString("events",events.toString()).apply();
    }
}

/*
 * Keeps per-device daily usage counts as JSON in app-private preferences, built from running
 * totals a device reports. observe turns each new total into a delta against the last stored
 * reading, credits it to today's row, keeps at most 90 day rows, then refreshes the widget. count
 * reads today's row back for display, and label maps the stored device address to a saved name.
 */
package com.jalmebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppData {
    static SharedPreferences prefs(Context c){return c.getSharedPreferences("jalmebex",Context.MODE_PRIVATE);}
    static String day(long t){return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date(t));}
    static String usageKey(String address){return "jalmebex.usage.v1."+Uri.encode(address);}
    // Records a device's running total; the increase counts toward today only if the previous reading was also today, otherwise it goes to "unassigned".
    static synchronized void observe(Context c,String address,int total,long now){
        // Readings outside 0 to 65535 are dropped without changing stored state.
        if(total<0||total>65535)return;
        try{SharedPreferences p=prefs(c);String key=usageKey(address);JSONObject u=new JSONObject(p.getString(key,"{}"));
            boolean valid=u.optInt("schema")==1&&u.has("lastTotal")&&u.has("days");long lastAt=valid?u.optLong("lastAt"):0;
            // Readings older than the last stored one are ignored. Example: last 120, total 127
            // gives delta 7; a drop to 5 gives delta 0.
            if(valid&&now<lastAt)return;int last=u.optInt("lastTotal",total);int delta=valid&&total>=last?total-last:0;
            String today=day(now);boolean sameDay=valid&&today.equals(day(lastAt));JSONArray old=u.optJSONArray("days");JSONArray kept=new JSONArray();JSONObject current=null;
            // Only the last 89 stored rows are kept, and today's row is pulled out so it is
            // re-appended last.
            if(old!=null)for(int i=Math.max(0,old.length()-89);i<old.length();i++){JSONObject row=old.getJSONObject(i);if(today.equals(row.optString("day")))current=row;else kept.put(row);}
            if(current==null)current=new JSONObject().put("day",today).put("count",0).put("firstAt",now);
            current.put("count",current.optInt("count")+(sameDay?delta:0)).put("lastAt",now);kept.put(current);
            // A drop in the total sets reset, which then stays true for later readings.
            JSONObject updated=new JSONObject().put("schema",1).put("lastTotal",total).put("lastAt",now).put("days",kept).put("unassigned",u.optInt("unassigned")+(sameDay?0:delta)).put("reset",u.optBoolean("reset")||(valid&&total<last));
            p.edit().putString(key,updated.toString()).apply();UsageWidget.update(c);
        }catch(JSONException ignored){}
    }
    static String count(Context c,String address){
        // Returns a dash unless the stored device name contains the model text checked here.
        if(!prefs(c).getString("native.name","").toUpperCase(Locale.ROOT).contains("ILUMA I PRIME"))return "—";
        // Returns a dash when no days array exists, and "0" when none of its rows is for today.
        try{JSONArray days=new JSONObject(prefs(c).getString(usageKey(address),"{}")).optJSONArray("days");if(days==null)return"—";String today=day(System.currentTimeMillis());
            for(int i=0;i<days.length();i++){JSONObject row=days.getJSONObject(i);if(today.equals(row.optString("day")))return Integer.toString(row.optInt("count"));}return"0";
        }catch(JSONException ignored){return"—";}}
    static String label(Context c){SharedPreferences p=prefs(c);String address=p.getString("native.device","");
        try{JSONObject devices=new JSONObject(p.getString("sphere.devices.v1","{}")).optJSONObject("devices");
            // Returns the first saved name whose id equals the stored address, else the stored
            // name or a default.
            if(devices!=null){Iterator<String> it=devices.keys();while(it.hasNext()){String name=it.next();if(address.equals(devices.getJSONObject(name).optString("id")))return name;}}
        }catch(JSONException ignored){}return p.getString("native.name","IQOS Ayar");}
}

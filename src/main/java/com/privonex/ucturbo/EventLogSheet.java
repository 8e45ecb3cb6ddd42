/*
 * Shows the event log as a dialog of rows grouped by kind, with actions on some rows. show()
 * refuses while privateWorldActive and otherwise calls render(), which reads EventLog.list and
 * builds a fresh dialog each time. Actions that change stored state (notification choices,
 * removal, clearing) dismiss the dialog and call show() again, so the list is rebuilt from storage
 * rather than edited in place.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventLogSheet {
    final MainActivity activity;
    EventLogSheet(MainActivity activity){this.activity=activity;}

    void show(){
        if(activity.privateWorldActive){
            activity.unavailableFeature("Notification center","Return to Normal Mode to view the notification center.");
            return;
        }
        render();
    }

    void render(){
        LinearLayout c=activity.mbody();Dialog d=activity.mpage("Notification center",c);
        JSONArray arr=EventLog.list(activity);
        if(arr.length()==0){TextView tv=activity.tv("Nothing here yet. Finished downloads, app updates and website permission choices show up here.",13,activity.cSub());tv.setPadding(activity.dp(14),activity.dp(18),activity.dp(14),activity.dp(6));c.addView(tv);}
        else{
            // Sections appear in this fixed order; each pass rescans the whole array, so an entry
            // whose "k" is not one of these four is never shown.
            String[] kinds=new String[]{"update","download","permission","site"};
            for(String k:kinds){
                boolean head=false;
                for(int i=0;i<arr.length();i++){
                    JSONObject e=arr.optJSONObject(i);if(e==null||!k.equals(e.optString("k")))continue;
                    // The section header is added only when the first matching entry is found, so
                    // kinds with no entries get no header.
                    if(!head){c.addView(activity.msec(EventLog.kindLabel(k)));head=true;}
                    // The subtitle is "d  ·  " plus the relative time, or just the time when "d"
                    // is empty.
                    String sub=(e.optString("d").isEmpty()?"":e.optString("d")+"  ·  ")+rel(e.optLong("ts",0));
                    String site=e.optString("d");
                    // Download rows close the dialog and open hub page 0; site rows with a
                    // non-empty "d" open the menu below; every other row gets a null action.
                    c.addView(activity.mrow(e.optString("t"),sub,("download".equals(k))?()->{d.dismiss();activity.showHub(0);}:("site".equals(k)&&!site.isEmpty()?()->{
                        // Site entries offer a menu of notification choices for that host.
                        String bare=site.replaceFirst("^https?://","");String host=bare.endsWith(":443")||bare.endsWith(":80")?bare.substring(0,bare.lastIndexOf(':')):bare;
                        activity.ab().setTitle(host).setItems(new String[]{"Open site","Allow","Block","Ask every time","Remove from this center"},(pd,which)->{
                            if(which==0){d.dismiss();activity.newTab(false);activity.openUrl("https://"+host);}
                            else{if(which==1)activity.siteNotify().store.set(site,1);
                            else if(which==2)activity.siteNotify().store.set(site,2);
                            else if(which==3)activity.siteNotify().store.clear(site);
                            else EventLog.remove(activity,e.optLong("ts",0));d.dismiss();show();}
                        }).show();}:null)));
                }
            }
            TextView foot=activity.tv("Stored on this device only. Keeps the newest 150 events.",11,activity.cSub());foot.setPadding(activity.dp(14),activity.dp(12),activity.dp(14),0);c.addView(foot);
            // Clearing also rebuilds through show(), which then takes the empty-list branch.
            Button clear=RabexFooter.action(activity,"Clear all");clear.setOnClickListener(v->{EventLog.clear(activity);d.dismiss();show();});
            LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(-1,-2);clp.topMargin=activity.dp(12);c.addView(clear,clp);
        }
        d.show();
    }

    /**
     * Integer division truncates: 90000 ms gives "1 min ago" and 7200000 ms gives "2 h ago". From
     * one day on, a US-locale "d MMM" date is used. A timestamp in the future makes dt negative,
     * which gives "just now".
     */
    static String rel(long ts){long dt=System.currentTimeMillis()-ts;
        if(dt<60000)return "just now";if(dt<3600000)return dt/60000+" min ago";if(dt<86400000)return dt/3600000+" h ago";
        return new SimpleDateFormat("d MMM",Locale.US).format(new Date(ts));
    }
}

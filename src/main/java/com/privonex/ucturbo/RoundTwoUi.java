/*
 * Builds full-screen dialog pages for an HTTP speed test, an app-only data usage summary and an
 * explanation page, plus small view helpers and a row-wrapping layout. Each page follows the same
 * sequence: page() wraps a fresh column in a scroll view inside a dialog, header() styles the
 * page, content is appended, and showFull() displays it. The speed test starts on a tap of the
 * gauge and runs a SpeedProbe, and optionally an UploadProbe, on a background thread. Progress is
 * posted back to the UI thread and dropped once the page is dismissed or a different probe is
 * active. The activity's preferences, page stack and currentSpeedProbe slot are shared with the
 * rest of the program.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only the activity and reads colors and sizes from it on every call, so a page built after
 * a theme change uses the palette current at that time.
 */
final class RoundTwoUi {
    final MainActivity activity;
    RoundTwoUi(MainActivity activity){this.activity=activity;}

    /**
     * Each color helper returns a dark-theme or light-theme constant depending on activity.dark()
     * at the moment of the call.
     */
    int blue(){return activity.dark()?0xFF4F99FF:0xFF0878FF;}
    int rule(){return activity.dark()?0xFF2A4055:0xFFDCE8F5;}
    int soft(){return activity.dark()?0xFF20374D:0xFFDCE8FA;}

    /**
     * Strips the font's extra top and bottom padding so text sits tight against its spacers, and
     * switches to the medium sans-serif family when a heavier weight is requested.
     */
    TextView text(String s,float sp,int color,boolean medium){
        TextView t=activity.tv(s,sp,color);t.setIncludeFontPadding(false);
        if(medium)t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        return t;
    }
    LinearLayout column(){
        LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);return l;
    }
    /**
     * Inserts a vertical gap as an empty view one pixel wide and the given number of dp tall.
     */
    void space(LinearLayout l,int dp){l.addView(new View(activity),new LinearLayout.LayoutParams(1,activity.dp(dp)));}
    /**
     * Builds a text button in the accent color, at least 48dp tall so it keeps a usable touch
     * target.
     */
    TextView action(String label,Runnable r){
        TextView t=text(label,14,blue(),false);t.setMinHeight(activity.dp(48));
        t.setGravity(Gravity.CENTER);t.setOnClickListener(v->r.run());return t;
    }
    /**
     * Styles a page according to its title. Data Usage gets tone 16 and every other title gets
     * tone 3, recorded in FeatureTheme.pages under the dialog. Speed Test and Data Usage get a
     * 118dp hero banner instead of a text header and return early. Every other title gets a title,
     * a Back action and an optional About action.
     */
    void header(LinearLayout root,String title,Dialog d,Runnable about){
        int tone=title.equals("Data Usage")?16:3;
        FeatureTheme.pages.put(d,tone);
        root.setBackground(null);
        // Moves the page background from the padded root to its parent frame. This relies on
        // page() having already placed the root inside that frame.
        if(root.getParent() instanceof View)((View)root.getParent()).setBackground(FeatureTheme.surface(activity,tone,false));
        if(title.equals("Speed Test")||title.equals("Data Usage")){
            View art=FeatureTheme.hero(activity,tone,d::dismiss,about);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,activity.dp(118));
            // Inserts the banner at index 0 of the frame so it spans the full width above the
            // root's 20dp side padding. It falls back to the root when there is no frame.
            if(root.getParent() instanceof ViewGroup)((ViewGroup)root.getParent()).addView(art,0,lp);
            else root.addView(art,0,lp);
            // Marks the decor view so showFull() can reapply the hero window styling after the
            // dialog is shown.
            d.getWindow().getDecorView().setTag("rabexHero");
            FeatureTheme.optionB(activity,d.getWindow());
            space(root,4);return;
        }
        LinearLayout left=column();left.addView(text(title,20,activity.cText(),true));
        left.addView(action("Back",d::dismiss));root.addView(left);
        if(about!=null)root.addView(action("About "+title,about));
        space(root,12);
    }

    /**
     * Must run before header(), because header() styles and inserts views into the frame created
     * here. The dialog is returned unshown, and the caller finishes it with showFull().
     */
    Dialog page(LinearLayout root){
        Dialog d=new Dialog(activity,android.R.style.Theme_Material_NoActionBar);
        ScrollView sv=new ScrollView(activity);sv.setFillViewport(true);sv.setBackgroundColor(activity.cBg());
        root.setPadding(activity.dp(20),activity.dp(16),activity.dp(20),activity.dp(24));
        LinearLayout frame=new LinearLayout(activity);frame.setOrientation(LinearLayout.VERTICAL);
        frame.addView(root);sv.addView(frame);d.setContentView(sv);
        // Fills the window with the activity's background color and resizes it for the soft
        // keyboard, so content in the scroll view stays reachable while typing.
        Window w=d.getWindow();RabexMotion.page(w);w.setBackgroundDrawable(new ColorDrawable(activity.cBg()));
        w.setLayout(-1,-1);
        w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Secures the window when the current tab is incognito, then applies the activity's dialog
        // protection and registers the page with the activity.
        if(activity.tab().incognito)MainActivity.secureWindow(d.getWindow());
        activity.protectWorldDialog(d);activity.regPage(d);
        return d;
    }
    /**
     * Repeats the incognito and protection steps at show time, then sets the full-screen layout
     * again once the window exists.
     */
    void showFull(Dialog d){
        if(activity.tab().incognito)MainActivity.secureWindow(d.getWindow());
        activity.protectWorldDialog(d);d.show();d.getWindow().setLayout(-1,-1);
        activity.getWindowColors(d);
        // Applies the hero window styling a second time for pages that header() tagged, so it is
        // in place after the dialog is shown.
        if("rabexHero".equals(d.getWindow().getDecorView().getTag()))FeatureTheme.optionB(activity,d.getWindow());
    }

    /**
     * A padded surface card; it gets a 2dp elevation only in the light theme.
     */
    LinearLayout card(){
        LinearLayout c=column();c.setPadding(activity.dp(16),activity.dp(14),activity.dp(16),activity.dp(14));
        c.setBackground(FeatureTheme.surfacePlainLight(activity,3));if(!activity.dark())c.setElevation(activity.dp(2));
        return c;
    }

    /** Adds a metric tile; returns its value and unit views. */
    TextView[] metric(LinearLayout parent,String label,String value,String unit){
        LinearLayout c=card();c.setMinimumHeight(activity.dp(104));
        c.setBackground(FeatureTheme.surfacePlainLight(activity,3));
        TextView l=text(label,11,FeatureTheme.accent(activity,3),false);c.addView(l);space(c,6);
        LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.BOTTOM);
        TextView number=text(value,29,activity.cText(),true);TextView u=text(unit,11,activity.cSub(),false);
        row.addView(number,new LinearLayout.LayoutParams(0,-2,1));row.addView(u);c.addView(row);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(activity.dp(4),0,activity.dp(4),0);
        parent.addView(c,lp);return new TextView[]{number,u};
    }

    /**
     * Explanation page. Its Data Usage action dismisses this page before opening the usage page,
     * so the two pages are not stacked.
     */
    void info(){
        LinearLayout root=column();Dialog d=page(root);
        header(root,"About this test",d,null);
        root.addView(text("Downloads from Cloudflare for up to 9 seconds or 100 MB of payload. Optional upload uses synthetic bytes, up to 5 seconds or 10 MB. Headers and TLS add data, so these are not carrier-billing caps. Cloudflare receives your connecting IP. Mobile data charges may apply.",15,activity.cText(),false));
        space(root,16);
        root.addView(text("Live gauge uses measured250ms-or-longer intervals. Final download is total received bytes over the full sustained run, including connection/header time. It is a single-stream estimate, not guaranteed maximum line speed. HTTP response is the best of three HTTPS response probes, not an ICMP ping. Optional upload is acknowledged synthetic payload divided by elapsed time, not a maximum line-speed guarantee. Early capped download is labeled a short sample. ICMP ping, packet loss and gaming/streaming scores are not tested.",14,activity.cSub(),false));
        space(root,20);root.addView(action("Data Usage",()->{d.dismiss();usage();}));root.addView(action("Done",d::dismiss));
        showFull(d);
    }

    /**
     * Builds the speed test page: a state line, Download and HTTP response tiles, a data-cost
     * notice, an upload opt-in checkbox, the gauge that starts the test, and a label for the
     * active network.
     */
    void speed(){
        LinearLayout root=column();Dialog d=page(root);
        header(root,"Speed Test",d,this::info);
        TextView state=text("READY TO TEST",11,blue(),true);state.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(state);space(root,14);
        LinearLayout metrics=new LinearLayout(activity);metrics.setClipChildren(false);metrics.setClipToPadding(false);metrics.setPadding(0,activity.dp(4),0,activity.dp(16));
        TextView[] dl=metric(metrics,"Download","—","Mbps");TextView[] ping=metric(metrics,"HTTP response","—","ms");
        root.addView(metrics);space(root,18);
        LinearLayout quota=column();quota.setPadding(activity.dp(14),activity.dp(12),activity.dp(14),activity.dp(12));
        quota.setBackground(FeatureTheme.surfacePlainLight(activity,3));
        quota.addView(text("Up to 9 seconds or 100 MB download",14,activity.cText(),true));space(quota,5);quota.addView(text("Mobile data charges may apply.",12,activity.cText(),false));root.addView(quota);
        CheckBox includeUpload=new CheckBox(activity);includeUpload.setText("Include upload test (up to 5 seconds / 10 MB)");includeUpload.setTextColor(activity.cText());includeUpload.setTextSize(12);includeUpload.setChecked(false);root.addView(includeUpload);space(root,8);

        GaugeView gauge=new GaugeView(activity,activity.cText(),activity.cSub());
        gauge.setClickable(true);gauge.setFocusable(true);gauge.stage(0,false);root.addView(gauge,new LinearLayout.LayoutParams(-1,-2));
        space(root,16);
        TextView go=text("Tap GO to check your connection.",16,activity.cText(),true);
        root.addView(go);
        space(root,12);space(root,16);
        root.addView(text("Live interval rate · final full-run average",12,activity.cSub(),false));space(root,5);root.addView(text("HTTP response is not an ICMP ping.",12,activity.cSub(),false));space(root,12);
        // The inline Check Data Usage action is created but hidden. The full-width button added
        // below opens the same data usage view.
        LinearLayout controls=new LinearLayout(activity);TextView help=action("About the test",this::info),wide=action("Check Data Usage",()->activity.dataUsage().show());help.setTextSize(12);wide.setTextSize(12);wide.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));TextView close=action("Close",d::dismiss);
        controls.addView(help,new LinearLayout.LayoutParams(0,activity.dp(48),1));wide.setVisibility(View.GONE);
        space(root,8);TextView usageButton=text("Check Data Usage",16,0xFFFFFFFF,true);usageButton.setGravity(Gravity.CENTER);usageButton.setMinHeight(activity.dp(48));usageButton.setBackground(activity.round(blue(),18));usageButton.setOnClickListener(v->activity.dataUsage().show());root.addView(usageButton);
        space(root,8);TextView networkLabel=text("Active network: "+activeNetworkLabel(null),12,activity.cSub(),false);networkLabel.setGravity(Gravity.CENTER);root.addView(networkLabel);space(root,4);close.setTextSize(12);help.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);close.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);controls.addView(close,new LinearLayout.LayoutParams(0,activity.dp(48),1));root.addView(controls);
        // One-element arrays let the lambdas below update shared flags. active holds the probe
        // this page is running, and alive turns false once the page is dismissed.
        final SpeedProbe[] active={null};
        final boolean[] alive={true};
        // While a probe is running, mirrors the gauge's animated value into the download tile with
        // one decimal, for example 42.37 shows as 42.4.
        gauge.displayListener(displayed->{ if(alive[0] && active[0]!=null) dl[0].setText(String.format(Locale.US,"%.1f",displayed)); });
        // On dismiss, removes the page from the stack, stops UI updates and cancels any running
        // probe.
        d.setOnDismissListener(ignored->{activity.pageStack.remove(d);alive[0]=false;if(active[0]!=null)active[0].cancel();});
        gauge.setOnClickListener(ignored->{
            // Refuses to start while a private world, an incognito tab or the lock screen is
            // active.
            if(activity.privateWorldActive||activity.tab().incognito||activity.lockShowing){go.setText("Speed Test is available in normal browsing only.");return;}
            // Allows only one test at a time, whether it belongs to this page or to another page
            // that set the activity's probe slot.
            if(active[0]!=null||activity.currentSpeedProbe!=null)return;
            ConnectivityManager cm=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network is captured at tap time. The transport checks before each connection
            // that it is still the active network and that browsing is still normal and in the
            // foreground, then opens the connection through that exact network.
            final Network net=cm==null?null:cm.getActiveNetwork();
            if(net==null){go.setText("No active network. Connect and try again.");return;}
            networkLabel.setText("Testing on: "+activeNetworkLabel(net));
            SpeedProbe.Transport transport=new SpeedProbe.Transport(){
                @Override public void check() throws IOException{if(activity.privateWorldActive||activity.tab().incognito||activity.lockShowing||activity.motionPaused)throw new IOException("Test stopped outside normal foreground browsing");if(!net.equals(cm.getActiveNetwork()))throw new IOException("Active network changed. Start a new test.");}
                @Override public HttpURLConnection open(URL url)throws IOException {check();return (HttpURLConnection)net.openConnection(url);}
            };
            // The upload choice is read once on the UI thread before the worker starts, and the
            // checkbox stays disabled until the test ends.
            final boolean uploadRequested=includeUpload.isChecked();
            includeUpload.setEnabled(false);
            final SpeedProbe probe=new SpeedProbe(transport);active[0]=probe;activity.currentSpeedProbe=probe;gauge.setEnabled(false);
            // Shows "Measuring" at 15sp with an empty unit until the first download sample
            // restores 29sp and "Mbps".
            gauge.set(0,false);dl[0].setText("Measuring");dl[0].setTextSize(15);dl[1].setText("");ping[0].setText("—");
            state.setText("MEASURING RESPONSE");go.setText("Measuring HTTP response...");gauge.stage(1,RabexMotion.enabled(activity));
            // Every callback posts to the UI thread and ignores the update if the page is gone,
            // another probe has taken over, or this probe was cancelled.
            new Thread(()->{
                SpeedProbe.Result result=null;String failure=null;UploadProbe.Result up=null;String upFault=null;
                try{result=probe.run(new SpeedProbe.Progress(){
                    @Override public void response(long latencyMs){activity.runOnUiThread(()->{if(alive[0]&&active[0]==probe&&!probe.cancelled)ping[0].setText(String.valueOf(latencyMs));});}
                    // A stage message containing "Downloading" moves the gauge to stage 2 and the
                    // state line to DOWNLOADING; any other message shows as MEASURING RESPONSE.
                    @Override public void stage(String message){activity.runOnUiThread(()->{if(!alive[0]||active[0]!=probe||probe.cancelled)return;if(message.contains("Downloading"))gauge.stage(2,RabexMotion.enabled(activity)&&!activity.motionPaused&&!activity.lockShowing);state.setText(message.contains("Downloading")?"DOWNLOADING":"MEASURING RESPONSE");go.setText(message);});}
                    @Override public void sample(float displayedVal,long displayedBytes){activity.runOnUiThread(()->{if(!alive[0]||active[0]!=probe||probe.cancelled||activity.motionPaused||activity.lockShowing)return;gauge.set(displayedVal,RabexMotion.enabled(activity));dl[0].setTextSize(29);dl[1].setText("Mbps");});}});
                // Upload runs only after probe.run() returns normally and reuses the same probe.
                // Its failure is kept in a separate message so the download result is still shown.
                if(uploadRequested){activity.runOnUiThread(()->{if(alive[0]&&active[0]==probe){state.setText("UPLOADING");go.setText("Sending synthetic upload sample...");}});try{up=new UploadProbe(probe).run();}catch(Exception ue){upFault="Upload incomplete. Download result is separate.";}}
                }catch(Exception ex){failure=probe.cancelled?"Stopped. No complete result.":"Test could not finish. Try again.";}
            final SpeedProbe.Result finalResult=result;final String finalFailure=failure;final UploadProbe.Result finalUpload=up;final String finalUploadFault=upFault;
            activity.runOnUiThread(()->{
                // Only the probe that is still active may finish, and it clears both its own slot
                // and the activity's slot. The slots are cleared even when the page is gone, so a
                // later test can start.
                if(active[0]!=probe)return;active[0]=null;if(activity.currentSpeedProbe==probe)activity.currentSpeedProbe=null;if(!alive[0]||activity.isFinishing()||activity.isDestroyed())return;
                gauge.setEnabled(true);includeUpload.setEnabled(true);dl[0].setTextSize(29);dl[1].setText("Mbps");String message;
                // Example with 52,400,000 bytes over 9,000,000,000 ns: the message reads "52.4 MB
                // received in 9.00 s", prefixed "Capped short sample · " if the run hit the data
                // limit. An upload result appends a line such as "Upload 8.3 Mbps · 10.0 MB
                // acknowledged".
                if(finalResult!=null&&!probe.cancelled){if(activity.networkCenter().visible())activity.networkCenter().evidence.probe(finalResult.latency,finalResult.bytes,finalResult.mbps,activity.networkCenter().now());gauge.stage(2,RabexMotion.enabled(activity)&&!activity.motionPaused&&!activity.lockShowing);gauge.setContentDescription("Measured download result. Tap circle to test again");gauge.set((float)finalResult.mbps,RabexMotion.enabled(activity));dl[0].setText(String.format(Locale.US,"%.1f",finalResult.mbps));ping[0].setText(String.valueOf(finalResult.latency));state.setText(finalResult.capped?"SHORT SAMPLE · DATA LIMIT":"TEST COMPLETE");message=(finalResult.capped?"Capped short sample · ":"Measured average · ")+String.format(Locale.US,"%.1f MB received in %.2f s",finalResult.bytes/1e6,finalResult.elapsedNanos/1e9)+(finalUpload==null?(finalUploadFault==null?"":"\n"+finalUploadFault):String.format(Locale.US,"\nUpload %.1f Mbps · %.1f MB acknowledged",finalUpload.mbps,finalUpload.bytes/1e6));}
                else{gauge.stage(0,RabexMotion.enabled(activity)&&!activity.motionPaused&&!activity.lockShowing);gauge.set(0,false);dl[0].setText("—");ping[0].setText("—");state.setText(probe.cancelled?"STOPPED":"TEST INCOMPLETE");message=finalFailure==null?"Stopped. No complete result.":finalFailure;}
                go.setText(message);});
            },"rabex-speed-probe").start();
        });
        showFull(d);
    }

    /**
     * Uses the supplied network or else the current active one. VPN is checked before Wi-Fi and
     * cellular, so a VPN route is labeled as VPN whatever other transports it reports. For
     * cellular, the operator name comes from the default data subscription when one exists and the
     * name is not blank. Any exception yields the generic "Active network".
     */
    String activeNetworkLabel(Network supplied){
        try{ConnectivityManager cm=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);Network net=supplied!=null?supplied:cm.getActiveNetwork();if(net==null)return "Offline";
            NetworkCapabilities caps=cm.getNetworkCapabilities(net);if(caps==null)return "Unknown network";if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return "VPN (active route)";if(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return "WiFi";if(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){TelephonyManager tm=(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);int sub=SubscriptionManager.getDefaultDataSubscriptionId();String label="Mobile data";if(sub!=SubscriptionManager.INVALID_SUBSCRIPTION_ID){TelephonyManager subTm=tm.createForSubscriptionId(sub);String op=subTm==null?"":subTm.getNetworkOperatorName();if(op!=null&&!op.trim().isEmpty())label="Mobile data · "+op.trim();}return label;}if(caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))return "Ethernet";return "Other active network";
        }catch(Exception e){return "Active network";}
    }

    /**
     * A label and value row; the weighted left view pushes the value to the right edge.
     */
    void pair(LinearLayout parent,String label,String value){LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,activity.dp(8),0,activity.dp(8));TextView left=text(label,12,activity.cSub(),false),right=text(value,12,activity.cText(),true);row.addView(left,new LinearLayout.LayoutParams(0,-2,1));row.addView(right);parent.addView(row);}
    /**
     * The switch starts at the given state, and its listener ignores the new checked value. Each
     * caller flips its own stored preference, so the switch and the stored value change together
     * on every toggle.
     */
    void toggle(LinearLayout parent,String label,boolean current,Runnable change){
        LinearLayout row=new LinearLayout(activity);row.setMinimumHeight(activity.dp(48));row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(label,13,activity.cText(),false),new LinearLayout.LayoutParams(0,-2,1));
        Switch control=new Switch(activity);control.setChecked(current);control.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        control.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{blue(),soft()}));control.setContentDescription(label);control.setOnCheckedChangeListener((b,c)->change.run());
        row.addView(control);parent.addView(row);
    }

    void usage(){
        // Refreshes the activity's traffic counters before any stored values are read, so the page
        // shows current totals.
        activity.updateData();LinearLayout root=column();Dialog d=page(root);
        header(root,"Data Usage",d,()->{LinearLayout c=column();Dialog inner=page(c);header(c,"About Data Usage",inner,null);c.addView(text("Android counters estimate traffic by RABEX Browser only. They are not your mobile plan balance or carrier billing. Session browsing counts are local to this session.",14,activity.cText(),false));c.addView(action("Done",inner::dismiss));showFull(inner);});
        // Today's total is read from the key that dayKey gives for the current time. rx and tx are
        // the stored cumulative totals received and sent.
        TextView local=text("RABEX BROWSER ONLY",11,blue(),true);root.addView(local);space(root,20);root.addView(text("Today",14,activity.cSub(),false));long today=activity.sp.getLong(activity.dayKey(System.currentTimeMillis()),0);long rx=activity.sp.getLong("rx",0),tx=activity.sp.getLong("tx",0);root.addView(text(MainActivity.mb(today),46,activity.cText(),true));space(root,4);root.addView(text("Android counters · not carrier billing",11,activity.cSub(),false));space(root,20);
        // Slot 0 holds the total from six days ago and slot 6 holds today's. max starts at 1 so
        // the bar scaling below never divides by zero when every day is empty.
        LinearLayout chart=card();chart.addView(text("Last 7 days · MB",14,activity.cText(),true));space(chart,20);LinearLayout bars=new LinearLayout(activity);bars.setGravity(Gravity.BOTTOM);long[] values=new long[7];long max=1;for(int i=0;i<7;i++){values[i]=activity.sp.getLong(activity.dayKey(System.currentTimeMillis()-(6-i)*86400000L),0);max=Math.max(max,values[i]);}
        // Values are bytes, labeled in MiB with no decimals. Bar height is 96dp scaled by value
        // over max with a 3dp floor: with a 200 MB peak, a 50 MB day draws 24dp. Today's bar and
        // weekday label use the accent color.
        for(int i=0;i<7;i++){LinearLayout b=column();b.setGravity(Gravity.CENTER);TextView value=text(String.format(Locale.US,"%.0f",values[i]/1048576.0),9,activity.cSub(),false);b.addView(value);View bar=new View(activity);bar.setBackground(activity.round(i==6?blue():soft(),6));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(activity.dp(19),Math.max(activity.dp(3),(int)(activity.dp(96)*values[i]/max)));p.topMargin=activity.dp(5);b.addView(bar,p);TextView day=text(new SimpleDateFormat("EEE",Locale.getDefault()).format(new Date(System.currentTimeMillis()-(6-i)*86400000L)),10,i==6?blue():activity.cSub(),i==6);day.setPadding(0,activity.dp(7),0,0);b.addView(day);b.setContentDescription(day.getText()+": "+MainActivity.mb(values[i]));bars.addView(b,new LinearLayout.LayoutParams(0,-2,1));}
        // This session shows rx plus tx minus sessionBase. A negative sessionBase makes the result
        // 0, and Math.max keeps it from going negative. Reset zeroes both totals and removes eight
        // daily keys, from today back seven days. It then sets sessionBase to 0 and rebuilds the
        // page by dismissing it and calling usage() again.
        chart.addView(bars);root.addView(chart);space(root,16);LinearLayout stats=new LinearLayout(activity);metricSmall(stats,"This session",MainActivity.mb(Math.max(0,rx+tx-(activity.sessionBase<0?rx+tx:activity.sessionBase))));metricSmall(stats,"Total received",MainActivity.mb(rx));root.addView(stats);pair(root,"Total sent",MainActivity.mb(tx));space(root,12);root.addView(text("Browsing this session",14,activity.cText(),true));LinearLayout more=new LinearLayout(activity);metricSmall(more,"Pages",String.valueOf(activity.pagesLoaded));metricSmall(more,"Blocked",String.valueOf(activity.adsBlocked));metricSmall(more,"Tabs",String.valueOf(activity.tabs.size()));root.addView(more);space(root,18);root.addView(text("Save data",14,activity.cText(),true));toggle(root,"Load images",activity.sp.getBoolean("images",true),()->{activity.sp.edit().putBoolean("images",!activity.sp.getBoolean("images",true)).apply();activity.applySettingsAll();});toggle(root,"Block ads & trackers",activity.sp.getBoolean("adblock",true),()->activity.sp.edit().putBoolean("adblock",!activity.sp.getBoolean("adblock",true)).apply());toggle(root,"Wi-Fi-only downloads",activity.sp.getBoolean("wifiOnly",false),()->activity.sp.edit().putBoolean("wifiOnly",!activity.sp.getBoolean("wifiOnly",false)).apply());space(root,8);root.addView(action("Reset usage counters",()->PlainPopupCard.present(activity,activity.ab(),"Reset usage counters?","Clears RABEX traffic totals and daily counters. Your browsing history and files are kept.").setNegativeButton("Cancel",null).setPositiveButton("Reset",(x,y)->{SharedPreferences.Editor e=activity.sp.edit().putLong("rx",0).putLong("tx",0);for(int i=0;i<8;i++)e.remove(activity.dayKey(System.currentTimeMillis()-i*86400000L));e.apply();activity.sessionBase=0;d.dismiss();usage();}).show()));
        showFull(d);
    }
    /**
     * A compact labeled tile with width 0 and weight 1, so tiles in the same row share its width
     * equally.
     */
    void metricSmall(LinearLayout parent,String label,String value){LinearLayout c=column();c.setPadding(activity.dp(10),activity.dp(12),activity.dp(10),activity.dp(12));c.setBackground(FeatureTheme.surfacePlainLight(activity,3));c.addView(text(label,11,activity.cSub(),false));space(c,6);c.addView(text(value,18,activity.cText(),true));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(activity.dp(3),0,activity.dp(3),0);parent.addView(c,lp);}

    /**
     * Settings search is handled entirely by the activity.
     */
    void search(){activity.showSettingsSearch();}

    /** Lays out children in rows, wrapping to a new row when the width runs out. */
    static final class ChipFlow extends ViewGroup {
        /**
         * The gap is 6dp rounded to pixels; at density 2.75 that is 16.5 + 0.5, truncated to 17px.
         */
        final int gap;
        ChipFlow(Context c){super(c);gap=(int)(6f*c.getResources().getDisplayMetrics().density+.5f);}
        /**
         * Measures each child against at most the available width, then walks a cursor across the
         * row. A child wraps to a new row only when it is not first on the row and would overflow.
         * With width 300, a gap of 6 and children 120 wide, the first two fit (x reaches 252) and
         * the third wraps. The height is the finished rows plus the last row's tallest child.
         */
        @Override protected void onMeasure(int ws,int hs){int width=MeasureSpec.getSize(ws),x=0,y=0,line=0;
            for(int i=0;i<getChildCount();i++){View v=getChildAt(i);v.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
                if(x>0&&x+v.getMeasuredWidth()>width){x=0;y+=line+gap;line=0;}x+=v.getMeasuredWidth()+gap;line=Math.max(line,v.getMeasuredHeight());}
            setMeasuredDimension(width,resolveSize(y+line,hs));
        }
        /**
         * Repeats the same wrapping walk with the measured sizes, so children are placed exactly
         * where onMeasure counted them.
         */
        @Override protected void onLayout(boolean changed,int l,int t,int r,int b){int width=getWidth(),x=0,y=0,line=0;
            for(int i=0;i<getChildCount();i++){View v=getChildAt(i);if(x>0&&x+v.getMeasuredWidth()>width){x=0;y+=line+gap;line=0;}v.layout(x,y,x+v.getMeasuredWidth(),y+v.getMeasuredHeight());x+=v.getMeasuredWidth()+gap;line=Math.max(line,v.getMeasuredHeight());}
        }
    }
}

/*
 * Builds a full-screen dialog page where the user enters a video link, picks Video or MP3, and
 * starts resolution through a.vdPaste(). Results go to a hidden activity card driven by
 * VdInlineUi, and status text goes to the preview line under the link field. One button switches
 * between starting and cancelling resolution, while the show consumer relabels it and locks the
 * inputs when a resolution is running. Editing the link or dismissing the page cancels any running
 * resolution and clears the card. An empty entry string gives the themed hero header, quick-source
 * cards and themed window colours; otherwise a plain back bar and the entry text are used.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class VdBodyUi {
    /**
     * Opens the default page: no entry text and an empty link field.
     */
    static void show(MainActivity a) { show(a,""); }

    static void show(MainActivity a,String entry) { show(a,entry,""); }

    /**
     * initial is placed in the link field only after the text watcher is attached, so the preview
     * already reflects whether the link is valid.
     */
    static void show(MainActivity a,String entry,String initial){
        LinearLayout body=VdTheme.body(a); body.setPadding(a.dp(16),a.dp(12),a.dp(16),a.dp(12));
        Dialog d=new Dialog(a,android.R.style.Theme_Material_NoActionBar); RabexMotion.page(d.getWindow());
        LinearLayout root=new LinearLayout(a); root.setOrientation(1); root.setBackground(FeatureTheme.surface(a,0,false));
        LinearLayout bar=new LinearLayout(a); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(a.dp(8),0,a.dp(12),0);
        TextView back=VdTheme.text(a,"‹",26); back.setGravity(Gravity.CENTER); back.setContentDescription("Back from Video Downloader"); bar.addView(back,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
        TextView title=VdTheme.text(a,"Video Downloader",16); title.setTypeface(Typeface.DEFAULT_BOLD); VdTheme.tint(title,FeatureTheme.accent(a,0)); bar.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        // The dialog is registered under theme index 0, the same index passed to the FeatureTheme
        // calls on this page.
        FeatureTheme.pages.put(d,0);
        if(!entry.isEmpty()) body.addView(VdTheme.text(a,entry,16));
        LinearLayout hero=VdTheme.card(a,0xffffffff); hero.setOrientation(0); hero.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout mark=new LinearLayout(a); mark.setGravity(Gravity.CENTER); mark.setBackground(VdTheme.gloss(a,0xff8e3a60));
        IconView logo=new IconView(a,"play",0xfff7f4eb).stroke(1.7f); logo.setPadding(a.dp(5),a.dp(5),a.dp(5),a.dp(5)); mark.addView(logo,new LinearLayout.LayoutParams(a.dp(28),a.dp(28)));
        LinearLayout.LayoutParams markP=new LinearLayout.LayoutParams(a.dp(54),a.dp(42)); markP.rightMargin=a.dp(6); hero.addView(mark,markP);
        TextView heroText=VdTheme.text(a,"One link. One clear flow.\nCheck first. Choose the file.",13); VdTheme.tint(heroText,0xff8e3a60); hero.addView(heroText,new LinearLayout.LayoutParams(0,-2,1)); body.addView(hero);
        LinearLayout input=VdTheme.card(a,0xff8e3a60);
        TextView inputTitle=VdTheme.text(a,"Video link",13); inputTitle.setMinHeight(a.dp(22)); inputTitle.setPadding(a.dp(12),a.dp(2),a.dp(12),a.dp(2)); input.addView(inputTitle);
        LinearLayout inputRow=new LinearLayout(a); inputRow.setGravity(Gravity.CENTER_VERTICAL); inputRow.setBackground(VdTheme.gloss(a,0xffffffff));
        EditText url=a.searchBox("HTTP / HTTPS link"); url.setTextSize(14); url.setMinimumHeight(a.dp(48)); url.setPadding(a.dp(10),a.dp(8),a.dp(10),a.dp(8)); url.setSingleLine(false); url.setMinLines(1); url.setMaxLines(3);
        // Long links wrap over up to three lines instead of scrolling sideways, and input is
        // capped at 8192 characters.
        url.setHorizontallyScrolling(false); url.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8192)});
        VdTheme.tint(url,0xff263345); url.setHintTextColor(0xff68778b); url.setBackgroundColor(Color.TRANSPARENT); url.setBackgroundTintList(null); inputRow.addView(url,new LinearLayout.LayoutParams(0,-2,1));
        TextView paste=VdTheme.text(a,"Paste",12); VdTheme.tint(paste,0xff263345); paste.setBackgroundColor(Color.TRANSPARENT); paste.setMinWidth(a.dp(52)); paste.setMinHeight(a.dp(48)); paste.setGravity(Gravity.CENTER); inputRow.addView(paste); input.addView(inputRow);
        TextView wire=VdTheme.text(a,entry.isEmpty()?"Body preview. Nothing analyzed or downloaded. Engine hookup is pending.":entry+": engine pending. Nothing analyzed or downloaded. No sign-up or external request sent.",11);
        wire.setMinHeight(a.dp(18)); wire.setPadding(a.dp(12),a.dp(2),a.dp(12),a.dp(2)); input.addView(wire);
        // The mode is kept in a one-element array so the click lambdas can change it; it starts as
        // video.
        String[] mode={"video"}; LinearLayout modes=new LinearLayout(a); modes.setOrientation(0); modes.setPadding(a.dp(8),a.dp(2),a.dp(8),a.dp(6));
        TextView video=VdTheme.text(a,"Video",13), mp3=VdTheme.text(a,"MP3",13); for(TextView t:new TextView[]{video,mp3}){ t.setGravity(Gravity.CENTER); t.setMinHeight(a.dp(40)); t.setPadding(a.dp(6),0,a.dp(6),0); t.setTypeface(Typeface.DEFAULT_BOLD);}
        // The selected mode gets a white gloss and the accent tint, and the other gets no
        // background and a pale tint.
        Runnable style=()->{boolean v=mode[0].equals("video"); video.setBackground(v?VdTheme.gloss(a,0xffffffff):null); VdTheme.tint(video,v?0xff8e3a60:0xfff3d9de); mp3.setBackground(v?null:VdTheme.gloss(a,0xffffffff)); VdTheme.tint(mp3,v?0xfff3d9de:0xff8e3a60);};
        video.setOnClickListener(v->{mode[0]="video";style.run();}); mp3.setOnClickListener(v->{mode[0]="mp3";style.run();}); style.run(); LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(0,-2,1); vp.rightMargin=a.dp(5); modes.addView(video,vp); modes.addView(mp3,new LinearLayout.LayoutParams(0,-2,1)); input.addView(modes); body.addView(input);
        LinearLayout activity=VdTheme.card(a,0xffffffff); activity.setVisibility(View.GONE); body.addView(activity);
        // The activity card checks d::isShowing so it stops updating once the page has closed.
        boolean inlineBusy = VdInlineUi.recoveryBusy; VdInlineUi activityUi=new VdInlineUi(a,activity,d::isShowing);
        // Registering the card as the paste helper's inline view sends results here rather than
        // elsewhere.
        a.vdPaste().inlineView=activityUi;
        // The button starts with an empty action because its real listener needs the show
        // consumer, which in turn needs the button.
        TextView download=VdTheme.action(a,"Download",true,()->{}); TextView preview=wire;
        // Busy state is read at each status update, so the button reads Cancel and the link, paste
        // and mode controls are disabled while resolution runs.
        Consumer<String> show=s->{preview.setText(s); boolean busy=a.vdPaste().resolvingInPlace(); download.setText(busy?"Cancel":"Download"); url.setEnabled(!busy); paste.setEnabled(!busy); video.setEnabled(!busy); mp3.setEnabled(!busy);};
        download.setOnClickListener(v->{
            // While resolving, the same button cancels instead of starting a second request.
            if(a.vdPaste().resolvingInPlace()){a.vdPaste().cancelInPlace();return;}
            // ExternalUrl.valid returns an empty string for anything that is not a complete HTTP
            // or HTTPS link.
            String u=ExternalUrl.valid(url.getText().toString());
            if(u.isEmpty()){url.setError("Enter a complete HTTP or HTTPS link");url.requestFocus();return;}
            // Results from the previous attempt are cleared before the new one starts.
            url.clearFocus(); a.hideKb(); activityUi.clear();
            // mode[0] is read when results arrive, and showPreferred uses it to pick between video
            // and MP3 among the offered choices.
            a.vdPaste().openInPlace(u,d::isShowing,show,(c,m,q,size,s1,s2)->activityUi.showPreferred(mode[0],c,m,q,size,s1,s2));
        });
        LinearLayout.LayoutParams downloadParams=new LinearLayout.LayoutParams(-1,-2); downloadParams.topMargin=a.dp(10); download.setLayoutParams(downloadParams); body.addView(download);
        // Quick-source cards appear only on the default page.
        if(entry.isEmpty()){TextView sourcesTitle=VdTheme.text(a,"Quick sources",13); sourcesTitle.setMinHeight(a.dp(26)); sourcesTitle.setPadding(a.dp(12),a.dp(2),a.dp(12),a.dp(2)); body.addView(sourcesTitle);
            LinearLayout sources=new LinearLayout(a); String[] names={"Web link","YouTube","Instagram"};
            for(String s:names){LinearLayout card=VdTheme.card(a,s.equals("Web link")?0xffb05a7e:s.equals("YouTube")?0xff964462:0xffc48298); TextView sourceText=VdTheme.text(a,s+"\nPaste link",12); VdTheme.tint(sourceText,0xffffffff);
                IconView icon=new IconView(a,s.equals("Web link")?"link":s.equals("YouTube")?"play":"insta",0xfff7f4eb).stroke(1.7f); icon.setPadding(a.dp(5),a.dp(5),a.dp(5),a.dp(5)); LinearLayout.LayoutParams iconP=new LinearLayout.LayoutParams(a.dp(26),a.dp(26)); iconP.gravity=Gravity.CENTER_HORIZONTAL; card.addView(icon,iconP);
                sourceText.setMinHeight(a.dp(32)); sourceText.setPadding(0,a.dp(3),0,0); sourceText.setGravity(Gravity.CENTER_HORIZONTAL); card.addView(sourceText); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1); p.rightMargin=a.dp(5); sources.addView(card,p);
                // Taps are ignored while resolving; otherwise the card focuses the link field and
                // prompts, with Web link shown as "web".
                card.setContentDescription(s+" - paste link"); card.setOnClickListener(v->{if(a.vdPaste().resolvingInPlace())return;url.requestFocus();preview.setText("Paste a "+(s.equals("Web link")?"web":s)+" link above, then tap Download.");});
            } body.addView(sources);}
        LinearLayout flow=VdTheme.card(a,0xff8e3a60); TextView flowTitle=VdTheme.text(a,"Before the download",13); flowTitle.setMinHeight(a.dp(22)); flowTitle.setPadding(a.dp(12),a.dp(2),a.dp(12),a.dp(2)); flow.addView(flowTitle);
        flow.addView(VdTheme.text(a,"1  Check the source\n2  Review real quality & size\n3  Use the existing manager",13)); body.addView(flow);
        LinearLayout options=VdTheme.card(a,0xff8e3a60); TextView optionsToggle=VdTheme.text(a,"Network / Save options  +",13); optionsToggle.setMinHeight(a.dp(30)); optionsToggle.setPadding(a.dp(12),a.dp(3),a.dp(12),a.dp(3)); options.addView(optionsToggle);
        TextView optionNote=VdTheme.text(a,"Existing Download Manager choices will be connected later. No network or save choice is applied in this body preview.",12); optionNote.setVisibility(View.GONE); optionNote.setPadding(a.dp(12),0,a.dp(12),a.dp(10)); options.addView(optionNote); body.addView(options);
        // Shows or hides the options note and flips the trailing plus or minus sign to match.
        optionsToggle.setOnClickListener(v->{boolean show1=optionNote.getVisibility()!=View.VISIBLE; optionNote.setVisibility(show1?View.VISIBLE:View.GONE); optionsToggle.setText(show1?"Network / Save options  -":"Network / Save options  +");});
        // The body takes focus so the link field does not grab it, and the keyboard stays closed
        // when the page opens.
        body.setFocusableInTouchMode(true); body.requestFocus();
        ScrollView scroll=new ScrollView(a); scroll.setFillViewport(true); scroll.setBackgroundColor(Color.TRANSPARENT);
        // The default page uses the themed hero with dismiss as its back action; entry pages use
        // the plain back bar.
        LinearLayout page=new LinearLayout(a); page.setOrientation(LinearLayout.VERTICAL); page.addView(entry.isEmpty()?FeatureTheme.hero(a,0,d::dismiss,null):bar); body.setBackground(FeatureTheme.surface(a,0,false)); page.addView(body);
        // On dismiss the page is removed from the activity's page stack and show listeners, and
        // resolution is cancelled so no callback updates a closed page.
        scroll.addView(page); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); d.setContentView(root); a.regPage(d); d.setOnDismissListener(dd->{a.pageStack.remove(d);a.pageShowListeners.remove(d);a.vdPaste().cancelInPlace(); activityUi.clear();}); a.protectWorldDialog(d); VdTheme.tree(a,root);
        back.setOnClickListener(v->d.dismiss()); paste.setOnClickListener(v->a.vdPaste().clipboard(url));
        TextView statusPreview = preview;
        url.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int i,int i1,int i2){}@Override public void onTextChanged(CharSequence s,int i,int i1,int i2){
            // Any edit cancels the running resolution and clears results, so what is shown always
            // matches the current link.
            a.vdPaste().cancelInPlace(); activityUi.clear();
            statusPreview.setText(ExternalUrl.valid(s.toString()).isEmpty()?"Enter a complete HTTP or HTTPS link. Engine pending.":"Link entered. Not analyzed or downloaded. Review source options after Download.");
        }@Override public void afterTextChanged(Editable s){}});
        if(!initial.isEmpty()) url.setText(initial);
        // Window settings are applied after show: full-screen size, no dimming, keyboard hidden at
        // open, and the layout resizes when the keyboard appears.
        d.show(); Window w=d.getWindow(); int vpageBg=VdTheme.background(a); w.setBackgroundDrawable(new ColorDrawable(vpageBg)); w.setDimAmount(0f); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); w.setLayout(-1,-1);
        // The default page takes its bar colours from the activity and FeatureTheme; entry pages
        // set the status bar to the page background and choose light or dark status icons.
        if(entry.isEmpty()){a.getWindowColors(d); w.setNavigationBarColor(a.dark()?0xff121d27:0xffffffff); FeatureTheme.optionB(a,w);} else { w.setStatusBarColor(VdTheme.background(a)); w.setNavigationBarColor(a.dark()?0xff121d27:0xffffffff); w.getDecorView().setSystemUiVisibility(a.dark()?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);}}
}

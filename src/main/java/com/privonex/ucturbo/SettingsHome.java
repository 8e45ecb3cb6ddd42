/*
 * Builds and runs the settings search dialog: a search box, live matches from the activity's two
 * settings indexes, chips for recent searches and recently opened settings, a category grid, and
 * an offline guide. Each edit to the search box rebuilds the scrolled content through render,
 * unless the dialog is closing. Pressing the keyboard's search action marks the query finalized,
 * so a guide offer can follow the matches. Two SettingsSearchHistory instances share one privacy
 * source read from the activity, and their pending wipes are consumed on every render and on
 * pause. Guide views recheck safeHelp on each tap, because the lock or privacy state can change
 * while the dialog is open.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.privonex.ucturbo.history.Allowlist;
import com.privonex.ucturbo.history.Chip;
import com.privonex.ucturbo.history.PrefsHistoryStore;
import com.privonex.ucturbo.history.PrivacySource;
import com.privonex.ucturbo.history.PrivacyState;
import com.privonex.ucturbo.history.SearchResult;
import com.privonex.ucturbo.history.SettingsSearchHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * One instance serves the activity's settings search; show attaches it to a dialog, and content,
 * input and helpScroll stay null until then.
 */
final class SettingsHome {
    /**
     * searches records typed queries and used records opened settings; they are kept in separate
     * preference files, so clearing one leaves the other intact.
     */
    final MainActivity activity; final SettingsSearchHistory searches; final SettingsSearchHistory used;
    /**
     * actions holds the action of each result row drawn by the current render; every rebuild
     * clears it, and an empty list after the match loop triggers the "no match" message.
     */
    Dialog dialog; LinearLayout content; ScrollView helpScroll; EditText input; final java.util.ArrayList<Runnable> actions=new java.util.ArrayList<Runnable>();
    /**
     * finalized is true only after the keyboard search action and enables guideOffer; closing is
     * set by the dismiss listener so late renders, scrolls and layout callbacks do nothing.
     */
    boolean finalized=false; boolean closing;
    /**
     * The privacy source reports UNKNOWN while the activity is paused, locked, destroyed,
     * finishing or has no tabs, and also when reading that state throws; otherwise it reports
     * PRIVATE for the private world or an incognito tab, and NORMAL in all other cases.
     */
    SettingsHome(MainActivity activity){this.activity=activity; PrivacySource source=()->{ try{if(activity.motionPaused||activity.lockShowing||activity.externalLocked()||activity.isDestroyed()||activity.isFinishing()||activity.tabs.isEmpty())return PrivacyState.UNKNOWN; return activity.privateWorldActive||activity.tab().incognito?PrivacyState.PRIVATE:PrivacyState.NORMAL;}catch(RuntimeException e){return PrivacyState.UNKNOWN;}}; searches=new SettingsSearchHistory(new PrefsHistoryStore(activity.getSharedPreferences("settings_search_r4",MainActivity.MODE_PRIVATE)),source); used=new SettingsSearchHistory(new PrefsHistoryStore(activity.getSharedPreferences("settings_used_r4",MainActivity.MODE_PRIVATE)),source);}
    /**
     * Clearing the input runs the text watcher's render before the dialog goes; the wipe flags are
     * then consumed and dropped, so a wipe left pending when the dialog closes is not replayed on
     * the next show.
     */
    void pause(){ if(input!=null)input.setText(""); if(dialog!=null){dialog.dismiss();dialog=null;} searches.consumeWipe();used.consumeWipe();}
    /**
     * Text is passed through GuideText.ui with the Hindi flag set when the "lang" preference is
     * "hi", defaulting to "en"; semi switches to the medium sans-serif weight.
     */
    TextView text(String s,int sp,boolean semi){ TextView v=activity.tv(GuideText.ui(s,"hi".equals(activity.sp.getString("lang","en"))),sp,activity.cText()); if(semi)v.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); return v;}
    LinearLayout col(){LinearLayout l=new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL);return l;}
    LinearLayout card(){LinearLayout l=col(); l.setPadding(activity.dp(12),activity.dp(8),activity.dp(12),activity.dp(10)); SettingsFinish bg=new SettingsFinish(activity.dark(),activity.dp(24),0); bg.grouped=true; l.setBackground(bg);return l;}
    /**
     * Appends a section heading straight to content, so it may only be called after show has
     * created content.
     */
    void label(String s){TextView t=text(s,15,true); t.setTag("rabexSettingsInk"); t.setPadding(activity.dp(4),activity.dp(12),0,activity.dp(8)); content.addView(t);}
    /**
     * Maps a setting label to the key stored in the used history, or null to skip recording it.
     * Checks run in order, so any label containing "player" is dropped before the broad groups
     * apply: "Wi-Fi only downloads" becomes "downloads", while "download player" returns null.
     * Labels outside these groups are kept only when Allowlist.NAMES contains them.
     */
    String canonical(String label){String t=label.toLowerCase(java.util.Locale.ROOT); if(t.equals("search engine"))return t; if(t.contains("player"))return null; if(t.contains("appearance"))return "appearance"; if(t.contains("download"))return "downloads"; if(t.contains("privacy"))return "privacy"; if(t.contains("wallpaper"))return "wallpaper"; return Allowlist.NAMES.contains(t)?t:null;}
    /**
     * Records the setting, empties the search box and dismisses the dialog before running the
     * action, so the action starts after the dismiss listener has set closing.
     */
    void run(String label,Runnable action){String c=canonical(label); if(c!=null)used.submit(c); if(input!=null)input.setText(""); if(dialog!=null)dialog.dismiss(); action.run();}
    /**
     * Each chip passes both its position and its label to the history. A tap may wipe the input or
     * fill it with the canonical text, with the cursor at the end; either change re-renders
     * through the text watcher. In search history mode a 48dp remove button deletes that entry and
     * redraws the page with an empty query.
     */
    void chips(LinearLayout parent,boolean historyMode){RoundTwoUi.ChipFlow row=new RoundTwoUi.ChipFlow(activity); java.util.List<Chip> chips=(historyMode?searches:used).chips(); for(int i=0;i<chips.size();i++){String label=chips.get(i).canonicalName; LinearLayout chip=new LinearLayout(activity); chip.setGravity(Gravity.CENTER_VERTICAL); chip.setBackgroundColor(0); TextView t=text(label,12,false); t.setPadding(activity.dp(10),0,activity.dp(8),0); t.setMinHeight(activity.dp(48)); t.setGravity(Gravity.CENTER); chip.addView(t); final int idx=i; t.setOnClickListener(v->{SearchResult result=(historyMode?searches:used).tapChip(idx,label); if(result.wipeInput)input.setText(""); if(result.canonicalText!=null){input.setText(result.canonicalText); input.setSelection(input.length());}}); if(historyMode){TextView del=text("×",18,false); del.setGravity(Gravity.CENTER); del.setContentDescription("Remove search "+label); chip.addView(del,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48))); final int deleteIndex=i; del.setOnClickListener(v->{SearchResult result=searches.removeChip(deleteIndex,label); if(result.wipeInput)input.setText(""); render("");});} row.addView(chip);} if(chips.isEmpty()){TextView empty=text("No recent "+(historyMode?"searches":"settings"),12,false);empty.setTextColor(activity.cSub());row.addView(empty);} parent.addView(row);}
    /**
     * Reports whether any entry in either index contains s within its first three fields joined by
     * spaces; the fields are lowercased but s is not, so the caller must pass lowercase. For
     * example, "wallpaper" matches an entry whose fields are "Appearance", "Wallpaper".
     */
    boolean normalMatch(String s){ for(ArrayList<String[]> idx:Arrays.<ArrayList<String[]>>asList(activity.sIdx,activity.sIdxX)){ for(String[] m:idx){ if((m[0]+" "+m[1]+" "+m[2]).toLowerCase(Locale.ROOT).contains(s))return true; } } return false; }
    /**
     * The GuideText entry array supplies the title, the "what is it" text, the usage steps, and a
     * closing note shown small in the subdued color. Back clears finalized and re-renders the
     * current query, so the guide offer is not shown again.
     */
    void helpCard(KnowledgeHelp.Entry e){ if(!safeHelp())return; top(); String[] g=GuideText.entry(e.id,"hi".equals(activity.sp.getString("lang","en"))); LinearLayout c=card(); c.addView(text(g[0],16,true)); c.addView(text("What is it?",14,true)); c.addView(text(g[1],13,false)); View div=new View(activity); div.setBackgroundColor(activity.dark()?0xFF243344:0xFFDCE8F5); c.addView(div,new LinearLayout.LayoutParams(-1,activity.dp(1))); c.addView(text("How to use it",14,true)); c.addView(text(g[2],13,false)); TextView privacy=text(g[3],11,false); privacy.setTextColor(activity.cSub()); c.addView(privacy); helpButton(c,"Back to matching settings",()->{ if(!safeHelp())return; finalized=false; render(input==null?"":input.getText().toString());}); content.addView(c);} 
    /**
     * Replaces everything on the page, including the result actions, with the card for one guide
     * entry.
     */
    void helpDetail(KnowledgeHelp.Entry e,String raw){ if(!safeHelp())return; content.removeAllViews(); actions.clear(); helpCard(e);} 
    /**
     * Lists the title of every KnowledgeHelp.ALL entry; tapping a title replaces the list with
     * that entry's full card.
     */
    void helpTopics(){ if(!safeHelp())return; top(); content.removeAllViews(); actions.clear(); label("Guide topics"); for(KnowledgeHelp.Entry e:KnowledgeHelp.ALL){String[] g=GuideText.entry(e.id,"hi".equals(activity.sp.getString("lang","en"))); TextView t=text(g[0],13,false); t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); t.setTag("rabexSettingsInk"); t.setMinHeight(activity.dp(48)); t.setOnClickListener(v->{ if(!safeHelp())return; content.removeAllViews(); helpCard(e);}); content.addView(t);} }
    /**
     * The guide is offered only in a normal, unlocked, unpaused state with a current tab that is
     * not incognito and no private world. Unlike the privacy source, this check does not catch
     * exceptions.
     */
    boolean safeHelp(){ return !activity.motionPaused&&!activity.lockShowing&&!activity.externalLocked()&&!activity.tabs.isEmpty()&&!activity.privateWorldActive&&!activity.tab().incognito; }
    /**
     * The click rechecks safeHelp before running the action, so a button drawn earlier does
     * nothing after the state turns private or locked.
     */
    void helpButton(ViewGroup parent,String label,Runnable action){ TextView btn=text(label,12,false); btn.setTextColor(0xFF00D9FF); btn.setMinHeight(activity.dp(44)); btn.setGravity(Gravity.CENTER_VERTICAL); btn.setPadding(activity.dp(10),0,activity.dp(10),0); btn.setBackgroundColor(Color.TRANSPARENT); btn.setOnClickListener(v->{ if(!safeHelp())return; action.run();}); RabexMotion.press(btn); parent.addView(btn); }
    /**
     * Posting the scroll lets it run after the new content has been laid out; it is skipped if the
     * dialog has started closing.
     */
    void top(){ if(helpScroll!=null) helpScroll.post(()->{ if(!closing) helpScroll.scrollTo(0,0);}); }
    /**
     * Shown only after a keyboard search, when the raw query resolves to at least one guide entry.
     * "Yes" opens the card directly for a single match, or lists a button per matching title when
     * there are several. "No" clears finalized and re-renders, which removes the offer.
     */
    void guideOffer(String raw){ if(!finalized||!safeHelp())return; java.util.List<KnowledgeHelp.Entry> matches=KnowledgeHelp.resolve(raw); if(matches.isEmpty())return; LinearLayout c=card(); c.addView(text("Would you like a guide for this setting?",14,true)); c.addView(text("See a short explanation and written steps.",13,false)); RoundTwoUi.ChipFlow row=new RoundTwoUi.ChipFlow(activity); helpButton(row,"Yes, show guide",()->{ if(!safeHelp())return; content.removeAllViews(); actions.clear(); if(matches.size()==1) helpCard(matches.get(0)); else { for(KnowledgeHelp.Entry e:matches){ String[] g=GuideText.entry(e.id,"hi".equals(activity.sp.getString("lang","en"))); helpButton(content,g[0],()->{ if(!safeHelp())return; content.removeAllViews(); helpCard(e); }); } } }); helpButton(row,"No, thanks",()->{ finalized=false; render(input==null?"":input.getText().toString()); }); c.addView(row); content.addView(c); }
    /**
     * Rebuilds the whole page for the given query; it does nothing before show or after dismissal.
     */
    void render(String raw){ if(content==null||closing)return;
        content.removeAllViews(); actions.clear();
        // Both wipe flags are consumed on every call. If a wipe is pending and the input still
        // holds text, the next step clears the input and returns, leaving the text watcher's
        // nested render to draw the empty page.
        boolean wipeSearches=searches.consumeWipe(), wipeUsed=used.consumeWipe();
        // a pending history wipe also clears the typed query
        String q=raw; if(wipeSearches||wipeUsed){q=""; if(input!=null&&input.length()>0){input.setText("");return;}}
        // The query is trimmed and lowercased, and both index pairs are scanned in order, with
        // sIdx matched to sRun and sIdxX to sRunX by position. The "section>name" key skips
        // repeats, so the first index wins: " Theme " becomes "theme" and lists each section and
        // name pair once. A tapped row saves the box's current text as a search, then opens the
        // setting. The guide offer receives the untrimmed text.
        String query=q.trim().toLowerCase(java.util.Locale.ROOT); if(!query.isEmpty()){ top(); label("Matching settings"); java.util.HashSet<String> seen=new java.util.HashSet<String>(); for(int pass=0;pass<2;pass++){java.util.ArrayList<String[]> idx=pass==0?activity.sIdx:activity.sIdxX; java.util.ArrayList<Runnable> runs=pass==0?activity.sRun:activity.sRunX; for(int i=0;i<idx.size();i++){String[] m=idx.get(i); String name=m[1],sec=m[0]; if((sec+" "+name+" "+m[2]).toLowerCase(java.util.Locale.ROOT).contains(query)&&seen.add(sec+">"+name)){final Runnable action=runs.get(i); final String setting=name; LinearLayout c=card(); TextView r=text(GuideText.ui(name,"hi".equals(activity.sp.getString("lang","en")))+"\n"+GuideText.ui(sec,"hi".equals(activity.sp.getString("lang","en"))),13,false); r.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); r.setTag("rabexSettingsInk"); r.setMinHeight(activity.dp(48)); r.setPadding(activity.dp(8),activity.dp(6),activity.dp(8),activity.dp(6)); r.setOnClickListener(v->{ if(searches.submit(input.getText().toString()).wipeInput)input.setText(""); run(setting,action); }); c.addView(r); content.addView(c); actions.add(action);}}} if(actions.isEmpty())content.addView(text("No setting matches that name.",13,false)); guideOffer(q); return; }
        // The guide introduction card is drawn only while safeHelp holds; the chips and the
        // category grid are always drawn for an empty query.
        if(safeHelp()){LinearLayout h=card(); h.addView(text("Search settings or ask for written steps",14,true)); h.addView(text("Offline written guide. Try: how to change the theme · how to change wallpaper · what is RABEX",12,false)); helpButton(h,"Guide topics",this::helpTopics); content.addView(h);}
        // "Clear all" empties only the search history, wipes the input if asked to, and redraws
        // the empty page; the recently used chips stay as they are.
        label("Recently used settings"); LinearLayout usedRow=col(); chips(usedRow,false); content.addView(usedRow); LinearLayout recent=card(); LinearLayout head=new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL); head.addView(text("Recent searches",14,true),new LinearLayout.LayoutParams(0,-2,1)); TextView clear=text("Clear all",12,false); clear.setTextColor(0xFF00D9FF); clear.setGravity(Gravity.CENTER); clear.setMinHeight(activity.dp(48)); head.addView(clear); clear.setOnClickListener(v->{ if(searches.clearAll().wipeInput)input.setText(""); render(""); }); recent.addView(head); chips(recent,true); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=activity.dp(8); content.addView(recent,lp); label("Topics");
        // The grid puts three cells in each row and rounds the row count up: seven categories give
        // (7+2)/3 = 3 rows, the last holding a single cell. The icon and action arrays are indexed
        // by the same position, so SETTINGS_CATEGORIES must not have more than seven entries. Each
        // cell opens through run, so it is recorded in the used history.
        LinearLayout c=card(); String[] ns=MainActivity.SETTINGS_CATEGORIES, ic={"theme","data","lock","tabsq","download","mic","gear"}; Runnable[] ru={()->activity.rabexCategory(0),()->activity.rabexCategory(1),()->activity.rabexCategory(2),()->activity.rabexCategory(3),()->activity.rabexCategory(4),()->activity.rabexCategory(5),()->activity.rabexCategory(6)}; int[] cs={0xFF7158D9,0xFF3975CB,0xFF9D6C10,0xFF207E64,0xFFB74F41,0xFFA44573,0xFF5264AD,0xFF1B7E81}; for(int r=0;r<(ns.length+2)/3;r++){LinearLayout row=new LinearLayout(activity); for(int cc=0;cc<3;cc++){int i=r*3+cc; if(i>=ns.length)break; final String name=ns[i]; final Runnable run=ru[i]; LinearLayout cellBox=col(); cellBox.setGravity(Gravity.CENTER); cellBox.setPadding(0,activity.dp(5),0,activity.dp(5)); cellBox.setMinimumHeight(activity.dp(68)); IconView icon=new IconView(activity,ic[i],-1); icon.setPadding(activity.dp(8),activity.dp(8),activity.dp(8),activity.dp(8)); icon.setBackground(new SettingsFinish(activity.dark(),activity.dp(11),cs[i])); cellBox.addView(icon,new LinearLayout.LayoutParams(activity.dp(36),activity.dp(36))); TextView caption=text(name,11,false); caption.setGravity(Gravity.CENTER); caption.setMaxLines(2); caption.setPadding(activity.dp(2),activity.dp(3),activity.dp(2),0); cellBox.addView(caption); cellBox.setContentDescription(name); cellBox.setFocusable(true); cellBox.setOnClickListener(v->run(name,run)); RabexMotion.press(cellBox); row.addView(cellBox,new LinearLayout.LayoutParams(0,-2,1));} c.addView(row);} content.addView(c); }
    /**
     * pause runs first to clear and dismiss any earlier dialog. The window is passed to
     * secureWindow when the tab is private or incognito, or when there are no tabs. The scroll
     * view takes all remaining height through weight 1, which keeps the search row below it in
     * view.
     */
    void show(Dialog d){ pause(); if(activity.privateWorldActive||activity.tabs.isEmpty()||activity.tab().incognito)MainActivity.secureWindow(d.getWindow()); closing=false;finalized=false; dialog=d; LinearLayout root=col(); root.setBackground(FeatureTheme.surface(activity,4,false)); FeatureTheme.pages.put(d,4); root.addView(FeatureTheme.hero(activity,4,d::dismiss,null)); root.setBackground(FeatureTheme.surface(activity,4,false)); ScrollView scroll=new ScrollView(activity); helpScroll=scroll; content=col(); content.setPadding(activity.dp(14),0,activity.dp(14),activity.dp(12)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // The text watcher clears finalized and re-renders on every edit. The search action saves
        // the query unless KnowledgeHelp reads it as a help request, then hides the keyboard and
        // renders with finalized set. The dismiss listener sets closing before clearing the input,
        // so that clearing causes no render. Voice input asks for consent first, then starts
        // recognition with request code 7792 and shows a toast if the start throws. The first page
        // is rendered before show.
        LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(activity.dp(12),0,activity.dp(6),0); row.setBackground(new KnowledgeSearchFinish(activity.dark(),activity.dp(24))); row.addView(new IconView(activity,"search",activity.cSub()),new LinearLayout.LayoutParams(activity.dp(24),activity.dp(24))); input=activity.searchBox(GuideText.ui("Search settings or step-by-step guide","hi".equals(activity.sp.getString("lang","en")))); input.setTextSize(13);input.setSingleLine();input.setBackgroundColor(0);input.setImeOptions(EditorInfo.IME_ACTION_SEARCH); row.addView(input,new LinearLayout.LayoutParams(0,activity.dp(48),1)); IconView mic=new IconView(activity,"mic",0xFF00D9FF);mic.setPadding(activity.dp(13),activity.dp(13),activity.dp(13),activity.dp(13));mic.setContentDescription(GuideText.ui("Search settings by voice","hi".equals(activity.sp.getString("lang","en")))); row.addView(mic,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48))); mic.setOnClickListener(v->{PlainPopupCard card=new PlainPopupCard(activity,GuideText.ui("Voice search settings","hi".equals(activity.sp.getString("lang","en"))),activity.ab()); card.row("mic",GuideText.ui("Android speech service","hi".equals(activity.sp.getString("lang","en"))),GuideText.ui("Your Android speech provider may send speech for processing. Continue?","hi".equals(activity.sp.getString("lang","en")))); card.builder.setNegativeButton(GuideText.ui("Cancel","hi".equals(activity.sp.getString("lang","en"))),null).setPositiveButton(GuideText.ui("Continue","hi".equals(activity.sp.getString("lang","en"))),(dd,w)->{try{activity.startActivityForResult(new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),7792);}catch(RuntimeException e){RabexToast.show(activity,GuideText.ui("Speech service unavailable","hi".equals(activity.sp.getString("lang","en"))),Toast.LENGTH_SHORT);}});card.show();}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(activity.dp(14),activity.dp(6),activity.dp(14),activity.dp(12)); root.addView(row,lp); input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){finalized=false;render(s.toString());}}); input.setOnEditorActionListener((v,actionId,e)->{ boolean help=KnowledgeHelp.helpIntent(KnowledgeHelp.norm(input.getText().toString())); if(!help&&searches.submit(input.getText().toString()).wipeInput)input.setText(""); activity.hideKb();finalized=true;render(input.getText().toString());return true;}); d.setContentView(root); d.setOnDismissListener(x->{closing=true;if(input!=null)input.setText(""); activity.pageStack.remove(d);dialog=null;}); d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); render(""); d.show(); d.getWindow().setLayout(-1,-1); activity.getWindowColors(d); FeatureTheme.optionB(activity,d.getWindow()); View decor=d.getWindow().getDecorView(); int[] baseline={-1};
        // pads the page bottom by the keyboard height, measured above the smallest inset seen
        decor.getViewTreeObserver().addOnGlobalLayoutListener(()->{ if(closing)return; Rect r=new Rect(); decor.getWindowVisibleDisplayFrame(r); int now=Math.max(0,decor.getHeight()-r.bottom); if(baseline[0]<0||now<baseline[0])baseline[0]=now; int h=Math.max(0,now-baseline[0]); if(root.getPaddingBottom()!=h)root.setPadding(root.getPaddingLeft(),root.getPaddingTop(),root.getPaddingRight(),h); }); }
    /**
     * Handles the recognition result: it is ignored in locked, paused or private states; otherwise
     * the search dialog is reopened if it is not showing. The first result is put into the box,
     * and the text watcher renders its matches. A null intent or an empty result list leaves the
     * box unchanged.
     */
    void voice(Intent i){ if(activity.motionPaused||activity.lockShowing||activity.externalLocked()||activity.tabs.isEmpty()||activity.privateWorldActive||activity.tab().incognito)return; if(dialog==null||!dialog.isShowing())activity.showSettingsSearch();if(input==null)return; java.util.ArrayList<String> r=i==null?null:i.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS); if(r!=null&&!r.isEmpty())input.setText(r.get(0)); }
}

/*
 * Fills a container with the settings home: each section heading is followed by a rounded group
 * holding one row per category listed for it. NAMES, GLYPHS, DESCS and COLORS are parallel arrays
 * indexed by category 0 to 12. SEC_ROWS assigns those indices to sections, and open() maps an
 * index to its screen. Adding a category needs an entry in all four arrays, a place in SEC_ROWS
 * and a case in open().
 */
package com.privonex.ucturbo;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Settings home: sections of category rows that open the matching settings screens. */
final class SettingsDiscovery {
    final MainActivity a;
    SettingsDiscovery(MainActivity activity){a=activity;}

    void populate(LinearLayout c){
        // SECTIONS[s] is paired with SEC_ROWS[s], so SEC_ROWS needs at least as many entries as
        // SECTIONS or indexing throws.
        for(int s=0;s<SECTIONS.length;s++){
            c.addView(a.msec(SECTIONS[s]));
            LinearLayout g=group();
            int[] rows=SEC_ROWS[s];
            for(int j=0;j<rows.length;j++){
                // i is a fresh final local each pass, so each row's lambda captures its own
                // category index.
                int i=rows[j];row(g,GLYPHS[i],COLORS[i],NAMES[i],DESCS[i],()->open(i));
                // Dividers go only between rows, never after the last one.
                if(j<rows.length-1)divider(g);
            }
            c.addView(g);
        }
    }

    void open(int t){
        switch(t){
            // An index with no case does nothing. Indexes 5, 6 and 8 open rabexCategory with the
            // numbers shown instead of a dedicated screen.
            case 0:a.showPersonalize();break;case 1:a.showBrowserTabs();break;case 2:a.showHomeTabsToolbar();break;
            case 3:a.showPrivacySecurity();break;case 4:a.showPrivacyTools();break;case 5:a.rabexCategory(1);break;case 6:a.rabexCategory(4);break;
            case 7:a.showMediaPreferences();break;case 8:a.rabexCategory(5);break;case 9:a.showNotificationsSettings();break;case 10:a.showAdvancedSystem();break;case 11:a.showBackupCategory();break;case 12:a.showAbout();break;
        }
    }
    LinearLayout group(){
        LinearLayout g=new LinearLayout(a);g.setOrientation(LinearLayout.VERTICAL);
        g.setPadding(a.dp(10),a.dp(3),a.dp(10),a.dp(3));
        // Color 0 makes the tile a plain light or dark card rather than a colored emblem, with a
        // 24dp corner radius.
        SettingsFinish groupBackground=new SettingsFinish(a.dark(),a.dp(24),0);
        groupBackground.grouped=true;
        g.setBackground(groupBackground);
        return g;
    }
    void divider(LinearLayout g){
        View v=new View(a);v.setBackgroundColor(a.dark()?0xFF243344:0xFFDCE8E5);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,a.dp(1));
        // The 44dp left margin equals row padding 4 + icon 28 + text padding 12, so each divider
        // starts under the title text rather than under the icon.
        p.leftMargin=a.dp(44);g.addView(v,p);
    }
    void row(LinearLayout g,String icon,int color,String title,String sub,Runnable click){
        LinearLayout r=new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(a.dp(4),a.dp(8),a.dp(4),a.dp(8));
        r.setMinimumHeight(a.dp(68));
        IconView ic=new IconView(a,icon,Color.WHITE).stroke(1.7f);
        ic.setPadding(a.dp(7),a.dp(7),a.dp(7),a.dp(7));
        // A nonzero category color turns this tile into a colored emblem with 11dp corners.
        ic.setBackground(new SettingsFinish(a.dark(),a.dp(11),color));
        ic.setElevation(a.dp(2));
        // Lets the icon's elevation shadow draw beyond the row's child bounds.
        r.setClipChildren(false);
        r.addView(ic,new LinearLayout.LayoutParams(a.dp(28),a.dp(28)));
        LinearLayout copy=new LinearLayout(a);copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(a.dp(12),0,a.dp(8),0);
        TextView tt=a.tv(title,14,a.cText());
        tt.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        tt.setTag("rabexKeepInk");
        copy.addView(tt);
        if(sub!=null){TextView st=a.tv(sub,12,a.cSub());st.setTag("rabexKeepInk");copy.addView(st);}
        // Zero width with weight 1 gives the text column all leftover width, which pushes the
        // forward arrow to the right edge.
        r.addView(copy,new LinearLayout.LayoutParams(0,-2,1));
        r.addView(new IconView(a,"fwd",a.cSub()),new LinearLayout.LayoutParams(a.dp(18),a.dp(18)));
        // Screen readers hear the title and description joined by a period.
        r.setContentDescription(title+". "+sub);r.setFocusable(true);
        r.setOnClickListener(v->click.run());RabexMotion.press(r);g.addView(r);
    }

    static final String[] NAMES={"Personalize RABEX","Browser & Tabs","Home, tabs & toolbar","Privacy & Security","Privacy tools","Network & Connectivity","Downloads & Files","Media & Smart Tools","Sound & Accessibility","Notifications","Advanced & System","Backup & Data Control","About RABEX"};
    static final String[] GLYPHS={"themePalette","search","tabsq","adShield","key","data","download","videosLibrary","vol","sliders","gear","up","info"};
    static final String[] DESCS={"Theme, night, wallpaper, display","Search engine, site and tab controls","Toolbar, Speed Dial, workspaces","Protection, app lock, history, cookies","Ad Block, vault, passwords, audit","Images, Wi-Fi downloads, data saver","Downloads, files, storage, retry","Video, music, PDF, OCR","Speech, voice commands, haptics","Website and local notifications","Automation, diagnostics, labs, repair","Backup, export and import","Version, terms, feature list"};
    static final int[] COLORS={0xFF00B878,0xFF006BE9,0xFF3975CB,0xFF8655EC,0xFFBA3FAB,0xFF147AE4,0xFF24AB94,0xFFCC985A,0xFFA44573,0xFFF4B400,0xFF657D94,0xFF459ACC,0xFF3AAB72};
    static final String[] SECTIONS={"Look & feel","Browsing","Privacy","Media & files","Sound & access","System","About"};
    /**
     * Section 2 ("Privacy") lists categories 4 and 5, "Privacy tools" and "Network &
     * Connectivity".
     */
    static final int[][] SEC_ROWS={{0},{1,2,3},{4,5},{6,7},{8,9},{10,11},{12}};
}

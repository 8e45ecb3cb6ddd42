/*
 * Shows a themed dialog for searching the Audius catalog around an EditText supplied by the
 * caller, and hands the chosen query to OnlineMediaHome.load. Search sends the typed text unless
 * hostRaw.onlineLoading is set; Trending sends an empty query, which AudiusCatalog.list maps to
 * the trending list. Styling lives in the chrome runnable, which runs once right after show(),
 * when the window and buttons first exist, and again posted to the decor view, so it is reapplied
 * after the dialog's first layout. Surface draws the window background.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Surface fills a 20dp rounded clip with an opaque base, then draws faint stripes every 48dp
 * across and 46dp down (14dp and 13dp wide), a top-to-bottom sheen and a 2dp gradient rim inset by
 * 1dp. It reads the theme from PopupGlass.dark on each draw, and its outline uses the same radius.
 */
final class AudiusSearchPopup {
    /**
     * The caller's EditText is restyled and added to form directly, so it must not already have a
     * parent, or addView throws. The width is min(screen width − 32dp, 480dp); a 360dp-wide screen
     * gives 328dp. Buttons are coloured by role (neutral, negative, positive), and a button that
     * getButton does not return is skipped. Only the Search button checks onlineLoading; Trending
     * calls load directly.
     */
    static void show(MediaLibrary hostRaw, EditText unencryptedInput) { final MainActivity host=hostRaw.a; final boolean dark=host.dark(); LinearLayout form=new LinearLayout(host); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(host.dp(24),host.dp(20),host.dp(24),host.dp(16)); TextView title=host.tv("Search Audius",17,MediaGlass.text(host)); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); form.addView(title); TextView note=host.tv("Your search is sent to Audius. Only available ungated tracks are shown.",14,MediaGlass.muted(host)); LinearLayout.LayoutParams noteLp=new LinearLayout.LayoutParams(-1,-2); noteLp.topMargin=host.dp(10); form.addView(note,noteLp); EditText searchInput=unencryptedInput; searchInput.setTextSize(14); searchInput.setTextColor(MediaGlass.text(host)); searchInput.setHintTextColor(MediaGlass.muted(host)); searchInput.setPadding(host.dp(14),host.dp(8),host.dp(14),host.dp(8)); searchInput.setMinHeight(host.dp(48)); GradientDrawable field=new GradientDrawable(); field.setColor(dark?0xff1a2836:0xfff6f9fe); field.setCornerRadius(host.dp(10)); field.setStroke(host.dp(1),dark?0xff314d67:0xffbdd2ff); searchInput.setBackground(field); LinearLayout.LayoutParams inputLp=new LinearLayout.LayoutParams(-1,-2); inputLp.topMargin=host.dp(20); form.addView(searchInput,inputLp); ScrollView scroll=new ScrollView(host); scroll.setFillViewport(false); scroll.addView(form); AlertDialog dialog=hostRaw.newChildBuilder().setView(scroll).setPositiveButton("Search",(d,w)->{if(hostRaw.onlineLoading){RabexToast.show(host,"Wait for the current request",Toast.LENGTH_SHORT);return;}OnlineMediaHome.load(hostRaw,searchInput.getText().toString());}).setNeutralButton("Trending",(d,w)->OnlineMediaHome.load(hostRaw,"")).setNegativeButton("Cancel",null).show(); Runnable chrome=()->{Window w=dialog.getWindow(); if(w==null)return; title.setTextSize(17); note.setTextSize(14); searchInput.setTextSize(14); searchInput.setBackground(field); w.setBackgroundDrawable(new Surface(host)); w.setDimAmount(.38f); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); int popupWidth=Math.min(host.getResources().getDisplayMetrics().widthPixels-host.dp(32),host.dp(480)); w.setLayout(popupWidth,-2); for(int which:new int[]{AlertDialog.BUTTON_NEUTRAL,AlertDialog.BUTTON_NEGATIVE,AlertDialog.BUTTON_POSITIVE}){Button b=dialog.getButton(which); if(b!=null){b.setTextSize(14); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setMinHeight(host.dp(48)); b.setTextColor(which==AlertDialog.BUTTON_NEUTRAL?(dark?0xff83b7ff:0xff0754c9):which==AlertDialog.BUTTON_NEGATIVE?(dark?0xffffad9f:0xffb33149):(dark?0xff87dcb8:0xff197b56));}} }; chrome.run(); if(dialog.getWindow()!=null)dialog.getWindow().getDecorView().post(chrome); }
    // Opaque rounded popup background with a faint grid, a vertical sheen and a gradient rim.
    static final class Surface extends Drawable implements Gloss.Marked{private final Context context;private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Surface(Context context){this.context=context;}public void draw(Canvas canvas){RectF r=new RectF(getBounds());float radius=FeatureTheme.dp(context,20),d=context.getResources().getDisplayMetrics().density;boolean dark=PopupGlass.dark(context);Path clip=new Path();clip.addRoundRect(r,radius,radius,Path.Direction.CW);int save=canvas.save();canvas.clipPath(clip);paint.setStyle(Paint.Style.FILL);paint.setColor(dark?0xff121d27:0xffffffff);canvas.drawRect(r,paint);paint.setColor(dark?0xff8fc3d9:0xff0754c9);paint.setAlpha(dark?0x08:0x05);for(float x=r.left;x<r.right;x+=48*d)canvas.drawRect(x,r.top,x+14*d,r.bottom,paint);for(float y=r.top;y<r.bottom;y+=46*d)canvas.drawRect(r.left,y,r.right,y+13*d,paint);paint.setAlpha(255);paint.setShader(new LinearGradient(r.left,r.top,r.left,r.bottom,new int[]{dark?0x24ffffff:0x77ffffff,0x06ffffff,0,dark?0x16000000:0x0d5b8cac},new float[]{0,.28f,.65f,1},Shader.TileMode.CLAMP));canvas.drawRect(r,paint);paint.setShader(null);RectF inner=new RectF(r);inner.inset(d,d);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2*d);paint.setShader(new LinearGradient(0,r.top,0,r.bottom,new int[]{dark?0x668cc9de:0xaaffffff,dark?0xff314251:0xffb8cedd,dark?0x447eb1cc:0xbfcadfe7},null,Shader.TileMode.CLAMP));canvas.drawRoundRect(inner,radius,radius,paint);paint.setShader(null);canvas.restoreToCount(save);}
    /**
     * Alpha and colour filters are ignored, and the rounded corners make the surface TRANSLUCENT.
     * The outline uses the same 20dp radius as the drawn clip, so shadow and shape agree.
     */
    public void setAlpha(int alpha){}public void setColorFilter(ColorFilter colorFilter){}public int getOpacity(){return PixelFormat.TRANSLUCENT;}public void getOutline(Outline outline){outline.setRoundRect(getBounds(),FeatureTheme.dp(context,20));}}
}

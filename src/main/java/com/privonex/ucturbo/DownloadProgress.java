/*
 * Draws one download's progress as a horizontal bar: a grey track, a fill coloured by status, a
 * moving translucent wave while running, a zig-zag bolt when boost is on, and a head marker.
 * update() reads the item, sets target and animates shown toward it over 220 ms. onDraw paints
 * shown and, while motion is allowed, re-posts itself every 50 ms, advancing phase. move, shown
 * and phase are shared between the animator, update() and onDraw.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class DownloadProgress extends View {
    final MainActivity activity;
    final DlCore.Item item;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path bolt = new Path();
    /**
     * shown is the drawn fraction, target the latest item fraction, phase a 0..1 cycle shared by
     * wave and bolt, and move the animator in flight.
     */
    float shown; float target; float phase; ValueAnimator move; boolean boost;
    DownloadProgress(MainActivity activity, DlCore.Item item) {
        super(activity);
        this.activity=activity;
        this.item=item;
        // Starting shown at the current value means the first frame does not animate up from zero.
        shown=target=fraction();
        setContentDescription("Download progress");
    }
    float fraction() {
        // A zero or negative total reports 0, so the division never runs; the clamp holds 1 if
        // done passes total. Example: done 50, total 200 gives 0.25.
        if(item.total<=0) return 0f;
        return Math.max(0f, Math.min(1f,(float)((double)item.done.get()/(double)item.total)));
    }
    boolean running(){return item.status==1&&item.stop==0;}
    boolean motion() { return RabexMotion.enabled(activity)&&!activity.motionPaused&&!activity.lockShowing; }
    void update() {
        boost=running()&&DlEngine.get(activity).transport(0)&&DlEngine.get(activity).strictNR();
        float next=fraction();
        // The animator is replaced only when the fraction changes. It starts from shown rather
        // than the old target, so a change that arrives mid-animation continues smoothly.
        if(next!=target) {
            target=next;
            if(move!=null) move.cancel();
            if(motion()) {
                move=ValueAnimator.ofFloat(shown,next);
                move.setDuration(220);
                move.setInterpolator(new LinearInterpolator());
                move.addUpdateListener(animation->{ shown=(Float)animation.getAnimatedValue(); invalidate(); });
                move.start();
            } else shown=next;
        }
        // The percentage is truncated, so a target of 0.257 is announced as 25.
        setContentDescription(item.total>0 ? "Download progress "+(int)(target*100f)+" percent" : "Download size unknown");
        // The view is invalidated even when the fraction is unchanged, because boost or status
        // colour may have changed.
        invalidate();
    }
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Boost can only be cleared here; only update() turns it on.
        if(boost&&(!running()||!DlEngine.get(activity).transport(0)||!DlEngine.get(activity).strictNR())) boost=false;
        // corner is half the bar height, so the bar is 6 dp thick with boost and 4 dp without.
        float y=getHeight()/2f; float corner=activity.dp(boost?3f:2f);
        float width=getWidth();
        paint.setColor(activity.dark()?0xFF33424F:0xFFE3E6EC);
        c.drawRoundRect(0,y-corner,width,y+corner,corner,corner,paint);
        float finalW=width*shown;
        int colour=item.status==3?0xFF20C978:item.status==2?0xFFFF9A00:0xFF0878FF;
        paint.setColor(colour);
        if(item.total>0) c.drawRoundRect(0,y-corner,finalW,y+corner,corner,corner,paint);
        if(running()&&motion()&&item.total>0&&finalW>0) {
            int save=c.save();
            c.clipRect(0,y-corner,finalW,y+corner);
            paint.setColor((colour&0x00FFFFFF)|0x59000000);
            float amp=corner*.6f; float wave=activity.dp(18f);
            bolt.reset(); bolt.moveTo(0,y+corner);
            // The sine has a period of 18 dp along x and is shifted by phase, so the wave scrolls
            // as phase advances 0.06 per 50 ms frame.
            for(float x=0;x<=finalW+2;x+=2) bolt.lineTo(x,(float)(y-amp*.3f+amp*Math.sin(x/wave*6.283f+phase*6.283f)));
            bolt.lineTo(finalW,y+corner); bolt.close(); c.drawPath(bolt,paint); c.restoreToCount(save);
            phase=(phase+.06f)%1f; postInvalidateDelayed(50);
        }
        if(boost) {
            float head=item.total>0?finalW:width;
            // Trail is kept at least 28 dp so the 26 dp-long bolt never starts before x=0. For
            // example, a 10 dp fill still draws the bolt ending at 28 dp.
            float trail=Math.max(activity.dp(28f),Math.min(width,head));
            // While animating, the bolt slides from 28 dp behind the head up to the head as phase
            // goes from 0 to 1.
            if(motion()&&item.total>0) trail=Math.max(activity.dp(28f),Math.min(width,trail-activity.dp(28f)+phase*activity.dp(28f)));
            paint.setColor(activity.dark()?0xFF8EEBFF:0xFF008DA8);
            paint.setStrokeWidth(activity.dp(2.2f));
            paint.setStyle(Paint.Style.STROKE);
            bolt.reset();
            bolt.moveTo(Math.max(0,trail-activity.dp(26f)),y);
            bolt.lineTo(Math.max(0,trail-activity.dp(18f)),y-activity.dp(6f));
            bolt.lineTo(Math.max(0,trail-activity.dp(13f)),y+activity.dp(5f));
            bolt.lineTo(Math.max(0,trail-activity.dp(6f)),y-activity.dp(5f));
            bolt.lineTo(trail,y);
            c.drawPath(bolt,paint); paint.setStyle(Paint.Style.FILL);
            // If the wave also ran this frame, phase advances by 0.14 in total and two delayed
            // redraws are posted.
            if(motion()&&item.total>0) { phase=(phase+.08f)%1f; postInvalidateDelayed(50); }
        }
        if(running()) {
            paint.setColor(0xFF00D9FF);
            if(item.total>0) c.drawCircle(finalW,y,activity.dp(3f),paint);
            else {
                // The grey dash in the middle stands in for the dot when the total size is
                // unknown.
                paint.setColor(0xFF66748F); paint.setStrokeWidth(activity.dp(1f));
                c.drawLine(width*.42f,y,width*.58f,y,paint);
            }
        }
    }
    /**
     * Snapping shown to target means a re-attached view draws the final value instead of a
     * half-finished animation.
     */
    @Override protected void onDetachedFromWindow(){if(move!=null){move.cancel();shown=target;}super.onDetachedFromWindow();}
}

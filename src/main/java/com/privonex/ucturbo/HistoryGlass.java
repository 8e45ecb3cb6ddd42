/*
 * Paints a rounded card: a vertical gradient fill, an outer 1 px border, a second border inset 2
 * px, and a highlight line along the inner top edge. All colours come from the night flag, which
 * is fixed at construction.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class HistoryGlass extends Drawable {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    final float radius;
    final boolean night;
    HistoryGlass(boolean night,float radius){this.night=night;this.radius=radius;}
    @Override public void draw(Canvas c){
        // Insetting by 1 keeps the centred 1 px stroke inside the bounds.
        RectF r=new RectF(getBounds());r.inset(1,1);
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(0,r.top,0,r.bottom,night?new int[]{0xFF26303A,0xFF1D2731}:new int[]{0xFFFFFFFF,0xFFF7F7F9},null,Shader.TileMode.CLAMP));
        c.drawRoundRect(r,radius,radius,p);p.setShader(null);
        p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1f);p.setColor(night?0x9971849A:0x99BFC2CD);
        c.drawRoundRect(r,radius,radius,p);
        // The inner radius is reduced by the same 2 px so the two borders stay concentric.
        r.inset(2f,2f);p.setStrokeWidth(1f);p.setColor(night?0xFF3B4B5E:0xFFE5EBF0);c.drawRoundRect(r,radius-2f,radius-2f,p);
        // The line runs from left+radius to right-radius, so it stays on the straight part of the
        // top edge and clear of the corner arcs.
        p.setColor(night?0xFF637489:0xFFFFFFFF);c.drawLine(r.left+radius,r.top,r.right-radius,r.top,p);
    }
    @Override public void setAlpha(int a){p.setAlpha(a);}@Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);}
    @Override public int getOpacity(){return PixelFormat.OPAQUE;}
    /**
     * The outline uses the full bounds and radius, so view shadows and clipping follow the card
     * shape.
     */
    @Override public void getOutline(Outline o){o.setRoundRect(getBounds(),radius);}
}

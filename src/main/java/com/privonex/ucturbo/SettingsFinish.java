/*
 * Draws a rounded tile in three passes: a vertical gradient fill, a top sheen clipped to the
 * rounded shape, then a stroked rim. Color 0 gives a neutral light or dark card; any other color
 * tints an emblem. The gradients are cached and rebuilt only when the bounds change size or
 * position. getOutline supplies the same corner radius for elevation shadows.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Rounded tile with a vertical gradient, top sheen and rim; a nonzero color makes it an emblem. */
final class SettingsFinish extends Drawable {
    final boolean dark,emblem;boolean grouped;final float radius;final int color;
    final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    LinearGradient g1,g2;Path clip;int cw=-1,ch=-1,cx=-1,cy=-1;
    SettingsFinish(boolean dark,float radius,int color){this.dark=dark;this.radius=radius;this.color=color;emblem=color!=0;}
    @Override public void draw(Canvas g){
        // u scales stroke and inset with the radius, with a minimum of 1: radius 24 gives u≈2.18.
        // Insetting by 0.7u keeps the rim stroke inside the bounds.
        Rect b=getBounds();RectF bounds=new RectF(b);float u=Math.max(1f,radius/11f);
        RectF r=new RectF(bounds);r.inset(0.7f*u,0.7f*u);float rr=Math.max(1f,radius-0.7f*u);
        int base=emblem?color:dark?0xFF15232F:0xFFFAFDFE;
        p.setStyle(Paint.Style.FILL);p.setAlpha(255);
        // Rebuild gradients only when the tile size or position changes
        if(g1==null||cw!=(int)bounds.width()||ch!=(int)bounds.height()||cx!=b.left||cy!=b.top){
            cw=(int)bounds.width();ch=(int)bounds.height();cx=b.left;cy=b.top;
            // There are three stops, brighter at the top, base at 48% and deeper at the bottom.
            // For 0xFF006BE9, bright() gives rgb(45,152,255), with blue capped at 255.
            g1=new LinearGradient(0,r.top,0,r.bottom,new int[]{emblem?bright(base):dark?0xFF202F3C:0xFFFFFFFF,base,emblem?deeper(base):dark?0xFF14222E:0xFFF4F9FC},new float[]{0f,0.48f,1f},Shader.TileMode.CLAMP);
            // Clearing g2 forces the sheen to be rebuilt at the new coordinates.
            g2=null;
        }
        p.setShader(g1);g.drawRoundRect(r,rr,rr,p);p.setShader(null);
        // Clipping to the rounded path keeps the rectangular sheen from spilling past the corners.
        g.save();if(clip==null)clip=new Path();clip.rewind();clip.addRoundRect(r,rr,rr,Path.Direction.CW);g.clipPath(clip);
        if(g2==null)g2=new LinearGradient(r.left,r.top,r.left,r.bottom,new int[]{emblem?0x60FFFFFF:dark?0x10FFFFFF:0x28FFFFFF,0x00FFFFFF},new float[]{0f,0.45f},Shader.TileMode.CLAMP);
        p.setShader(g2);g.drawRect(r,p);p.setShader(null);
        g.restore();
        p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(u*(emblem?1.4f:0.55f));p.setColor(emblem?0xA8FFFFFF:dark?0x99486173:0x99B8CEDD);
        g.drawRoundRect(r,rr,rr,p);p.setStyle(Paint.Style.FILL);}
    int deeper(int c){return Color.rgb(Math.max(0,Color.red(c)-16),Math.max(0,Color.green(c)-16),Math.max(0,Color.blue(c)-16));}
    int bright(int c){return Color.rgb(Math.min(255,Color.red(c)+45),Math.min(255,Color.green(c)+45),Math.min(255,Color.blue(c)+45));}
    /**
     * Alpha and color filters are ignored, so setAlpha or tinting has no effect on this tile.
     */
    @Override public void setAlpha(int a){}@Override public void setColorFilter(ColorFilter f){}
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    /**
     * The outline uses the full bounds with the unreduced radius, so the shadow follows the tile's
     * corners.
     */
    @Override public void getOutline(Outline o){o.setRoundRect(getBounds(),radius);} }

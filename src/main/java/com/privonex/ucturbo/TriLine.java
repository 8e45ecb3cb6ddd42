/*
 * Draws an animated horizontal loading bar whose filled width eases toward the reported progress
 * on each frame. loading(true) restarts it at zero and setProgress only raises the target while
 * loading. While loading, the bar is held below 92% and creeps toward 90% even without updates;
 * when loading ends, it sweeps to 100% and then stops redrawing.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * onDraw caps the frame gap at 0.05 s and moves shown by the larger of a fixed rise and a
 * proportional catch-up; for example, with motion level 2, dt 0.016, shown 10 and target 50, shown
 * becomes 10 + max(0.288, 2.56) = 12.56. Level 0 jumps straight to the target. The filled part is
 * drawn at least 3% wide over a dim full-width track.
 */
public class TriLine extends View{int progress=100;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);boolean loading=false;public TriLine(Context c){super(c);}public void loading(boolean on){if(on&&!loading){shown=0;progress=8;}loading=on;if(!on)progress=100;last=System.nanoTime();postInvalidateOnAnimation();}float shown=100,alpha=1;long last;public void setProgress(int p){if(p>progress||!loading)progress=p;postInvalidateOnAnimation();}@Override protected void onDraw(Canvas cv){int w=getWidth(),h=getHeight();if(w==0)return;long now=System.nanoTime();float dt=Math.min(.05f,(now-last)/1000000000f);last=now;float want=loading?Math.min(progress,92):100;if(loading&&progress<90)want=Math.max(want,Math.min(90f,shown+1f));boolean changed=false;int motion=RabexMotion.level(getContext(),"dlbar");if(motion==0){shown=want;changed=true;if(!loading)shown=100f;}float catchup=motion==1?6f:motion==3?2.5f:4f;float rise=motion==1?25f:motion==3?12f:18f;float fade=motion==1?300f:motion==3?160f:220f;if(loading){if(shown<want){shown=Math.min(want,shown+Math.max(rise*dt,(want-shown)*catchup*dt));changed=true;}if(progress>=92||shown<90f)changed=true;if(shown>=90f&&progress<92)changed=true;}else{if(shown<100f){shown=Math.min(100f,shown+fade*dt);changed=true;}}paint.setShader(new LinearGradient(0,0,w,0,new int[]{0xff168be9,0xff31b5ea,0xff168be9,0x00168be9},new float[]{0,.35f,.7f,1},Shader.TileMode.CLAMP));if(!loading&&shown>=100f){paint.setAlpha(255);cv.drawRect(0,0,w,h,paint);return;}paint.setAlpha(60);cv.drawRect(0,0,w,h,paint);paint.setAlpha(255);cv.drawRect(0,0,w*Math.max(3f,shown)/100f,h,paint);if(changed||loading)postInvalidateOnAnimation();}}

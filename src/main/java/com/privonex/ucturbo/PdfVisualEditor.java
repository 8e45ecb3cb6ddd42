/*
 * Shows a PDF copy of up to ten pages in a fullscreen dialog, where the user drags boxes over a
 * rendered page and adds opaque cover boxes carrying replacement text. Saving rasterizes every
 * page, paints the stored edits onto it, and writes a new image-only PDF that is published to
 * Downloads. Rendering and saving both run on one worker thread that shares the single
 * PdfRenderer. The busy flag blocks overlapping work. The closed flag and renderEpoch make late
 * results be dropped once the dialog is gone. Dismissing the dialog runs cleanup, which stops the
 * worker, then closes the renderer and deletes the private source copy.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class PdfVisualEditor {
    final Tools7 owner;
    final MainActivity activity;
    /**
     * A single thread keeps load and save tasks strictly sequential, because PdfRenderer allows
     * only one page to be open at a time.
     */
    final ExecutorService worker=Executors.newSingleThreadExecutor();
    final Dialog dialog;
    final PageCanvas canvas;
    final TextView status;
    final PdfRenderer renderer;
    /**
     * This is the private cache copy made by open; cleanup deletes it once the renderer is closed.
     */
    final File source;
    final PdfVisualEdits edits=new PdfVisualEdits();
    final java.util.ArrayList<View> controls=new java.util.ArrayList<>();
    /**
     * Read and written on the UI thread only; while it is true, bar clicks are ignored and the
     * controls are disabled.
     */
    boolean busy;
    /**
     * Volatile because worker and cleanup threads poll it to abandon rendering, saving or
     * publishing.
     */
    volatile boolean closed;
    // Incremented per render request and on close; stale render results are discarded.
    long renderEpoch;
    /**
     * pageWidth and pageHeight hold the current page's size in PDF points, not bitmap pixels, so
     * edit sizes and fit checks are in point units.
     */
    int pages;int page;int pageWidth;int pageHeight;
    PdfVisualEditor(Tools7 o,File source)throws Exception{
        owner=o;activity=o.a;this.source=source;
        ParcelFileDescriptor d=ParcelFileDescriptor.open(source,ParcelFileDescriptor.MODE_READ_ONLY);
        // Once the renderer is created it owns the descriptor and closes it with itself; only a
        // failed construction must close it here.
        try{renderer=new PdfRenderer(d);}catch(Throwable t){d.close();throw t;}
        pages=renderer.getPageCount();
        // The page count is checked before any UI is built, so an oversized file releases the
        // renderer and fails without showing a dialog.
        if(pages<1||pages>10){renderer.close();throw new IOException("Visual copy limited to10pages");}
        dialog=new Dialog(activity,android.R.style.Theme_Material_NoActionBar_Fullscreen);
        RabexMotion.page(dialog.getWindow());MainActivity.secureWindow(dialog.getWindow());
        LinearLayout r=new LinearLayout(activity);r.setOrientation(LinearLayout.VERTICAL);r.setBackgroundColor(activity.cBg());
        TextView t=activity.tv("Visual text replace",17,activity.cText());t.setPadding(activity.dp(16),activity.dp(10),activity.dp(16),activity.dp(6));r.addView(t);
        TextView n=activity.tv("Max10pages. Drag a box over text. Preview, then save a NEW lower-resolution image-based PDF. Original unchanged. No automatic find, same-font guarantee or reflow. Searchable text, forms, links and signatures are lost in the copy.",12,activity.cSub());
        n.setPadding(activity.dp(16),0,activity.dp(16),activity.dp(6));r.addView(n);
        status=activity.tv("Loading...",12,activity.cSub());status.setPadding(activity.dp(16),0,activity.dp(16),activity.dp(4));r.addView(status);
        canvas=new PageCanvas();r.addView(canvas,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout bar=new LinearLayout(activity);bar.setPadding(activity.dp(8),activity.dp(4),activity.dp(8),activity.dp(8));
        HorizontalScrollView scroll=new HorizontalScrollView(activity);scroll.addView(bar);r.addView(scroll);
        button(bar,"Previous",()->load(page-1));button(bar,"Next",()->load(page+1));button(bar,"Replace",this::replace);button(bar,"Undo",()->{edits.undo();canvas.selection=null;canvas.invalidate();update();});button(bar,"Save copy",this::confirmSave);
        TextView close=activity.pbtn("Close");close.setPadding(activity.dp(10),activity.dp(10),activity.dp(10),activity.dp(10));bar.addView(close);
        // Every way the dialog goes away, whether the Close button, back or the owner dismissing
        // pdfDialogs, ends in cleanup.
        close.setOnClickListener(v->dialog.dismiss());dialog.setContentView(r);dialog.setOnDismissListener(x->cleanup());owner.pdfDialogs.add(dialog);
        // If showing or the first load throws, cleanup still releases the worker, renderer and
        // source file before the error propagates.
        try{dialog.show();load(0);}catch(Throwable x){cleanup();throw x;}
    }
    /**
     * Copies the candidate into a cache file on a background thread, so the editor never reads the
     * caller's file. The second presentExternal callback and a failed constructor both delete that
     * copy. After a successful construction, cleanup owns the deletion.
     */
    static void open(Tools7 owner,File candidate){MainActivity activity=owner.a;new Thread(()->{File safe=null;try{safe=File.createTempFile("rabex_pdf_",".pdf",activity.getCacheDir());PdfInput.copy(new java.io.FileInputStream(candidate),safe);File copy=safe;activity.presentExternal(()->{try{new PdfVisualEditor(owner,copy);}catch(Throwable x){copy.delete();RabexToast.show(activity,"Could not open visual editor (max10pages)",Toast.LENGTH_LONG);}},()->copy.delete());}catch(Throwable x){if(safe!=null)safe.delete();activity.ui.post(()->{if(!activity.isDestroyed())RabexToast.show(activity,"PDF no longer available",Toast.LENGTH_SHORT);});}}).start();}
    /**
     * Each button joins controls so setBusy can disable it; the busy and closed check also drops
     * clicks that arrive before the disabled state applies.
     */
    void button(LinearLayout bar,String label,Runnable action){TextView b=activity.pbtn(label);b.setPadding(activity.dp(12),activity.dp(10),activity.dp(12),activity.dp(10));bar.addView(b);controls.add(b);b.setOnClickListener(v->{if(!busy&&!closed)action.run();});}
    /**
     * Disabling the canvas also stops selection, because onTouchEvent returns early when the view
     * is not enabled.
     */
    void setBusy(boolean value){busy=value;for(View c:controls)c.setEnabled(!value);canvas.setEnabled(!value);}    void update(){status.setText("Page "+(page+1)+" / "+pages+" · "+edits.edits.size()+" replacements · max10pages/100edits");}
    /**
     * Each request takes a new epoch token; a result that arrives after a newer request or after
     * close recycles its bitmap and is discarded. The bitmap is filled white first because
     * rendering does not paint a page background. page and the page size change only on success,
     * so after a render failure Previous or Next still step from the last good page.
     */
    void load(int index){if(index<0||index>=pages||closed||busy)return;setBusy(true);canvas.selection=null;long token=++renderEpoch;worker.execute(()->{int width=0,height=0;Bitmap bitmap=null;try(PdfRenderer.Page p=renderer.openPage(index)){width=p.getWidth();height=p.getHeight();int[]size=PdfInput.raster(width,height,activity.getResources().getDisplayMetrics().widthPixels);bitmap=Bitmap.createBitmap(size[0],size[1],Bitmap.Config.ARGB_8888);bitmap.eraseColor(0xffffffff);p.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);}catch(Throwable x){if(bitmap!=null)bitmap.recycle();bitmap=null;}final Bitmap ready=bitmap;final int loadedWidth=width,loadedHeight=height;activity.ui.post(()->{if(closed||token!=renderEpoch){if(ready!=null)ready.recycle();return;}setBusy(false);if(ready==null){RabexToast.show(activity,"Could not render page",Toast.LENGTH_LONG);return;}canvas.replaceBitmap(ready);page=index;pageWidth=loadedWidth;pageHeight=loadedHeight;update();});});}
    /**
     * Edit coordinates are fractions of the page, and size is a fraction of page width. For
     * example, 12 points on a 612-point-wide page gives about 0.0196, which becomes about 24 px of
     * text on a 1224 px bitmap. The cover is drawn before the text. The baseline sits at top minus
     * the negative ascent so the glyphs start at the box top, and clipping keeps overflow inside
     * the box.
     */
    static void paint(Canvas canvas,PdfVisualEdits.Edit edit,int imageWidth,int imageHeight){Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);RectF frame=new RectF(edit.left*imageWidth,edit.top*imageHeight,edit.right*imageWidth,edit.bottom*imageHeight);paint.setColor(edit.background);canvas.drawRect(frame,paint);paint.setColor(edit.ink);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(edit.size*imageWidth);Paint.FontMetrics metrics=paint.getFontMetrics();canvas.save();canvas.clipRect(frame);canvas.drawText(edit.text,frame.left,frame.top-metrics.top,paint);canvas.restore();}
    /**
     * Multiplying size by pageWidth turns it back into points, so both the text width and the line
     * height are compared with the box measured in points. For example, a 0.2-wide box on a
     * 612-point page allows 122.4 points of text.
     */
    boolean fits(PdfVisualEdits.Edit edit){Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(edit.size*pageWidth);Paint.FontMetrics metrics=paint.getFontMetrics();return paint.measureText(edit.text)<=(edit.right-edit.left)*pageWidth&&metrics.bottom-metrics.top<=(edit.bottom-edit.top)*pageHeight;}
    /**
     * The selection is copied so later drags cannot move a pending edit. The positive listener is
     * attached in onShow so a validation error keeps the dialog open instead of letting
     * AlertDialog dismiss it. Bad numbers, an out-of-range size or text that does not fit show
     * their message on the text field. values is indexed in step with names, and the background
     * defaults to index 1, White. Empty text adds a plain cover.
     */
    void replace(){if(canvas.selection==null||pageWidth<1){RabexToast.show(activity,"Drag a rectangle first",Toast.LENGTH_SHORT);return;}RectF selected=new RectF(canvas.selection);LinearLayout form=new LinearLayout(activity);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(activity.dp(20),0,activity.dp(20),0);EditText text=new EditText(activity);text.setSingleLine(true);text.setHint("Replacement text (empty covers only)");text.setTextColor(activity.cText());text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});form.addView(text);EditText size=new EditText(activity);size.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);size.setText("12");size.setHint("Text size in PDF points (4-96)");size.setTextColor(activity.cText());form.addView(size);Spinner ink=new Spinner(activity),back=new Spinner(activity);String[]names={"Black","White","Blue","Red","Cream"};ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,names);ink.setAdapter(adapter);back.setAdapter(adapter);back.setSelection(1);form.addView(activity.tv("Text color",12,activity.cSub()));form.addView(ink);form.addView(activity.tv("Cover background (opaque)",12,activity.cSub()));form.addView(back);int[]values={Color.BLACK,Color.WHITE,0xff0878ff,0xffd8434c,0xfffff4d6};AlertDialog popup=activity.ab().setTitle("Preview replacement").setMessage("Approximate sans-serif only. One line must fit inside your box. Cover may hide graphics behind text. Preview is not committed until Save copy.").setView(form).setPositiveButton("Preview",null).setNegativeButton("Cancel",null).create();popup.setOnShowListener(d->popup.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{try{float points=Float.parseFloat(size.getText().toString());if(points<4||points>96)throw new IllegalArgumentException("Size4-96points");PdfVisualEdits.Edit edit=new PdfVisualEdits.Edit(page,selected.left,selected.top,selected.right,selected.bottom,text.getText().toString(),points/pageWidth,values[ink.getSelectedItemPosition()],values[back.getSelectedItemPosition()]);if(!fits(edit))throw new IllegalArgumentException("Text does not fit. Shorten text, reduce size or draw a larger box.");edits.add(edit);canvas.selection=null;canvas.invalidate();update();popup.dismiss();}catch(Exception x){text.setError(x.getMessage());}}));popup.show();}
    /**
     * Saving needs API 29 because publish uses MediaStore.Downloads, RELATIVE_PATH and IS_PENDING.
     */
    void confirmSave(){if(edits.edits.isEmpty()){RabexToast.show(activity,"Add a replacement first",Toast.LENGTH_SHORT);return;}if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){RabexToast.show(activity,"Save copy needs Android10 or newer",Toast.LENGTH_LONG);return;}PlainPopupCard card=new PlainPopupCard(activity,"Save image-based copy?",activity.ab());card.row("image","All pages become images","Original file untouched").note("Searchable text, forms, links and digital signatures are not preserved. This is visual replacement, not true text editing or a guarantee of secure redaction.").note("Lower-resolution image copy: quality decreases as page count grows (8MP total, max10pages). About "+PdfEditRaster.a4Dpi(pages)+" dpi on A4 at this page count; larger/tall pages may be lower. Review every page before sharing.");card.builder.setPositiveButton("Save new copy",(dialog,which)->save()).setNegativeButton("Keep editing",null);card.show();}
    /**
     * The snapshot freezes the edit list, so undo or new edits made during the save do not change
     * the output. Each page is rendered at a size from PdfEditRaster based on the page count, gets
     * its edits painted in bitmap pixels, and is scaled into an output page of the original point
     * size. Cancellation is checked before every page. Only the two size-limit messages get a
     * specific error text. The temp file is always deleted after publish has copied it.
     */
    void save(){if(busy||closed)return;setBusy(true);status.setText("Saving image-based copy...");List<PdfVisualEdits.Edit>snapshot=edits.snapshot();worker.execute(()->{File temporary=null;Uri published=null;String failure="Could not save copy. Original is unchanged.";try{temporary=File.createTempFile("rabex_pdf_",".pdf",activity.getCacheDir());PdfDocument document=new PdfDocument();int output=0;try{for(int p=0;p<pages;p++){if(closed||Thread.currentThread().isInterrupted())throw new IOException("Cancelled");Bitmap bitmap=null;try(PdfRenderer.Page p0=renderer.openPage(p)){int[]size=PdfEditRaster.size(p0.getWidth(),p0.getHeight(),pages);bitmap=Bitmap.createBitmap(size[0],size[1],Bitmap.Config.ARGB_8888);bitmap.eraseColor(0xffffffff);p0.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_PRINT);Canvas canvas=new Canvas(bitmap);for(PdfVisualEdits.Edit edit:snapshot)if(edit.page==p)paint(canvas,edit,bitmap.getWidth(),bitmap.getHeight());PdfDocument.Page destination=document.startPage(new PdfDocument.PageInfo.Builder(p0.getWidth(),p0.getHeight(),++output).create());destination.getCanvas().drawBitmap(bitmap,null,new RectF(0,0,p0.getWidth(),p0.getHeight()),null);document.finishPage(destination);}finally{if(bitmap!=null)bitmap.recycle();}}try(OutputStream out=new LimitedOutput(new FileOutputStream(temporary))){document.writeTo(out);}}finally{document.close();}if(closed)throw new IOException("Cancelled");published=publish(temporary);}catch(Throwable x){if(x instanceof IOException&&("Copy raster budget".equals(x.getMessage())||"Copy exceeds64MB".equals(x.getMessage())))failure="Copy too large (8MP total pages / 64MB output). Try a shorter PDF. Original unchanged.";}finally{if(temporary!=null)temporary.delete();}Uri result=published;String message=failure;activity.ui.post(()->{if(closed)return;setBusy(false);update();if(result==null)RabexToast.show(activity,message,Toast.LENGTH_LONG);else activity.presentExternal(()->{if(closed)return;PlainPopupCard card=new PlainPopupCard(activity,"New visual copy saved",activity.ab());card.row("folderVideo","Download/Rabex Browser","Original untouched").note("Review the copy before sharing.");card.builder.setPositiveButton("OK",null);card.show();},()->{});});});}
    /**
     * The row stays pending, and so hidden, until the whole file is copied in 16 KB chunks. Any
     * failure or cancellation deletes the inserted row so no partial PDF is left in Downloads.
     */
    Uri publish(File source)throws Exception{Uri row=null;try{ContentValues values=new ContentValues();values.put(MediaStore.MediaColumns.DISPLAY_NAME,"Rabex-visual-copy-"+System.currentTimeMillis()+".pdf");values.put(MediaStore.MediaColumns.MIME_TYPE,"application/pdf");values.put(MediaStore.MediaColumns.RELATIVE_PATH,"Download/Rabex Browser");values.put(MediaStore.MediaColumns.IS_PENDING,1);row=activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,values);if(row==null)throw new IOException("Output");try(InputStream in=new java.io.FileInputStream(source);OutputStream out=activity.getContentResolver().openOutputStream(row)){if(out==null)throw new IOException("Output");byte[]buffer=new byte[16384];int count;while((count=in.read(buffer))!=-1){if(closed)throw new IOException("Cancelled");out.write(buffer,0,count);}}if(closed)throw new IOException("Cancelled");values.clear();values.put(MediaStore.MediaColumns.IS_PENDING,0);activity.getContentResolver().update(row,values,null,null);return row;}catch(Throwable x){if(row!=null)activity.getContentResolver().delete(row,null,null);throw x;}}
    /**
     * Runs only once. Bumping renderEpoch voids pending page loads. shutdownNow interrupts the
     * worker, but the renderer is closed only after the worker has terminated, on a separate
     * thread, because a running task may still hold an open page. An interrupt received while
     * waiting is restored afterward.
     */
    void cleanup(){if(closed)return;closed=true;renderEpoch++;owner.pdfDialogs.remove(dialog);canvas.replaceBitmap(null);worker.shutdownNow();new Thread(()->{boolean interrupted=false;while(!worker.isTerminated()){try{worker.awaitTermination(30,TimeUnit.SECONDS);}catch(InterruptedException x){interrupted=true;}}if(interrupted)Thread.currentThread().interrupt();try{renderer.close();}catch(Throwable ignored){}source.delete();}).start();}
    /**
     * The selection is kept in unit coordinates relative to the bitmap. imageRect fits the bitmap
     * centered in the view. For example, a 1000x1294 bitmap in a 1080x1600 view gives scale
     * min(1.08, 1.236) = 1.08 and a 1080x1397.5 box starting 101.25 px down. Edits are painted in
     * bitmap pixel space and then scaled, and the selection is drawn in unit space, so a stroke of
     * 2 divided by the width is about 2 screen pixels. A touch that starts outside the image is
     * ignored. Later points are clamped to 0..1, and on release a box under 0.5% wide or tall is
     * dropped.
     */
    final class PageCanvas extends View{Bitmap bitmap;RectF selection;float sx,sy;PageCanvas(){super(activity);setBackgroundColor(0xff293442);}RectF imageRect(){if(bitmap==null)return new RectF();float scale=Math.min(getWidth()/(float)bitmap.getWidth(),getHeight()/(float)bitmap.getHeight());float w=bitmap.getWidth()*scale,h=bitmap.getHeight()*scale;return new RectF((getWidth()-w)/2,(getHeight()-h)/2,(getWidth()+w)/2,(getHeight()+h)/2);}@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);if(bitmap==null)return;RectF a=imageRect();canvas.drawBitmap(bitmap,null,a,null);canvas.save();canvas.translate(a.left,a.top);canvas.scale(a.width()/bitmap.getWidth(),a.height()/bitmap.getHeight());for(PdfVisualEdits.Edit edit:edits.edits)if(edit.page==page)paint(canvas,edit,bitmap.getWidth(),bitmap.getHeight());canvas.restore();canvas.save();canvas.translate(a.left,a.top);canvas.scale(a.width(),a.height());if(selection!=null){Paint paint=new Paint();paint.setColor(0x550878ff);canvas.drawRect(selection,paint);paint.setStyle(Paint.Style.STROKE);paint.setColor(0xff0878ff);paint.setStrokeWidth(2f/a.width());canvas.drawRect(selection,paint);}canvas.restore();}@Override public boolean onTouchEvent(MotionEvent event){if(!isEnabled()||bitmap==null)return false;RectF a=imageRect();float x=Math.max(0,Math.min(1,(event.getX()-a.left)/a.width()));float y=Math.max(0,Math.min(1,(event.getY()-a.top)/a.height()));if(event.getAction()==MotionEvent.ACTION_DOWN){if(!a.contains(event.getX(),event.getY()))return false;sx=x;sy=y;selection=new RectF(x,y,x,y);}else if(event.getAction()==MotionEvent.ACTION_MOVE||event.getAction()==MotionEvent.ACTION_UP){selection=new RectF(Math.min(sx,x),Math.min(sy,y),Math.max(sx,x),Math.max(sy,y));if(event.getAction()==MotionEvent.ACTION_UP&&(selection.width()<.005||selection.height()<.005))selection=null;}else if(event.getAction()==MotionEvent.ACTION_CANCEL)selection=null;invalidate();return true;}void replaceBitmap(Bitmap next){Bitmap old=bitmap;bitmap=next;if(old!=null&&!old.isRecycled())old.recycle();invalidate();}}
    // Caps the written copy at 64 MB.
    static final class LimitedOutput extends FilterOutputStream {
        /**
         * Running total of bytes passed through; it is counted before each write is forwarded.
         */
        long bytes;
        LimitedOutput(OutputStream out){super(out);}
        /**
         * 67108864 is 64 × 1024 × 1024. Because the check runs first, the write that would cross
         * the limit never reaches the file.
         */
        void check(int count)throws IOException{bytes+=count;if(bytes>67108864L)throw new IOException("Copy exceeds64MB");}
        @Override public void write(int value)throws IOException{check(1);out.write(value);}
        /**
         * The default FilterOutputStream bulk write goes byte by byte through write(int);
         * overriding it forwards the whole block and counts it once.
         */
        @Override public void write(byte[]value,int offset,int count)throws IOException{check(count);out.write(value,offset,count);}
    }
}

/*
 * Serves finished MP3 downloads by download ID through the content URIs that uri() builds, opened
 * read-only. openFile() and query() both go through row(), which checks the URI shape and the
 * download record, and then file(), which checks the file on disk against that record. The
 * provider cannot insert, update or delete.
 */
package com.privonex.ucturbo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Read-only provider for public MP3 outputs saved under Downloads/RABEX Browser. */
public final class VdSavedAudioProvider extends ContentProvider {
    static Uri uri(long id) { return Uri.parse("content://com.privonex.ucturbo.vdaudio/" + id); }
    DlCore.Item row(Uri u) throws FileNotFoundException {
        if (u == null || !"content".equals(u.getScheme()) || !"com.privonex.ucturbo.vdaudio".equals(u.getAuthority()) || u.getQuery()!=null || u.getFragment()!=null || u.getPath()==null || !u.getPath().matches("/[0-9]{1,19}")) throw new FileNotFoundException("Invalid audio row");
        // The path check allows up to 19 digits, so a value above Long.MAX_VALUE can still reach
        // this line; parseLong then fails and it is reported as an invalid ID.
        long id; try{id=Long.parseLong(u.getLastPathSegment());}catch(Exception e){throw new FileNotFoundException("Invalid audio ID");}
        DlCore.Item it=DlEngine.get(getContext()).get(id);
        // Only a non-private record with status 3, mp3 as desired output, audio/mpeg as MIME type
        // and a file: final URI is served.
        if(it==null||it.priv||it.status!=3||!it.desiredOutput.equals("mp3")||!it.mime.equals("audio/mpeg")||!it.finalUri.startsWith("file:")) throw new FileNotFoundException("Public MP3 unavailable");
        return it;
    }
    File file(DlCore.Item it) throws FileNotFoundException {
        // The canonical parent must be the Downloads subfolder, and the absolute and canonical
        // paths must match, which refuses symbolic links and .. segments; the length must equal
        // conversionBytes, which must be positive.
        try{File f=new File(Uri.parse(it.finalUri).getPath()); File root=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"RABEX Browser").getCanonicalFile(); if(!f.getCanonicalFile().getParentFile().equals(root)||!f.getAbsoluteFile().equals(f.getCanonicalFile())||!f.isFile()||f.length()!=it.conversionBytes||it.conversionBytes<=0) throw new IOException("Output not verified"); return f;}
        catch(IOException e){throw new FileNotFoundException("MP3 output unavailable");}
    }
    @Override public boolean onCreate(){return true;}
    /**
     * The same type is reported for every URI, without checking the row.
     */
    @Override public String getType(Uri u){return "audio/mpeg";}
    @Override public ParcelFileDescriptor openFile(Uri u,String mode) throws FileNotFoundException { if(!"r".equals(mode)) throw new FileNotFoundException("Read only"); return ParcelFileDescriptor.open(file(row(u)),ParcelFileDescriptor.MODE_READ_ONLY); }
    /**
     * Without a projection, only display name and size are returned; any other requested column
     * gets null, and an unavailable row yields a null cursor instead of an exception.
     */
    @Override public Cursor query(Uri u,String[] p,String s,String[] a,String o){try{DlCore.Item it=row(u);File f=file(it);String[] c=p!=null?p:new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};MatrixCursor r=new MatrixCursor(c);Object[] v=new Object[c.length];for(int i=0;i<c.length;i++)v[i]=OpenableColumns.DISPLAY_NAME.equals(c[i])?it.name:OpenableColumns.SIZE.equals(c[i])?f.length():null;r.addRow(v);return r;}catch(FileNotFoundException e){return null;}}
    @Override public int delete(Uri u,String s,String[] a){throw new UnsupportedOperationException();}
    @Override public Uri insert(Uri u,ContentValues v){throw new UnsupportedOperationException();}
    @Override public int update(Uri u,ContentValues v,String s,String[] a){throw new UnsupportedOperationException();}
}

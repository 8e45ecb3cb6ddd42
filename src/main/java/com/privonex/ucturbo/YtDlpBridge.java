package com.privonex.ucturbo;

import android.content.Context;
import android.os.Build;

import dev.ffmpegkit_maintained.ytdlp.YtDlp;

/** Thin boundary around YtDlp. It cannot download media. */
final class YtDlpBridge {
    interface ExtractCallback { void onResult(boolean ok,String message); }
    private static boolean tried,ready;
    /**
     * Initialisation is only attempted on 64-bit ARM devices.
     */
    static boolean supported(){for(String a:Build.SUPPORTED_ABIS)if("arm64-v8a".equals(a))return true;return false;}
    /**
     * tried makes init one-shot: after a failure it is not retried for the life of the process.
     * synchronized keeps two callers from both running init.
     */
    static synchronized boolean ensureInit(Context c){
        if(ready)return true;if(tried||!supported())return ready;tried=true;
        try{YtDlp.init(c.getApplicationContext());ready=true;}catch(Throwable t){ready=false;}return ready;
    }
    static void extract(Context c,String url,ExtractCallback cb){
        // Extraction is not offered; always report failure without touching the URL.
        cb.onResult(false,"Metadata-only extractor integration unavailable; nothing downloaded");
    }
}

/*
 * Splits a detected item's options into audio and non-audio and builds the labels shown for each
 * option. visible() returns option indices, so every index falls into exactly one of the two
 * lists.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class VdSheetOptions {
    /**
     * The reported MIME type wins when non-empty, else the guessed one; a listed URL format alone
     * also counts as audio.
     */
    static boolean audio(DetectedMedia.Option o){String m=o.reportedMime.isEmpty()?o.mime:o.reportedMime,f=DetectedMedia.format(o.url);return "audio".equals(o.kind)||m.startsWith("audio/")||Arrays.asList("MP3","M4A","OGG","AAC","WAV").contains(f);}
    static List<Integer> visible(DetectedMedia.Item item,boolean wantAudio){ArrayList<Integer>r=new ArrayList<>();for(int i=0;i<item.options.size();i++)if(audio(item.options.get(i))==wantAudio)r.add(i);return r;}
    /**
     * The label falls back from MIME type, to URL format, to "Original source".
     */
    static String format(DetectedMedia.Option o){String m=o.reportedMime.isEmpty()?o.mime:o.reportedMime,f=DetectedMedia.format(o.url);return m.isEmpty()?(!f.isEmpty()?f+" (URL type)":"Original source"):m;}
    static String size(DetectedMedia.Option o){return o.reportedSize<0?"Size unknown":DlEngine.size(o.reportedSize);}
    static String quality(DetectedMedia.Option o){return o.loaded&&o.height>0?o.height+"p (loaded)":"Original source";}
}

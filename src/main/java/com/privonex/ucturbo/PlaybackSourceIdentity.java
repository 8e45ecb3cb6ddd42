package com.privonex.ucturbo;

/** Identity string for one playback payload. */
final class PlaybackSourceIdentity {

  /** Builds the identity from headers, token, URIs and names. */
  static String fingerprint(String[] uris, String[] names,
      int index, String ua, String referer,
      String token){
    // Each field is on its own line after a "v1" prefix. Null fields count as "", and missing
    // names are padded with "".
    StringBuilder out=new StringBuilder();
    out.append("v1").append('\n');
    out.append("ua=").append(safe(ua)).append('\n');
    out.append("referer=").append(safe(referer)).append('\n');
    out.append("token=").append(safe(token)).append('\n');
    int count=uris==null?0:uris.length;
    for(int i=0;i<count;i++){
      out.append("u=").append(safe(uris[i])).append('\n');
      out.append("n=").append(safe(names!=null && i<names.length?names[i]:"")).append('\n');
    }
    return out.toString();
  }

  /** True when both fingerprints are non-null and equal. */
  static boolean same(String heldFingerprint, String requestedFingerprint){
    // A null held fingerprint never matches, not even a null request.
    return heldFingerprint!=null && heldFingerprint.equals(requestedFingerprint);
  }

  private static String safe(String value){ return value==null?"":value; }
}

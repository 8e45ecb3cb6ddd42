/*
 * Turns typed homepage text into a URL or a "search:" query, and decides whether that text may be
 * loaded or imported.
 */
package com.privonex.ucturbo;

import java.util.Locale;

final class HomepageGate {
    private HomepageGate(){}
    static String resolve(String raw){
        if(raw==null)return null;String v=raw.trim();if(v.isEmpty())return null;
        if(v.contains(" "))return "search:"+v;
        if(v.matches("(?i)^(https?|file|ftp)://.*"))return v;
        boolean web=v.equalsIgnoreCase("localhost")||v.matches("^[\\d.]+(:\\d+)?(/.*)?$")
                ||v.matches("(?i)^[a-z0-9-]+(\\.[a-z0-9-]+)+(:\\d+)?([/?#].*)?$");
        if(!web)return "search:"+v;
        return ("http"+(v.matches("^[\\d.]+(:\\d+)?([/?#].*)?$")||v.startsWith("localhost")?"":"s")+"://"+v);
    }
    private static boolean hasInvisible(String v){
        for(int i=0;i<v.length();i++){char c=v.charAt(i);
            if(c<0x20||c==0x7f||c==0xa0||(c>=0x200b&&c<=0x200f)||(c>=0x202a&&c<=0x202e)||c==0x2060||c==0xfeff)return true;
        }return false;
    }
    static boolean loadable(String raw){
        if(raw==null)return false;String v=raw.trim();if(v.isEmpty()||hasInvisible(v))return false;
        String r=resolve(v);if(r==null)return false;if(r.startsWith("search:"))return true;
        String lc=r.toLowerCase(Locale.ROOT);return lc.startsWith("http://")||lc.startsWith("https://");
    }
    /**
     * Blank text is importable even though it is not loadable.
     */
    static boolean importable(String raw){if(raw==null)return false;if(raw.trim().isEmpty())return true;return loadable(raw);}
}

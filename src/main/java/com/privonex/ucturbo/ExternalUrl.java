package com.privonex.ucturbo;

import android.net.Uri;

import java.net.URI;

/** Accepts only ordinary HTTP(S) URLs. */
final class ExternalUrl {

    /**
     * java.net.URI is tried first; android.net.Uri is the fallback for input it cannot
     * handle, with the port literal checked by hand.
     */
    static String valid(String raw){
        // Every rejection returns "", never null.
        if(raw==null||raw.length()>16*1024)return "";
        String url=raw.trim();
        // (?s) lets the dot cross line breaks, so whitespace anywhere rejects.
        if(url.isEmpty()||url.matches("(?s).*\\s.*"))return "";
        try{
            URI uri=new URI(url);
            // getPort is -1 when no port is given; 0 and out-of-range ports are refused.
            if(!web(uri.getScheme())||uri.getUserInfo()!=null||uri.getPort()>65535||
               uri.getPort()==0||uri.getPort()<-1)return "";
            String host=uri.getHost();
            // A null or empty host falls through to the android.net.Uri attempt.
            if(host!=null&&!host.isEmpty())return uri.toASCIIString();
        }catch(Exception ignored){
            // fall back to android.net.Uri
        }
        try{
            Uri uri=Uri.parse(url);
            String authority=uri.getEncodedAuthority();
            if(!web(uri.getScheme())||authority==null||authority.isEmpty()||
               authority.contains("@")||uri.getHost()==null||uri.getHost().isEmpty())return "";
            int port=uri.getPort();
            if(port==0||port>65535||port<-1)return "";
            // The text after the host must be empty or a colon followed by digits only.
            String port_text=authority.startsWith("[")
                ? authority.substring(authority.indexOf(']')+1)
                : authority.substring(authority.lastIndexOf(':')>=0
                    ? authority.lastIndexOf(':') : authority.length());
            // "host:8080" passes; "host:" and "host:80a" are rejected.
            if(port_text.startsWith(":")){
                String digits=port_text.substring(1);
                if(digits.isEmpty()||!digits.matches("[0-9]+"))return "";
            }
            return uri.toString();
        }catch(Throwable ignored){}
        return "";
    }

    static boolean web(String scheme){
        return "http".equalsIgnoreCase(scheme)||"https".equalsIgnoreCase(scheme);
    }
}

package com.privonex.ucturbo.history;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Plans the migration of legacy history text. Any origin other than a verified
 * normal-only one yields null.
 */
public final class LegacyMigrationPlan {
    public enum Provenance { UNKNOWN, VERIFIED_NORMAL_ONLY }

    private LegacyMigrationPlan(){}

    /** Returns newline-joined, lower-cased allowlisted entries (at most twelve), or null when the input is rejected. */
    public static byte[] prepare(List<?> legacy,Provenance source){
        // The whole input is rejected on more than 200 items, a non-String, more than 80
        // characters or any control character. Non-allowlisted entries are only skipped. An empty
        // list gives an empty array, not null.
        if(source!=Provenance.VERIFIED_NORMAL_ONLY||legacy==null||legacy.size()>200)return null;
        LinkedHashSet<String> s=new LinkedHashSet<>();
        for(Object o:legacy){
            if(!(o instanceof String))return null;String e=(String)o;
            if(e.length()>80)return null;
            for(int i=0;i<e.length();i++)if(Character.isISOControl(e.charAt(i)))return null;
            String t=e.trim().toLowerCase(Locale.ROOT);
            // After 12 distinct names, later entries are still validated and can still cause
            // rejection.
            if(Allowlist.NAMES.contains(t)&&s.size()<12)s.add(t);
        }
        StringBuilder b=new StringBuilder();
        for(String e:s){if(b.length()>0)b.append('\n');b.append(e);}
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }
}

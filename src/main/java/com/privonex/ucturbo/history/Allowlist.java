/*
 * Fixed set of lower-case settings search terms. HistoryPolicy and LegacyMigrationPlan keep a term
 * only when its trimmed, lower-cased form matches one of them exactly.
 */
package com.privonex.ucturbo.history;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Settings search names that may be kept in history. */
public final class Allowlist {
    /**
     * Entries must stay lower-case and trimmed, or canonical input can never match them. The
     * unmodifiable wrapper makes add or remove throw.
     */
    public static final List<String> NAMES=Collections.unmodifiableList(Arrays.asList(
        "settings","general","theme","appearance","history","bookmarks","wallpaper",
        "download","downloads","toolbar","night","text size","font size","privacy",
        "cookies","storage","ad block","speed","language","tabs","homepage",
        "feedback","reader","javascript","images","web apps","site settings",
        "search engine","clear browsing data","permissions","data saver",
        "passwords","private space","default browser"));
    private Allowlist(){}
}

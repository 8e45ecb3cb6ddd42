/*
 * Fixed, ordered catalog of language choices, each with a key, a display name and a group. Callers
 * get the whole list from entries or one entry by key from find, and they ask an entry whether it
 * can be selected. The list is built once and cannot be modified.
 */
package com.privonex.ucturbo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Catalog of supported Indian languages. */
final class IndianLanguageCatalog {
    /**
     * One language choice; its key is what find matches on and what UiText is asked about.
     */
    static final class Entry {
        final String key, name; final Group group; Entry(String valueKey, String valueName, Group valueGroup) { key = valueKey; name = valueName; group = valueGroup; }
        /**
         * Defers entirely to UiText.selectable with this entry's key, so listing a language here
         * does not by itself make it selectable.
         */
        boolean selectable() { return UiText.selectable(key); }
    }
    /**
     * ENTRIES puts English alone in BASE, followed by the SCHEDULED entries and then the REGIONAL
     * ones, with each group kept together.
     */
    enum Group { BASE, SCHEDULED, REGIONAL }
    /**
     * Holds 48 entries; this order is the order entries returns. The keys are unique, so find's
     * first match is the only one.
     */
    private static final List<Entry> ENTRIES=Collections.unmodifiableList(Arrays.asList(
            new Entry("en","English",Group.BASE), new Entry("as","Assamese",Group.SCHEDULED), new Entry("bn","Bengali",Group.SCHEDULED),
            new Entry("brx","Bodo",Group.SCHEDULED), new Entry("doi","Dogri",Group.SCHEDULED), new Entry("gu","Gujarati",Group.SCHEDULED),
            new Entry("hi","Hindi",Group.SCHEDULED), new Entry("kn","Kannada",Group.SCHEDULED), new Entry("ks","Kashmiri",Group.SCHEDULED),
            new Entry("kok","Konkani",Group.SCHEDULED), new Entry("mai","Maithili",Group.SCHEDULED), new Entry("ml","Malayalam",Group.SCHEDULED),
            new Entry("mni","Manipuri (Meitei)",Group.SCHEDULED), new Entry("mr","Marathi",Group.SCHEDULED), new Entry("ne","Nepali",Group.SCHEDULED),
            new Entry("or","Odia",Group.SCHEDULED), new Entry("pa","Punjabi",Group.SCHEDULED), new Entry("sa","Sanskrit",Group.SCHEDULED),
            new Entry("sat","Santali",Group.SCHEDULED), new Entry("sd","Sindhi",Group.SCHEDULED), new Entry("ta","Tamil",Group.SCHEDULED),
            new Entry("te","Telugu",Group.SCHEDULED), new Entry("ur","Urdu",Group.SCHEDULED), new Entry("bhojpuri","Bhojpuri",Group.REGIONAL),
            new Entry("rajasthani","Rajasthani",Group.REGIONAL), new Entry("chhattisgarhi","Chhattisgarhi",Group.REGIONAL),
            new Entry("magahi","Magahi",Group.REGIONAL), new Entry("haryanvi","Haryanvi",Group.REGIONAL), new Entry("khortha","Khortha",Group.REGIONAL),
            new Entry("marwari","Marwari",Group.REGIONAL), new Entry("bundeli","Bundeli",Group.REGIONAL), new Entry("malvi","Malvi",Group.REGIONAL),
            new Entry("sadri","Sadri",Group.REGIONAL), new Entry("mewari","Mewari",Group.REGIONAL), new Entry("awadhi","Awadhi",Group.REGIONAL),
            new Entry("lamani","Lamani (Lambadi/Banjara)",Group.REGIONAL), new Entry("garhwali","Garhwali",Group.REGIONAL),
            new Entry("bagheli","Bagheli",Group.REGIONAL), new Entry("nimadi","Nimadi",Group.REGIONAL), new Entry("surjapuri","Surjapuri",Group.REGIONAL),
            new Entry("kumauni","Kumauni",Group.REGIONAL), new Entry("tulu","Tulu",Group.REGIONAL), new Entry("kurukh","Kurukh (Oraon)",Group.REGIONAL),
            new Entry("bhili","Bhili (Bhilodi)",Group.REGIONAL), new Entry("gondi","Gondi",Group.REGIONAL), new Entry("khandeshi","Khandeshi (Ahirani)",Group.REGIONAL),
            new Entry("sambalpuri","Sambalpuri",Group.REGIONAL), new Entry("harauti","Harauti (Hadauti)",Group.REGIONAL)));
    /**
     * Returns the shared unmodifiable list itself; any attempt to change it throws
     * UnsupportedOperationException.
     */
    static List<Entry> entries(){return ENTRIES;}
    /**
     * Linear, case-sensitive exact match on key; returns null for an unknown or null key.
     */
    static Entry find(String key){for(Entry entry:ENTRIES)if(entry.key.equals(key))return entry;return null;}
    /**
     * The private constructor stops instances, so the catalog is reached only through its static
     * methods.
     */
    private IndianLanguageCatalog(){}
}

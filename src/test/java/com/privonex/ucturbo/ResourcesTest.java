/*
 * Checks that bundled resources feed the request blocker and resolve under Robolectric. The raw ad
 * host list is loaded into a classifier snapshot; a subdomain of a listed host is classed as an ad
 * and reported against that listed host, while a request to the page's own site passes. Finally a
 * string, a style attribute and an animation resource are looked up.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own resources, read through aapt's R, feed the blocking rules. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void bundledHostsBlockAThirdPartyAdSubdomain() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Set<String> hosts;
        // try-with-resources closes the raw stream once parse has read it.
        try (InputStream in = c.getResources().openRawResource(R.raw.adhosts)) { hosts = FilterSnapshotStore.parse(in, 10); }
        RequestClassifier.Snapshot rules = new RequestClassifier.Snapshot(hosts, Collections.emptySet(), 1);
        // The rule reported is the listed host, not the requested subdomain, so a subdomain
        // matches through the parent entry.
        RequestClassifier.Decision d = RequestClassifier.classify(rules, "https://stats.g.doubleclick.net/x.js", "https://news.example/a", false, true, true, true);
        assertEquals(RequestClassifier.Kind.AD, d.kind);
        assertEquals("doubleclick.net", d.rule);
        // the page's own host always passes
        assertTrue(!RequestClassifier.classify(rules, "https://doubleclick.net/x.js", "https://www.doubleclick.net/", false, true, true, true).blocked());
    }

    @Test public void dialogStylesAndAnimationsResolve() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Rabex Browser", c.getString(R.string.app_name));
        assertEquals("androidx.startup", c.getString(R.string.pmon_androidx_startup));
        // Reads the sheet style's enter animation; the TypedArray is recycled once read.
        android.content.res.TypedArray a = c.obtainStyledAttributes(R.style.SheetAnim, new int[]{android.R.attr.windowEnterAnimation});
        assertEquals(R.anim.sh_in, a.getResourceId(0, 0));
        a.recycle();
    }
}

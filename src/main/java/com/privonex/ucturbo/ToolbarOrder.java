package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Saved order of the toolbar's middle ids (ToolbarEditor.MIDDLE), stored comma-separated under tbOrder. */
final class ToolbarOrder {
    private ToolbarOrder() {}

    /**
     * Known ids in their saved order; unknown and repeated ids are dropped, and the known ids the value
     * lacks follow in default order. Null gives the default order. The list is a fresh, mutable copy.
     */
    static List<String> normalize(String saved) {
        List<String> known = Arrays.asList(ToolbarEditor.MIDDLE); ArrayList<String> out = new ArrayList<>();
        if (saved != null) for (String id : saved.split(",")) if (known.contains(id) && !out.contains(id)) out.add(id);
        for (String id : known) if (!out.contains(id)) out.add(id);
        return out;
    }

    static String encode(List<String> order) { return String.join(",", order); }
}

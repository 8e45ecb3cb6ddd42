/*
 * Parses a JSON manifest of releases into validated change entries. A malformed outer structure
 * makes the whole parse throw, while a change entry that fails validation is dropped on its own.
 * Surviving entries are de-duplicated by version and id, sorted by importance and then newest
 * version, and since() filters them to a version range.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReleaseManifest {
    enum Mode { CONTEXTUAL, GUIDED, INTERACTIVE }
    enum Kind { NEW, REDESIGN, INTERACTION, MOTION, FIX, PERFORMANCE }
    enum Importance { HIGH, MEDIUM, LOW }
    static final Set<String> ROUTES = new HashSet<>(Arrays.asList("home", "search", "downloads",
            "videos", "tabs", "settings")),
            CONDITIONS = new HashSet<>(Arrays.asList("acknowledged", "screen_opened",
                    "search_focused", "view_changed"));

    static final class Change {
        final String id, title, description, screen, target, group, kindLabel, completion;
        final Kind kind;
        final Importance importance;
        final Mode mode;
        final int version;

        Change(JSONObject item, int version) throws JSONException {
            id = item.getString("id");
            title = item.getString("title");
            description = item.getString("description");
            // Ids must be 1 to 96 lowercase letters, digits, dots, underscores or hyphens,
            // starting with a letter or digit.
            if (!id.matches("[a-z0-9][a-z0-9._-]{0,95}") || title.length() > 100
                    || description.length() > 500) throw new JSONException("Invalid change text");
            this.version = version;
            String rawKind = item.getString("kind");
            Kind parsedKind = null;
            try { parsedKind = Kind.valueOf(rawKind); } catch (IllegalArgumentException ignored) {}
            // An unknown kind is kept as FIX with its raw text as the label, and its mode is
            // forced to CONTEXTUAL below, so it passes the fix check.
            kind = parsedKind == null ? Kind.FIX : parsedKind;
            kindLabel = (parsedKind == null ? rawKind : parsedKind.name()).toLowerCase(Locale.ROOT);
            Importance parsedImportance;
            try { parsedImportance = Importance.valueOf(item.optString("importance", "MEDIUM")); }
            catch (IllegalArgumentException ignored) { parsedImportance = Importance.MEDIUM; }
            importance = parsedImportance;
            String route = item.optString("screen", "home");
            // Unknown screens fall back to home, and target and group default to the resolved
            // screen.
            screen = ROUTES.contains(route) ? route : "home";
            target = item.optString("target", screen);
            group = item.optString("group", screen);
            // NEW and REDESIGN default to GUIDED, INTERACTION to INTERACTIVE and everything else
            // to CONTEXTUAL; an unrecognized demonstration value also takes this default.
            Mode defaultMode = kind == Kind.NEW || kind == Kind.REDESIGN ? Mode.GUIDED
                    : kind == Kind.INTERACTION ? Mode.INTERACTIVE : Mode.CONTEXTUAL;
            Mode parsedMode;
            if (parsedKind == null) parsedMode = Mode.CONTEXTUAL;
            else {
                try { parsedMode = Mode.valueOf(item.optString("demonstration", defaultMode.name())); }
                catch (IllegalArgumentException ignored) { parsedMode = defaultMode; }
            }
            mode = parsedMode;
            Mode toggleDefaultMode = Mode.INTERACTIVE;
            // A completion that is missing or outside CONDITIONS falls back to the mode's default:
            // search_focused for INTERACTIVE, screen_opened for GUIDED, acknowledged otherwise.
            String defaultCompletion = item.optString("completion", mode == toggleDefaultMode ? "search_focused"
                    : mode == Mode.GUIDED ? "screen_opened" : "acknowledged");
            completion = CONDITIONS.contains(defaultCompletion) ? defaultCompletion
                    : mode == Mode.INTERACTIVE ? "search_focused" : mode == Mode.GUIDED
                    ? "screen_opened" : "acknowledged";
            if ((kind == Kind.FIX || kind == Kind.PERFORMANCE) && mode != Mode.CONTEXTUAL)
                throw new JSONException("Fixes and performance must stay contextual");
            // An INTERACTION entry on search with no other fields passes here, but the same entry
            // with no screen resolves to home, throws and is skipped.
            if (mode == Mode.INTERACTIVE && !(screen.equals("search") && completion.equals("search_focused"))
                    && !(screen.equals("videos") && completion.equals("view_changed")))
                throw new JSONException("Unbound interactive condition");
        }
    }

    final List<Change> changes;

    ReleaseManifest(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.getInt("schema") != 1) throw new JSONException("Unknown manifest schema");
        JSONArray releases = root.getJSONArray("releases");
        // At most 128 releases and 50 changes per release are accepted, and each versionCode must
        // be at least 1.
        if (releases.length() > 128) throw new JSONException("Too many releases");
        ArrayList<Change> entries = new ArrayList<>();
        HashSet<String> unique = new HashSet<>();
        for (int r = 0; r < releases.length(); r++) {
            JSONObject release = releases.getJSONObject(r);
            int version = release.getInt("versionCode");
            if (version < 1) throw new JSONException("Invalid version");
            JSONArray values = release.getJSONArray("changes");
            if (values.length() > 50) throw new JSONException("Too many changes");
            for (int i = 0; i < values.length(); i++) {
                try {
                    Change change = new Change(values.getJSONObject(i), version);
                    // Only the first entry for a given version and id is kept.
                    if (unique.add(version + ":" + change.id)) entries.add(change);
                } catch (Exception ignored) {
                    // Invalid entries are ignored without discarding their valid siblings.
                }
            }
        }
        // HIGH sorts first because it has the lowest ordinal; within one importance, higher
        // versions come first.
        Collections.sort(entries, (left, right) -> left.importance != right.importance
                ? left.importance.ordinal() - right.importance.ordinal()
                : Integer.compare(right.version, left.version));
        changes = Collections.unmodifiableList(entries);
    }

    List<Change> since(int installed, int current) {
        ArrayList<Change> values = new ArrayList<>();
        // Keeps versions above installed up to and including current, in sorted order; installed 3
        // and current 5 give versions 4 and 5.
        for (Change change : changes) if (change.version > installed && change.version <= current) values.add(change);
        return values;
    }
}

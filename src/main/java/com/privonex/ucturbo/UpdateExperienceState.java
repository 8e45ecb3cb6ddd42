/*
 * Stores tour progress in shared preferences. This covers keys of discovered and dismissed
 * changes, the last fully experienced version, the version the home entry was hidden for, the
 * session state and the active change key. pending() asks the manifest for changes between the
 * last experienced and installed versions and drops experienced ones, or returns every change from
 * version 0 for a replay.
 */
package com.privonex.ucturbo;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Persistence and ordering of update experiences. */
final class UpdateExperienceState {
  final SharedPreferences preferences;
  final int installed;
  final ReleaseManifest manifest;

  UpdateExperienceState(SharedPreferences preferences, int installed, ReleaseManifest manifest) {
    this.preferences = preferences; this.installed = installed; this.manifest = manifest;
    // Seeded once: the last experienced version starts at the lower of introVc and the installed
    // version, so with introVc 40 and installed 42, pending() asks for since(40, 42).
    if (!preferences.contains("ux_initialized")) preferences.edit()
        .putBoolean("ux_initialized", true)
        .putInt("ux_last_experienced", Math.min(preferences.getInt("introVc", installed), installed))
        .putStringSet("ux_discovered", new HashSet<>())
        .putStringSet("ux_dismissed", new HashSet<>())
        .apply();
    preferences.edit().putInt("ux_current_version", installed).apply();
  }

  /**
   * Identifies a change by version and id; for example, version 42 with id x gives "42:x".
   */
  String key(ReleaseManifest.Change c) { return c.version + ":" + c.id; }
  /**
   * Returns a copy because the set from getStringSet must not be modified; add() writes the whole
   * changed copy back.
   */
  Set<String> set(String name) { return new HashSet<>(preferences.getStringSet(name, Collections.emptySet())); }
  void add(String name, ReleaseManifest.Change c) { Set<String> s = set(name); s.add(key(c)); preferences.edit().putStringSet(name, s).apply(); }
  void discovered(ReleaseManifest.Change c) { add("ux_discovered", c); }
  void dismissed(ReleaseManifest.Change c) { add("ux_dismissed", c); }
  boolean experienced(ReleaseManifest.Change c) { return set("ux_discovered").contains(key(c)) || set("ux_dismissed").contains(key(c)); }
  List<ReleaseManifest.Change> pending(boolean all) {
    List<ReleaseManifest.Change> raw = manifest.since(all ? 0 : preferences.getInt("ux_last_experienced", installed), installed), out = new ArrayList<>();
    for (ReleaseManifest.Change c : raw) if (all || !experienced(c)) out.add(c);
    return out;
  }
  /**
   * Once later() stores the installed version, the entry stays hidden until a higher version is
   * installed.
   */
  boolean entryAvailable() { return preferences.getInt("ux_entry_hidden_version", 0) < installed && !pending(false).isEmpty(); }
  void later() { preferences.edit().putInt("ux_entry_hidden_version", installed).putString("ux_session_state", "later").apply(); }
  void start(boolean replay) { preferences.edit().putString("ux_session_state", replay ? "replay" : "exploring").putString("ux_active_change", "").apply(); }
  void active(ReleaseManifest.Change c) { preferences.edit().putString("ux_active_change", key(c)).apply(); }
  void finish() { preferences.edit().putInt("ux_last_experienced", installed).putString("ux_session_state", "done").putString("ux_active_change", "").apply(); }
  /**
   * Checks every manifest change up to the installed version, whether experienced or not.
   */
  void observe(String screen, String event) { for (ReleaseManifest.Change c : manifest.since(0, installed)) if (c.screen.equals(screen) && c.completion.equals(event)) discovered(c); }
}

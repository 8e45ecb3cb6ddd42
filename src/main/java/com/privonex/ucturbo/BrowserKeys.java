/*
 * Maps a key code and modifier state to one shortcut action, or to NONE when nothing is bound. Any
 * Alt or Meta press disables every shortcut.
 */
package com.privonex.ucturbo;

/** Pure Ctrl shortcut contract, independent of Android key-event objects. */
final class BrowserKeys {
  static final int NONE = 0;
  static final int ADDRESS = 1;
  static final int NEW = 2;
  static final int CLOSE = 3;
  static final int REOPEN = 4;
  static final int FIND = 5;
  static final int RELOAD = 6;
  static final int NEXT = 7;
  static final int PREV = 8;

  static int action(int key, boolean ctrl, boolean shift, boolean alt,
                    boolean meta) {
    if (alt || meta) return NONE;
    if (!ctrl) return key == 135 && !shift ? RELOAD : NONE;
    // For these two keys Shift switches to a paired action instead of cancelling the shortcut, as
    // it does for the keys below.
    if (key == 61) return shift ? PREV : NEXT;
    if (key == 48) return shift ? REOPEN : NEW;
    if (shift) return NONE;
    switch (key) {
      case 40: return ADDRESS;
      case 51: return CLOSE;
      case 46: return RELOAD;
      case 34: return FIND;
      default: return NONE;
    }
  }
}

package com.privonex.ucturbo;

/** Privacy decisions for playback surfaces. */
final class PlaybackPrivacy {

  /** Playback is private if any of the given sources marks it so. */
  static boolean resolve(boolean intent, boolean alreadyPrivate, boolean inherited){
    // Any true input makes playback private. Once a source is already private it stays so.
    return intent || alreadyPrivate || inherited;
  }

  /** Picture-in-picture is allowed only for non-private playback. */
  static boolean pip(boolean privateSurface){ return !privateSurface; }

  /** Background media notifications are denied for private playback. */
  static boolean background(boolean privateSurface, boolean serviceEnabled){
    // Both conditions are required: not private and the service enabled.
    return !privateSurface && serviceEnabled;
  }
}

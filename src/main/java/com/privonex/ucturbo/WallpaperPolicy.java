package com.privonex.ucturbo;

/** Maps some wallpaper choices onto the choice they share. */
final class WallpaperPolicy {

    /**
     * Other values are returned unchanged; 31 and 33 both become 30.
     */
    static int resolve(int color) {
        switch (color) {
            case 31: case 33: return 30;
            case 35: return 34;
            case 37: case 38: return 36;
            default: return color;
        }
    }
}

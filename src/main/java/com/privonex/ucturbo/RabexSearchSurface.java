package com.privonex.ucturbo;

import android.graphics.drawable.GradientDrawable;

/**
 * Adds nothing to GradientDrawable; only its type and Gloss.Marked set it apart.
 */
final class RabexSearchSurface extends GradientDrawable implements Gloss.Marked {
  // Marker subclass for search surfaces
}

/*
 * Accent red, the color loadPage gives strokes marked -3.
 */
package jp.calvotec.simpleaf_free;

import android.graphics.Color;

public interface Colors {
    int accentColor = Color.rgb(203, 44, 48);
}

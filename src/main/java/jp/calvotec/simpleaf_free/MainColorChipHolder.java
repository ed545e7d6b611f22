/*
 * Main color chip: the constructor registers this holder as primaryChip, tints its button black
 * with SRC_IN and listens for clicks. A click clears the sub color flag, so new strokes are drawn
 * black, then the chips are reapplied.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;

class MainColorChipHolder extends ColorChip {
    public MainColorChipHolder(Context context, View parent) {
        primaryChip = this;
        chipButton = (ImageButton) parent.findViewById(R.id.mainColorChip);
        chipButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        chipButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        MainController mainController=MainController.getInstance();
        mainController.setSubColorSet(false);
        mainController.applyColorChips();
    }
}

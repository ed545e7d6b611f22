/*
 * The secondary colour chip registers itself as secondaryChip and tints its image with the accent
 * colour. A tap marks the sub colour as chosen and refreshes both chips through MainController.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;

class SubColorChipButton extends ColorChip {
  public SubColorChipButton(Context c, View v) {
    super();
    secondaryChip = this;

    chipButton = (ImageButton)v.findViewById(R.id.subColorChip);
    chipButton.setColorFilter(Colors.accentColor, PorterDuff.Mode.SRC_IN);
    chipButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    MainController mainCtrl = MainController.getInstance();
    mainCtrl.setSubColorSet(true);
    mainCtrl.applyColorChips();
  }
}

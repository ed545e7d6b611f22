/*
 * Base for the two colour chips: subclasses put themselves in the static primaryChip or
 * secondaryChip slot, and updateChips sets both chips' images and enabled state from one colour.
 * Each new chip also becomes MainController's colorChips, so the last one built receives
 * applyColorChips calls.
 */
package jp.calvotec.simpleaf_free;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

abstract class ColorChip implements View.OnClickListener {
  ImageButton chipButton;
  static ColorChip primaryChip, secondaryChip;

  public ColorChip() {
    MainController mainCtrl = MainController.getInstance();
    mainCtrl.setColorChips(this);
  }

  /**
   * White disables both chips and shows the plain image on each. Black marks the primary chip, and
   * any other colour marks the secondary. Both static slots must already be filled.
   */
  public void updateChips(int c) {
    // （透明チャレンジ時のみ）編集不可
    if (c == Color.WHITE) {
      primaryChip.chipButton.setImageResource(R.drawable.color_chip_bg);
      secondaryChip.chipButton.setImageResource(R.drawable.color_chip_bg);
      primaryChip.chipButton.setEnabled(false);
      secondaryChip.chipButton.setEnabled(false);

    // 編集可能
    } else {
      primaryChip.chipButton.setEnabled(true);
      secondaryChip.chipButton.setEnabled(true);

      if (c == Color.BLACK) {
        primaryChip.chipButton.setImageResource(R.drawable.color_chip);
        secondaryChip.chipButton.setImageResource(R.drawable.color_chip_bg);
      } else {
        primaryChip.chipButton.setImageResource(R.drawable.color_chip_bg);
        secondaryChip.chipButton.setImageResource(R.drawable.color_chip);
      }
    }
  }
}

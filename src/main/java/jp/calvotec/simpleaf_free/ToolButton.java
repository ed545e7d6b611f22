/*
 * Base for toolbar buttons: a subclass assigns button and sets itself as its listener. setEnabled
 * forwards to that button, and the default tap plays the click sound.
 */
package jp.calvotec.simpleaf_free;

import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageButton;

// ツールボタンはこのクラスを継承
abstract class ToolButton implements View.OnClickListener {
  protected ImageButton button;

  public void setEnabled(boolean b) {
    button.setEnabled(b);
  }

  @Override
  public void onClick(View v) {
    v.playSoundEffect(SoundEffectConstants.CLICK);
  }
}

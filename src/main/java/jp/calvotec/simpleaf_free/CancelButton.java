/*
 * Binds the cancelButton view and, on a tap, has PageSession reload the page; it skips
 * ToolButton's click sound.
 */
package jp.calvotec.simpleaf_free;

import android.view.View;
import android.widget.ImageButton;

class CancelButton extends ToolButton {
  public CancelButton(View v) {
    button = (ImageButton)v.findViewById(R.id.cancelButton);
    button.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // セッションをリロード
    PageSession.getInstance().reloadPage();
  }
}

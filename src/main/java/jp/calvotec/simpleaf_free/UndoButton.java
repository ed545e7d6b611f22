/*
 * Toolbar button bound to undoButton; a tap calls PageSession.undoLayer without ToolButton's click
 * sound, and setEnabled behaves like the base version.
 */
package jp.calvotec.simpleaf_free;

import android.view.View;
import android.widget.ImageButton;

class UndoButton extends ToolButton
{
  public UndoButton(View v) {
    button = (ImageButton)v.findViewById(R.id.undoButton);
    button.setOnClickListener(this);
  }

  @Override
  public void setEnabled(boolean b) {
    button.setEnabled(b);
  }

  @Override
  public void onClick(View v) {
    PageSession.getInstance().undoLayer();
  }
}

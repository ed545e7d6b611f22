/*
 * Hooks the newButton image button in the given view to this handler, which on click resets the
 * current page of the shared page session.
 */
package jp.calvotec.simpleaf_free;

import android.view.View;
import android.widget.ImageButton;

class NewButtonHandler extends ToolButton {
  
  public NewButtonHandler(View view) {
    super();
    
    button = (ImageButton) view.findViewById(R.id.newButton);
    button.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    PageSession pageSession = PageSession.getInstance();
    pageSession.resetPage();
  }
}

/*
 * Hooks the prevButton image button in the given view to this handler, which on click asks the
 * page session for the previous page id and switches to it.
 */
package jp.calvotec.simpleaf_free;

import android.view.View;
import android.widget.ImageButton;

class PrevButtonHandler extends ToolButton {
  
  public PrevButtonHandler(View view) {
    super();
    
    button = (ImageButton) view.findViewById(R.id.prevButton);
    button.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    PageSession pageSession = PageSession.getInstance();
    long pageId = pageSession.getPreviousPageId();
    pageSession.switchPage(pageId);
  }
}

/*
 * Hooks the nextButton image button in the given view to this handler, which on click asks the
 * page session for the next page id and switches to it.
 */
package jp.calvotec.simpleaf_free;

import android.view.View;
import android.widget.ImageButton;

class NextButtonHandler extends ToolButton {
  
  public NextButtonHandler(View view) {
    super();

    button = (ImageButton) view.findViewById(R.id.nextButton);
    button.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    PageSession pageSession = PageSession.getInstance();
    long pageId = pageSession.getNextPageId();
    pageSession.switchPage(pageId);
  }
}

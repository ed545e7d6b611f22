/*
 * Connects the erase image button to the PageSession singleton, so a click removes the selected
 * layers; the button field and click handling come from ToolButton.
 */
package jp.calvotec.simpleaf_free;

import android.view.View;
import android.widget.ImageButton;

class EraseButtonHolder extends ToolButton {
    public EraseButtonHolder(View parent) {
        button=(ImageButton)parent.findViewById(R.id.eraseButton);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        PageSession pageSession=PageSession.getInstance();
        pageSession.removeSelectedLayers();
    }
}

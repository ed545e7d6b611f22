/*
 * Connects the finish button to the PageSession singleton, whose finishEditing runs on each click;
 * the button is looked up in the parent view and reports clicks to this holder.
 */
package jp.calvotec.simpleaf_free;

import android.view.View;
import android.widget.ImageButton;

class FinishButtonHolder extends ToolButton {
    public FinishButtonHolder(View parent) {
        button = (ImageButton) parent.findViewById(R.id.finishButton);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        PageSession pageSession=PageSession.getInstance();
        pageSession.finishEditing();
    }
}

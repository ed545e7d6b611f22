/*
 * Connects the magic wand button to PageSession.applyLayers on click. setEnabled is overridden to
 * pass the state straight to the button.
 */
package jp.calvotec.simpleaf_free;

import android.view.View;
import android.widget.ImageButton;

class MagicWandButtonHolder extends ToolButton {
    public MagicWandButtonHolder(View parent) {
        button = (ImageButton) parent.findViewById(R.id.magicWandButton);
        button.setOnClickListener(this);
    }

    @Override
    public void setEnabled(boolean state) {
        button.setEnabled(state);
    }

    @Override
    public void onClick(View v) {
        PageSession pageSession=PageSession.getInstance();

        pageSession.applyLayers();
    }
}

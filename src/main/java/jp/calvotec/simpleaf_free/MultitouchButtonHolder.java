/*
 * Holds the image button that asks the PageSession singleton to toggle its mode on click; the
 * Context is kept only to load the button's icons.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

class MultitouchButtonHolder extends ToolButton {
    private Context context;

    public MultitouchButtonHolder(View parent, Context c) {
        context=c;
        button=(ImageButton)parent.findViewById(R.id.multitouchButton);
        button.setOnClickListener(this);
    }

    @Override
    public void setEnabled(boolean state) {
        MainController mainController=MainController.getInstance();
        Drawable icon;
        Resources rsrc = context.getResources();
        // The icon reflects the overlay state at the moment of the call: disabled shows the
        // disabled switch, while enabled shows green with the overlay and blue without. It needs
        // calling again when the overlay changes.
        if(state==false) {
            icon = rsrc.getDrawable(R.drawable.switch_disabled);
        } else {
            if(mainController.isOverlayShown()) {
                icon = rsrc.getDrawable(R.drawable.switch_green);
            } else {
                icon = rsrc.getDrawable(R.drawable.switch_blue);
            }
        }
        button.setImageDrawable(icon);
        button.setEnabled(state);
    }

    @Override
    public void onClick(View v) {
        PageSession pageSession=PageSession.getInstance();

        pageSession.toggleMode();
    }
}

/*
 * An image button for the transparent mode that registers itself with the MainController
 * singleton. A click toggles grid mode. A long click, when transparent mode is allowed and the
 * canvas is ready, passes 3 to updateColor, shows the transparent fragment and enables the page
 * session. onLayout reports the parent row's top to the controller, with the flag true only on the
 * first layout.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TransparentTool extends ImageButton implements View.OnClickListener, View.OnLongClickListener{

	private Context context;

	MainController editorState;
	boolean firstLayout;


	public TransparentTool(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context = context;
	    editorState = MainController.getInstance();
	    editorState.setTransparentTool(this);
	    setOnClickListener(this);
	    setOnLongClickListener(this);
	    firstLayout = true;
	}

	@Override
	public void onClick(View v) {
	    editorState.toggleGridMode();
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom){	    
	    LinearLayout parent = (LinearLayout)getParent();
	    editorState.setTransparentToolTop(parent.getTop(), firstLayout);
	    firstLayout = false;
	}

	@Override
	public boolean onLongClick(View view) {
		
		// The context must be the MainActivity itself for the cast below to work. Returning false
		// leaves the long press unconsumed, so onClick also runs when the button is released.
		if (editorState.isTransparentEnabled(context) && editorState.isCanvasReady()){
		    editorState.updateColor(3);
		    ((MainActivity)context).showFragment(1);	
		    PageSession pageSession = PageSession.getInstance();
		    pageSession.setEnabled(true);			
		}

	    return false;
	}

}

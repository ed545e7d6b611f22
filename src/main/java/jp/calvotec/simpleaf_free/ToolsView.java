/*
 * The tool bar panel. The constructor inflates tools_layout into this RelativeLayout, registers
 * the panel with the MainController singleton and gives it one handler per button, each built from
 * the inflated root; the multitouch handler also gets the context. setEditMode swaps between the
 * drawTool and editTool groups, so exactly one of the two is visible at a time.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolsView extends RelativeLayout {

	private MainController editorState;
	private Context context;

	public ToolsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTools(context);
	}

	private void initTools(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the returned root is this view itself, and every handler finds
		// its button through it.
		View viewTools = inflater.inflate(R.layout.tools_layout, this, true);

		editorState = MainController.getInstance();
		editorState.setToolsView(this);
		editorState.setUndoButton(new UndoButton(viewTools));

		editorState.setNewButton(new NewButtonHandler(viewTools));
		editorState.setDeleteButton(new DeleteViewHolder(viewTools));

		editorState.setPrevButton(new PrevButtonHandler(viewTools));
		editorState.setNextButton(new NextButtonHandler(viewTools));

		editorState.setMagicWandButton(new MagicWandButtonHolder(viewTools));
		editorState.setMultitouchButton(new MultitouchButtonHolder(viewTools, this.context));
		editorState.setEraseButton(new EraseButtonHolder(viewTools));
		editorState.setCancelButton(new CancelButton(viewTools));
		editorState.setFinishButton(new FinishButtonHolder(viewTools));
	}

	/**
	 * true shows the edit group and hides the draw group; false does the reverse. Both ids must
	 * exist in tools_layout.
	 */
	public void setEditMode(boolean isEditMode) {
		if (isEditMode) {
			findViewById(R.id.drawTool).setVisibility(View.GONE);
			findViewById(R.id.editTool).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.drawTool).setVisibility(View.VISIBLE);
			findViewById(R.id.editTool).setVisibility(View.GONE);
		}
	}

}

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

	/**
	 * Registers this view and one handler per button with the shared MainController. Each handler
	 * finds its button in viewTools, so the layout must be inflated before these calls.
	 */
	private void initTools(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewTools = inflater.inflate(R.layout.tools_layout, this, true);

		editorState = MainController.getInstance();
		editorState.setToolsView(this);
		editorState.setClearButton(new UndoButton(viewTools));

		editorState.setLeftButton(new NewButtonHandler(viewTools));
		editorState.setOverlayButton(new DeleteViewHolder(viewTools));

		editorState.setRedoButton(new PrevButtonHandler(viewTools));
		editorState.setSaveButton(new NextButtonHandler(viewTools));

		editorState.setShareButton(new MagicWandButtonHolder(viewTools));
		editorState.setHideButton(new MultitouchButtonHolder(viewTools, this.context));
		editorState.setShowButton(new EraseButtonHolder(viewTools));
		editorState.setResetButton(new CancelButton(viewTools));
		editorState.setGridButton(new FinishButtonHolder(viewTools));
	}

	/**
	 * Exactly one of drawTool and editTool is visible: editTool in edit mode, drawTool otherwise.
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

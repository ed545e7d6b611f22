/*
 * Builds the color chip panel. The constructor inflates color_chip_layout into this vertical
 * LinearLayout, then hands the inflated root to MainColorChipHolder and SubColorChipButton;
 * neither instance is kept here.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class ColorChipView extends LinearLayout {

	public ColorChipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateChips(context);
	}

	private void inflateChips(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View chips = inflater.inflate(R.layout.color_chip_layout, this, true);
		new MainColorChipHolder(context, chips);
		new SubColorChipButton(context, chips);
	}
}

/*
 * A check box preference whose text can wrap. After the base class binds the row, onBindView walks
 * the bound view tree recursively and makes every TextView multi-line without ellipsis, so long
 * titles and summaries show in full.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MultilineCheckBoxPreference extends CheckBoxPreference{

	public MultilineCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void wrapTextViews(View root) {
		 if(root instanceof ViewGroup) {

		        ViewGroup group = (ViewGroup)root;

		        for(int i = 0; i < group.getChildCount(); i++) {
		            wrapTextViews(group.getChildAt(i));
		        }

		    } else if(root instanceof TextView) {

		        TextView textView = (TextView)root;
		        textView.setSingleLine(false);
		        textView.setEllipsize(null);

		    }
		}

	@Override
	protected void onBindView(View view) {
	    super.onBindView(view);
	    wrapTextViews(view);
	}
}

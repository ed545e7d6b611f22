/*
 * Handles the invert action on the overlay notification. It flips the overlay_invert_key
 * preference between 0 and 1, then asks OverlayController to restart the overlay service.
 */
package jp.calvotec.simpleaf_free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class InvertColorReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		Resources res = context.getResources();

		
		// A stored 0 becomes 1, and so does a missing key, which reads as 0. Any other value, not
		// only 1, becomes 0.
		if (preference.getInt(res.getString(R.string.overlay_invert_key), 0) == 0){
			editor.putInt(res.getString(R.string.overlay_invert_key), 1);
			
		}else{
			editor.putInt(res.getString(R.string.overlay_invert_key), 0);
		}
		editor.apply();
		
		OverlayController controller = new OverlayController(context);
		controller.restartService(context);
	}
}

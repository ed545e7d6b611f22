/*
 * Handles a tap on the overlay notification, which is its content intent, by stopping
 * LayerService. Any exception from stopService is ignored.
 */
package jp.calvotec.simpleaf_free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopLayerServiceReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		Intent stopIntent = new Intent(context, LayerService.class);
		try{
			context.stopService(stopIntent);
		}catch(Exception e){}
		
	}
}

/*
 * Shows an image as a system overlay window from a foreground service. onStartCommand inflates the
 * overlay layout, adds it through WindowManager and decodes the file named by the OVERLAY_FILEPATH
 * extra into its ImageView. It then posts a max-priority notification: its action broadcasts to
 * InvertColorReceiver and tapping it broadcasts to StopLayerServiceReceiver. onDestroy undoes
 * these steps through the view, bitmap and window manager fields the two callbacks share.
 */
package jp.calvotec.simpleaf_free;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

public class LayerService extends Service {

    View overlayView;
    WindowManager windowManager;
    ImageView overlayImage;
    Bitmap overlayBitmap;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    	// Each teardown step has its own try, so one failing step does not skip the rest. For
    	// example, removeView throws if the decode failure path already removed the view, yet the
    	// bitmap is still recycled and stopForeground still runs.
    	try{
    		overlayImage.setImageDrawable(null);
    	}catch(Exception e){
    		
    	}
        try{
        	windowManager.removeView(overlayView);
        }catch(Exception e){
        	
        }
        try{
        	overlayBitmap.recycle();
        }catch(Exception e){
        	
        }        
        try{
        	stopForeground(true);
        }catch(Exception e){
        	
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LayoutInflater inflater = LayoutInflater.from(this);

        // TYPE_SYSTEM_OVERLAY puts the window above other apps, and WRAP_CONTENT sizes it to the
        // inflated overlay layout.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        		WindowManager.LayoutParams.WRAP_CONTENT,
        		WindowManager.LayoutParams.WRAP_CONTENT,
        		WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
        		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        		PixelFormat.TRANSLUCENT  );

        windowManager = (WindowManager) getSystemService (WINDOW_SERVICE);
        // Inflated without a parent because the window manager, not a view group, hosts this view.
        overlayView = inflater.inflate (R.layout.overlay, null) ;
        windowManager.addView (overlayView, params);

        final String filePath = intent.getStringExtra("OVERLAY_FILEPATH");

        File file = new File(filePath);
        
        try{
        	    	
    		overlayBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
    		overlayImage = (ImageView) overlayView.findViewById(R.id.overlay_image);
    		overlayImage.setImageBitmap(overlayBitmap);        
        }catch (Exception e){
        	// If decoding or the view lookup throws, the window is taken down again, but the
        	// foreground notification below is still posted.
        	windowManager.removeView(overlayView);
        }
        
        android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.simpleaf_overlay));
        builder.setContentText(getString(R.string.overlay_stop_notify_summary));
        builder.setSmallIcon(R.drawable.ic_statusbar);
        
        
        Intent invertIntent = new Intent(this, InvertColorReceiver.class);
        invertIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        // The stop intent below also uses request code 0. The two intents target different
        // receiver classes, so they remain separate PendingIntents.
        PendingIntent invertPendingIntent = PendingIntent.getBroadcast(this, 0, invertIntent, 0);
        
        builder.addAction(R.drawable.ic_palette, getApplicationContext().getResources().getString(R.string.invert_color), invertPendingIntent);
        
        
        
        Intent stopLayerIntent = new Intent(this, StopLayerServiceReceiver.class);
        stopLayerIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        PendingIntent stopLayerPendingIntent = PendingIntent.getBroadcast(this, 0, stopLayerIntent, 0);
        
        builder.setContentIntent(stopLayerPendingIntent);
        
        builder.setPriority(android.support.v7.app.NotificationCompat.PRIORITY_MAX);
        Notification notification = builder.build();
        
        // Notification id 1. stopForeground(true) in onDestroy removes this notification again.
        startForeground(1, notification);        
        
        // After the system stops it, the service is started again with this intent, never null.
        return START_REDELIVER_INTENT;
    }
}

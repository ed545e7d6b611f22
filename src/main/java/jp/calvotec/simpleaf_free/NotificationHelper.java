/*
 * Posts or removes one ongoing notification that reopens MainActivity. show does nothing unless
 * "launch_from_notification" is on (the default), and "hide_statusbar_icon" lowers its priority.
 * Both methods use R.string.app_name as the notification id, so cancel removes what show posted.
 */
package jp.calvotec.simpleaf_free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationHelper {
  public static void show(Context c) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);

    // 永続化された通知の許可設定
    if (pref.getBoolean("launch_from_notification", true)) {
      // 通知ビルダー
      android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(c);
      builder.setContentTitle(c.getString(R.string.app_name));
      builder.setContentText(c.getString(R.string.notify_summary));

      // アイコンを設定
      builder.setSmallIcon(R.drawable.ic_statusbar);
      // Ongoing, so the user cannot swipe it away; only cancel removes it.
      builder.setOngoing(true);

      // Activity のページ引数
      Intent intent = new Intent(c, MainActivity.class);
      // The activity reads this boolean extra to tell that it was launched from the notification.
      intent.putExtra(c.getResources().getString(R.string.intent_extra_str),
          true);
      // SINGLE_TOP reuses the existing activity when it is on top instead of stacking a new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // タップしたときに前面に表示させる
      PendingIntent notifyIntent = PendingIntent.getActivity(
          c, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(notifyIntent);

      // 通知するトレイの作成
      Notification notification = builder.build();

      // アイコンを隠す設定なら優先度を最小にする
      if (pref.getBoolean("hide_statusbar_icon", false)) {
        // Priority is set on the built Notification, after the builder's own settings.
        notification.priority = Notification.PRIORITY_MIN;
      } else {
        notification.priority = Notification.PRIORITY_DEFAULT;
      }

      // 通知を有効化
      NotificationManagerCompat.from(c).notify(R.string.app_name, notification);
    }
  }

  /**
   * Cancels no matter what the preferences say, so it also clears a notification left from before
   * the setting changed.
   */
  public static void cancel(Context c) {
    // 通知マネージャー
    NotificationManager notificationManager = (NotificationManager)
        c.getSystemService(Context.NOTIFICATION_SERVICE);

    // 通知キャンセル
    notificationManager.cancel(R.string.app_name);
  }
}

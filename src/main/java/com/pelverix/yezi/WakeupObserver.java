/*
 * Receives wakeup reports that carry a package, pid, uid, type and component. For a greenified
 * package, it records the wakeup in the hibernation store and starts the cleaner without forcing a
 * policy reload. In debug builds it also posts a notification naming the woken app and its waker.
 */
package com.pelverix.yezi;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.pelverix.yezi.core.GreenifiedApps;
import com.pelverix.yezi.core.Hibernation;
import com.pelverix.yezi.core.HibernationStore;
import com.pelverix.yezi.core.WakeupReasons;
import com.rennotix.common.util.BuildFlags;

public class WakeupObserver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) @Override public void onReceive(final Context context, final Intent intent) {
        final String package_name = intent.getStringExtra("package");
        // A missing pid or uid defaults to -1.
        final int pid = intent.getIntExtra("pid", -1);
        final int uid = intent.getIntExtra("uid", -1);
        final String type = intent.getStringExtra("type");
        final String component = intent.getStringExtra("component");
        // A null package, or one that is not greenified, is ignored. The policy is loaded fresh
        // for each broadcast.
        if (package_name != null && new GreenifiedApps(context).isGreenified(package_name)) {
            new HibernationStore(context).recordWoken(package_name, type, component, pid, uid);
            // With update false, running services keep their loaded policy; a service starting
            // fresh still loads one, because its policy is null.
            CleanerService.startCleaner(context, false);

            if (BuildFlags.DEBUG) {
                final String app_label = Hibernation.getAppLabel(context, package_name);
                final String title = app_label + " is woken";
                final String text = "by " + WakeupReasons.getWakerLabel(context, uid);
                final Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(android.R.drawable.stat_sys_warning).setTicker(title).setContentTitle(title)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setContentText(text).setContentInfo(type);
                // The subtext needs Jelly Bean and shows what follows the first '/':
                // 'com.example/.Svc' gives '.Svc'. With no '/', indexOf returns -1 and the whole
                // string is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    builder.setSubText(component.substring(component.indexOf("/") + 1));
                final Notification notification = builder.getNotification();
                final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id comes from the label's hash, so repeated wakeups of the same app replace
                // its notification.
                nm.notify(app_label.hashCode(), notification);
            }
        }
    }
}

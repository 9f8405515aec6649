/*
 * Posts one status-bar notification with the system download icon, choosing the builder by API
 * level. On Android O and later, sendNotification and sendNotificationIntent first register a
 * silent, high-importance channel and then build with the channel-aware Notification.Builder.
 * Below O they build with NotificationCompat.Builder and clear sound and vibration on the
 * notification itself. Both paths post under the fixed id 1, so each call replaces the
 * notification this class showed last. The NotificationManager is looked up once and cached in the
 * manager field.
 */
package com.altavel.adsdk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

/**
 * Extending ContextWrapper lets the class call getSystemService and getApplicationContext directly
 * on the context passed to the constructor.
 */
public class NotificationUtils extends ContextWrapper {
    private NotificationManager manager;
    /**
     * Channel id shared by createNotificationChannel and both O-level builders. On O and later a
     * notification that names a channel id which was never registered is not shown, so these must
     * match.
     */
    public static final String id = "channel_消息";
    /**
     * User-visible channel name, shown in the system notification settings for the app.
     */
    public static final String name = "下载通知";

    public NotificationUtils(Context base) {
        super(base);
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel(){
        // On O and later, sound and vibration belong to the channel, not to each notification, so
        // muting happens here. Registering an id that already exists does not reset these
        // settings, so this can run on every send.
        NotificationChannel channel = new NotificationChannel(id,name, NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(false);
        channel.setSound(null, null);//设置静音
        getManager().createNotificationChannel(channel);

    }
    /**
     * Fetched on first use and reused for every later notify and channel call.
     */
    private NotificationManager getManager(){
        if(manager == null){
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String title,String content){
        // The channel id passed here ties the notification to the channel registered above.
        // setAutoCancel removes the notification when tapped. This overload attaches no content
        // intent, so tapping does nothing else.
        return new Notification.Builder(getApplicationContext(),id)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setVibrate(null)
                .setAutoCancel(true);

    }
    /**
     * Without channels, silence has to be requested on each notification, hence setVibrate(null)
     * and setSound(null).
     */
    public NotificationCompat.Builder getNotification_25(String title, String content){

        return new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setVibrate(null)
                .setSound(null)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setAutoCancel(true);
    }
    public void sendNotification(String title, String content){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            createNotificationChannel();
            Notification notification = getChannelNotification(title, content).build();
            // With the fixed id 1, a later notify updates the existing notification instead of
            // adding a second one.
            getManager().notify(1,notification);
        }else{
            Notification notification = getNotification_25(title, content).build();
            getManager().notify(1,notification);
        }
    }
    /**
     * Works like sendNotification but attaches pendingIntent, which fires when the user taps the
     * notification. Auto-cancel removes the notification at the same moment.
     */
    public void sendNotificationIntent(String title, String content, PendingIntent pendingIntent){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            createNotificationChannel();
            Notification notification = getChannelNotification(title, content,pendingIntent).build();
            getManager().notify(1,notification);
        }else{
            Notification notification = getNotification_25(title, content,pendingIntent).build();
            getManager().notify(1,notification);
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String title,String content,PendingIntent pendingIntent){
        return new Notification.Builder(getApplicationContext(),id)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setAutoCancel(true)
                .setVibrate(null)
                .setContentIntent(pendingIntent);

    }
    public NotificationCompat.Builder getNotification_25(String title, String content, PendingIntent pendingIntent){

        return new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pendingIntent)
                .setVibrate(null)
                .setSound(null)
                .setAutoCancel(true);
    }
}

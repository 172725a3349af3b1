/*
 * Listens for Firebase Cloud Messaging data messages that carry a "latestvotedatetime" timestamp,
 * and posts a notification only when that time is later than the last app-open time saved in the
 * default SharedPreferences, or when no open time has been saved. Tapping the notification opens
 * MainActivity on tab 1 when a user GUID is stored, and InitActivity otherwise. Its only shared
 * state is read through SharedPrefsUtils keys, and its "nothing stored" checks depend on the
 * default constants defined there.
 */
package com.welmero.android.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welmero.android.R;
import com.welmero.android.activities.InitActivity;
import com.welmero.android.activities.MainActivity;
import com.welmero.android.utils.DateTimeUtils;
import com.welmero.android.utils.SharedPrefsUtils;

import org.joda.time.DateTime;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService
{

    /**
     * A fixed id, so each new notification replaces the one already shown instead of stacking
     * beside it.
     */
    private static final int CODE_FOR_NOTIFICATION = 437;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        System.out.println("MESSAGERECEIVED");

        // The payload's key-value data map; a message without the "latestvotedatetime" key yields
        // a null string here.
        Map data = remoteMessage.getData();

        //noinspection unchecked
        String latestVoteDatetimeString = (String) data.get("latestvotedatetime");

        this.sendNotification(latestVoteDatetimeString);
    }

    private void sendNotification(String latestVoteDateTimeString)
    {
        Context contextToUse = this.getBaseContext();

        long latestOpenedApp = SharedPrefsUtils.getLongSharedPrefsDefault(contextToUse, SharedPrefsUtils.SHARED_PREF_LATEST_OPENED_APP, SharedPrefsUtils.SHARED_PREF_LATEST_OPENED_APP_DEFAULT);
        boolean shouldNotify;

        System.out.println("LATEST OPENED TAB: " + latestOpenedApp);

        System.out.println("LATEST FROM SERVER: " + latestVoteDateTimeString);

        // The default 0 means no open time was ever saved, so the user is notified without parsing
        // the server timestamp.
        if (latestOpenedApp == SharedPrefsUtils.SHARED_PREF_LATEST_OPENED_APP_DEFAULT)
        {
            shouldNotify = true;
        }
        else
        {
            DateTime latestUpdateFromServer = DateTimeUtils.getDateTimeFromString(latestVoteDateTimeString);

            System.out.println("LATEST OPEMED TAB: " + latestOpenedApp);
            System.out.println("LATEST FROM SERVER: " + latestUpdateFromServer.getMillis());
            System.out.println(false);

            // Both sides are milliseconds since the epoch, and the server string is parsed as UTC.
            // For example, a saved open time of 5,000 and a server time of 6,000 give true.
            shouldNotify = latestUpdateFromServer.getMillis() > latestOpenedApp;
        }

        if (shouldNotify)
        {
            Intent intent;

            String userGuid = SharedPrefsUtils.getStringSharedPrefsDefault(contextToUse, SharedPrefsUtils.SHARED_PREF_USER_GUID, SharedPrefsUtils.SHARED_PREF_USER_GUID_DEFAULT);

            // An empty GUID, the stored default, means no user is registered, so the tap leads to
            // the start activity.
            if (!userGuid.equals(SharedPrefsUtils.SHARED_PREF_USER_GUID_DEFAULT))
            {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("open_on_tab", 1);
            }
            else
            {
                intent = new Intent(this, InitActivity.class);
            }

            // If the target activity is already in the task, the activities above it are closed
            // and it is brought to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_ONE_SHOT: the pending intent can be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Auto-cancel removes the notification when it is tapped; the sound is the device's
            // default notification tone.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_diamond)
                    .setContentTitle(contextToUse.getString(R.string.newratings))
                    .setContentText(contextToUse.getString(R.string.newratingsmessage))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setColor(this.getResources().getColor(R.color.colorAccent))
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the same id updates an existing notification from this service in
            // place.
            notificationManager.notify(CODE_FOR_NOTIFICATION, notificationBuilder.build());


        }
    }
}

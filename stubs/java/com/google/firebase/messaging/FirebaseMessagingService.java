package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service, which is not part of this project: started with
 * the MESSAGING_EVENT intent of {@link RemoteMessage#toIntent}, it hands the message to
 * {@link #onMessageReceived}. The callbacks do nothing until the app's service overrides them.
 */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && RemoteMessage.ACTION.equals(intent.getAction())) {
            RemoteMessage message = (RemoteMessage) intent.getSerializableExtra(RemoteMessage.EXTRA);
            if (message != null) {
                onMessageReceived(message);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) { }

    public void onDeletedMessages() { }

    public void onMessageSent(String msgId) { }

    public void onSendError(String msgId, Exception exception) { }
}

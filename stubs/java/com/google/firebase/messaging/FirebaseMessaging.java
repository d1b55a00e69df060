package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging, which is not part of this project: keeps the topics the
 * app is subscribed to.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Takes effect at once and returns no Task, unlike Firebase.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
        System.out.println("FirebaseMessaging topics " + topics);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        System.out.println("FirebaseMessaging topics " + topics);
    }
}

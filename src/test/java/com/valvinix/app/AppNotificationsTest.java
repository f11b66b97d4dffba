/*
 * Checks notifications through the page's JavaScript bridge. showNotification must post on an
 * existing channel, and tapping the notification must route its path into the WebView. The
 * permission report must follow the POST_NOTIFICATIONS grant.
 */
package com.valvinix.app;

import static com.valvinix.app.MainActivityTest.ORIGIN;
import static com.valvinix.app.MainActivityTest.bridge;
import static com.valvinix.app.MainActivityTest.start;
import static com.valvinix.app.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {
    @Test
    public void notificationTapOpensItsPath() throws Exception {
        ActivityController<MainActivity> controller = start(MainActivity.class, new Intent());
        MainActivity activity = controller.get();
        bridge(activity, "showNotification", "order-7", "Order ready", "Pick it up", "/orders/7");

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Looked up by its id as tag and number 0, the way show posts it.
        Notification notification = shadowOf(manager).getNotification("order-7", 0);
        assertEquals("Order ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pick it up", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel exists, so activity setup created it before anything was posted.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // Delivers the tap's saved intent to the running activity as a new intent.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(ORIGIN + "/orders/7", web(activity).getLastLoadedUrl());
    }

    @Test
    public void permissionIsAskedWhileDenied() throws Exception {
        MainActivity activity = start(MainActivity.class, new Intent()).get();
        // The permission starts ungranted here, so notifications count as disabled.
        assertEquals(Boolean.FALSE, bridge(activity, "areNotificationsEnabled"));
        bridge(activity, "requestNotificationPermission");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting the permission alone turns the report to enabled.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(Boolean.TRUE, bridge(activity, "areNotificationsEnabled"));
    }
}

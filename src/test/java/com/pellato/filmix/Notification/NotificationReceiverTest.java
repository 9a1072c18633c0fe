/*
 * Exercises the new-episode notification receiver under Robolectric. Each receiver test seeds a
 * subscribed serial through Sql.Notification.Serials and fires the receiver's broadcast with tick.
 * It then polls StubSites until the shadow NotificationManager holds what the receiver posted. The
 * alarm tests instead drive the settings switch or a FilmixMain start and check that the next
 * scheduled alarm's PendingIntent targets NotificationReceiver.
 */
package com.pellato.filmix.Notification;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.ProfileFilmix;

import net.pellato.Views.new_settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.StubSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New-episode notifications: the receiver's tick against the stub site, and the alarm that drives it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private Application app;
    /**
     * Shadow of the system NotificationManager; size and getAllNotifications read back whatever
     * the receiver posted during the test.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        StubSites.start();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Looked up on each call; getNextScheduledAlarm on it returns null when nothing is scheduled,
     * which the cancel and startup checks rely on.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Sends the alarm's broadcast, as the system does, and hands back the receiver's shadow. */
    private ShadowBroadcastReceiver tick() {
        // An explicit Intent naming NotificationReceiver, the same component the scheduled alarm's
        // PendingIntent is checked to carry.
        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        // Broadcasts are delivered on the main looper, so idling it makes onReceive run before the
        // registered receivers are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The live receiver instance is returned so a test can ask its shadow whether onReceive
        // went async and reach its PendingResult.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof NotificationReceiver) return shadowOf(w.getBroadcastReceiver());
        }
        throw new AssertionError("receiver not registered");
    }

    private static void assertReceiverAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
        // getSavedIntent recovers the Intent wrapped by the alarm's PendingIntent; only its
        // component class is compared, not the trigger time or repeat interval.
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), tick.getComponent().getClassName());
    }

    @Test
    public void tickNotifiesSubscribedSerialAndTapOpensItsProfile() throws Exception {
        // As ProfileFilmix stores it: the page path without the domain.
        Sql.Notification.Serials.set("1013", "/serials/1013-sea-wolf.html", "Морской волк", "1", "1", "2026-01-01 12:00:00", "1");
        tick();
        // The receiver's lookup finishes after tick returns, so the count is polled; one
        // subscribed serial must give exactly one notification.
        assertTrue(StubSites.waitFor(() -> notifications.size() == 1));

        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Морской волк", n.extras.getString(Notification.EXTRA_TITLE));
        // The stub lists seasons 1 (3 episodes) and 2 (2 episodes); the last is the newest.
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals("Вышла 2 серия 2 сезона", text);
        String sub = n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString();
        // Only the fixed prefix and the GMT suffix are asserted, leaving the middle of the
        // sub-text unchecked.
        assertTrue(sub, sub.startsWith("Оригинал, ") && sub.endsWith("GMT"));
        // The ticker joins title, text and sub-text with single spaces in that order, so each part
        // must already match the extras read above.
        assertEquals("Морской волк " + text + " " + sub, n.tickerText.toString());
        assertEquals(R.drawable.ic_stat_new_message, n.icon);

        // Sending the content intent stands in for a tap; the profile link is the stored path with
        // the stub's Filmix domain put in front of it.
        n.contentIntent.send();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileFilmix.class.getName(), profile.getComponent().getClassName());
        assertEquals("http://filmix.example/serials/1013-sea-wolf.html", profile.getStringExtra("u"));
    }

    @Test
    public void tickHoldsTheBroadcastUntilEveryRequestHasEnded() throws Exception {
        Sql.Notification.Serials.set("1013", "/serials/1013-sea-wolf.html", "Морской волк", "1", "1", "2026-01-01 12:00:00", "1");
        // One serial the stub knows and one it does not, so the receiver has two requests in
        // flight and only one of them yields a notification.
        Sql.Notification.Serials.set("99999", "/serials/99999-none.html", "Нет такого", "1", "1", "2026-01-01 12:00:00", "1");
        ShadowBroadcastReceiver receiver = tick();
        // wentAsync shows onReceive called goAsync, keeping the broadcast open after onReceive
        // returned.
        assertTrue(receiver.wentAsync());
        BroadcastReceiver.PendingResult broadcast = receiver.getOriginalPendingResult();
        // Once the original PendingResult's future is done, the known serial's notification must
        // already be there, so the broadcast may not end before that request has.
        assertTrue(StubSites.waitFor(() -> shadowOf(broadcast).getFuture().isDone()));
        assertEquals(1, notifications.size());
    }

    @Test
    public void unknownSerialPostsNothing() throws Exception {
        Sql.Notification.Serials.set("99999", "/serials/99999-none.html", "Нет такого", "1", "1", "2026-01-01 12:00:00", "1");
        tick();
        // Passes only if waitFor reports false, meaning no notification was posted while it
        // polled.
        assertFalse(StubSites.waitFor(() -> notifications.size() > 0));
    }

    @Test
    public void turningNotificationsOnSchedulesTheAlarmAndOffCancelsIt() {
        // setup takes the settings screen through create, start and resume so the notifications
        // switch is laid out and clickable.
        new_settings settings = Robolectric.buildActivity(new_settings.class).setup().get();
        Switch toggle = settings.findViewById(R.id.settings_notifications);
        // The first click turns notifications on and must store the flag and schedule the
        // receiver's alarm; the second click must clear both.
        toggle.performClick();
        assertTrue(Settings.NOTIFICATIONS_STATE.get(app));
        assertReceiverAlarm(alarms().getNextScheduledAlarm());

        toggle.performClick();
        assertFalse(Settings.NOTIFICATIONS_STATE.get(app));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void appStartSchedulesTheAlarmWhileNotificationsAreOn() {
        Robolectric.buildActivity(FilmixMain.class).setup();
        // Before the setting is turned on, starting the main screen leaves no alarm scheduled.
        assertNull(alarms().getNextScheduledAlarm());

        Settings.NOTIFICATIONS_STATE.set(app, true);
        // A second FilmixMain start, after the flag is stored, must schedule the receiver's alarm.
        Robolectric.buildActivity(FilmixMain.class).setup();
        assertReceiverAlarm(alarms().getNextScheduledAlarm());
    }
}

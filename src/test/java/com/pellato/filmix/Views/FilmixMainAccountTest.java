/*
 * Drives login, the account screen, the notification badge and the notifications list from
 * FilmixMain's toolbar menu against StubSites. Tests either log in through the dialog that
 * openLogin fills, or store cookies with storeUser and then start the main screen. Outcomes are
 * polled through StubSites.waitFor. Native graphics mode lets CountDrawable render into real
 * bitmaps, so the badge is compared by pixels against a badge drawn with a known count.
 */
package com.pellato.filmix.Views;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Views.Sync.Notifications;
import com.pellato.filmix.Widgets.CountDrawable;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.StubSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, account, the notification badge and the notifications screen, from the main screen's menu
 * against the stub site. The stub keeps read marks for the whole run, so the badge test (3 unread)
 * runs before the tests that open the notifications screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilmixMainAccountTest {
    /**
     * Kept so the badge test can take the same main screen through pause, stop, restart and
     * resume.
     */
    private ActivityController<FilmixMain> controller;
    private FilmixMain main;

    @Before
    public void setUp() throws Exception {
        StubSites.start();
    }

    private void startMain() {
        controller = Robolectric.buildActivity(FilmixMain.class).setup();
        main = controller.get();
    }

    /**
     * Writes the three cookie parts, the name and the user flag straight into Settings, so a test
     * starts logged in without any request.
     */
    private void storeUser() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        Settings.USER_LOGIN.set(c, "dle_user_id=7");
        Settings.USER_PASS.set(c, "dle_password=5cb15455f04cdb8611a4f913bd018eea");
        Settings.USER_HASH.set(c, "dle_hash=h7a1b2c3");
        Settings.USER_NAME.set(c, "tester");
        Settings.HAS_USER.set(c, true);
    }

    private MenuItem item(int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Fills the login dialog's custom view and presses the positive button; the caller polls for
     * the outcome.
     */
    private MaterialDialog openLogin(String login, String pass) {
        shadowOf(main).clickMenuItem(R.id.filmix_login);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.d_login)).setText(login);
        ((EditText) dialog.getCustomView().findViewById(R.id.d_pass)).setText(pass);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /**
     * Depth-first search of the view tree for a shown TextView with exactly this text; snackbar
     * uses it to find a message anywhere in the window.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private boolean snackbar(int text) {
        return shows(main.getWindow().getDecorView(), main.getString(text));
    }

    /** The badge layer of the notification icon drawn on a 48 px bitmap, or null when it is no badge. */
    private Bitmap badge() {
        // The notification icon is a LayerDrawable; its count layer is looked up by id and drawn
        // only when it is a CountDrawable.
        Drawable layer = ((LayerDrawable) item(R.id.ic_notification).getIcon()).findDrawableByLayerId(R.id.ic_group_count);
        return layer instanceof CountDrawable ? draw(layer) : null;
    }

    private static Bitmap draw(Drawable drawable) {
        // Actual and expected badges are drawn the same way, on a 48 by 48 ARGB_8888 bitmap, so
        // sameAs compares like with like.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** What a badge with this count draws. */
    private Bitmap badgeOf(String count) {
        // A standalone CountDrawable given a known count, to compare against what the menu icon
        // draws.
        CountDrawable drawable = new CountDrawable(main);
        drawable.setCount(count);
        return draw(drawable);
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.notification_row_title)).getText().toString();
    }

    @Test
    public void goodLoginStoresCookiesAndShowsUserInMenu() throws Exception {
        startMain();
        openLogin("tester", "secret42");
        assertTrue(StubSites.waitFor(() -> Settings.HAS_USER.get(main)));
        assertEquals(main.getString(R.string.auth_success), ShadowToast.getTextOfLatestToast());
        // The cookie string joins login, password and hash parts with a semicolon and a space, in
        // that order.
        assertEquals("dle_user_id=7; dle_password=5cb15455f04cdb8611a4f913bd018eea; dle_hash=h7a1b2c3", Auth.GetCookies(main));
        assertTrue(Auth.SYNC_STATE(main));
        // The menu title and the notification icon change after login, so they are polled as well.
        assertTrue(StubSites.waitFor(() -> "tester".contentEquals(item(R.id.filmix_login).getTitle())
                && item(R.id.ic_notification).isVisible()));
    }

    @Test
    public void wrongPasswordShowsAuthError() throws Exception {
        startMain();
        openLogin("tester", "wrong-password");
        assertTrue(StubSites.waitFor(() -> snackbar(R.string.auth_error)));
        assertFalse(Settings.HAS_USER.get(main));
        // A failed login stores no hash, so USER_HASH reads as an empty string.
        assertEquals("", Settings.USER_HASH.get(main));
    }

    @Test
    public void tooShortLoginSendsNoRequest() throws Exception {
        startMain();
        openLogin("ab", "secret42");
        // A two-letter login is rejected with a snackbar instead of being sent.
        assertTrue(StubSites.waitFor(() -> snackbar(R.string.r_login_error_1)));
        // No MaterialDialog shown during the test may carry the authenticating text, so no login
        // request was started.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView content = d instanceof MaterialDialog ? ((MaterialDialog) d).getContentView() : null;
            assertFalse(content != null && main.getString(R.string.authenticating).contentEquals(content.getText()));
        }
        assertFalse(Settings.HAS_USER.get(main));
    }

    @Test
    public void registrationOpensSitePageInBrowser() throws Exception {
        startMain();
        shadowOf(main).clickMenuItem(R.id.filmix_login);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://filmix.example/register", intent.getDataString());
    }

    @Test
    public void logoutFromAccount() throws Exception {
        storeUser();
        startMain();
        // With a user stored, the same menu item opens Account instead of the login dialog.
        shadowOf(main).clickMenuItem(R.id.filmix_login);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Account.class.getName(), intent.getComponent().getClassName());
        Account account = Robolectric.buildActivity(Account.class, intent).setup().get();
        assertEquals("tester", ((TextView) account.findViewById(R.id.account_user_name)).getText().toString());
        account.findViewById(R.id.account_logout).performClick();
        // Logout finishes the Account screen and clears both HAS_USER and the stored hash.
        assertTrue(account.isFinishing());
        assertFalse(Settings.HAS_USER.get(account));
        assertEquals("", Settings.USER_HASH.get(account));
    }

    @Test
    public void n1_badgeShowsUnreadCount_andSetReadClearsIt() throws Exception {
        storeUser();
        startMain();
        Bitmap three = badgeOf("3");
        // If counts 3 and 0 drew the same pixels, matching the 3 badge below would prove nothing.
        assertFalse(three.sameAs(badgeOf("0")));
        // Polls until the menu exists and its badge draws like count 3.
        assertTrue(StubSites.waitFor(() -> item(R.id.ic_notification) != null && three.sameAs(badge())));
        shadowOf(main).clickMenuItem(R.id.ic_notification);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Notifications screen = Robolectric.buildActivity(Notifications.class, intent).setup().get();
        // The screen's read-marking is observed through the set_read log tag rather than through
        // the UI.
        assertTrue(StubSites.waitFor(() -> !ShadowLog.getLogsForTag("set_read").isEmpty()));
        // The 3 unread notifications, newest first, carry the star.
        ListView list = (ListView) screen.findViewById(R.id.notifications_list_view);
        // Row 2 is the last of the three starred rows and row 3 the first unstarred one.
        assertTrue(title(list, 2).startsWith("* "));
        assertFalse(title(list, 3).startsWith("* "));
        // The main screen is taken through a full lifecycle cycle; afterwards its badge must match
        // a fully transparent bitmap, drawing nothing once the rows are read.
        controller.pause().stop().restart().start().resume();
        Bitmap empty = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        assertTrue(StubSites.waitFor(() -> empty.sameAs(badge())));
    }

    @Test
    public void n2_notificationsListPagesAndOpensFilm() throws Exception {
        storeUser();
        startMain();
        shadowOf(main).clickMenuItem(R.id.ic_notification);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Notifications.class.getName(), intent.getComponent().getClassName());
        Notifications screen = Robolectric.buildActivity(Notifications.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.notifications_list_view);
        // The first page holds 10 rows; selecting row 9, the last, loads the next page and brings
        // the total to 13.
        assertTrue(StubSites.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10));
        list.setSelection(9);
        assertTrue(StubSites.waitFor(() -> list.getAdapter().getCount() == 13));
        // With the second page loaded, the loading view is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.notifications_loading).getVisibility());
        assertTrue(title(list, 0).endsWith("Вышла 2 серия 1 сезона «Дракон и принцесса»"));
        assertTrue(title(list, 2).endsWith("Игорь оценил ваш комментарий «Жду продолжения» к «Морской волк»"));
        View row = list.getAdapter().getView(0, null, list);
        // The row date is shown as the day, the month's name and the year.
        assertEquals("20 апреля 2019", ((TextView) row.findViewById(R.id.notification_row_date)).getText().toString());
        // Tapping row 0 opens ProfileFilmix with the link of the film that row refers to.
        list.performItemClick(row, 0, 0);
        Intent film = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileFilmix.class.getName(), film.getComponent().getClassName());
        assertEquals("http://filmix.example/tv/1024-dragon-and-princess.html", film.getStringExtra("u"));
    }
}

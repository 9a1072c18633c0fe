/*
 * Helpers that drive a screen the way a user would, running the looper through StubSites.waitFor:
 * pick a list-dialog item by text, click a row once a fresh adapter has loaded, and take the
 * activity the screen started. click keeps the last adapter it used in a static field, so
 * successive clicks in one list each wait for the list to get a new adapter.
 */
package ru.talrolor.kino.hd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test steps shared by the source screens: dialog picks, list clicks, the player intent. */
public class PlayFlow {

    static MaterialDialog showing(String item) {
        // Scans shown dialogs from the newest back and returns the first open MaterialDialog whose
        // items include one containing the text, or null.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getItems() != null) {
                for (CharSequence s : ((MaterialDialog) d).getItems()) if (s.toString().contains(item)) return (MaterialDialog) d;
            }
        }
        return null;
    }

    /** Waits for a list dialog offering an item containing text and picks that item. */
    public static void pick(String text) throws Exception {
        assertTrue("no dialog offering " + text, StubSites.waitFor(() -> showing(text) != null));
        MaterialDialog d = showing(text);
        for (int i = 0; i < d.getItems().size(); i++) {
            if (d.getItems().get(i).toString().contains(text)) {
                // Selects the first matching item the way the dialog's own item callback is
                // invoked, passing a new View as the clicked row.
                d.onItemSelected(d, new View(d.getContext()), i, d.getItems().get(i), false);
                return;
            }
        }
    }

    private static Object clicked;

    /** Waits for a list adapter not clicked before holding count rows, and clicks row pos. */
    public static void click(ListView list, int count, int pos) throws Exception {
        assertTrue(StubSites.waitFor(() -> list.getAdapter() != null && list.getAdapter() != clicked
                && list.getAdapter().getCount() == count));
        // Remembering this adapter makes the next click wait until the list is given a different
        // one. With an equal row count, an unchanged adapter would otherwise be clicked again.
        clicked = list.getAdapter();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** Waits for the next activity the screen starts. */
    public static Intent started(Activity activity) throws Exception {
        assertTrue("nothing started", StubSites.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // peek only waits; get then removes the intent, so a second call waits for a later start.
        return shadowOf(activity).getNextStartedActivity();
    }
}

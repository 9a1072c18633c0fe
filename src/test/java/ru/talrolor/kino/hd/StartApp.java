/*
 * Launches FilmixMain against the stub server, waits for the main list and its posters, then
 * renders the screen as text and as an image. The text holds the activity title, the selected item
 * of each spinner in the toolbar, and one numbered line per list row with its title and info. It
 * is printed, and written to a file if the image cannot be made.
 */
package ru.talrolor.kino.hd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellato.filmix.Views.FilmixMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app: FilmixMain against the stub sites, prints what the screen shows and saves a
 * screenshot to filmix-main.png (or a text dump to filmix-main.txt) in the build folder.
 * Not a test of its own: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubSites.start();
        FilmixMain activity = Robolectric.buildActivity(FilmixMain.class).setup().get();
        ListView list = activity.findViewById(R.id.new_main_items_list);
        StubSites.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // After the list fills, the looper keeps running for two more seconds so poster loads can
        // land; waitFor with an always-true condition runs the looper once and returns.
        long end = System.currentTimeMillis() + 2000; // posters
        while (System.currentTimeMillis() < end) StubSites.waitFor(() -> true);

        StringBuilder screen = new StringBuilder();
        screen.append(activity.getTitle());
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Only direct children of the toolbar are scanned, so a spinner nested deeper is not
            // listed.
            if (toolbar.getChildAt(i) instanceof Spinner) screen.append(" — ").append(((Spinner) toolbar.getChildAt(i)).getSelectedItem());
        }
        screen.append('\n');
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Rows are built fresh from the adapter rather than read from the screen, so rows
            // scrolled out of view are listed too; row index 0 is printed as 1.
            screen.append(i + 1).append(". ").append(((TextView) row.findViewById(R.id.main_item_title)).getText())
                    .append(" (").append(((TextView) row.findViewById(R.id.main_item_info)).getText()).append(")\n");
        }
        System.out.print(screen);

        // Output files go next to the keystore, by default into the folder holding
        // target/stub.jks.
        File dir = new File(System.getProperty("stub.keystore", "target/stub.jks")).getParentFile(); // the build folder
        View root = activity.getWindow().getDecorView();
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, "filmix-main.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        } catch (Throwable e) {
            File txt = new File(dir, "filmix-main.txt");
            try (PrintWriter out = new PrintWriter(txt, "UTF-8")) {
                out.print(screen);
            }
            System.out.println("no screenshot (" + e + "), text dump: " + txt);
        }
    }
}

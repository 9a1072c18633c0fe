/*
 * Downloads a url straight into a named file in the public Downloads folder with Ion. A toast
 * reports either success with the saved path or failure. The call returns at once, and the toast
 * comes from the callback when the transfer ends.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;

/**
 * Saves a .torrent file into the public Downloads folder.
 */
public class Download {

    public static void Torrent(String url, final Activity activity, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the folder if it is missing. If it cannot be created, the write fails later and
        // the failure toast is shown.
        dir.mkdirs();
        Ion.with(activity)
                .load(url)
                .write(new File(dir, fileName))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (e == null) {
                            // file is only read when e is null, that is, after a finished write.
                            Toast.makeText(activity, "Сохранено: " + file.getPath(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Не удалось скачать торрент", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}

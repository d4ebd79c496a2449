/*
 * Downloads an APK and passes it to the system installer. startUpdate runs download on a new
 * thread, which writes the body into the cache's updates directory, then returns to the main
 * thread for install, which shares the file as a FileProvider content URI. Any download failure
 * ends in a toast instead.
 */
package updater;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the app's new APK and hands it to the system installer. The file goes to the app's
 * cache (updates/), shared with the installer through the FileProvider "<package>.fileprovider".
 */
public class AppUpdater {
    private final Activity activity;
    private final String appName;

    public AppUpdater(Activity activity, String appName) {
        this.activity = activity;
        this.appName = appName;
    }

    public void startUpdate(String apkUrl) {
        Toast.makeText(activity, "Downloading " + appName + " update...", Toast.LENGTH_SHORT).show();
        // Network and file writes stay off the main thread; only the toasts and the install step
        // go back to it through runOnUiThread.
        new Thread(() -> {
            try {
                File apk = download(apkUrl);
                activity.runOnUiThread(() -> install(apk));
            } catch (Exception e) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "The update could not be downloaded", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private File download(String apkUrl) throws Exception {
        File dir = new File(activity.getCacheDir(), "updates");
        // mkdirs is only tried when the directory is missing; if that fails, nothing can be
        // written.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Exception("Cannot create " + dir);
        }
        // Spaces are dropped from the name, so "My App" gives MyApp.apk; FileOutputStream
        // truncates, so each update overwrites the last file.
        File apk = new File(dir, appName.replace(" ", "") + ".apk");
        Request request = new Request.Builder().url(apkUrl).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A non-2xx answer throws, and startUpdate's catch shows the failure toast.
            if (!response.isSuccessful() || response.body() == null) {
                throw new Exception("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end of the stream, and only the bytes actually read are
                // written.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
        return apk;
    }

    private void install(File apk) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI it could not open
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}

/*
 * Downloads each given URL on a background thread and saves it under the root directory, at the
 * part of the URL after "Assets/". It then reports one status on the main thread. A failed file is
 * deleted and turns the whole run into ERROR, but the remaining URLs are still fetched. The static
 * copy helper also writes bundled assets for ConfAssetManager.
 */
package pl.ixtano.event;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// pobiera pliki .../Assets/a/b.png do rootDir/a/b.png
public class DownloadTask extends AsyncTask<String, Void, ITaskCompleted.Status> {
    private static final String TAG = DownloadTask.class.getSimpleName();

    private final String mRootDir;
    private final ITaskCompleted mOnCompleted;

    public DownloadTask(String rootDir, ITaskCompleted onCompleted) {
        mRootDir = rootDir;
        mOnCompleted = onCompleted;
    }

    @Override
    protected ITaskCompleted.Status doInBackground(String... urls) {
        ITaskCompleted.Status status = ITaskCompleted.Status.SUCCESS;
        for (String url : urls) {
            // The offset 7 is the length of "Assets/", so .../Assets/a/b.png maps to
            // rootDir/a/b.png.
            File f = new File(mRootDir, url.substring(url.indexOf("Assets/") + 7));
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                // Any response other than 200 becomes an IOException, so it goes through the same
                // delete-and-ERROR path.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode());
                copy(c.getInputStream(), f);
            } catch (IOException e) {
                Log.e(TAG, "download failed: " + url, e);
                f.delete();
                status = ITaskCompleted.Status.ERROR;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return status;
    }

    @Override
    protected void onPostExecute(ITaskCompleted.Status status) {
        mOnCompleted.onTaskCompleted(status);
    }

    // zapisuje strumień do pliku (zamyka strumień)
    static void copy(InputStream in, File f) throws IOException {
        // Missing parent directories are created first. The try-with-resources closes both the
        // given input stream and the output file, even on failure.
        f.getParentFile().mkdirs();
        try (InputStream is = in; OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; )
                out.write(buf, 0, n);
        }
    }
}

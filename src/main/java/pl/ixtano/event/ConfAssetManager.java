/*
 * Copies the bundled event data from the assets folder named by the event code into a folder of
 * the same name under the files directory. initialize skips the copy when that folder already
 * exists. setEventCode switches the code and calls initialize again. On a failed copy the partly
 * written folder is deleted, so the next call tries again.
 */
package pl.ixtano.event;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import pl.ixtano.util.IO;

// przy pierwszym starcie kopiuje dane wydarzenia z assets/<code> do <filesDir>/<code>
public class ConfAssetManager {
    private static final String TAG = ConfAssetManager.class.getSimpleName();

    private final Context mContext;
    private final String mFilesDir;
    private String mEventCode;

    public ConfAssetManager(Context context, String filesDir, String eventCode) {
        mContext = context;
        mFilesDir = filesDir;
        mEventCode = eventCode;
    }

    public void initialize() {
        File root = new File(mFilesDir, mEventCode);
        if (root.exists())
            return;
        try {
            copy(mEventCode, root);
        } catch (IOException e) {
            Log.e(TAG, "no bundled data for " + mEventCode, e);
            IO.delete(root);
        }
    }

    public void setEventCode(String eventCode) {
        mEventCode = eventCode;
        initialize();
    }

    /**
     * Walks the asset tree recursively. An entry that lists no children is treated as a file and
     * streamed to the matching path through DownloadTask.copy.
     */
    private void copy(String asset, File target) throws IOException {
        String[] children = mContext.getAssets().list(asset);
        if (children == null || children.length == 0)
            DownloadTask.copy(mContext.getAssets().open(asset), target);
        else
            for (String child : children)
                copy(asset + "/" + child, new File(target, child));
    }
}

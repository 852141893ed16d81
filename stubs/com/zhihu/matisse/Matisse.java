// Stand-in for the Matisse media picker (com.zhihu.matisse.Matisse), which no registry serves.
// Only what the app calls: from(Activity).choose(Set<MimeType>) with the SelectionCreator options
// and forResult(int); obtainResult(Intent) and obtainPathResult(Intent).
// The picking is handed to the system's document picker (ACTION_GET_CONTENT for the chosen MIME
// types, several at once when maxSelectable > 1). Options that only shape Matisse's own screen
// (capture, countable, restrictOrientation, thumbnailScale, imageEngine) are taken and have no
// effect there: the system picker offers no camera entry.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    private static final String TAG = "Matisse";

    // Application context of the last picker started: obtainPathResult needs a ContentResolver
    // and the cache dir, but its callers pass only the result Intent.
    private static Context sContext;
    // maxSelectable of the last picker started; the system picker cannot bound the count itself.
    private static int sMaxSelectable = 1;

    private final Activity mActivity;

    private Matisse(Activity activity) {
        mActivity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    /**
     * The Uris picked: the result's ClipData when several came back, else its data Uri;
     * at most maxSelectable of them.
     */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        while (uris.size() > sMaxSelectable) {
            uris.remove(uris.size() - 1);
        }
        return uris;
    }

    /**
     * File paths of the picked Uris: a file: Uri's path; for a content: Uri its MediaStore DATA
     * column when that file can be read, else a copy in the cache dir. A Uri that cannot be read
     * is left out.
     */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        List<Uri> uris = obtainResult(data);
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                paths.add(uri.getPath());
            } else if (sContext != null) {
                try {
                    paths.add(contentPath(uri, i));
                } catch (Exception e) {
                    Log.e(TAG, "cannot read " + uri, e);
                }
            }
        }
        return paths;
    }

    private static String contentPath(Uri uri, int index) throws IOException {
        ContentResolver resolver = sContext.getContentResolver();
        String name = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataColumn >= 0) {
                    String path = cursor.getString(dataColumn);
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameColumn >= 0) {
                    name = cursor.getString(nameColumn);
                }
            }
        } catch (RuntimeException e) {
            // A provider that refuses the query is still read through openInputStream below.
            Log.w(TAG, "query " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment() == null ? "file" : uri.getLastPathSegment();
        }
        // One folder per position keeps two picked files of the same name apart.
        File dir = new File(sContext.getCacheDir(), "matisse/" + index);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File copy = new File(dir, name.replace('/', '_'));
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return copy.getAbsolutePath();
    }

    /**
     * The picker's options; forResult starts the system's document picker with them.
     */
    public static final class SelectionCreator {

        private final Matisse mMatisse;
        private final Set<MimeType> mMimeTypes;
        private int mMaxSelectable = 1;

        SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
            mMatisse = matisse;
            mMimeTypes = mimeTypes;
        }

        public SelectionCreator capture(boolean enable) {
            return this;
        }

        public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
            return this;
        }

        public SelectionCreator countable(boolean countable) {
            return this;
        }

        public SelectionCreator maxSelectable(int maxSelectable) {
            mMaxSelectable = maxSelectable;
            return this;
        }

        public SelectionCreator restrictOrientation(int orientation) {
            return this;
        }

        public SelectionCreator thumbnailScale(float scale) {
            return this;
        }

        public SelectionCreator imageEngine(GlideEngine imageEngine) {
            return this;
        }

        public void forResult(int requestCode) {
            Activity activity = mMatisse.mActivity;
            String[] types = new String[mMimeTypes.size()];
            boolean images = true;
            boolean videos = true;
            int i = 0;
            for (MimeType mimeType : mMimeTypes) {
                String type = mimeType.toString();
                types[i++] = type;
                images &= type.startsWith("image/");
                videos &= type.startsWith("video/");
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(images ? "image/*" : videos ? "video/*" : "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            if (mMaxSelectable > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            sContext = activity.getApplicationContext();
            sMaxSelectable = mMaxSelectable;
            activity.startActivityForResult(intent, requestCode);
        }
    }
}

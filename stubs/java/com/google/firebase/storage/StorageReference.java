/*
 * Replacement for com.google.firebase.storage.StorageReference (not served for the support
 * library): a path in the store, kept as the file of that path under the app's files folder
 * (FirebaseApp's context). Its download URL is that file's file:// Uri, which Glide and Picasso load.
 */
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private static final String TAG = "StorageReference";
    /** Slash-separated, without leading or trailing slashes; empty at the root. */
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The reference at pathString (which may hold slashes) below this one. */
    public StorageReference child(String pathString) {
        StringBuilder builder = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (builder.length() > 0) builder.append('/');
            builder.append(part);
        }
        return new StorageReference(builder.toString());
    }

    /**
     * Copies the content at uri to this reference's file. The task fails with the IOException when
     * the content cannot be read or written.
     */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try (InputStream in = open(uri); OutputStream out = new FileOutputStream(prepareFile())) {
            byte[] buffer = new byte[8192];
            long total = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
            }
            Log.d(TAG, "putFile: " + uri + " stored as " + path + " (" + total + " bytes)");
            source.setResult(new UploadTask.TaskSnapshot(this));
        } catch (IOException e) {
            Log.e(TAG, "putFile: " + uri + " not stored as " + path, e);
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /** The stored file's file:// Uri; fails when nothing was stored at this path. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        return new File(context.getFilesDir(), path);
    }

    private File prepareFile() throws IOException {
        File file = file();
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot make folder " + parent);
        }
        return file;
    }

    private static InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        Context context = FirebaseApp.getInstance().getApplicationContext();
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException(uri.toString());
        return in;
    }
}

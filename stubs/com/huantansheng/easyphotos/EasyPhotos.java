/*
 * Stand-in for EasyPhotos (com.huantansheng.easyphotos), which no registry here serves: only the calls the
 * app makes. The camera is Android's (MediaStore.ACTION_IMAGE_CAPTURE into a file shared through the given
 * FileProvider authority) and the album is Android's picker, whose image is copied into a file; either way
 * the callback gets a Photo with that file's path, and a cancel gives onCancel.
 */
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class EasyPhotos {
    public static Builder createCamera(Activity activity, boolean useSystemCamera) {
        return new Builder(activity, true);
    }

    /**
     * The camera, width and engine arguments are ignored: a system picker opens instead of
     * EasyPhotos's own album screen, which loads its thumbnails through the ImageEngine.
     */
    public static Builder createAlbum(Activity activity, boolean isShowCamera, boolean useWidth, ImageEngine imageEngine) {
        return new Builder(activity, false);
    }

    public static class Builder {
        private final ComponentActivity activity;
        private final boolean camera;
        private String authority;

        Builder(Activity activity, boolean camera) {
            this.activity = (ComponentActivity) activity;
            this.camera = camera;
        }

        public Builder setFileProviderAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        /**
         * This and setCleanMenu only return the builder, whereas in EasyPhotos they set menu
         * options of its album.
         */
        public Builder setPuzzleMenu(boolean show) {
            return this;
        }

        public Builder setCleanMenu(boolean show) {
            return this;
        }

        public void start(SelectCallback callback) {
            File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
            if (camera) {
                launch(new ActivityResultContracts.TakePicture(), FileProvider.getUriForFile(activity, authority, file),
                        taken -> answer(callback, taken ? file : null));
            } else {
                launch(new ActivityResultContracts.GetContent(), "image/*", uri -> answer(callback, uri == null ? null : copy(uri, file)));
            }
        }

        private <I, O> void launch(ActivityResultContract<I, O> contract, I input, ActivityResultCallback<O> callback) {
            ActivityResultLauncher<I>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = activity.getActivityResultRegistry().register("EasyPhotos#" + UUID.randomUUID(), contract, result -> {
                launcher[0].unregister();
                callback.onActivityResult(result);
            });
            launcher[0].launch(input);
        }

        private File copy(Uri uri, File file) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return file;
            } catch (IOException e) {
                return null;
            }
        }

        private static void answer(SelectCallback callback, File file) {
            if (file == null || !file.isFile()) {
                callback.onCancel();
                return;
            }
            ArrayList<Photo> photos = new ArrayList<>();
            photos.add(new Photo(file.getAbsolutePath()));
            // Always false here, while EasyPhotos passes whether the user chose original images.
            callback.onResult(photos, false);
        }
    }
}

/*
 * Stand-in for CompressHelper (com.nanchen.compresshelper), which no registry here serves: only the calls
 * the app makes. Scales an image down to fit the maximum size and writes it in the given format.
 */
package com.nanchen.compresshelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class CompressHelper {
    private final Builder mBuilder;

    private CompressHelper(Builder builder) {
        mBuilder = builder;
    }

    public File compressToFile(File file) {
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
        float scale = Math.min(1f, Math.min(mBuilder.maxWidth / source.getWidth(), mBuilder.maxHeight / source.getHeight()));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        String extension = mBuilder.format == Bitmap.CompressFormat.JPEG ? "jpg" : mBuilder.format.name().toLowerCase();
        File out = new File(mBuilder.destinationDirectoryPath, mBuilder.fileName + "." + extension);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(mBuilder.format, 80, stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    public static class Builder {
        private float maxWidth;
        private float maxHeight;
        private String fileName;
        private Bitmap.CompressFormat format;
        private String destinationDirectoryPath;

        /**
         * The context is ignored and no field gets a default, unlike CompressHelper, whose Builder
         * starts with a maximum size, format, quality and cache folder; here an unset size gives a
         * 1-by-1 image and an unset format throws.
         */
        public Builder(Context context) {
        }

        public Builder setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(float maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public Builder setDestinationDirectoryPath(String path) {
            this.destinationDirectoryPath = path;
            return this;
        }

        public CompressHelper build() {
            return new CompressHelper(this);
        }
    }
}

/*
 * Decodes a base64 image, with or without a data-URL header, into a new randomly named file in the
 * shared file directory and returns that file.
 */
package com.kt.mobile.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class ImageUtil {

    /**
     * base64图片(可带data:image/xxx;base64,前缀)保存到FILE_PATH
     */
    public static File convertString64ToImage(String base64) {
        String type = "png";
        int comma = base64.indexOf(',');
        if (comma >= 0) {
            String head = base64.substring(0, comma);
            if (head.startsWith("data:image/")) {
                // Example: header "data:image/jpeg;base64" gives type "jpeg". Text with no comma
                // keeps "png" and is decoded whole.
                type = head.substring("data:image/".length(), head.indexOf(';'));
            }
            base64 = base64.substring(comma + 1);
        }
        File file = new File(Constant.FILE_PATH + SystemUtil.getRandomStr() + "." + type);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException e) {
            // Write failures surface as an unchecked exception, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return file;
    }
}

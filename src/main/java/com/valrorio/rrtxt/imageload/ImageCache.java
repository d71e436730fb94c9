/*
 * Keeps images in two tiers, both keyed by the MD5 of the image URL: a process-wide map of decoded
 * drawables, and files on external storage. saveImage copies a stream into the file for a URL and
 * returns that file's path. getDrawable checks the map first, then falls back to a file younger
 * than ten days, decoding it and adding it to the map. addDrawable stores its key exactly as
 * given, so getDrawable only finds the entry if callers pass the URL's MD5.
 */
package com.valrorio.rrtxt.imageload;

import android.graphics.drawable.BitmapDrawable;

import com.valrorio.rrtxt.utils.OtherUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ImageCache {

    /**
     * Static, so every caller in the process shares it; the only removal is in getDrawable, when
     * an entry's bitmap is null.
     */
    private static HashMap<String, BitmapDrawable> mImageMap = new HashMap<>();
    // 缓存图片过期时间（毫秒，10天）
    private static final long EXPIRATION = 1000 * 60 * 60 * 24 * 10;

    /**
     * 保存图片文件到SD卡
     * 
     * @param fin
     * @return
     */
    public static String saveImage(InputStream fin, String url) {
        String result = null;
        if (OtherUtils.existSD()) {
            File imgDir = new File(OtherUtils.getImgSavePath());
            if (!imgDir.exists() || !imgDir.isDirectory()) {
                imgDir.mkdirs();
            }
            // The file name is the URL's MD5, the same name getDrawable builds, so a saved image
            // is found again by its URL.
            File imageFile = new File(imgDir + File.separator + OtherUtils.md5_code(url));
            // Removing the earlier copy lets the new stream replace it and restarts the expiry
            // window through a fresh modification time.
            if (imageFile.exists()) {
                imageFile.delete();
            }
            // If the delete failed, the copy is skipped, but the old file's path is still returned
            // below.
            if (!imageFile.exists()) {
                OutputStream out = null;
                try {
                    imageFile.createNewFile();
                    BufferedInputStream bin = new BufferedInputStream(fin);
                    out = new BufferedOutputStream(new FileOutputStream(imageFile), 1024 * 50);
                    int len = 0;
                    byte[] b = new byte[1024 * 50];
                    while ((len = bin.read(b)) > 0) {
                        out.write(b, 0, len);
                    }
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed write returns null instead of the path.
                    return result;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            result = imageFile.getAbsolutePath();
        }

        return result;
    }

    /**
     * 缓存图片对象
     * 
     * @param key
     * @param bd
     */
    public static void addDrawable(String key, BitmapDrawable bd) {
        if (bd != null && bd.getBitmap() != null) {
            mImageMap.put(key, bd);
        }
    }

    /**
     * 获取指定URL的图片对象
     * 
     * @param url 图片URL
     * @return
     */
    public static BitmapDrawable getDrawable(String url) {
        // On a memory hit whose bitmap is gone, the entry is dropped and the lookup falls through
        // to the file.
        BitmapDrawable result = mImageMap.get(OtherUtils.md5_code(url));
        if (result != null) {
            if (result.getBitmap() != null) return result;
            else {
                mImageMap.remove(OtherUtils.md5_code(url));
                result = null;
            }
        }
        if (OtherUtils.existSD()) {
            FileInputStream fin = null;
            File imgDir = new File(OtherUtils.getImgSavePath());
            if (imgDir.exists() && imgDir.isDirectory()) {
                File imgFile = new File(imgDir + File.separator + OtherUtils.md5_code(url));
                // Files at or past EXPIRATION are ignored; a file modified eleven days ago gives
                // 950,400,000, which is not below 864,000,000.
                if (imgFile.exists() && System.currentTimeMillis() - imgFile.lastModified() < EXPIRATION) {
                    try {
                        fin = new FileInputStream(imgFile);
                        result = new BitmapDrawable(fin);
                        try {
                            // A BitmapDrawable built from an undecodable stream has no bitmap, so
                            // getWidth throws here; the unreadable file is then deleted and null
                            // is returned.
                            result.getBitmap().getWidth();
                        } catch (NullPointerException ex) {
                            result = null;
                            imgFile.delete();
                        }
                        // Successful decodes are cached under the MD5 key, so the next call is
                        // served from memory.
                        if (result != null) addDrawable(OtherUtils.md5_code(url), result);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        result = null;
                    } finally {
                        if (fin != null) {
                            try {
                                fin.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
}

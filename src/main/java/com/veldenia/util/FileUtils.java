package com.veldenia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;

/**
 * File helpers of the data logging: listing, copying with transformations, unzipping and image
 * compression.
 */
public class FileUtils {

    /** Number of leading bytes that {@link #getFileHeader(File)} reads. */
    public static final int HEADER_LENGTH = 4;

    public static final int COMPRESS_QUALITY = 90;

    /**
     * Handles one file of a copy, or declines it.
     */
    public interface FileTransformer {
        /**
         * @return true when it wrote fileFrom's content to fileTo (in its own form), false to
         * leave the file to a plain copy
         */
        boolean transform(File fileFrom, File fileTo) throws IOException;
    }

    /**
     * @return every file (not folder) under dir, sorted by path
     */
    public static LinkedList<File> getSortedFiles(File dir) {
        LinkedList<File> files = new LinkedList<>(org.apache.commons.io.FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE));
        files.sort(null);
        return files;
    }

    /**
     * @return file's path relative to base, with '/' separators
     */
    public static String relativize(File base, File file) {
        return base.toURI().relativize(file.toURI()).getPath();
    }

    /**
     * Deletes a folder with its contents, or a file.
     */
    public static boolean deleteDirectory(File dir) {
        return org.apache.commons.io.FileUtils.deleteQuietly(dir);
    }

    /**
     * Copies (or moves) a file or folder to the path "to".
     */
    public static void copyPath(File from, File to, boolean move) throws IOException {
        if (from.isDirectory()) {
            if (move)
                org.apache.commons.io.FileUtils.moveDirectory(from, to);
            else
                org.apache.commons.io.FileUtils.copyDirectory(from, to);
        } else {
            if (move)
                org.apache.commons.io.FileUtils.moveFile(from, to);
            else
                org.apache.commons.io.FileUtils.copyFile(from, to);
        }
    }

    /**
     * Copies a file or folder to the path "to"; each file goes to the first transformer that
     * handles it, or is copied as is when none does.
     */
    public static void copyPathWithTransformations(File from, File to, FileTransformer[] transformers) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            if (children == null)
                throw new IOException("can't list " + from);
            for (File child : children)
                copyPathWithTransformations(child, new File(to, child.getName()), transformers);
            return;
        }
        to.getParentFile().mkdirs();
        for (FileTransformer transformer : transformers) {
            if (transformer.transform(from, to))
                return;
        }
        org.apache.commons.io.FileUtils.copyFile(from, to);
    }

    /**
     * @return the first {@link #HEADER_LENGTH} bytes of the file (fewer when it is shorter)
     */
    public static byte[] getFileHeader(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] header = new byte[HEADER_LENGTH];
            int n = IOUtils.read(in, header);
            return Arrays.copyOf(header, n);
        }
    }

    public static void unzipToFolder(File zipFile, File folder) throws IOException {
        try (InputStream in = new FileInputStream(zipFile)) {
            unzipToFolder(in, folder);
        }
    }

    /**
     * Unpacks a zip stream into folder.
     */
    public static void unzipToFolder(InputStream zipStream, File folder) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    IOUtils.copy(zip, out);
                }
            }
        }
    }

    /**
     * @return the file extension, with its dot, of images in the format
     */
    public static String compressFormatToExtension(Bitmap.CompressFormat format) {
        switch (format) {
            case JPEG:
                return ".jpg";
            case PNG:
                return ".png";
            default:
                return ".webp";
        }
    }

    /**
     * Decodes the image in "from" and writes it compressed in the format to "to". The decoded
     * bitmap is left in options.inBitmap for the next image to reuse.
     */
    public static void compressImage(File from, File to, Bitmap.CompressFormat format, BitmapFactory.Options options) throws IOException {
        Bitmap bitmap = null;
        try {
            bitmap = decodeImage(from, options);
        } catch (IllegalArgumentException e) {
            // the previous bitmap is too small to hold this image (some decoders answer null)
        }
        if (bitmap == null && options.inBitmap != null) {
            options.inBitmap.recycle();
            options.inBitmap = null;
            bitmap = decodeImage(from, options);
        }
        if (bitmap == null)
            throw new IOException("can't decode image " + from);
        options.inBitmap = bitmap;
        try (OutputStream out = new FileOutputStream(to)) {
            if (!bitmap.compress(format, COMPRESS_QUALITY, out))
                throw new IOException("can't compress image " + from);
        }
    }

    private static Bitmap decodeImage(File file, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * @return the non-empty parts, without their outer slashes, joined with '/'
     */
    public static String joinPaths(String[] parts) {
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            part = StringUtils.strip(part, "/");
            if (part == null || part.isEmpty())
                continue;
            if (path.length() > 0)
                path.append('/');
            path.append(part);
        }
        return path.toString();
    }
}

package com.draratro.filemgr.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifThumbnailDirectory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility method about photo.
 */
public class PhotoUtils {

    /**
     * Gets the photo information.
     *
     * @param filePath photo file path
     * @return BitmapFactory.Options
     */
    public static BitmapFactory.Options getLocalPhotoInfo(String filePath) {
        // Bounds-only decode: fills outWidth and outHeight without allocating pixels, and
        // decodeFile returns null here.
        LogMgr.debug("called.", filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options;
    }
    
    /**
     * Gets the photo.
     *
     * @param filePath photo file path
     * @param options with a sample size based on the input image s>0
     * @return photo
     */
    public static Bitmap getLocalPhoto(String filePath, BitmapFactory.Options options) {
        LogMgr.debug("called.", filePath);
        // The options usually come from getLocalPhotoInfo, so the bounds-only flag must be reset
        // or no bitmap is returned. inSampleSize set by the caller is kept.
        options.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes per pixel instead of 4 and drops alpha. Returns null when the file
        // cannot be decoded.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Gets the sample size to scaling a image.
     *
     * @param options gets image height and width.
     * @param requestWidth requested image width
     * @param requestHeight requested image height
     * @return sample size
     */
    public static int getSampleSize(BitmapFactory.Options options,
                                    float requestWidth, float requestHeight) {
        // Compares the longer image side with the longer requested side. Example: 4000x3000 for
        // 1080x1920 gives ceil(4000/1920)=3, padded to 4.
        int optionsOut =
            (options.outWidth > options.outHeight) ? options.outWidth : options.outHeight;
        float displayLen = (requestWidth > requestHeight) ? requestWidth : requestHeight;
        // Float division, so the ceiling rounds up any remainder instead of truncating.
        int sampleSize = (int)Math.ceil((optionsOut / displayLen));

        sampleSize = padToPow2(sampleSize);

        LogMgr.debug("sampleSize", sampleSize);
        return sampleSize;
    }

    /**
     * return the smallest power of two that is not less than the value.
     *
     */
    public static int padToPow2(int pad) {
        // Examples: 3 gives 4, 4 gives 4, 5 gives 8, 1 gives 1. Zero or negative input gives 1.
        int val = pad;

        int pow2 = 1;
        while (val > 0) {
            val >>>= 1;
            pow2 <<= 1;
        }

        // The loop always overshoots an exact power of two by one doubling (4 ends at 8), so that
        // case is stepped back.
        if (pad * 2 == pow2) {
            pow2 = pad;
        }

        return pow2;
    }

    /**
     * Creates a image that height and width are equal from a original image.
     *
     * @param image original image
     * @return square image
     */
    public static Bitmap createSquareBitmap(Bitmap image) {
        // Center crop to the shorter side. Example: 4000x3000 trims 500 from the left and keeps
        // columns 500 to 3499. With an odd difference, the extra column or row falls on the right
        // or bottom.
        Bitmap bitmap;
        if (image.getWidth() > image.getHeight()) {
            int trimSize = (image.getWidth() - image.getHeight()) / 2;
            int size = image.getHeight();
            LogMgr.debug("w", image.getWidth(), image.getHeight(),
                         trimSize, image.getHeight());
            bitmap =
                Bitmap.createBitmap(image,
                                    trimSize, 0, size, size);
        } else {
            // Square input lands here with trimSize 0, and createBitmap may then return the same
            // instance.
            int trimSize = (image.getHeight() - image.getWidth()) / 2;
            int size = image.getWidth();
            LogMgr.debug("h", image.getWidth(), image.getHeight(),
                         trimSize, image.getWidth());
            bitmap =
                Bitmap.createBitmap(image,
                                    0, trimSize, size, size);
        }
        return bitmap;
    }

    /**
     * gets a direction(orientation). 
     *
     * @param filename path to file for reading orientation
     * @return orientation
     */
    public static int getOrientation(String filename) {
        // Stays 0 when the file cannot be read, and a missing tag gives ORIENTATION_NORMAL.
        // rotateBitmap returns its input unchanged for both.
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(filename);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                               ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // It doesn't matter
        }

        return orientation;
    }
    
    /**
     * rotate a photo
     *
     * @param bitmap original
     * @param orientation orientation
     * @return rotated bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        // For the mirrored cases, the flip is applied after the rotation. Every case except NORMAL
        // and default returns a new bitmap and leaves the source alive for the caller to manage.
        // The 90 and 270 cases swap width and height.
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                     matrix, false);
        return bitmap;
    }

    /**
     * Gets a thumbnail from EXIF.
     *
     * @param in input stream
     * @return thumbnail bitmap
     * @throws ImageProcessingException
     * @throws IOException
     */
    public static Bitmap getExifThumbnail(InputStream in)
        throws ImageProcessingException, IOException {
        // The stream is neither closed nor reset here; it stays owned by the caller. Returns null
        // when there is no thumbnail or it cannot be decoded.
        BufferedInputStream bin = new BufferedInputStream(in);
        Metadata metadata = ImageMetadataReader.readMetadata(bin, true);
        ExifThumbnailDirectory directory = metadata.getDirectory(ExifThumbnailDirectory.class);
        ExifIFD0Directory ifd0directory = metadata.getDirectory(ExifIFD0Directory.class);
        if (directory != null && directory.hasThumbnailData()) {
            int orientation = getOrientationByMeta(directory, ifd0directory);
            byte[] data = directory.getThumbnailData();
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bm != null) {
                return rotateBitmap(bm, orientation);
            }
        }

        return null;
    }

    /**
     * Get Camera angle information
     *
     * @param thumbnailDirectory ExifThumbnailDirectory
     * @param ifd0Directory ExifIFD0Directory
     * @return Camera angle information
     */
    static int getOrientationByMeta(ExifThumbnailDirectory thumbnailDirectory,
                                    ExifIFD0Directory ifd0Directory) {
        // Prefers the thumbnail's own orientation, falls back to IFD0, and yields 0 (no rotation)
        // when neither has the tag, because getInt throws for a missing tag.
        int orientation = 0;
        try {
            orientation = thumbnailDirectory.getInt(ExifThumbnailDirectory.TAG_ORIENTATION);
        } catch (MetadataException e) {
            if (ifd0Directory != null) {
                try {
                    orientation = ifd0Directory.getInt(ExifThumbnailDirectory.TAG_ORIENTATION);
                } catch (MetadataException e2) {
                    // It doesn't matter
                }
            }
        }
        return orientation;
    }

    /**
     * Checks the file is photo file.
     *
     * @param context Context
     * @param file target file
     * @throws IOException
     * @throws ImageProcessingException Photo file isn't the case
     * @throws MetadataException
     */
    public static void checkPhoto(Context context, File file)
        throws IOException, ImageProcessingException, MetadataException {
        LogMgr.debug("called.", file);
        // Closed in finally so the file handle is released even when the metadata read throws.
        InputStream in = new FileInputStream(file);
        try {
            PhotoUtils.checkPhoto(context, in);
        } finally {
            in.close();
        }
    }

    /**
     * Checks the file is photo file.
     *
     * @param context Context
     * @param in file input stream
     * @throws IOException
     * @throws ImageProcessingException Photo file isn't the case
     * @throws MetadataException
     */
    public static void checkPhoto(Context context, InputStream in)
        throws IOException, ImageProcessingException, MetadataException {
        // Passes only when the metadata reader recognises the format; otherwise the reader's
        // exception tells the caller it is not a photo. Tags are only logged. The caller keeps
        // ownership of the stream.
        BufferedInputStream bin = new BufferedInputStream(in);
        Metadata metadata = ImageMetadataReader.readMetadata(bin, true);
        for (final Directory directory : metadata.getDirectories()) {
            LogMgr.debug("directory", directory);
            for (final Tag tag : directory.getTags()) {
                LogMgr.debug(" tag", tag);
            }
        }
    }
}

/*
 * Static helpers for images: measuring text, shrinking photo files by sampled decoding and a JPEG
 * quality search, creating image files in app storage, and converting bitmaps to and from Base64.
 * GetImageFromPathname decodes a file at a reduced sample size and re-encodes it as JPEG. When a
 * KB limit is set, it hands those bytes to ResizeImageToMaxFileSize, and ReduceFileSize writes the
 * result back to the source path. BitmapOptions carries the limits, and zero switches a limit off.
 * The Base64 helpers accept either a file path or encoded image text, and they report failure as
 * null or an empty string instead of throwing.
 */
package com.telmevik.mindermobile.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Base64;

import com.telmevik.mindermobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils
    {

        /**
         * Returns the width of the tight bounding box that Paint.getTextBounds reports for the
         * whole string in this paint's font and size; s must be non-null because its length is
         * read.
         */
        public static int getTextWidth(Paint paint, String s)
            {
                Rect bounds = new Rect();
                paint.getTextBounds(s, 0, s.length(), bounds);
                return bounds.width();
            }

        /**
         * Limits for GetImageFromPathname; every field starts at zero, and zero means that limit
         * is not applied.
         */
        public static class BitmapOptions
            {
                /**
                 * Width and height are used only when both are positive, so setting just one
                 * leaves the image at full sample size.
                 */
                public int TargetWidth;
                public int TargetHeight;
                /**
                 * A positive value caps the JPEG output in whole kilobytes through
                 * ResizeImageToMaxFileSize.
                 */
                public int MaxFileSizeKB;

                public BitmapOptions()
                    {
                        TargetWidth = 0;
                        TargetHeight = 0;
                        MaxFileSizeKB = 0;
                    }
            }

        /**
         * Passes the re-encoded bytes to Utils.WriteBytesToFile with the same path, so the output
         * targets the source file itself.
         */
        public static void ReduceFileSize(String filePathname, BitmapOptions options)
            {
                byte[] thumbnailFileBytes = GetImageFromPathname(filePathname, options);
                // null: the image could not be read or made small enough, so the file stays as it is
                if (thumbnailFileBytes != null)
                    {
                        Utils.WriteBytesToFile(thumbnailFileBytes, filePathname);
                    }
            }

        public static byte[] GetImageFromPathname(String filePathname, BitmapOptions options)
            {
                BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                // The first pass reads only the header to get the pixel size, without allocating a
                // bitmap.
                bmpOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePathname, bmpOptions);
                int photoWidth = bmpOptions.outWidth;
                int photoHeight = bmpOptions.outHeight;

                int scaleFactor = 1;
                // Both targets must be positive, which also keeps the divisions below from
                // dividing by zero.
                if (options.TargetHeight > 0 && options.TargetWidth > 0)
                    {
                        // Integer division takes the smaller ratio so that neither side drops
                        // below its target; for example, 4000x3000 aimed at 1000x1000 gives min(4,
                        // 3) = 3. An image smaller than the target yields 0, which is clamped to 1
                        // below.
                        scaleFactor = Math.min(photoWidth / options.TargetWidth, photoHeight / options.TargetHeight);
                        if (scaleFactor < 1)
                            {
                                scaleFactor = 1;
                            }
                    }

                // The second pass decodes the pixels at the chosen sample size.
                bmpOptions.inJustDecodeBounds = false;
                bmpOptions.inSampleSize = scaleFactor;
                bmpOptions.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(filePathname, bmpOptions);
                // A file that cannot be decoded as an image ends here with null, and
                // ReduceFileSize then writes nothing.
                if (bitmap == null)
                    {
                        return null;
                    }

                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                // Re-encodes at full JPEG quality, so any size reduction comes from the sampling
                // above and the quality search below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob);
                if (options.MaxFileSizeKB > 0)
                    {
                        return ResizeImageToMaxFileSize(blob.toByteArray(), options.MaxFileSizeKB);
                    }
                else
                    {
                        return blob.toByteArray();
                    }
            }

        // Re-compresses a JPEG image so that it fits within maxKb
        public static byte[] ResizeImageToMaxFileSize(byte[] image, int maxKb)
            {
                // Sizes are compared in whole kilobytes rounded down: 1500 bytes counts as 1 KB,
                // so with maxKb 2 the image is returned untouched without being decoded.
                if (image.length / 1024 < maxKb)
                    return image;

                // The search starts in the middle of the 0 to 100 quality range; matchTolerance
                // starts huge so that the first size that fits is always kept.
                int quality = 50;
                int minQuality = 0;
                int maxQuality = 100;
                int matchTolerance = 9999999;

                byte[] newByteArray = null;

                BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                bmpOptions.inJustDecodeBounds = false;
                // The image is decoded once and re-compressed at each quality tried.
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, bmpOptions);

                //binary search on the JPEG quality
                while (true)
                    {

                        //get the new size
                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, blob);
                        byte[] byteArray = blob.toByteArray();

                        //calc the difference between actual size and the desired maxKb
                        int diff = (byteArray.length / 1024) - maxKb;
                        // Fitting sizes have a diff of zero or below, so the closest fit is the
                        // largest output that stays within maxKb.
                        if (diff <= 0)
                            {
                                //this size is equal to or smaller to what we want
                                //
                                //if the size of this version is the closest yet, keep it
                                if (Math.abs(diff) < matchTolerance)
                                    {
                                        matchTolerance = Math.abs(diff);
                                        newByteArray = byteArray;

                                        // Hitting exactly maxKb whole kilobytes cannot be beaten,
                                        // so the search stops early.
                                        if (diff == 0)
                                            {
                                                break;
                                            }
                                    }
                                //raise the lower quality boundary for the next pass
                                minQuality = quality;
                            }
                        else
                            {
                                //this is bigger than the max
                                //
                                //lower the upper quality boundary for the next pass
                                maxQuality = quality;
                            }

                        //calc new quality to try
                        //rounding up here so we get 100 instead of 99
                        int newQual = maxQuality - (maxQuality - minQuality) / 2;
                        // The midpoint rounds up, so the range narrows until the next value
                        // repeats. For example, with maxKb 200: quality 50 gives 150 KB (min
                        // becomes 50, next is 75); 75 gives 250 KB (max becomes 75, next is 63);
                        // and so on. The midpoint never falls below 1, so quality 0 is never
                        // tried.
                        if (quality == newQual)
                            {
                                //we've been here - return the byte array
                                break;
                            }

                        //prepare for the next pass
                        quality = newQual;
                    }

                // Null when no quality tried produced output within maxKb.
                return newByteArray;
            }

        private ImageUtils()
            {
            }

        public static File CreateImageFile(Context appContext) throws IOException
            {
                // The timestamp has one-second resolution and only forms a prefix;
                // File.createTempFile adds a unique part, so files made in the same second do not
                // collide.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                // This is the app-specific external Pictures directory; if it is null,
                // File.createTempFile uses the default temporary-file directory instead.
                File storageDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File image = File.createTempFile(imageFileName,
                        ".jpg",
                        storageDir);
                return image;
            }

        public static String ConvertBitmapToBase64(Bitmap theImage)
            {
                try
                    {
                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument has no effect; Base64.DEFAULT
                        // wraps the output with line breaks.
                        theImage.compress(Bitmap.CompressFormat.PNG, 100, blob);
                        byte[] logoBlob = blob.toByteArray();
                        String logoBlobImageBase64String = Base64.encodeToString(logoBlob, Base64.DEFAULT);
                        return logoBlobImageBase64String;
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                // Failure yields an empty string, not null, unlike the other Base64 helpers.
                return "";
            }

        public static File SaveBitmapToFileSystem(Bitmap bitmap)
            {
                // Passing null makes the two-argument overload create a new file.
                return SaveBitmapToFileSystem(bitmap, null);
            }

        public static File SaveBitmapToFileSystem(Bitmap bitmap, File imageFile)
            {
                try
                    {
                        if (imageFile == null)
                            {
                                // New files come from CreateImageFile and so get the .jpg suffix,
                                // while the bytes written below are PNG.
                                imageFile = ImageUtils.CreateImageFile(MainActivity.getAppContext());
                            }
                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.close();
                        return imageFile;
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any failure, including creating the file, returns null instead of a
                        // file.
                        return null;
                    }
            }

        /**
         * Accepts either a path to an image file or image text already in Base64, and returns
         * Base64 text or null.
         */
        public static String GetBitmapBase64StringDynamic(String signatureValue)
            {
                if (!Utils.stringHasValue(signatureValue))
                    {
                        return null;
                    }

                Bitmap imgBitmap = null;

                try
                    {
                        // Only values under 255 characters are tried as paths; longer values go
                        // straight to the Base64 check. A short value that is not an existing file
                        // also falls through to that check.
                        if (signatureValue.length() < 255)
                            {
                                File imgFile = new File(signatureValue);
                                if (imgFile.exists())
                                    {
                                        byte[] imgBinary = Utils.FileToByteArray(imgFile.getAbsolutePath());
                                        if (imgBinary == null)
                                            {
                                                return null;
                                            }
                                        // The raw file bytes are encoded as they are, without
                                        // decoding or re-compressing the image.
                                        String table2BinaryValue2 = Base64.encodeToString(imgBinary, Base64.DEFAULT);
                                        return table2BinaryValue2;
                                    }
                            }

                        // Decoding here only confirms that the text is an image; the bitmap itself
                        // is then discarded.
                        imgBitmap = GetBitmapFromBase64String(signatureValue);
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                        return null;
                    }

                if (imgBitmap == null)
                    {
                        return null;
                    }
                else
                    {
                        // Valid Base64 input is returned unchanged.
                        return signatureValue;
                    }
            }

        public static Bitmap GetBitmapFromBase64String(String base64String)
            {
                try
                    {
                        // Malformed Base64 throws and is caught below; bytes that are not an image
                        // make decodeByteArray return null.
                        byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
                        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                return null;
            }
    }

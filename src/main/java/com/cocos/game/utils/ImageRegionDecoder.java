/*
 * Decodes rectangles of a file or content image in upright display coordinates, applying its EXIF
 * orientation. The constructor opens a read descriptor and a BitmapRegionDecoder, which stay open
 * until close, and exposes the oriented width and height. Each region request is checked against
 * those sizes and mapped back to stored-pixel coordinates. It is then decoded with power-of-two
 * subsampling under a pixel budget, turned upright, and scaled to a maximum side. Static helpers
 * split a JSON target box into integer tile rectangles, and computeDigest fingerprints the image
 * bytes plus a config blob.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class ImageRegionDecoder implements AutoCloseable {
    final Context context;
    final Uri uri;
    final int orientation;
    final int width;
    final int height;

    private final ParcelFileDescriptor fileDescriptor;
    private final BitmapRegionDecoder regionDecoder;

    ImageRegionDecoder(Context context, String uriText) throws IOException {
        this.context = context;
        uri = Uri.parse(uriText);
        if (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())) {
            throw new IOException("INVALID_IMAGE_URI");
        }
        fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        if (fileDescriptor == null) throw new IOException("IMAGE_NOT_FOUND");
        BitmapRegionDecoder decoder = null;
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                ExifInterface exif = new ExifInterface(input);
                int exifOrientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // A missing tag defaults to 1, and any value outside 1 to 8, such as 0 or 9, is
                // treated as normal too, so later code only sees a known orientation.
                orientation = exifOrientation >= ExifInterface.ORIENTATION_NORMAL
                        && exifOrientation <= ExifInterface.ORIENTATION_ROTATE_270
                        ? exifOrientation
                        : ExifInterface.ORIENTATION_NORMAL;
            }
            decoder = BitmapRegionDecoder.newInstance(fileDescriptor.getFileDescriptor(), false);
            if (decoder == null) throw new IOException("IMAGE_DECODE");
            regionDecoder = decoder;
            // Orientations 5 to 8 include a quarter turn, so the axes swap: a stored 4000x3000
            // image tagged rotate 90 reports width 3000 and height 4000.
            width = orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                    ? regionDecoder.getHeight()
                    : regionDecoder.getWidth();
            height = orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                    ? regionDecoder.getWidth()
                    : regionDecoder.getHeight();
        } catch (Exception error) {
            // A half-built object never reaches close, so the decoder and descriptor are released
            // here before the error is rethrown.
            if (decoder != null) decoder.recycle();
            fileDescriptor.close();
            throw error;
        }
    }

    /**
     * Returns floor(boundary + side * fraction), but snaps scaled values within a few ulps of an
     * integer to it first so that 2.9999999 becomes 3 and tile edges meet without gaps.
     */
    static int snapToGrid(double boundary, double side, double fraction) {
        double integerPart = Math.floor(boundary);
        double scaled = boundary - integerPart + side * fraction;
        double nearest = Math.round(scaled);
        // The tolerance is eight ulps of 1.0 scaled by the largest magnitude involved. Example:
        // boundary 10.5, side 9, fraction 1/3 gives scaled 3.5, far from 4, so the result is 10 +
        // floor(3.5) = 13. A scaled value of 2.9999999999999996 snaps to 3 instead.
        double epsilon = Math.ulp(1d) * 8d * Math.max(1d, Math.max(
                Math.abs(boundary),
                Math.max(Math.abs(side), Math.abs(scaled))));
        double snapped = Math.abs(scaled - nearest) <= epsilon ? nearest : scaled;
        return (int) (integerPart + Math.floor(snapped));
    }

    /**
     * Turns tile number tile of a columns-by-rows grid over the JSON box {x, y, width, height}
     * into a pixel Rect; tiles count row by row, so with 3 columns tile 4 is column 1, row 1.
     */
    static Rect computeTileRect(JSONObject target, int columns, int rows, int tile) throws JSONException {
        double paddedX = roundIfClose(target.getDouble("x"));
        double paddedY = roundIfClose(target.getDouble("y"));
        double paddedWidth = roundIfClose(target.getDouble("x") + target.getDouble("width")) - paddedX;
        double paddedHeight = roundIfClose(target.getDouble("y") + target.getDouble("height")) - paddedY;
        int localColumn = tile % columns;
        int localRow = tile / columns;
        // A tile's right edge and its neighbour's left edge use the same fraction, so tiles meet
        // exactly: a 100-wide box in 3 columns gives column 1 from 33 to 66 and column 2 from 66.
        return new Rect(
                snapToGrid(paddedX, paddedWidth, localColumn / (double) columns),
                snapToGrid(paddedY, paddedHeight, localRow / (double) rows),
                snapToGrid(paddedX, paddedWidth, (localColumn + 1.0d) / columns),
                snapToGrid(paddedY, paddedHeight, (localRow + 1.0d) / rows));
    }

    /**
     * Synchronized like close, so decodes on one instance run one at a time and cannot overlap its
     * release; the small budget is 4,194,304 sampled pixels, 2048 squared.
     */
    synchronized Bitmap decodeRegionSmall(Rect displayRect, int maxSide) throws IOException {
        return decodeRegion(displayRect, maxSide, 4_194_304L);
    }

    synchronized Bitmap decodeRegionLarge(Rect displayRect, int maxSide) throws IOException {
        return decodeRegion(displayRect, maxSide, 16_777_216L);
    }

    private Bitmap decodeRegion(Rect displayRect, int maxSide, long maxDecodedPixels) throws IOException {
        if (displayRect.left < 0 || displayRect.top < 0
                || displayRect.right > width || displayRect.bottom > height
                || displayRect.isEmpty()) {
            throw new IOException("IMAGE_RECT");
        }
        // Mapping all four corners and taking their bounding box gives the stored-pixel rect. With
        // rotate 90 and a 4000x3000 stored image, display (0,0)-(100,200) becomes stored
        // (0,2900)-(200,3000).
        int[] topLeft = rotateCoordinate(displayRect.left, displayRect.top);
        int[] topRight = rotateCoordinate(displayRect.right, displayRect.top);
        int[] bottomLeft = rotateCoordinate(displayRect.left, displayRect.bottom);
        int[] bottomRight = rotateCoordinate(displayRect.right, displayRect.bottom);
        Rect encodedRect = new Rect(
                Math.min(Math.min(topLeft[0], topRight[0]), Math.min(bottomLeft[0], bottomRight[0])),
                Math.min(Math.min(topLeft[1], topRight[1]), Math.min(bottomLeft[1], bottomRight[1])),
                Math.max(Math.max(topLeft[0], topRight[0]), Math.max(bottomLeft[0], bottomRight[0])),
                Math.max(Math.max(topLeft[1], topRight[1]), Math.max(bottomLeft[1], bottomRight[1])));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        // The sample size doubles while the longest stored side exceeds twice maxSide, leaving the
        // rest to the final smooth scale. Example: 4000x3000 with maxSide 512 stops at 4, since
        // 4000/4 = 1000 <= 1024; maxSide 0 or less keeps 1.
        while (maxSide > 0 && Math.max(encodedRect.width(), encodedRect.height())
                / options.inSampleSize > maxSide * 2) {
            options.inSampleSize *= 2;
        }
        // The budget is checked on the subsampled area before decoding. 4000x3000 at sample 4 is
        // 750,000 pixels. At sample 1 it is 12,000,000, which fails the small budget but passes
        // the large one.
        long sampledArea = (long) encodedRect.width() * encodedRect.height()
                / options.inSampleSize / options.inSampleSize;
        if (sampledArea > maxDecodedPixels) throw new IOException("IMAGE_REGION_BUDGET");
        Bitmap raw = BitmapRegionUtils.decodeRegion(regionDecoder, encodedRect, options);
        if (raw == null) throw new IOException("IMAGE_REGION_DECODE");
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
            default -> {
            }
        }
        Bitmap oriented = matrix.isIdentity()
                ? raw
                : Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
        if (oriented != raw) raw.recycle();
        // With maxSide at or below zero, or a bitmap already small enough, the upright bitmap is
        // returned as is. Otherwise the longest side becomes maxSide: 1000x750 with maxSide 512
        // gives 512x384, and no side drops below 1.
        if (maxSide <= 0 || Math.max(oriented.getWidth(), oriented.getHeight()) <= maxSide) return oriented;
        float scale = (float) maxSide / Math.max(oriented.getWidth(), oriented.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(
                oriented,
                Math.max(1, Math.round(oriented.getWidth() * scale)),
                Math.max(1, Math.round(oriented.getHeight() * scale)),
                true);
        if (scaled != oriented) oriented.recycle();
        return scaled;
    }

    /**
     * Maps an upright point to stored coordinates using the stored sizes; points are pixel edges,
     * so a right or bottom value equal to the size maps to 0 or the opposite size, still in range.
     */
    private int[] rotateCoordinate(int x, int y) {
        int rawWidth = regionDecoder.getWidth();
        int rawHeight = regionDecoder.getHeight();
        return switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> new int[]{rawWidth - x, y};
            case ExifInterface.ORIENTATION_ROTATE_180 -> new int[]{rawWidth - x, rawHeight - y};
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> new int[]{x, rawHeight - y};
            case ExifInterface.ORIENTATION_TRANSPOSE -> new int[]{y, x};
            case ExifInterface.ORIENTATION_ROTATE_90 -> new int[]{y, rawHeight - x};
            case ExifInterface.ORIENTATION_TRANSVERSE -> new int[]{rawWidth - y, rawHeight - x};
            case ExifInterface.ORIENTATION_ROTATE_270 -> new int[]{rawWidth - y, x};
            default -> new int[]{x, y};
        };
    }

    /**
     * Snaps to the nearest integer within about 0.05: 12.96 becomes 13, 12.94 stays. The bound is
     * a hair above 0.05 so 12.95, whose binary distance to 13 is slightly over 0.05, still snaps.
     */
    static double roundIfClose(double value) {
        double nearest = Math.round(value);
        return Math.abs(value - nearest) <= 0.050000000100000004 ? nearest : value;
    }

    /**
     * Hashes the full image bytes, then config, so a change in either image or configuration
     * gives a different result.
     */
    String computeDigest(byte[] config) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A fresh stream is opened and the whole file read in 64 KiB chunks on every call, so the
        // cost grows with file size each time.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        digest.update(config);
        return XhsLightRuntime.hex(digest.digest());
    }

    @Override
    public synchronized void close() {
        // A failure closing the descriptor is ignored, since the decoder is already released.
        regionDecoder.recycle();
        try {
            fileDescriptor.close();
        } catch (IOException ignored) {
        }
    }
}

/*
 * Divides a crop of an image, measured after applying one of eight orientations, into a grid of
 * cells. The constructor validates the crop and derives how many cells fit into one decode block
 * under the side and area budgets. cellRect, expandedBlockRegion and sortByBlock turn cell indices
 * into pixel rectangles and block order, and mapToOriginal maps those oriented rectangles back to
 * unrotated source pixels. Static helpers test pixel arrays for blank cells, build glyph bit
 * signatures and measure rectangle overlap.
 */
package com.cocos.game.utils;

import java.util.Arrays;

final class GridGeometry {
    final int sourceWidth;
    final int sourceHeight;
    final int rotation;
    final int orientedWidth;
    final int orientedHeight;
    final double cropLeft;
    final double cropTop;
    final double cropWidth;
    final double cropHeight;
    final int columns;
    final int rows;
    final int blockWidth;
    final int blockHeight;
    final int maxDecodeSide;
    final long maxDecodeArea;

    GridGeometry(int sourceWidth, int sourceHeight, int rotation, double cropLeft, double cropTop, double cropWidth,
            double cropHeight, int columns, int rows, int maxDecodeSide, long maxDecodeArea) {
        // The cell count is multiplied as a long so huge grids cannot overflow past the
        // 100000-cell cap.
        if (sourceWidth < 1 || sourceHeight < 1 || columns < 1 || rows < 1 ||
                (long) columns * rows > 100000 || maxDecodeSide < 4 || maxDecodeArea < 16)
            throw new IllegalArgumentException("Invalid grid source geometry");
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        // Any orientation outside 1 to 8 falls back to 1, which toOriginalCoords treats as the
        // identity.
        this.rotation = rotation < 1 || rotation > 8 ? 1 : rotation;
        // Orientations 5 to 8 swap the axes, so width and height trade places in oriented space.
        this.orientedWidth = isRotated(this.rotation) ? sourceHeight : sourceWidth;
        this.orientedHeight = isRotated(this.rotation) ? sourceWidth : sourceHeight;
        // The crop must give each cell at least one pixel, and it may exceed the oriented image by
        // 0.01 to absorb rounding.
        if (!Double.isFinite(cropLeft) || !Double.isFinite(cropTop) || !Double.isFinite(cropWidth) ||
                !Double.isFinite(cropHeight) || cropLeft < 0 || cropTop < 0 || cropWidth < columns ||
                cropHeight < rows || cropLeft + cropWidth > orientedWidth + .01 || cropTop + cropHeight > orientedHeight + .01)
            throw new IllegalArgumentException("Invalid original-resolution crop");
        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        // Clamping removes that small allowed overshoot so later boundaries stay inside the image.
        this.cropWidth = Math.min(cropWidth, orientedWidth - cropLeft);
        this.cropHeight = Math.min(cropHeight, orientedHeight - cropTop);
        this.columns = columns;
        this.rows = rows;
        this.maxDecodeSide = maxDecodeSide;
        this.maxDecodeArea = maxDecodeArea;
        // This uses the caller's crop width before clamping; for example, width 1000 over 3
        // columns gives ceil(333.33) + 3 = 337.
        double maxCellWidth = Math.ceil(cropWidth / columns) + 3.0;
        double maxCellHeight = Math.ceil(cropHeight / rows) + 3.0;
        if (maxCellWidth > maxDecodeSide || maxCellHeight > maxDecodeSide ||
                maxCellWidth * maxCellHeight > maxDecodeArea)
            throw new IllegalArgumentException("A single grid cell exceeds the original-region memory budget");
        // Because the crop has at least one pixel per cell, each value is at least 4, so the
        // divisors below (value minus 2) are never zero.
        int cellDecodeWidth = (int) maxCellWidth;
        int cellDecodeHeight = (int) maxCellHeight;
        int maxDecodeContentSide = maxDecodeSide - 2;
        // With side 4096 and cell width 337, 4094 / 335 = 12 columns fit, then capped by the real
        // column count.
        int maxColumns = Math.max(1, Math.min(columns, maxDecodeContentSide / (cellDecodeWidth - 2)));
        // This is the pixel width one row of cells may span within the area budget; for area
        // 16000000 and cell height 337 it is 47477 - 2 = 47475.
        long maxDecodeContentArea = maxDecodeArea / cellDecodeHeight - 2;
        this.blockWidth = (int) Math.max(1L, Math.min(maxColumns,
                maxDecodeContentArea / (cellDecodeWidth - 2)));
        // The area bound uses the block's actual pixel width; for blockWidth 3 that is 335 * 3 + 2
        // = 1007, giving (15888 - 2) / 335 = 47 rows before the side bound of 12 applies.
        this.blockHeight = Math.max(1, Math.min(rows, Math.min(maxDecodeContentSide / (cellDecodeHeight - 2),
                (int) ((maxDecodeArea / ((cellDecodeWidth - 2) * blockWidth + 2) - 2) / (cellDecodeHeight - 2)))));
    }

    /**
     * A pure threshold test over statistics the caller has already computed; nothing is measured
     * here.
     */
    static boolean isBlankFrame(boolean visualInk, double grayVariance, double edgeRatio,
            double inkRatio, double backgroundLuminance) {
        // A frame counts as blank only when it is near-uniform and bright and shows no visual
        // ink. All five conditions must hold.
        return !visualInk && grayVariance < 3.0 && edgeRatio < 0.002 &&
                inkRatio < 0.001 && backgroundLuminance > 240.0;
    }

    /**
     * Holds the hex signature and the size of the bounding box of filled pixels it was sampled
     * from.
     */
    static final class GlyphBits {
        final String bits;
        final int width;
        final int height;

        GlyphBits(String bits, int width, int height) {
            this.bits = bits;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Returns null unless the image is between 20 and 128 on each side and holds a sparse, fully
     * interior shape. The bits are 512 samples packed into 128 hex digits.
     */
    static GlyphBits extractGlyphBits(int[] source, int w, int h, double threshold) {
        if (w < 20 || h < 20 || w > 128 || h > 128 || source.length < w * h) return null;
        // Only the interior is scanned, leaving a margin of one eighth of each side and at least 2
        // pixels.
        int mx = Math.max(2, w / 8);
        int my = Math.max(2, h / 8);
        boolean[] board = new boolean[w * h];
        int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
        for (int y = my; y < h - my; y++)
            for (int x = mx; x < w - mx; x++) {
                int idx = y * w + x;
                int p = source[idx];
                // Standard 0.299/0.587/0.114 luma weights applied to the packed RGB channels.
                double luminance = ((p >> 16) & 0xff) * 0.299 + ((p >> 8) & 0xff) * 0.587 + (p & 0xff) * 0.114;
                // A threshold of 128 or more means a light background, so ink must be over 45
                // darker; with 200, filled means below 155.
                boolean filled = threshold >= 128.0
                        ? luminance < threshold - 45.0
                        : luminance > threshold + 45.0;
                if (filled) {
                    board[idx] = true;
                    count++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        // A shape touching the outermost scanned row or column is rejected, so the glyph must sit
        // strictly inside the scanned area.
        if (count < 16 || minX <= mx || maxX >= w - mx - 1 || minY <= my || maxY >= h - my - 1) return null;
        int regionWidth = maxX - minX + 1;
        int regionHeight = maxY - minY + 1;
        // The box must be at least 6 by 6 and at most 70 percent filled.
        if (regionWidth < 6 || regionHeight < 6 || count > regionWidth * regionHeight * 0.7) return null;
        StringBuilder signature = new StringBuilder(128);
        int bits = 0;
        for (int bit = 0; bit < 512; bit++) {
            // Bits form 32 columns by 16 rows, each sampled at a slice center; for regionWidth 40,
            // column 0 samples offset 0 and column 31 samples (1240 + 20) / 32 = 39.
            int sampleX = minX + Math.min(maxX - minX, (bit % 32 * regionWidth + regionWidth / 2) / 32);
            int sampleY = minY + Math.min(maxY - minY, (bit / 32 * regionHeight + regionHeight / 2) / 16);
            bits = (bits << 1) | (board[sampleY * w + sampleX] ? 1 : 0);
            // Every four bits become one hex digit, first bit most significant, giving 128 digits
            // from 512 bits.
            if (bit % 4 == 3) {
                signature.append("0123456789abcdef".charAt(bits));
                bits = 0;
            }
        }
        return new GlyphBits(signature.toString(), regionWidth, regionHeight);
    }

    static boolean isBlankCell(int[] pixels, int w, int h) {
        // Missing, smaller than 12 by 12 or short input is reported as not blank.
        if (pixels == null || w < 12 || h < 12 || pixels.length < w * h) return false;
        double minLuminance = 255.0;
        double maxLuminance = 0.0;
        // Everything inside a two-pixel border must be near white and nearly uniform.
        for (int y = 2; y < h - 2; y++)
            for (int x = 2; x < w - 2; x++) {
                int p = pixels[y * w + x];
                double luminance = ((p >> 16) & 0xff) * 0.299 + ((p >> 8) & 0xff) * 0.587 + (p & 0xff) * 0.114;
                minLuminance = Math.min(minLuminance, luminance);
                maxLuminance = Math.max(maxLuminance, luminance);
                // Returns as soon as either limit fails, without scanning the rest.
                if (minLuminance < 240.0 || maxLuminance - minLuminance > 3.0) return false;
            }
        return true;
    }

    /**
     * Width is right minus left and height is bottom minus top.
     */
    static final class Region {
        final int left;
        final int top;
        final int right;
        final int bottom;

        Region(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }

        /**
         * Multiplying as a long keeps large areas from overflowing.
         */
        long area() {
            return (long) width() * height();
        }

        boolean contains(Region other) {
            return left <= other.left && top <= other.top &&
                    right >= other.right && bottom >= other.bottom;
        }
    }

    /**
     * Column boundaries come from one formula, so adjacent cells share an edge; cropLeft 10, width
     * 1000, 3 columns gives floor(343.33) = 343 for column 1.
     */
    private int toSourceX(int column) {
        return Math.min(orientedWidth, (int) Math.floor(cropLeft + (double) column * cropWidth / columns));
    }

    private int toSourceY(int row) {
        return Math.min(orientedHeight, (int) Math.floor(cropTop + (double) row * cropHeight / rows));
    }

    static boolean isRotated(int orientation) {
        return orientation >= 5 && orientation <= 8;
    }

    /**
     * Reverses the orientation for one point, mirroring against the source size and swapping axes
     * for 5 to 8.
     */
    private int[] toOriginalCoords(int orientedX, int orientedY) {
        switch (rotation) {
            case 1: return new int[] { orientedX, orientedY };
            case 2: return new int[] { sourceWidth - orientedX, orientedY };
            case 3: return new int[] { sourceWidth - orientedX, sourceHeight - orientedY };
            case 4: return new int[] { orientedX, sourceHeight - orientedY };
            case 5: return new int[] { orientedY, orientedX };
            case 6: return new int[] { orientedY, sourceHeight - orientedX };
            case 7: return new int[] { sourceWidth - orientedY, sourceHeight - orientedX };
            case 8: return new int[] { sourceWidth - orientedY, orientedX };
            default: return new int[] { orientedX, orientedY };
        }
    }

    /**
     * Indices are row-major, with column = index mod columns.
     */
    Region cellRect(int index) {
        if (index < 0 || index >= (long) columns * rows)
            throw new IllegalArgumentException("Invalid cell index");
        int x = index % columns, y = index / columns;
        return new Region(toSourceX(x), toSourceY(y), toSourceX(x + 1), toSourceY(y + 1));
    }

    Region expandedBlockRegion(int index) {
        int column = index % columns;
        int row = index / columns;
        // Rounds down to the block origin; with blockWidth 3, column 7 starts its block at column
        // 6.
        int firstColumn = column / blockWidth * blockWidth;
        int firstRow = row / blockHeight * blockHeight;
        int right = Math.min(columns, firstColumn + blockWidth);
        int bottom = Math.min(rows, firstRow + blockHeight);
        // Pad the block by one pixel on every side, clamped to the oriented image.
        Region expanded = new Region(Math.max(0, toSourceX(firstColumn) - 1),
                Math.max(0, toSourceY(firstRow) - 1),
                Math.min(orientedWidth, toSourceX(right) + 1),
                Math.min(orientedHeight, toSourceY(bottom) + 1));
        // Throws if the padded block breaks the budget the constructor sized blocks to.
        if (expanded.width() > maxDecodeSide || expanded.height() > maxDecodeSide ||
                expanded.area() > maxDecodeArea)
            throw new IllegalStateException("Original-region decode budget exceeded");
        return expanded;
    }

    int[] sortByBlock(int[] indices) {
        // Ceiling division counts a partial last block in each row.
        int blocksPerRow = (columns + blockWidth - 1) / blockWidth;
        long[] keys = new long[indices.length];
        for (int position = 0; position < indices.length; position++) {
            int index = indices[position];
            if (index < 0 || index >= (long) columns * rows)
                throw new IllegalArgumentException("Invalid cell index");
            int column = index % columns;
            int row = index / columns;
            int block = (row / blockHeight) * blocksPerRow + column / blockWidth;
            // The block number goes in the high 32 bits and the non-negative index in the low
            // bits, so sorting groups cells by block and keeps index order within each block,
            // duplicates included.
            keys[position] = ((long) block << 32) | index;
        }
        Arrays.sort(keys);
        int[] sorted = new int[indices.length];
        // The cast keeps the low 32 bits, which is the original index.
        for (int i = 0; i < sorted.length; i++) sorted[i] = (int) keys[i];
        return sorted;
    }

    /**
     * All four corners are mapped and then reduced to min and max, so flips and swaps still yield
     * left not above right and top not above bottom.
     */
    Region mapToOriginal(Region oriented) {
        int[] p1 = toOriginalCoords(oriented.left, oriented.top);
        int[] p2 = toOriginalCoords(oriented.right, oriented.top);
        int[] p3 = toOriginalCoords(oriented.left, oriented.bottom);
        int[] p4 = toOriginalCoords(oriented.right, oriented.bottom);
        return new Region(Math.min(Math.min(p1[0], p2[0]), Math.min(p3[0], p4[0])),
                Math.min(Math.min(p1[1], p2[1]), Math.min(p3[1], p4[1])),
                Math.max(Math.max(p1[0], p2[0]), Math.max(p3[0], p4[0])),
                Math.max(Math.max(p1[1], p2[1]), Math.max(p3[1], p4[1])));
    }

    /**
     * Returns the share of rectangle A covered by a size-by-size square at leftB, topB inset by
     * margin; A = 0,0,10,10 and a square at 5,5 of size 10, margin 1 overlap 4 by 4, giving 0.16.
     */
    static double overlapRatio(int leftA, int topA, int rightA, int bottomA,
            int leftB, int topB, int size, int margin) {
        // An empty rectangle A, a negative margin or a margin that leaves no inner square gives 0.
        if (rightA <= leftA || bottomA <= topA || size <= margin * 2 || margin < 0) return 0.0;
        int overlapWidth = Math.max(0, Math.min(rightA, leftB + size - margin) - Math.max(leftA, leftB + margin));
        int overlapHeight = Math.max(0, Math.min(bottomA, topB + size - margin) - Math.max(topA, topB + margin));
        return (double) overlapWidth * overlapHeight / ((double) (rightA - leftA) * (bottomA - topA));
    }
}

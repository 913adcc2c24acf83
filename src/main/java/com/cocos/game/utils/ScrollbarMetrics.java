/*
 * Computes vertical scrollbar geometry from a viewport span and an estimated content height, and
 * converts between scroll offsets and thumb positions.
 */
package com.cocos.game.utils;

final class ScrollbarMetrics {
    final float viewWidth, trackStart, trackLength, scrollRange, thumbLength, thumbTravel;

    ScrollbarMetrics(float top, float bottom, float estimatedHeight, float viewWidth) {
        this.viewWidth = viewWidth;
        float viewport = Math.max(0f, bottom - top), margin = 12f;
        trackStart = top + margin;
        trackLength = Math.max(0f, viewport - margin * 2f);
        scrollRange = Math.max(0f, estimatedHeight - viewport);
        // The thumb shows the visible share of the track, at least 44 and at most the track.
        // Example: top 0, bottom 800 and height 4000 give track 776, range 3200, thumb 155.2 and
        // travel 620.8.
        thumbLength = Math.min(trackLength,
                Math.max(44f, trackLength * Math.min(1f, viewport / Math.max(1f, estimatedHeight))));
        thumbTravel = Math.max(0f, trackLength - thumbLength);
    }

    float clampScroll(float value) { return Math.max(0f, Math.min(scrollRange, value)); }
    boolean hitsTrack(float x, float y) {
        // The hit zone is 4-40 px in from the view's right edge.
        return isScrollable() && x >= viewWidth - 40 && x <= viewWidth - 4
                && y >= trackStart && y <= trackStart + trackLength;
    }
    float thumbFractionAt(float y, float scroll) {
        float thumbY = trackStart + (scrollRange > 0 ? clampScroll(scroll) / scrollRange : 0f) * thumbTravel;
        // A press outside the thumb returns .5, so scrollForThumb then centres the thumb under the
        // pointer.
        return y >= thumbY && y <= thumbY + thumbLength ? (y - thumbY) / thumbLength : .5f;
    }
    float scrollForThumb(float y, float fraction) {
        return thumbTravel > 0f
                ? clampScroll((y - fraction * thumbLength - trackStart) / thumbTravel * scrollRange) : 0f;
    }
    float thumbOffsetFor(float scroll) {
        return trackStart + (scrollRange > 0 ? clampScroll(scroll) / scrollRange : 0f) * thumbTravel;
    }
    boolean isScrollable() { return scrollRange > 0 && thumbTravel > 0; }
}

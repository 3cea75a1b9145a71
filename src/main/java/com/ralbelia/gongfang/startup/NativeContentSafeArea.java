/*
 * Pure float arithmetic with no Android state: the caller passes the view size, the canvas size
 * and the four insets, and gets back the scale and offset that place the canvas.
 */
package com.ralbelia.gongfang.startup;

/**
 * Fits the logical canvas into the part of the view that the safe insets leave free.
 */
final class NativeContentSafeArea {
    private NativeContentSafeArea() {
    }

    /**
     * Returns {scale, offsetX, offsetY}: the largest scale at which the canvas fits inside the
     * area left by the insets, and the offset that centres it there. For a 1080x2400 view with a
     * top inset of 100 and a 1000x2000 canvas, the area is 1080x2300, the scale is 1.08 and the
     * offsets are 0 and 100 + (2300 - 2160) / 2 = 170.
     */
    static float[] fit(float width, float height, float canvasWidth, float canvasHeight,
                       float left, float top, float right, float bottom) {
        // Insets that together exceed the view clamp the area to 0 instead of going negative, so
        // the scale becomes 0 and each offset is just its inset.
        float areaWidth = Math.max(0f, width - left - right);
        float areaHeight = Math.max(0f, height - top - bottom);
        float scale = Math.min(areaWidth / canvasWidth, areaHeight / canvasHeight);
        return new float[] {scale,
                left + (areaWidth - canvasWidth * scale) / 2f,
                top + (areaHeight - canvasHeight * scale) / 2f};
    }
}

/*
 * Builds a startup screen from the asset layout.json. A full-size ArtView at child index 0 draws
 * images and animated doodles, and text captions, a transparent login button and an optional
 * status line are laid over it as child views. Layout coordinates are logical units: apply() turns
 * the view size and safe insets into one scale plus x/y offsets, and both the overlay positions
 * and ArtView's second drawing pass use them. Size or inset changes run apply() and then a posted
 * rebuild() that recreates the overlay views, so busy, status and action-label state lives in
 * fields and is copied onto each new view. dispose() ends the drawing loop and recycles the
 * bitmaps.
 */
package com.ralbelia.gongfang.startup;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStartupView extends FrameLayout {
    private final Activity activity;
    /**
     * Parsed layout document, read during construction, by apply(), by rebuild() and on every
     * ArtView frame.
     */
    private final JSONObject layout;
    private final Runnable login;
    private final ArtView art;
    private Button button;
    private TextView status;
    private TextView actionCaption;
    /**
     * Last status text, kept so rebuild() can put it on the newly created status view; it starts
     * empty.
     */
    private String statusMessage = "";
    /**
     * Null until actionText() is called; while null, the caption keeps its layout text and the
     * button description falls back to buttonText.
     */
    private String actionLabel;
    /**
     * Scale and offsets map logical layout units to view pixels; only apply() sets them, and they
     * stay zero until the first size or inset change.
     */
    private float scale;
    private float offsetX;
    private float offsetY;
    /**
     * Remembered so that a rebuilt button starts disabled while busy.
     */
    private boolean busyState;
    /**
     * Checked by the posted rebuild tasks and by ArtView.onDraw so that nothing runs after
     * dispose().
     */
    private boolean disposed;

    /**
     * Throws if layout.json cannot be read or parsed, or if ArtView cannot decode a named image.
     * The art view is added first so that it is child 0, which rebuild() relies on when it removes
     * the other children.
     */
    NativeStartupView(Activity activity, Runnable login) throws Exception {
        super(activity);
        this.activity = activity;
        this.login = login;
        layout = new JSONObject(readAsset(activity, "gongfang-startup/layout.json"));
        setBackgroundColor(Color.rgb(35, 35, 31));
        art = new ArtView(activity);
        addView(art, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Reads a whole asset into memory in 4 KB chunks and decodes it as UTF-8; RewardAdConsent also
     * uses it for settings.json. Try-with-resources closes both streams, and any open or read
     * error reaches the caller.
     */
    static String readAsset(Activity activity, String name) throws Exception {
        try (InputStream stream = activity.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }

            return output.toString("UTF-8");
        }
    }

    /**
     * Geometry is recomputed at once, but the overlay rebuild is posted so that children are not
     * added or removed inside the current layout pass. The posted task does nothing if the view
     * has been disposed or has no size by the time it runs.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        apply(width, height);
        post(() -> {
            if (disposed || getWidth() <= 0 || getHeight() <= 0) {
                return;
            }

            rebuild();
        });
    }

    /**
     * Returns left, top, right and bottom insets in pixels, all zero when the view has no root
     * window insets. On API 28 and later each side takes the larger of the system-window inset and
     * the cutout's safe inset, e.g. top 24 with a cutout top of 80 gives 80.
     */
    static int[] safeInsets(View view) {
        int[] insets = new int[4];
        WindowInsets windowInsets = view.getRootWindowInsets();
        if (windowInsets == null) {
            return insets;
        }

        insets[0] = windowInsets.getSystemWindowInsetLeft();
        insets[1] = windowInsets.getSystemWindowInsetTop();
        insets[2] = windowInsets.getSystemWindowInsetRight();
        insets[3] = windowInsets.getSystemWindowInsetBottom();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if (cutout != null) {
                insets[0] = Math.max(insets[0], cutout.getSafeInsetLeft());
                insets[1] = Math.max(insets[1], cutout.getSafeInsetTop());
                insets[2] = Math.max(insets[2], cutout.getSafeInsetRight());
                insets[3] = Math.max(insets[3], cutout.getSafeInsetBottom());
            }
        }

        return insets;
    }

    /**
     * canvasWidth and canvasHeight fall back to width and height when absent. With a contentFrame,
     * the offsets move to the frame's x and y and the scale shrinks by frame w / width, so layout
     * coordinates then address the frame; e.g. fit scale 2, frame x 100, w 540 and width 1080 give
     * offsetX += 200 and scale 1.
     */
    private void apply(int width, int height) {
        int[] insets = safeInsets(this);
        JSONObject frame = layout.optJSONObject("contentFrame");
        float canvasWidth = (float) layout.optDouble("canvasWidth", layout.optDouble("width"));
        float canvasHeight = (float) layout.optDouble("canvasHeight", layout.optDouble("height"));
        // The result holds the scale in [0] and the x and y offsets in [1] and [2].
        float[] fit = NativeContentSafeArea.fit(width, height, canvasWidth, canvasHeight,
                insets[0], insets[1], insets[2], insets[3]);
        scale = fit[0];
        offsetX = fit[1];
        offsetY = fit[2];
        if (frame != null) {
            offsetX += (float) frame.optDouble("x") * scale;
            offsetY += (float) frame.optDouble("y") * scale;
            // This must come after the two offset lines, which need the canvas scale, not the
            // frame scale.
            scale *= (float) frame.optDouble("w") / (float) layout.optDouble("width");
        }
    }

    /**
     * Insets can change without a size change, so the posted task recomputes apply() itself before
     * rebuilding. It reads the insets again through safeInsets() on a later turn instead of using
     * the argument.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        post(() -> {
            if (disposed || getWidth() <= 0 || getHeight() <= 0) {
                return;
            }

            apply(getWidth(), getHeight());
            rebuild();
        });
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Recreates every overlay control at the current scale and offsets. The old caption, button
     * and status views are thrown away, so the saved actionLabel, busyState and statusMessage are
     * copied onto the new ones here.
     */
    private void rebuild() {
        // Keep the art view at index 0 and drop every control above it.
        for (int index = getChildCount() - 1; index >= 1; index--) {
            removeViewAt(index);
        }

        // Cleared so that actionText() does not write to a removed view when no text entry
        // matches.
        actionCaption = null;
        JSONArray texts = layout.optJSONArray("texts");
        for (int index = 0; texts != null && index < texts.length(); index++) {
            JSONObject value = texts.optJSONObject(index);
            TextView caption = caption(value);
            // The text entry with this name becomes the action caption, and a label set earlier
            // through actionText() replaces its layout text.
            if (value.optString("name").equals("Tap Login Label")) {
                actionCaption = caption;
                if (actionLabel != null) {
                    caption.setText(actionLabel);
                }
            }

            addView(caption, position(value));
        }

        JSONObject button = layout.optJSONObject("button");
        // The button has no text and a transparent background, so it acts as an invisible hit area
        // over the artwork and captions, and its content description gives it an accessible name.
        this.button = new Button(activity);
        this.button.setText("");
        this.button.setAllCaps(false);
        // Padding and both minimum heights are zeroed so that the button's size is exactly the box
        // from position().
        this.button.setPadding(0, 0, 0, 0);
        this.button.setMinHeight(0);
        this.button.setMinimumHeight(0);
        this.button.setBackgroundColor(Color.TRANSPARENT);
        // Each tap calls the login callback, and only setEnabled(!busyState) blocks taps.
        this.button.setOnClickListener(clicked -> login.run());
        this.button.setContentDescription(actionLabel != null
                ? actionLabel
                : layout.optString("buttonText"));
        this.button.setEnabled(!busyState);
        addView(this.button, position(button));

        JSONObject statusObject = layout.optJSONObject("status");
        // Status is optional; status() only updates the text when this view exists.
        status = null;
        if (statusObject != null) {
            status = caption(statusObject);
            status.setText(statusMessage);
            addView(status, position(statusObject));
        }
    }

    /**
     * Size and the margin padding, given as [left, top, right, bottom], are logical units
     * multiplied by scale, so the result is only correct after apply() has run.
     */
    private TextView caption(JSONObject value) {
        TextView view = new TextView(activity);
        view.setText(value.optString("text"));
        view.setTextColor(color(value.optJSONArray("color")));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) value.optDouble("size") * scale);
        view.setIncludeFontPadding(false);
        JSONArray margin = value.optJSONArray("margin");
        int left = margin == null ? 0 : Math.round((float) margin.optDouble(0) * scale);
        int top = margin == null ? 0 : Math.round((float) margin.optDouble(1) * scale);
        int right = margin == null ? 0 : Math.round((float) margin.optDouble(2) * scale);
        int bottom = margin == null ? 0 : Math.round((float) margin.optDouble(3) * scale);
        view.setPadding(left, top, right, bottom);

        // Alignment is matched by substring: Left or Right picks that edge, otherwise the text is
        // centred horizontally, and Top or Bottom picks that edge, otherwise it is centred
        // vertically; e.g. a value with Left but neither Top nor Bottom gives LEFT |
        // CENTER_VERTICAL.
        String alignment = value.optString("alignment");
        int gravity = Gravity.CENTER_HORIZONTAL;
        if (alignment.contains("Left")) {
            gravity = Gravity.LEFT;
        } else if (alignment.contains("Right")) {
            gravity = Gravity.RIGHT;
        }
        gravity |= alignment.contains("Top")
                ? Gravity.TOP : alignment.contains("Bottom") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
        view.setGravity(gravity);

        // When both flags are true the style is BOLD | ITALIC, which equals Typeface.BOLD_ITALIC.
        int style = (value.optBoolean("bold") ? Typeface.BOLD : 0)
                | (value.optBoolean("italic") ? Typeface.ITALIC : 0);
        view.setTypeface(Typeface.DEFAULT, style);
        // Rotation is in degrees around the view's default pivot, its centre.
        view.setRotation((float) value.optDouble("rotation"));
        return view;
    }

    /**
     * Size is w and h times scale, and the margins are the offset plus x or y times scale; e.g.
     * scale 0.5, offsetX 40 and x 200 give leftMargin 140.
     */
    private LayoutParams position(JSONObject value) {
        LayoutParams params = new LayoutParams(
                Math.round((float) value.optDouble("w") * scale),
                Math.round((float) value.optDouble("h") * scale));
        params.leftMargin = Math.round(offsetX + (float) value.optDouble("x") * scale);
        params.topMargin = Math.round(offsetY + (float) value.optDouble("y") * scale);
        return params;
    }

    /**
     * Reads [r, g, b, a] as 0–255 ints, with alpha defaulting to 255; a missing array gives a
     * fixed opaque fallback colour.
     */
    private static int color(JSONArray colorArray) {
        if (colorArray == null) {
            return Color.rgb(66, 42, 23);
        }

        return Color.argb(colorArray.optInt(3, 255), colorArray.optInt(0),
                colorArray.optInt(1), colorArray.optInt(2));
    }

    /**
     * Covers the whole width × height with the bitmap, using the larger ratio, centred and
     * cropped, and multiplied by the tint; without a bitmap it fills the area with the tint. E.g.
     * a 1000×500 bitmap in a 1080×1920 view gets ratio max(1.08, 3.84) = 3.84 and is drawn
     * 3840×1920 starting at x −1380.
     */
    static void drawFullBleed(Canvas canvas, Bitmap bitmap, int tint, int width, int height,
                              Paint paint) {
        paint.setColor(tint);
        if (bitmap == null) {
            canvas.drawRect(0, 0, width, height, paint);
            return;
        }

        float ratio = Math.max(width / (float) bitmap.getWidth(),
                height / (float) bitmap.getHeight());
        float drawnWidth = bitmap.getWidth() * ratio;
        float drawnHeight = bitmap.getHeight() * ratio;
        // Resets the alpha that setColor left on the paint so it does not fade the bitmap; the
        // tint's alpha still applies through the MULTIPLY filter.
        paint.setAlpha(255);
        paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(bitmap, null, new RectF(
                (width - drawnWidth) / 2f, (height - drawnHeight) / 2f,
                (width + drawnWidth) / 2f, (height + drawnHeight) / 2f), paint);
        // The Paint is shared with later draws, so the filter must not remain on it.
        paint.setColorFilter(null);
    }

    /**
     * Stored as well as applied because rebuild() creates a new button that reads busyState.
     */
    void busy(boolean value) {
        busyState = value;
        if (button != null) {
            button.setEnabled(!value);
        }
    }

    /**
     * Stored so that a rebuilt status view shows the same text.
     */
    void status(String value) {
        statusMessage = value;
        if (status != null) {
            status.setText(value);
        }
    }

    /**
     * Updates the current caption and button description and saves the value for later rebuilds.
     */
    void actionText(String value) {
        actionLabel = value;
        if (actionCaption != null) {
            actionCaption.setText(value);
        }

        if (button != null) {
            button.setContentDescription(value);
        }
    }

    /**
     * Afterwards onDraw returns at once and stops scheduling frames, and posted rebuilds are
     * skipped; the bitmaps are recycled and cannot be drawn again.
     */
    void dispose() {
        disposed = true;
        art.dispose();
    }

    /**
     * Draws the bitmap as nine slices. Border gives the left, top, right and bottom source pixels
     * that form unstretched edges, and only the middle stretches. Edge sizes in the box are source
     * sizes divided by pixelsPerUnit (floored at 0.01), and they shrink when both edges on one
     * axis would exceed the box; e.g. left + right 40, ppu 1 and box width 20 give sx = min(1,
     * 20/40) = 0.5.
     */
    private static void drawSliced(Canvas canvas, Bitmap bitmap, RectF box, JSONArray border,
                                   float pixelsPerUnit, Paint paint) {
        float left = (float) border.optDouble(0);
        float top = (float) border.optDouble(1);
        float right = (float) border.optDouble(2);
        float bottom = (float) border.optDouble(3);
        float sourceScale = 1f / Math.max(0.01f, pixelsPerUnit);
        float sx = Math.min(sourceScale, box.width() / Math.max(1f, left + right));
        float sy = Math.min(sourceScale, box.height() / Math.max(1f, top + bottom));
        int[] src = {0, Math.round(left), bitmap.getWidth() - Math.round(right),
                bitmap.getWidth()};
        int[] srcY = {0, Math.round(top), bitmap.getHeight() - Math.round(bottom),
                bitmap.getHeight()};
        float[] dst = {box.left, box.left + left * sx, box.right - right * sx, box.right};
        float[] dstY = {box.top, box.top + top * sy, box.bottom - bottom * sy, box.bottom};
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // Slices with zero source width or height, such as those from a zero border, are
                // skipped.
                if (src[x + 1] > src[x] && srcY[y + 1] > srcY[y]) {
                    canvas.drawBitmap(bitmap, new Rect(src[x], srcY[y], src[x + 1], srcY[y + 1]),
                            new RectF(dst[x], dstY[y], dst[x + 1], dstY[y + 1]), paint);
                }
            }
        }
    }

    /**
     * Draws the layout images on every frame in two passes: first coverPatch and fullBleed rows in
     * view pixels, then all other rows in logical units. rows and bitmaps are parallel lists, and
     * a row without an asset has a null bitmap.
     */
    final class ArtView extends View {
        final ArrayList<JSONObject> rows = new ArrayList<>();
        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Start of the animation clock; lamp fading and doodle motion are measured in seconds from
         * here.
         */
        final long start = SystemClock.uptimeMillis();

        /**
         * Decodes every image in advance. The images array is required because getJSONArray throws
         * without it, and a named asset that fails to decode stops construction.
         */
        ArtView(Activity activity) throws Exception {
            super(activity);
            JSONArray images = layout.getJSONArray("images");
            for (int index = 0; index < images.length(); index++) {
                JSONObject value = images.getJSONObject(index);
                rows.add(value);
                Bitmap bitmap = null;
                String asset = value.optString("asset");
                if (!asset.isEmpty()) {
                    try (InputStream stream = activity.getAssets()
                            .open("gongfang-startup/" + asset)) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }

                    if (bitmap == null) {
                        throw new IllegalStateException("Missing startup image");
                    }
                }

                // Added even when null so that bitmap indexes keep matching rows.
                bitmaps.add(bitmap);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (disposed) {
                return;
            }

            for (int index = 0; index < rows.size(); index++) {
                JSONObject row = rows.get(index);
                // A coverPatch rect is given in the coordinates of a sourceWidth × sourceHeight
                // picture that is scaled to cover the view in the same way as drawFullBleed. Rows
                // without a bitmap are not drawn.
                JSONObject coverPatch = row.optJSONObject("coverPatch");
                if (coverPatch != null) {
                    Bitmap bitmap = bitmaps.get(index);
                    if (bitmap != null) {
                        JSONObject box = coverPatch.optJSONObject("rect");
                        JSONObject cycle = row.optJSONObject("lampCycle");
                        // A lamp row's alpha factor comes from NativeLampCycle.shade, using
                        // elapsed seconds and the row's hold and fade times; rows without a cycle
                        // use 1.
                        float alpha = cycle == null ? 1f : NativeLampCycle.shade(
                                (SystemClock.uptimeMillis() - start) / 1000f,
                                (float) cycle.optDouble("litHold"),
                                (float) cycle.optDouble("darkHold"),
                                (float) cycle.optDouble("fade"));
                        // When the system has animations turned off (API 26 and later), lamp rows
                        // get zero alpha and are drawn invisible instead of fading.
                        if (cycle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && !ValueAnimator.areAnimatorsEnabled()) {
                            alpha = 0;
                        }

                        int tint = color(row.optJSONArray("color"));
                        // The factor scales only the tint's alpha; e.g. tint alpha 255 and factor
                        // 0.5 give 128.
                        int finalTint = Color.argb(Math.round(Color.alpha(tint) * alpha),
                                Color.red(tint), Color.green(tint), Color.blue(tint));
                        float sourceWidth = (float) coverPatch.optDouble("sourceWidth");
                        float sourceHeight = (float) coverPatch.optDouble("sourceHeight");
                        // E.g. a 1080×1920 view and a 1920×1080 source give fillScale max(0.5625,
                        // 1.778) = 1.778, fillX ≈ −1167 and fillY 0.
                        float fillScale = Math.max(getWidth() / sourceWidth,
                                getHeight() / sourceHeight);
                        float fillX = (getWidth() - sourceWidth * fillScale) / 2f;
                        float fillY = (getHeight() - sourceHeight * fillScale) / 2f;
                        float boxX = (float) box.optDouble("x");
                        float boxY = (float) box.optDouble("y");
                        float boxWidth = (float) box.optDouble("w");
                        float boxHeight = (float) box.optDouble("h");
                        // Fits the bitmap inside the box using the smaller ratio and centres it;
                        // e.g. a 200×100 bitmap in a 100×100 box becomes 100×50 and moves down by
                        // 25.
                        if (row.optBoolean("preserveAspect")) {
                            float imageScale = Math.min(
                                    boxWidth / bitmap.getWidth(),
                                    boxHeight / bitmap.getHeight());
                            float imageWidth = bitmap.getWidth() * imageScale;
                            float imageHeight = bitmap.getHeight() * imageScale;
                            boxX += (boxWidth - imageWidth) / 2f;
                            boxY += (boxHeight - imageHeight) / 2f;
                            boxWidth = imageWidth;
                            boxHeight = imageHeight;
                        }

                        RectF destination = new RectF(
                                fillX + boxX * fillScale,
                                fillY + boxY * fillScale,
                                fillX + (boxX + boxWidth) * fillScale,
                                fillY + (boxY + boxHeight) * fillScale);
                        paint.setAlpha(255);
                        paint.setColorFilter(new PorterDuffColorFilter(finalTint,
                                PorterDuff.Mode.MULTIPLY));
                        // Rotates around the destination's centre, and save/restore keeps the
                        // rotation from reaching later rows.
                        canvas.save();
                        canvas.rotate((float) box.optDouble("rotation"),
                                destination.centerX(), destination.centerY());
                        canvas.drawBitmap(bitmap, null, destination, paint);
                        canvas.restore();
                        paint.setColorFilter(null);
                    }
                } else if (row.optBoolean("fullBleed")) {
                    drawFullBleed(canvas, bitmaps.get(index), color(row.optJSONArray("color")),
                            getWidth(), getHeight(), paint);
                }
            }

            // Second pass: the same offset and scale as the overlay views, so this art lines up
            // with the captions and the button.
            float logicalWidth = (float) layout.optDouble("width");
            float logicalHeight = (float) layout.optDouble("height");
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(scale, scale);
            // Anything outside the logical width × height, such as doodles while they wrap, is cut
            // off.
            canvas.clipRect(0, 0, logicalWidth, logicalHeight);
            float seconds = (SystemClock.uptimeMillis() - start) / 1000f;
            for (int index = 0; index < rows.size(); index++) {
                JSONObject row = rows.get(index);
                float x = (float) row.optDouble("x");
                float y = (float) row.optDouble("y");
                // Rows already drawn in the first pass are skipped.
                if (row.optBoolean("fullBleed")) {
                    continue;
                }
                if (row.has("coverPatch")) {
                    continue;
                }

                float width = (float) row.optDouble("w");
                float height = (float) row.optDouble("h");
                if (row.optBoolean("doodle")) {
                    // Doodles drift upward in four lanes and wrap around the canvas.
                    int spawn = row.optInt("doodleIndex");
                    // Doodles are dealt into lanes in turn by doodleIndex.
                    int lane = spawn % 4;
                    // The number of doodleCount doodles (default 24) that fall in this lane; e.g.
                    // 10 doodles give lanes 0 to 3 the counts 3, 3, 2 and 2.
                    int laneDoodles = Math.max(1, (row.optInt("doodleCount", 24) + 3 - lane) / 4);
                    // Spaces the lane's doodles evenly over one cycle at the midpoints of their
                    // slots; e.g. the second doodle of a 3-doodle lane gets (1 + 0.5) / 3 = 0.5.
                    float phase = (spawn / 4 + 0.5f) / laneDoodles;
                    float pixelsPerCycle = logicalHeight + 600f;
                    // cycle is a vertical position in [0, height + 600) that falls by 85 units per
                    // second times a lane speed of 0.7, 0.9, 1.1 or 1.3 and then wraps to the
                    // bottom. Together with the −300 below, each doodle's centre runs from 300
                    // units below the canvas to 300 above it.
                    float cycle = repeat(phase * pixelsPerCycle - seconds * 85f * (0.2f * lane + 0.7f),
                            pixelsPerCycle);
                    float pixelsPerLanePeriod = 600f + logicalWidth;
                    // x starts at the lane's centre across width + 600 and moves by 55/85 of the
                    // fall, so doodles drift right as they rise, wrapping with 300 units of room
                    // on each side.
                    x = repeat((lane + 0.5f) * pixelsPerLanePeriod / 4f - 55f * cycle / 85f,
                            pixelsPerLanePeriod) - 300f - width / 2f;
                    y = cycle - 300f - height / 2f;
                }

                // The tint also serves as the fill colour for rows without a bitmap.
                int tint = color(row.optJSONArray("color"));
                paint.setColor(tint);
                Bitmap bitmap = bitmaps.get(index);
                canvas.save();
                canvas.rotate((float) row.optDouble("rotation"),
                        x + width / 2f, y + height / 2f);
                if (bitmap != null) {
                    paint.setAlpha(255);
                    paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
                    RectF destination = new RectF(x, y, x + width, y + height);
                    JSONArray border = row.optJSONArray("border");
                    if (border != null) {
                        // ppu defaults to 1, so border widths are drawn at source size unless the
                        // box is too small.
                        drawSliced(canvas, bitmap, destination, border,
                                (float) row.optDouble("ppu", 1.0), paint);
                    } else {
                        if (row.optBoolean("preserveAspect")) {
                            float imageScale = Math.min(width / bitmap.getWidth(),
                                    height / bitmap.getHeight());
                            float imageWidth = bitmap.getWidth() * imageScale;
                            float imageHeight = bitmap.getHeight() * imageScale;
                            destination = new RectF(
                                    x + (width - imageWidth) / 2f,
                                    y + (height - imageHeight) / 2f,
                                    x + (width + imageWidth) / 2f,
                                    y + (height + imageHeight) / 2f);
                        }

                        canvas.drawBitmap(bitmap, null, destination, paint);
                    }
                    paint.setColorFilter(null);
                } else {
                    canvas.drawRect(x, y, x + width, y + height, paint);
                }
                canvas.restore();
            }
            canvas.restore();
            // Asks for the next frame for as long as the view is live, which keeps the lamp and
            // doodle animation running; dispose() ends this loop.
            if (!disposed) {
                postInvalidateOnAnimation();
            }
        }

        /**
         * onDraw checks the outer disposed flag, which dispose() sets before this runs, so drawing
         * never reaches the recycled bitmaps.
         */
        void dispose() {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            bitmaps.clear();
        }

        /**
         * A modulo that is never negative for a positive period; e.g. repeat(−10, 100) = 90.
         */
        float repeat(float value, float period) {
            return ((value % period) + period) % period;
        }

        float wrap(float value, float period, float leftMargin) {
            float step = period + leftMargin;
            float offset = (value + leftMargin) % step;
            return (offset < 0 ? offset + step : offset) - leftMargin;
        }
    }
}

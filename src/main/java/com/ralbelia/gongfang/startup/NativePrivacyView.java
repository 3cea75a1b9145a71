/*
 * The constructor reads the privacy JSON through NativeStartupView.readAsset and decodes the named
 * background art. It then builds a vertical column holding the title, the scrolling body text, an
 * initially empty status line and one button per entry of the buttons array, in that order.
 * onApplyWindowInsets pads that column and onDraw paints the art behind it. The owner updates the
 * status line and calls dispose when the page goes away.
 */
package com.ralbelia.gongfang.startup;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen privacy consent page built from the privacy asset. It paints its own background,
 * because the dialog window under it is transparent and the startup page is hidden. Each button
 * hands its name to the action; the name is also the button's tag.
 */
final class NativePrivacyView extends FrameLayout {
    /**
     * Handed to drawFullBleed on every draw, so one Paint with smoothing and bitmap filtering
     * serves all frames.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int tint;
    private final LinearLayout content;
    private final TextView status;
    /**
     * Not final because dispose drops it, and it stays null afterwards.
     */
    private Bitmap background;

    /**
     * Throws when the asset or its background art is missing, so the caller can show its load
     * failure text.
     */
    NativePrivacyView(Activity activity, Consumer<String> action) throws Exception {
        super(activity);
        JSONObject privacy = new JSONObject(
                NativeStartupView.readAsset(activity, "gongfang-startup/privacy.json"));
        // Try-with-resources closes the asset stream even if decoding throws; a missing file
        // throws from open and so from the constructor.
        try (InputStream stream = activity.getAssets()
                .open("gongfang-startup/" + privacy.getString("background"))) {
            background = BitmapFactory.decodeStream(stream);
        }

        // Only tint has a default; textColor and each button's fields are required, so a missing
        // key throws JSONException, and a malformed colour throws IllegalArgumentException from
        // parseColor.
        tint = Color.parseColor(privacy.optString("tint", "#FFFFFF"));
        int textColor = Color.parseColor(privacy.getString("textColor"));
        // A FrameLayout skips onDraw by default, so without this the background would never be
        // painted.
        setWillNotDraw(false);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView title = text(activity, privacy.getString("title"), 22, textColor);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text(activity, privacy.getString("text"), 15, textColor));
        // Height 0 with weight 1 gives the scroll view whatever height the title, status and
        // buttons leave, so long text scrolls instead of pushing the buttons off screen.
        content.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        status = text(activity, "", 14, textColor);
        content.addView(status);

        JSONArray buttons = privacy.getJSONArray("buttons");
        for (int index = 0; index < buttons.length(); index++) {
            JSONObject value = buttons.getJSONObject(index);
            String name = value.getString("name");
            Button button = new Button(activity);
            // The tag lets whoever holds the window find the button by name with findViewWithTag,
            // as the flow tests do.
            button.setTag(name);
            button.setText(value.getString("label"));
            button.setAllCaps(false);
            button.setTextColor(Color.parseColor(value.getString("textColor")));
            // The tint keeps the theme's pressed and disabled looks apart from the resting colour.
            button.setBackgroundTintList(
                    ColorStateList.valueOf(Color.parseColor(value.getString("color"))));
            button.setOnClickListener(clicked -> action.accept(name));
            content.addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
    }

    private static TextView text(Activity activity, String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Vertical padding is half the text size in dp, converted to px: size 22 at density 3
        // gives 33 px above and below.
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * size / 2);
        view.setPadding(0, padding, 0, padding);
        return view;
    }

    /**
     * Keeps the content inside the safe insets, with a margin of a twentieth of the width.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The four values feed setPadding in left, top, right, bottom order; the margin comes from
        // the display width, so it is 54 px on a 1080 px wide display.
        int[] safe = NativeStartupView.safeInsets(this);
        int margin = getResources().getDisplayMetrics().widthPixels / 20;
        content.setPadding(safe[0] + margin, safe[1] + margin, safe[2] + margin, safe[3] + margin);
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The art is drawn before super so the children paint over it.
        NativeStartupView.drawFullBleed(canvas, background, tint, getWidth(), getHeight(), paint);
        super.onDraw(canvas);
    }

    void status(String value) {
        status.setText(value);
    }

    /**
     * Recycles the background; a later draw fills the tint alone.
     */
    void dispose() {
        // The null check makes a second dispose do nothing.
        if (background != null) {
            background.recycle();
            background = null;
        }
    }
}

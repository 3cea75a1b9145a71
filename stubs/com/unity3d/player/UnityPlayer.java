// Stand-in for the Unity engine's player view: it shows a plain placeholder with the word "Unity"
// and logs each call under the tag "UnityPlayer". The real engine is not part of this project.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {
  public static Activity currentActivity;

  private final IUnityPlayerLifecycleEvents listener;

  public UnityPlayer(Activity activity, IUnityPlayerLifecycleEvents listener) {
    super(activity);
    currentActivity = activity;
    this.listener = listener;
    setFocusable(true);
    TextView word = new TextView(activity);
    word.setText("Unity");
    word.setTextSize(48);
    word.setTextColor(Color.WHITE);
    word.setGravity(Gravity.CENTER);
    word.setBackgroundColor(Color.rgb(40, 60, 120));
    addView(word, new LayoutParams(-1, -1));
  }

  private static boolean log(String call) {
    Log.i("UnityPlayer", call);
    return true;
  }

  /** The engine's own unload trigger. */
  public void unload() {
    // The listener is called at once in this stub; the real engine calls it only after unloading
    // finishes.
    log("unload");
    listener.onUnityPlayerUnloaded();
  }

  public void onStart() {
    log("onStart");
  }

  public void onResume() {
    log("onResume");
  }

  public void onPause() {
    log("onPause");
  }

  public void onStop() {
    log("onStop");
  }

  public void destroy() {
    log("destroy");
  }

  public void lowMemory() {
    log("lowMemory");
  }

  public void configurationChanged(Configuration config) {
    log("configurationChanged");
  }

  public void windowFocusChanged(boolean hasFocus) {
    log("windowFocusChanged " + hasFocus);
  }

  public void newIntent(Intent intent) {
    log("newIntent");
  }

  /**
   * Every input hook here only logs and returns true, so each event counts as consumed; the real
   * player passes events on to the engine.
   */
  public boolean injectEvent(InputEvent event) {
    return log("injectEvent");
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    return log("onKeyDown");
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    return log("onKeyUp");
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    return log("onTouchEvent");
  }

  @Override public boolean onGenericMotionEvent(MotionEvent event) {
    return log("onGenericMotionEvent");
  }
}

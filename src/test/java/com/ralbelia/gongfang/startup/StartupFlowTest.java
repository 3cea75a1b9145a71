/*
 * Drives NativeStartupActivity through its whole startup under Robolectric: the consent dialog,
 * TapTap sign-in, the compliance check, the hand-over to UnityPlayer and a later denial. The stub
 * SDK classes are steered by the system properties taptap.account, taptap.login and
 * taptap.compliance, which outlive a test, so clear resets them first. start stores a consent
 * version, runs setup and idles the main looper. Checks read the texts under the content view, the
 * messages logged per tag, the dialog buttons found by tag, and private activity fields read by
 * reflection.
 */
package com.ralbelia.gongfang.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapAccount;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of shared/JOBS.md, run through the started activity with the stand-ins' properties. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-port-xxhdpi")
public class StartupFlowTest {
  /**
   * Storing this string counts as consent to the current privacy text, so start skips the dialog;
   * an older stored string makes the activity ask again.
   */
  private static final String VERSION = "2026-08-01";
  private ActivityController<NativeStartupActivity> controller;
  private NativeStartupActivity activity;

  @Before public void clear() {
    System.clearProperty("taptap.account");
    System.clearProperty("taptap.login");
    System.clearProperty("taptap.compliance");
    // A static field, so without this reset the previous test's activity would still be seen.
    UnityPlayer.currentActivity = null;
  }

  @After public void destroy() {
    // Unregisters the activity's compliance callback, which the next test's stand-in would call.
    if (controller != null && !activity.isDestroyed()) controller.destroy();
  }

  /** Starts the activity with the given stored consent version (null: none) and runs it. */
  private void start(String consent) {
    if (consent != null) storeConsent(consent);
    // setup runs create, start, postCreate, resume and visible in one call.
    controller = Robolectric.buildActivity(NativeStartupActivity.class).setup();
    activity = controller.get();
    // The main looper is paused, so work the activity posts to itself is handled only once idle
    // runs everything that is due.
    idle();
  }

  /**
   * commit writes synchronously, so the value is already stored when the activity is built next.
   */
  private static void storeConsent(String version) {
    RuntimeEnvironment.getApplication().getSharedPreferences("gongfang_startup_privacy", 0)
        .edit().putString("accepted_version", version).commit();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private View content() {
    // The first child of android.R.id.content is the page the activity set: a NativeStartupView,
    // or the UnityPlayer once play starts.
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static List<String> texts(View view, List<String> into) {
    // Depth-first; Button extends TextView, so button labels such as the sign-in label are
    // collected along with the plain texts.
    if (view instanceof TextView) into.add(((TextView) view).getText().toString());
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      texts(((ViewGroup) view).getChildAt(i), into);
    }
    return into;
  }

  private boolean pageShows(String text) {
    return texts(content(), new ArrayList<>()).contains(text);
  }

  private Button pageButton() {
    ViewGroup page = (ViewGroup) content();
    // Looks only at the page's direct children and returns the first Button; a nested button is
    // not found, and finding none throws AssertionError.
    for (int i = 0; i < page.getChildCount(); i++) {
      if (page.getChildAt(i) instanceof Button) return (Button) page.getChildAt(i);
    }
    throw new AssertionError("no button");
  }

  private static void click(Dialog dialog, String name) {
    // Relies on each privacy button carrying its name as its tag; the idle afterwards lets
    // whatever the click posted run.
    dialog.getWindow().getDecorView().findViewWithTag(name).performClick();
    idle();
  }

  private static List<String> log(String tag) {
    List<String> messages = new ArrayList<>();
    // ShadowLog keeps every android.util.Log call, so startup states such as SDK_READY are matched
    // as whole messages.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
    return messages;
  }

  private Object field(String name) throws Exception {
    Field field = NativeStartupActivity.class.getDeclaredField(name);
    // setAccessible lets the test reach private fields such as settings and slowRequest.
    field.setAccessible(true);
    return field.get(activity);
  }

  private void startUnity() {
    // A reusable account plus a passing code lets start run straight through to Unity with no
    // click.
    System.setProperty("taptap.account", "acct-1");
    System.setProperty("taptap.compliance", "500");
    start(VERSION);
  }

  /** Compliance withdraws play while Unity runs, as the compliance service would push it. */
  private void denyWhileRunning() {
    System.setProperty("taptap.compliance", "1050");
    // The stub's startup calls every registered callback synchronously with the property's code;
    // idle then runs what the activity posted in response.
    TapTapCompliance.startup(activity, "acct-1");
    idle();
  }

  @Test public void startupPageFitsTheContentFrameIntoTheSafeArea() {
    start(VERSION);
    assertTrue(content() instanceof NativeStartupView);
    assertTrue(pageShows("欢迎"));
    assertTrue(pageShows("TapTap登录"));
    assertTrue(pageShows("请点击TapTap登录后继续。"));
    // 1200x2000 canvas in 1080x2400: scale 0.9, offset y 300. The frame at (100, 100) maps the
    // 1080 wide layout onto 1000 units: scale 0.9 * 1000 / 1080, origin moved by 90 px.
    FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) pageButton().getLayoutParams();
    // The 1080x2400 px window comes from 360x800 dp at xxhdpi's density 3; these four numbers are
    // the button's frame in px after both scalings.
    assertEquals(332, box.leftMargin);
    assertEquals(1473, box.topMargin);
    assertEquals(417, box.width);
    assertEquals(117, box.height);
    // Drawing into a bitmap checks only that painting the page does not throw; no pixels are
    // asserted.
    content().draw(new Canvas(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)));
  }

  @Test public void privacyConsentIsAskedForEachVersionAndStored() {
    // An older stored version brings the dialog up and leaves the startup page invisible behind
    // it.
    start("2026-01-01");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(View.INVISIBLE, content().getVisibility());

    click(dialog, "Open Tap Privacy");
    // Robolectric records started intents instead of opening a browser, so the test can inspect
    // the view intent.
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.com/gongfang/privacy", browser.getDataString());

    click(dialog, "Cancel Tap Access");
    assertFalse(dialog.isShowing());
    assertEquals(View.VISIBLE, content().getVisibility());
    assertTrue(pageShows("尚未同意隐私政策，无法登录或进入游戏。"));

    // The page button opens a new dialog, so the latest dialog is fetched again.
    pageButton().performClick();
    dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    click(dialog, "Confirm Tap Access");
    assertFalse(dialog.isShowing());
    // Confirming stores the current version and starts the SDK, which logs SDK_READY.
    assertEquals(VERSION, activity.getSharedPreferences("gongfang_startup_privacy", 0)
        .getString("accepted_version", ""));
    assertTrue(log("GongfangStartup").contains("SDK_READY"));
    assertTrue(pageShows("请点击TapTap登录后继续。"));
  }

  @Test public void privacyPageSaysSoWithoutBrowser() {
    // With activity checking on, startActivity throws ActivityNotFoundException when nothing
    // resolves the intent; the dialog then stays up and shows its own failure text.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    start(null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    click(dialog, "Open Tap Privacy");
    assertTrue(dialog.isShowing());
    assertTrue(texts(dialog.getWindow().getDecorView(), new ArrayList<>())
        .contains("无法打开隐私政策链接，请检查浏览器。"));
  }

  @Test public void signInReusesTheAccountOrAsksForTheButton() {
    System.setProperty("taptap.account", "acct-1");
    start(VERSION);
    // An account already in taptap.account is reused without pressing the button.
    assertTrue(log("GongfangStartup").contains("ACCOUNT_REUSED"));
    // Destroying the first activity unregisters its callbacks before a second one starts in the
    // same test.
    controller.destroy();
    System.clearProperty("taptap.account");

    start(VERSION);
    assertTrue(pageShows("请点击TapTap登录后继续。"));
    // The three presses cover a cancel, a failure with taptap.login unset, and a success as
    // acct-9, and each shows its own page text.
    System.setProperty("taptap.login", "cancel");
    pageButton().performClick();
    idle();
    assertTrue(pageShows("已取消登录，点击按钮重试。"));
    System.clearProperty("taptap.login");
    pageButton().performClick();
    idle();
    assertTrue(pageShows("登录失败，请检查网络、包名及签名后重试。"));
    System.setProperty("taptap.login", "acct-9");
    pageButton().performClick();
    idle();
    // A successful sign-in leaves the new account in taptap.account, where later account checks
    // read it.
    assertEquals("acct-9", System.getProperty("taptap.account"));
    // No compliance server: the stand-in answers 1200, which has its own text.
    assertTrue(pageShows("认证检查失败，请检查网络和应用配置后重试。"));
  }

  @Test public void initFailureAndSlowRequestShowTheirTexts() throws Exception {
    storeConsent(VERSION);
    // create alone lets the test change the parsed settings before the remaining lifecycle steps
    // use them.
    controller = Robolectric.buildActivity(NativeStartupActivity.class).create();
    activity = controller.get();
    // As a settings file without a client token would give.
    ((JSONObject) field("settings")).put("clientToken", "");
    // An empty client token makes TapTapSdk.init report onInitFail, which the page shows as a
    // connection failure.
    controller.start().postCreate(null).resume().visible();
    idle();
    assertTrue(pageShows("连接失败，请检查网络后重试。"));

    pageButton().performClick();
    // The runnable is run by hand instead of waiting for its delay; once idle has run the retry to
    // its end, running it again no longer shows the slow text.
    Runnable slowRequest = (Runnable) field("slowRequest");
    slowRequest.run();
    assertTrue(pageShows("连接较慢，请等待或重新启动游戏。"));
    idle();
    slowRequest.run();
    assertFalse(pageShows("连接较慢，请等待或重新启动游戏。"));
  }

  @Test public void complianceStartsUnityAndLaterRestrictsIt() {
    startUnity();
    assertTrue(content() instanceof UnityPlayer);
    assertSame(activity, UnityPlayer.currentActivity);
    // The startup look made the bars transparent; Unity gets the theme's colour back.
    assertTrue(activity.getWindow().getStatusBarColor() != Color.TRANSPARENT);

    denyWhileRunning();
    // After the denial the startup page replaces UnityPlayer, showing the used-up text and an exit
    // button that finishes the activity.
    assertTrue(content() instanceof NativeStartupView);
    assertTrue(pageShows("可玩时长已用完，请退出游戏。"));
    assertTrue(pageShows("退出游戏"));
    pageButton().performClick();
    assertTrue(activity.isFinishing());
  }

  /** Signs acct-1 in with the page button and stops while its passing check is still queued. */
  private void signInUntilComplianceCheck() {
    start(VERSION);
    System.setProperty("taptap.login", "acct-1");
    System.setProperty("taptap.compliance", "500");
    pageButton().performClick();
    // Steps the looper one task at a time, so the test can act after COMPLIANCE_CHECK is logged
    // but before its queued result is handled.
    while (!log("GongfangStartup").contains("COMPLIANCE_CHECK")) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
  }

  @Test public void complianceRefusesAChangedAccount() {
    signInUntilComplianceCheck();
    // Changing the current account before the queued result runs makes that result arrive for an
    // account that no longer matches.
    System.setProperty("taptap.account", "acct-2");
    idle();
    assertFalse(content() instanceof UnityPlayer);
    assertTrue(pageShows("账号状态已改变，请重新启动并登录。"));
    assertFalse(NativeTapGate.isPlayAllowed());
  }

  @Test public void passRefusedByTheGateCanBeRetried() {
    signInUntilComplianceCheck();
    // Another accept in the process moves the gate to another account before the pass arrives.
    NativeTapGate.accept(new TapTapAccount("acct-2"), VERSION);
    idle();
    assertFalse(content() instanceof UnityPlayer);
    assertTrue(pageShows("尚未获得可玩许可，请重新登录或退出游戏。"));
    // Retrying signs acct-1 in again with the same properties, and this time play reaches Unity.
    pageButton().performClick();
    idle();
    assertTrue(content() instanceof UnityPlayer);
  }

  @Test public void unityGetsLifecycleAndInputOnlyWhilePlayIsAllowed() {
    startUnity();
    // Clearing the log keeps only the calls forwarded from here on.
    ShadowLog.clear();
    controller.pause().resume();
    activity.onWindowFocusChanged(true);
    activity.dispatchKeyEvent(new KeyEvent(0, "x", 0, 0));
    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
    activity.onKeyDown(KeyEvent.KEYCODE_A, key);
    activity.onKeyUp(KeyEvent.KEYCODE_A, key);
    MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    activity.onTouchEvent(touch);
    activity.onGenericMotionEvent(touch);
    controller.newIntent(new Intent("again"));
    activity.onLowMemory();
    activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
    activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
    // onLowMemory and onTrimMemory at the critical level both arrive as lowMemory, and
    // dispatchKeyEvent arrives as injectEvent.
    assertEquals(List.of("onPause", "onResume", "windowFocusChanged true", "injectEvent",
        "onKeyDown", "onKeyUp", "onTouchEvent", "onGenericMotionEvent", "newIntent", "lowMemory",
        "lowMemory", "configurationChanged"), log("UnityPlayer"));

    denyWhileRunning();
    ShadowLog.clear();
    // After the denial only pause, stop and a focus change reach Unity, and the focus arrives as
    // false although true was passed; resume, start and input are held back.
    controller.pause().stop().start().resume();
    activity.onWindowFocusChanged(true);
    activity.onKeyDown(KeyEvent.KEYCODE_A, key);
    activity.onTouchEvent(touch);
    assertEquals(List.of("onPause", "onStop", "windowFocusChanged false"), log("UnityPlayer"));

    // Unloading Unity moves the task to the back, and destroying the activity destroys Unity and
    // calls TapTapCompliance.exit once.
    activity.mUnityPlayer.unload();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    controller.destroy();
    assertTrue(log("UnityPlayer").contains("destroy"));
    assertEquals(List.of("exit"), log("TapTapCompliance"));
  }

  @Test public void gateVerifiesTheAccountWhilePlayIsAllowed() {
    startUnity();
    assertTrue(NativeTapGate.isPlayAllowed());
    // verifiedAccount gives the account only for the current consent version, the same current
    // account and allowed play; anything else gives an empty string.
    assertEquals("acct-1", NativeTapGate.verifiedAccount(VERSION));
    assertEquals("", NativeTapGate.verifiedAccount("2026-01-01"));
    System.setProperty("taptap.account", "acct-2");
    assertEquals("", NativeTapGate.verifiedAccount(VERSION));
    System.setProperty("taptap.account", "acct-1");
    denyWhileRunning();
    assertFalse(NativeTapGate.isPlayAllowed());
    assertEquals("", NativeTapGate.verifiedAccount(VERSION));
  }

  @Test public void rewardAdsNeedAVerifiedAccount() {
    // Before any activity has passed compliance, reward-ad consent is not accepted.
    assertFalse(RewardAdConsent.isAccepted());
    startUnity();
    assertTrue(RewardAdConsent.isAccepted());
    RewardAdConsent.configureNonPersonalized();
    // Non-personalized ads are set through DirichletSdk, whose stub logs each key=value.
    assertEquals(List.of("personal_ads_type=0"), log("DirichletSdk"));
    RewardAdConsent.toast(activity, "奖励已发放");
    // The toast is posted, so idle must run before the latest toast text is read.
    idle();
    assertEquals("奖励已发放", ShadowToast.getTextOfLatestToast());
    denyWhileRunning();
    assertFalse(RewardAdConsent.isAccepted());
  }

  @Test public void qqGroupJoinStartsTheQqIntentForAGoodKey() {
    start(VERSION);
    // Letters, digits, underscore and hyphen pass, and the data string ends with the encoded "&k="
    // plus the key.
    assertTrue(QqGroupBridge.join(activity, "Ab_9-x"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull(intent);
    assertEquals("mqqopensdkapi", intent.getData().getScheme());
    assertTrue(intent.getDataString().endsWith(android.net.Uri.encode("&k=Ab_9-x")));
    // A key with a space or an ampersand is refused, and so is a join when no app resolves the
    // intent or when the activity is finishing.
    assertFalse(QqGroupBridge.join(activity, "bad key&x=1"));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertFalse(QqGroupBridge.join(activity, "Ab_9-x"));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    activity.finish();
    assertFalse(QqGroupBridge.join(activity, "Ab_9-x"));
  }
}

/*
 * Runs the game's startup flow in one activity. It loads a bundled settings file and checks the
 * package name. If the stored consent version differs from the configured one, it asks for privacy
 * consent; it then initializes the TapTap SDK, reuses or requests a login, runs a compliance
 * check, and only then builds the UnityPlayer. SDK callbacks are reposted to the main handler and
 * dropped unless the request number they captured still equals requestGeneration, which fail and
 * onDestroy raise to make older work stale. NativeTapGate records the accepted account and whether
 * play is allowed; the lifecycle, focus and input overrides check that flag before forwarding to
 * Unity.
 */
package com.ralbelia.gongfang.startup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class NativeStartupActivity extends Activity
    implements IUnityPlayerLifecycleEvents {
  private static final String CONSENT_PREFS = "gongfang_startup_privacy";
  private static final String CONSENT_KEY = "accepted_version";
  /**
   * Used as the mask when restoring, so only these three bits return to their saved values and
   * every other window flag keeps its current state.
   */
  private static final int STARTUP_WINDOW_FLAGS =
      WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
          | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
          | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

  /**
   * Null until startUnity succeeds. Most methods check it, because once it is set the login flow
   * stops and lifecycle and input calls go to Unity instead.
   */
  protected UnityPlayer mUnityPlayer;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Posted 30 seconds after an attempt starts and removed when the attempt settles. If it fires
   * while still busy, it only shows a slow-connection hint and does not cancel the request.
   */
  private final Runnable slowRequest = () -> {
    if (!this.destroyed && this.busy && this.page != null) {
      this.page.status("连接较慢，请等待或重新启动游戏。");
    }
  };
  private NativeStartupView page;
  /**
   * Stays null if the asset cannot be read or parsed. clientId, clientToken, privacyVersion and
   * privacyUrl are read from it later.
   */
  private JSONObject settings;
  private TapInitCallback initCallback;
  private TapTapComplianceCallback complianceCallback;
  private Dialog privacyDialog;
  /**
   * OpenId that the compliance check was started for. onComplianceResult compares it with the
   * signed-in account, and onDestroy calls TapTapCompliance.exit only when it is set.
   */
  private String complianceAccount;
  /**
   * Set after a successful SDK init, so later attempts go straight to login without registering
   * another init callback.
   */
  private boolean initialized;
  private boolean busy;
  /**
   * True from accept until a result or failure. Before Unity starts, results that arrive while it
   * is false are ignored.
   */
  private boolean complianceInFlight;
  /**
   * started and resumed mirror the activity lifecycle, so startUnity can replay onStart and
   * onResume to a player created after those callbacks already ran.
   */
  private boolean started;
  private boolean resumed;
  private boolean destroyed;
  /**
   * Raised by each attempt, by fail and by onDestroy; callbacks act only while it still matches.
   * For example, attempt 3 fails, the counter becomes 4, and a late init success carrying 3 is
   * dropped.
   */
  private int requestGeneration;
  /**
   * This field and the saved* fields below are captured once, before the startup look is applied.
   * The values that depend on the Android version stay at their defaults on older versions and are
   * restored only under the same version checks.
   */
  private boolean windowAppearanceSaved;
  private int savedWindowFlags;
  private int savedSystemUi;
  private int savedStatusColor;
  private int savedNavigationColor;
  private int savedNavigationDivider;
  private boolean savedStatusContrast;
  private boolean savedNavigationContrast;

  @Override protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // The snapshot must come before the startup look is applied. Otherwise it would record the
    // transparent look, and restoring it for Unity would change nothing.
    saveWindowAppearance();
    applyNativeWindowAppearance();

    try {
      // A missing asset, bad JSON, a missing packageName or a mismatched package all land in the
      // catch. The catch replaces the UI with a static error text and leaves page null, so no
      // login can start.
      settings = new JSONObject(
          NativeStartupView.readAsset(this, "gongfang-startup/settings.json"));
      if (!getPackageName().equals(settings.getString("packageName"))) {
        throw new IllegalStateException("Package mismatch");
      }

      page = new NativeStartupView(this, this::requestLogin);
      setContentView(page);
      startupLog("NATIVE_CREATED");
      // Posted so the check runs after the page is attached. The first attempt is non-interactive:
      // it only reuses an account that is already signed in, and otherwise waits for the button.
      page.post(() -> {
        if (destroyed) return;
        if (hasPrivacyConsent()) {
          initializeAndLogin(false);
        } else {
          showPrivacyDialog();
        }
      });
    } catch (Exception e) {
      TextView error =
          text("启动配置读取失败，请重新安装或联系开发者。", 18);
      error.setGravity(Gravity.CENTER);
      setContentView(error);
    }
  }

  /**
   * The guard makes this a one-time snapshot, so a later call cannot overwrite the original values
   * with the startup look.
   */
  private void saveWindowAppearance() {
    if (windowAppearanceSaved) return;
    Window window = getWindow();
    savedWindowFlags = window.getAttributes().flags;
    savedSystemUi = window.getDecorView().getSystemUiVisibility();
    savedStatusColor = window.getStatusBarColor();
    savedNavigationColor = window.getNavigationBarColor();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      savedNavigationDivider = window.getNavigationBarDividerColor();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      savedStatusContrast = window.isStatusBarContrastEnforced();
      savedNavigationContrast = window.isNavigationBarContrastEnforced();
    }
    windowAppearanceSaved = true;
  }

  private void applyNativeWindowAppearance() {
    applyNativeWindowAppearance(getWindow(), savedSystemUi);
  }

  /**
   * Static so it can style both the activity window and the privacy dialog window. baseSystemUi
   * keeps the caller's existing visibility bits, the layout flags are added on top, and the
   * light-icon flags are removed.
   */
  private static void applyNativeWindowAppearance(
      Window window,
      int baseSystemUi) {
    // 系统栏透明，内容布局延伸到状态栏与导航栏下方。
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    // The translucent flags are cleared because, while set, they override the transparent bar
    // colors set below.
    window.clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

    int flags =
        baseSystemUi
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

    // 不使用浅色系统栏图标。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    }
    window.getDecorView().setSystemUiVisibility(flags);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.setNavigationBarDividerColor(Color.TRANSPARENT);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
  }

  /**
   * Called only from startUnity, so Unity starts with the window as it was before the startup
   * pages. restrictPlay and the focus handler apply the startup look again later.
   */
  private void restoreWindowAppearance() {
    if (!windowAppearanceSaved) return;
    Window window = getWindow();
    window.setFlags(savedWindowFlags, STARTUP_WINDOW_FLAGS);
    window.getDecorView().setSystemUiVisibility(savedSystemUi);
    window.setStatusBarColor(savedStatusColor);
    window.setNavigationBarColor(savedNavigationColor);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.setNavigationBarDividerColor(savedNavigationDivider);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.setStatusBarContrastEnforced(savedStatusContrast);
      window.setNavigationBarContrastEnforced(savedNavigationContrast);
    }
  }

  /**
   * Action of the login page button. It makes an interactive attempt, which may open the TapTap
   * login when no account is signed in, and does nothing while a request runs or after Unity
   * starts.
   */
  private void requestLogin() {
    if (busy || destroyed || mUnityPlayer != null) return;

    if (hasPrivacyConsent()) {
      initializeAndLogin(true);
    } else {
      showPrivacyDialog();
    }
  }

  /**
   * Consent counts only when a non-empty privacyVersion is configured and equals the version saved
   * on acceptance. Raising privacyVersion in settings therefore asks every user again.
   */
  private boolean hasPrivacyConsent() {
    String version = settings.optString("privacyVersion");
    return !version.isEmpty()
        && version.equals(
            getSharedPreferences(CONSENT_PREFS, MODE_PRIVATE)
                .getString(CONSENT_KEY, ""));
  }

  /**
   * The privacyDialog check stops a second dialog from stacking on the first. The reference is
   * cleared by the dismiss listener, or by the catch below if construction fails.
   */
  private void showPrivacyDialog() {
    if (destroyed || busy || mUnityPlayer != null || privacyDialog != null)
      return;
    startupLog("PRIVACY_REQUIRED");

    Dialog dialog =
        new Dialog(this, android.R.style.Theme_Material_NoActionBar);
    privacyDialog = dialog;
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // A one-element array lets the action callback, created inside the constructor call, reach the
    // view it belongs to so it can show status text on it.
    final NativePrivacyView[] views = new NativePrivacyView[1];
    try {
      // Actions arrive as plain strings. Any string other than the three handled here falls
      // through to the final check and is ignored.
      views[0] = new NativePrivacyView(this, action -> {
        if (action.equals("Open Tap Privacy")) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(settings.optString("privacyUrl"))));
          } catch (Exception e) {
            views[0].status("无法打开隐私政策链接，请检查浏览器。");
          }
          return;
        }
        if (action.equals("Cancel Tap Access")) {
          startupLog("PRIVACY_DECLINED");
          // Dismissing runs the listener, which shows the login page again with the reason. A
          // later button press reopens the dialog through requestLogin.
          dialog.dismiss();
          page.status("尚未同意隐私政策，无法登录或进入游戏。");
          return;
        }
        if (!action.equals("Confirm Tap Access")) return;

        // commit reports a failed write at once, so the user stays in the dialog instead of going
        // on with consent that hasPrivacyConsent would not find on the next launch.
        if (settings.optString("privacyVersion").isEmpty()
            || !getSharedPreferences(CONSENT_PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(CONSENT_KEY,
                        settings.optString("privacyVersion"))
                    .commit()) {
          views[0].status("授权记录保存失败，请检查存储空间后重试。");
          return;
        }

        startupLog("PRIVACY_ACCEPTED");
        dialog.dismiss();
        initializeAndLogin(false);
      });
    } catch (Exception e) {
      // Cleared here because the dialog was never shown, so its dismiss listener will not run to
      // clear it.
      privacyDialog = null;
      page.status("隐私页面加载失败，请重新启动或更新安装包。");
      return;
    }

    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    // On every dismissal the view is disposed and the page shown again. The identity check leaves
    // a newer dialog's reference in place.
    dialog.setOnDismissListener(ignored -> {
      views[0].dispose();
      page.setVisibility(View.VISIBLE);
      if (privacyDialog == dialog) privacyDialog = null;
    });
    Window window = dialog.getWindow();
    window.setBackgroundDrawableResource(android.R.color.transparent);
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    // The base visibility comes from the dialog's own decor view, not from the activity's saved
    // value.
    applyNativeWindowAppearance(window, window.getDecorView().getSystemUiVisibility());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams params = window.getAttributes();
      // On R and later, ALWAYS lets content extend into cutouts on every edge. On P and Q,
      // SHORT_EDGES is used instead.
      params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(params);
    }
    // 对话框铺满整个显示区域。
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT);
    dialog.setContentView(views[0]);
    dialog.show();
    // The page stays hidden while the full-screen dialog covers it; the dismiss listener shows it
    // again.
    page.setVisibility(View.INVISIBLE);
  }

  /**
   * interactive=false reuses a signed-in account but never opens a login screen; true allows one.
   * Once busy is set, the attempt continues through login, accept or fail.
   */
  private void initializeAndLogin(boolean interactive) {
    if (busy || destroyed || mUnityPlayer != null) return;
    if (!hasPrivacyConsent()) return;
    // The number is taken before any async call, so each callback below can be matched against it.
    final int request = ++requestGeneration;
    busy = true;
    page.busy(true);
    page.status("正在连接TapTap…");
    main.postDelayed(slowRequest, 30000L);

    startupLog("SDK_INITIALIZING");
    // After one successful init the SDK is not initialized again, and the same request number goes
    // straight into login.
    if (initialized) {
      login(interactive, request);
      return;
    }

    // Both results are reposted to the main handler, so state changes only happen there, and the
    // isCurrent check drops results from an attempt that was superseded or destroyed.
    initCallback = new TapInitCallback() {
      @Override public void onInitSuccess() {
        main.post(() -> {
          if (!isCurrent(request)) return;
          removeInitCallback();
          initialized = true;
          startupLog("SDK_READY");
          login(interactive, request);
        });
      }

      @Override public void onInitFail(int code, String message) {
        main.post(() -> {
          if (!isCurrent(request)) return;
          removeInitCallback();
          fail("连接失败，请检查网络后重试。");
        });
      }
    };

    try {
      TapTapSdk.addInitCallback(initCallback);
      // getString throws if clientId or clientToken is missing. The catch turns that into a
      // failure the user can retry.
      TapTapSdkOptions options = new TapTapSdkOptions(
          settings.getString("clientId"), settings.getString("clientToken"),
          0);
      options.setScreenOrientation(0);
      options.setEnableLog(false);
      TapTapSdk.init(this, options, new TapTapComplianceOptions(false, false),
          new TapTapAchievementOptions(true));
    } catch (Exception e) {
      removeInitCallback();
      fail("初始化失败，请重新启动游戏。");
    }
  }

  /**
   * A request is current only while the activity is alive, Unity has not started, and no newer
   * attempt or failure has changed the counter.
   */
  private boolean isCurrent(int request) {
    return !destroyed && mUnityPlayer == null && request == requestGeneration;
  }

  private void startupLog(String state) {
    Log.i("GongfangStartup", state);
  }

  /**
   * In both modes, a signed-in account skips the login UI. In non-interactive mode without an
   * account, the attempt ends without calling fail, so the counter stays the same; the next button
   * press starts a higher-numbered attempt.
   */
  private void login(boolean interactive, int request) {
    if (!isCurrent(request)) return;
    try {
      startupLog("ACCOUNT_CHECK");
      TapTapAccount account = TapTapLogin.getCurrentTapAccount();
      if (account != null) {
        startupLog("ACCOUNT_REUSED");
        accept(account);
        return;
      }
      if (!interactive) {
        busy = false;
        main.removeCallbacks(slowRequest);
        page.busy(false);
        page.status("请点击TapTap登录后继续。");
        startupLog("LOGIN_REQUIRED");
        return;
      }
      startupLog("LOGIN_REQUESTED");

      // Only the basic_info scope is requested. Each outcome is reposted and checked with
      // isCurrent, so a result that arrives after a retry or after destroy is dropped.
      TapTapLogin.loginWithScopes(this, new String[] {"basic_info"},
          new TapTapCallback<TapTapAccount>() {
            @Override public void onSuccess(TapTapAccount account) {
              main.post(() -> {
                if (isCurrent(request)) accept(account);
              });
            }

            @Override public void onCancel() {
              main.post(() -> {
                if (isCurrent(request)) fail("已取消登录，点击按钮重试。");
              });
            }

            @Override public void onFail(TapTapException error) {
              main.post(() -> {
                if (isCurrent(request))
                  fail("登录失败，请检查网络、包名及签名后重试。");
              });
            }
          });
    } catch (Exception e) {
      fail("登录未完成，请重试。");
    }
  }

  /**
   * Records the account with NativeTapGate under the current privacy version, then starts a
   * compliance check for its OpenId. The result returns through onComplianceResult.
   */
  private void accept(TapTapAccount account) {
    if (destroyed || mUnityPlayer != null) return;
    try {
      NativeTapGate.accept(account, settings.getString("privacyVersion"));
      complianceAccount = account.getOpenId();
      complianceInFlight = true;
      startupLog("COMPLIANCE_CHECK");
      busy = true;
      page.busy(true);
      page.status("正在检查实名与可玩状态…");
      // Registered once per activity and reused by later checks, then unregistered in onDestroy.
      // It only reposts the code, so onComplianceResult always runs on the main thread.
      if (complianceCallback == null) {
        complianceCallback = (code, description) ->
            main.post(() -> onComplianceResult(code));
        TapTapCompliance.registerComplianceCallback(complianceCallback);
      }
      TapTapCompliance.startup(this, complianceAccount);
    } catch (Exception e) {
      fail("账号校验失败，请重试。");
    }
  }

  private void onComplianceResult(int code) {
    if (destroyed) return;
    // After Unity starts, results are still handled even with no check in flight, so a later code
    // other than 500 can still stop play.
    if (mUnityPlayer == null && !complianceInFlight) return;
    startupLog("COMPLIANCE_RESULT_" + code);
    // 500 is the only code that can start Unity. It does so only when the signed-in account still
    // matches the one the check was started for and NativeTapGate.result returns true; if the gate
    // refuses before Unity runs, the attempt fails and can be retried.
    if (code == 500) {
      TapTapAccount current = TapTapLogin.getCurrentTapAccount();
      // For example, if the signed-in account changed during the check, the OpenIds differ and
      // play is restricted instead of Unity starting.
      if (current == null || complianceAccount == null
          || !complianceAccount.equals(current.getOpenId())) {
        restrictPlay("账号状态已改变，请重新启动并登录。");
      } else if (NativeTapGate.result(code, current.getOpenId())) {
        complianceInFlight = false;
        startUnity();
      } else if (mUnityPlayer == null) {
        fail("尚未获得可玩许可，请重新登录或退出游戏。");
      }
      return;
    }

    // 除可玩外均视为不可玩：关闭门禁，若 Unity 已启动则显示停留页。
    NativeTapGate.denyPlay();
    String message;
    // Known codes pick a specific message and any other code gets the generic text. Before Unity
    // the attempt fails and can be retried; after Unity starts, play is paused behind an exit
    // page.
    switch (code) {
      case 1100:
        message = "未达到本游戏的可玩年龄要求，请退出游戏。";
        break;
      case 1030:
        message = "当前不在允许游玩的时段，请退出游戏。";
        break;
      case 1050:
        message = "可玩时长已用完，请退出游戏。";
        break;
      case 1200:
        message = "认证检查失败，请检查网络和应用配置后重试。";
        break;
      case 1000:
      case 1001:
        message = "认证或账号已退出，请重新登录。";
        break;
      case 9002:
        message = "已取消实名认证，完成认证后才能进入游戏。";
        break;
      default:
        message = "尚未获得可玩许可，请重新登录或退出游戏。";
        break;
    }
    if (mUnityPlayer != null) restrictPlay(message);
    else fail(message);
  }

  /**
   * Closes the gate, so the focus and input overrides stop forwarding to Unity, and pauses the
   * player. The page it shows has an exit button that finishes the activity.
   */
  private void restrictPlay(String message) {
    NativeTapGate.denyPlay();
    main.removeCallbacks(slowRequest);
    if (mUnityPlayer != null) mUnityPlayer.onPause();
    try {
      applyNativeWindowAppearance();
      if (page == null || mUnityPlayer == null) {
        // startUnity clears page, so after Unity has started a new page is built here with finish
        // as its button action. Before Unity the login page is replaced, as its button would log in.
        if (page != null) page.dispose();
        page = new NativeStartupView(this, this::finish);
      }
      // The page replaces the UnityPlayer as the content view. The player itself is kept, paused,
      // and destroyed later in onDestroy.
      setContentView(page);
      page.busy(false);
      page.actionText("退出游戏");
      page.status(message);
    } catch (Exception e) {
      // If the exit page cannot be built, the activity finishes rather than leave Unity paused
      // with no message shown.
      finish();
    }
  }

  /**
   * Shared end of every failed attempt. It clears busy and the in-flight flag and raises the
   * counter, so callbacks still pending for this attempt are ignored and the page is ready for
   * another button press. It does not touch the gate or Unity.
   */
  private void fail(String message) {
    if (destroyed) return;
    busy = false;
    complianceInFlight = false;
    ++requestGeneration;
    startupLog("RETRY_REQUIRED");
    main.removeCallbacks(slowRequest);
    if (page != null) {
      page.busy(false);
      page.status(message);
    }
  }

  private void removeInitCallback() {
    if (initCallback != null) {
      TapTapSdk.removeInitCallback(initCallback);
      initCallback = null;
    }
  }

  /**
   * Unity starts only if NativeTapGate returns a non-empty verified account for the current
   * privacy version. After that, the page is disposed, the window restored and the start marked in
   * NativeTapGate before the player is created.
   */
  private void startUnity() {
    if (mUnityPlayer != null || destroyed) return;
    try {
      String accountId = NativeTapGate.verifiedAccount(
          settings.getString("privacyVersion"));
      if (accountId.isEmpty()) {
        fail("登录状态已失效，请重新登录。");
        return;
      }
    } catch (Exception e) {
      fail("账号校验失败，请重试。");
      return;
    }
    main.removeCallbacks(slowRequest);
    if (page != null) {
      page.dispose();
      page = null;
    }
    restoreWindowAppearance();
    NativeTapGate.markUnityStarted();
    startupLog("UNITY_START");
    mUnityPlayer = new UnityPlayer(this, this);
    setContentView(mUnityPlayer);
    mUnityPlayer.requestFocus();
    // The player may be created after onStart and onResume already ran, so those calls are
    // replayed from the tracked flags. The current focus is passed on because no focus callback
    // fires for a change that already happened.
    if (started) mUnityPlayer.onStart();
    if (resumed) mUnityPlayer.onResume();
    mUnityPlayer.windowFocusChanged(getWindow().getDecorView().hasWindowFocus());
  }

  /**
   * Converts density-independent units to pixels, rounded. For example, 10 at density 2.75 gives
   * 27.5, which rounds to 28.
   */
  private int dp(int value) {
    return Math.round(
        value * getResources().getDisplayMetrics().density);
  }

  /**
   * Builds a filled rounded rectangle with a 2dp border in the same dark brown used for text.
   */
  private GradientDrawable paper(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(10));
    drawable.setStroke(dp(2), Color.rgb(66, 42, 23));
    return drawable;
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.rgb(66, 42, 23));
    view.setPadding(0, dp(8), 0, dp(8));
    return view;
  }

  private Button button(String value, int color) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextColor(Color.rgb(33, 27, 21));
    button.setBackground(paper(color));
    button.setMinHeight(dp(48));
    return button;
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newest intent. It is forwarded only once the player
    // exists.
    setIntent(intent);
    if (mUnityPlayer != null) mUnityPlayer.newIntent(intent);
  }

  @Override protected void onStart() {
    super.onStart();
    // The flag is tracked before Unity exists. The player is started only while play is allowed.
    started = true;
    if (mUnityPlayer != null && NativeTapGate.isPlayAllowed()) {
      mUnityPlayer.onStart();
    }
  }

  @Override protected void onStop() {
    // Stop and pause reach Unity even when play is denied, so a restricted player still stops and
    // pauses with the activity.
    started = false;
    super.onStop();
    if (mUnityPlayer != null) mUnityPlayer.onStop();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    if (mUnityPlayer != null && NativeTapGate.isPlayAllowed()) {
      mUnityPlayer.onResume();
    }
  }

  @Override protected void onPause() {
    resumed = false;
    super.onPause();
    if (mUnityPlayer != null) mUnityPlayer.onPause();
  }

  @Override protected void onDestroy() {
    // Setting destroyed and raising the counter first makes every pending isCurrent check fail.
    // Posted work is then cleared, the dialog closed, play denied and compliance torn down before
    // the page and the player are released.
    destroyed = true;
    main.removeCallbacksAndMessages(null);
    removeInitCallback();
    ++requestGeneration;
    complianceInFlight = false;
    if (privacyDialog != null) {
      privacyDialog.dismiss();
      privacyDialog = null;
    }
    NativeTapGate.denyPlay();
    if (complianceCallback != null) {
      TapTapCompliance.unregisterComplianceCallback(complianceCallback);
      complianceCallback = null;
    }
    if (complianceAccount != null) TapTapCompliance.exit();
    if (page != null) page.dispose();
    if (mUnityPlayer != null) mUnityPlayer.destroy();
    super.onDestroy();
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    if (mUnityPlayer != null) mUnityPlayer.lowMemory();
  }

  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Only the critical running-trim level is passed to Unity as low memory; other levels only
    // reach the superclass.
    if (level == TRIM_MEMORY_RUNNING_CRITICAL && mUnityPlayer != null) {
      mUnityPlayer.lowMemory();
    }
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration config) {
    super.onConfigurationChanged(config);
    if (mUnityPlayer != null) mUnityPlayer.configurationChanged(config);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && (mUnityPlayer == null || !NativeTapGate.isPlayAllowed())) {
      // 例如不可玩页、隐私对话框、登录跳转回来后重新应用原生窗口外观。
      applyNativeWindowAppearance();
    }
    if (mUnityPlayer != null) {
      // 不可玩时不要让 Unity 拿到焦点，避免引擎内输入仍被处理。
      mUnityPlayer.windowFocusChanged(
          hasFocus && NativeTapGate.isPlayAllowed());
    }
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // While Unity runs and play is allowed, only ACTION_MULTIPLE events are injected directly.
    // Other key events take normal dispatch into onKeyDown and onKeyUp below.
    if (mUnityPlayer == null || !NativeTapGate.isPlayAllowed()) {
      return super.dispatchKeyEvent(event);
    }
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
      return mUnityPlayer.injectEvent(event);
    return super.dispatchKeyEvent(event);
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    // When Unity is absent or play is denied, keys go to the default handling, so the back key
    // acts on the activity rather than the game.
    if (mUnityPlayer != null && NativeTapGate.isPlayAllowed())
      return mUnityPlayer.onKeyUp(keyCode, event);
    return super.onKeyUp(keyCode, event);
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (mUnityPlayer != null && NativeTapGate.isPlayAllowed())
      return mUnityPlayer.onKeyDown(keyCode, event);
    return super.onKeyDown(keyCode, event);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // 不可玩时不传入 Unity，避免停留页外的触摸被游戏侧再次处理。
    if (mUnityPlayer != null && NativeTapGate.isPlayAllowed())
      return mUnityPlayer.onTouchEvent(event);
    return super.onTouchEvent(event);
  }

  @Override public boolean onGenericMotionEvent(MotionEvent event) {
    if (mUnityPlayer != null && NativeTapGate.isPlayAllowed())
      return mUnityPlayer.onGenericMotionEvent(event);
    return super.onGenericMotionEvent(event);
  }

  @Override
  public void onUnityPlayerQuitted() {
  }

  @Override
  public void onUnityPlayerUnloaded() {
    // When Unity unloads, the task moves to the background rather than the activity finishing.
    moveTaskToBack(true);
  }
}

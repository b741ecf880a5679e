/*
 * Robolectric tests that drive MainActivity through its lifecycle and check the secure window, the
 * lock cover with its biometric prompt, relocking after time away, and how WebView downloads are
 * handled. Every test first calls start, which fills the shared controller and activity fields.
 * The helpers then run main-looper tasks, move the clock and find the cover views by their
 * position in the layout. ShadowBiometricPrompt and ShadowDownloadManager stand in for the system
 * services, so the tests can finish prompts and inspect queued requests.
 */
package com.renlanix.team;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.biometric.BiometricManager.Authenticators;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * Runs before every test so that WebView.getCurrentWebViewPackage returns this package and not
   * null.
   */
  @Before
  public void webViewProvider() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  private void start(boolean canLock) {
    controller = Robolectric.buildActivity(MainActivity.class).create();
    activity = controller.get();
    ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(android.hardware.biometrics.BiometricManager.class)))
        .setCanAuthenticate(canLock);
    controller.start().postCreate(null).resume().visible();
    // Without this idle, tasks that resume posts to the main looper, such as showing the prompt,
    // would still be pending when the test asserts.
    idle();
  }

  private void awayFor(int seconds) {
    // A pause, a clock jump and a resume act out time spent in the background; the tests use 45
    // and 61 seconds to fall on each side of the sixty second relock limit.
    controller.pause();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    controller.resume();
    idle();
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  private ViewGroup cover() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Assumes the cover is the last view added to the content frame; any view added after it would
    // make every cover helper read the wrong view.
    return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
  }

  /**
   * The cover's first child is a group that holds the app name TextView at index 0 and the unlock
   * button at index 1.
   */
  private Button unlockButton() { return (Button) ((ViewGroup) cover().getChildAt(0)).getChildAt(1); }

  private boolean covered() { return cover().getVisibility() == View.VISIBLE; }

  private DownloadListener downloads() { return shadowOf(activity.getBridge().getWebView()).getDownloadListener(); }

  @Test
  public void startBringsUpBridgeWebViewInSecureWindow() {
    start(true);
    assertNotNull(activity.getBridge().getWebView());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals("Team", activity.getString(R.string.app_name));
  }

  @Test
  public void firstResumeCoversWebViewAndOpensPrompt() {
    start(true);
    ViewGroup cover = cover();
    assertTrue(covered());
    assertTrue(cover.isClickable());
    // Colours are ARGB ints with full alpha, so 0xff0b0b0d is an opaque near-black.
    assertEquals(0xff0b0b0d, ((ColorDrawable) cover.getBackground()).getColor());
    TextView name = (TextView) ((ViewGroup) cover.getChildAt(0)).getChildAt(0);
    assertEquals("Team", name.getText().toString());
    assertEquals(0xffc9a24a, name.getCurrentTextColor());
    assertSame(Typeface.DEFAULT_BOLD, name.getTypeface());
    assertEquals(24f, name.getTextSize(), 0.1f); // 24sp at mdpi
    assertEquals("Unlock", unlockButton().getText().toString());
    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals("Team", prompt.getTitle().toString());
    assertEquals("Unlock to continue", prompt.getSubtitle().toString());
    assertEquals(Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL, prompt.getAllowedAuthenticators());
  }

  @Test
  public void successUnlocksWhileErrorKeepsCoverAndButtonAsksOnce() {
    start(true);
    BiometricPrompt first = ShadowBiometricPrompt.getCurrentPrompt();
    unlockButton().performClick();
    idle();
    // A click while a prompt is still open must not replace it, so the same prompt object is still
    // current.
    assertSame("no second prompt while one is open", first, ShadowBiometricPrompt.getCurrentPrompt());

    // An error result leaves the cover up, and only after that does a click on the button open a
    // fresh prompt.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Canceled");
    idle();
    assertTrue(covered());
    unlockButton().performClick();
    idle();
    assertNotSame(first, ShadowBiometricPrompt.getCurrentPrompt());

    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
    assertFalse(covered());
  }

  @Test
  public void withoutLockTheAppOpensUnlocked() {
    start(false);
    assertFalse(covered());
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
  }

  @Test
  public void relocksOnlyAfterSixtySecondsAway() {
    start(true);
    BiometricPrompt first = ShadowBiometricPrompt.getCurrentPrompt();
    // Showing the prompt pauses the activity, so this 61 seconds must not count as time away; the
    // same prompt stays current.
    awayFor(61); // the prompt's own pause
    assertSame(first, ShadowBiometricPrompt.getCurrentPrompt());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();

    // 45 seconds is under the limit, so the app stays unlocked and no prompt opens.
    awayFor(45);
    assertFalse(covered());
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());

    awayFor(61);
    assertTrue(covered());
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
  }

  @Test
  public void httpsDownloadIsQueuedWithSessionAndHttpIsIgnored() {
    start(true);
    String url = "https://example.com/files/report.pdf";
    CookieManager.getInstance().setCookie(url, "sid=42");
    // The plain http URL is dropped, which is why the request count below is 1.
    downloads().onDownloadStart("http://example.com/a.pdf", "UA/1", null, "application/pdf", 1);
    downloads().onDownloadStart(url, "UA/1", null, "application/pdf", 1);

    ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
    assertEquals(1, dm.getRequestCount());
    ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
    // The cookie set for the https URL is copied into the request, and the user agent passed to
    // onDownloadStart becomes a header.
    assertTrue(r.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
    assertTrue(r.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
    assertEquals("application/pdf", r.getMimeType().toString());
    assertEquals("report.pdf", r.getTitle().toString());
    assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, r.getNotificationVisibility());
    // The file name, report.pdf, is the last path segment of the URL, and it is used for the
    // title, the destination and the toast.
    assertTrue(r.getDestination().getPath().endsWith("/Download/report.pdf"));
    assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadThatCannotBeQueuedOpensInAnotherApp() throws Exception {
    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // A plain file now sits where the public Downloads directory should be, so the request cannot
    // be queued and the activity falls back to an ACTION_VIEW intent for the same URL.
    downloadsDir.delete();
    assertTrue(downloadsDir.createNewFile());
    start(true);
    String url = "https://example.com/report.pdf";
    downloads().onDownloadStart(url, "UA/1", null, "application/pdf", 1);

    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());
  }

  @Test
  @Config(qualifiers = "es")
  public void spanishTexts() {
    start(true);
    assertEquals("Desbloquear", unlockButton().getText().toString());
    assertEquals("Desbloquea para continuar", ShadowBiometricPrompt.getCurrentPrompt().getSubtitle().toString());
    downloads().onDownloadStart("https://example.com/informe.pdf", "UA/1", null, "application/pdf", 1);
    assertEquals("Descargando informe.pdf", ShadowToast.getTextOfLatestToast());
  }
}

/*
 * Hosts the Capacitor web app behind a full-screen cover that lifts after biometric or
 * device-credential authentication, or at once when the device offers neither. onCreate marks the
 * window secure, sends WebView downloads to the system DownloadManager, builds the cover and
 * prepares one BiometricPrompt that authenticate() reuses. onPause raises the cover and records
 * the time. onResume lifts it without prompting if the user had unlocked and came back within
 * LOCK_AFTER_MS, and prompts otherwise; the shared prompting flag keeps the prompt's own pause and
 * resume from re-locking.
 */
package com.renlanix.team;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

  private static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
  private static final long LOCK_AFTER_MS = 60_000; // re-bloquea si estuvo fuera >60 s

  private FrameLayout cover;
  private BiometricPrompt prompt;
  private BiometricPrompt.PromptInfo info;
  private boolean unlocked = false;
  private boolean prompting = false;
  private long leftAt = 0;

  /**
   * Picks the Spanish or the English text for each user-facing string.
   */
  private boolean es() { return Locale.getDefault().getLanguage().equals("es"); }

  private boolean canLock() {
    // True only when weak biometrics or a device credential can authenticate now; when false, the
    // lock is skipped entirely.
    return BiometricManager.from(this).canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Bloquea capturas / vista previa y lectura en el selector de recientes
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

    // Descargas desde la web
    getBridge().getWebView().setDownloadListener((url, ua, cd, mime, len) -> {
      if (url == null || !url.startsWith("https://")) return; // solo HTTPS
      try {
        String name = URLUtil.guessFileName(url, cd, mime);
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
        // The cookie is copied so the download request carries the same session as the page that
        // started it.
        String cookie = CookieManager.getInstance().getCookie(url); // envía la sesión de la WebView
        if (cookie != null) r.addRequestHeader("Cookie", cookie);
        if (ua != null) r.addRequestHeader("User-Agent", ua);
        if (mime != null) r.setMimeType(mime);
        r.setTitle(name);
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
        Toast.makeText(this, es() ? "Descargando " + name : "Downloading " + name, Toast.LENGTH_LONG).show();
      } catch (Exception e) {
        // If building or enqueuing the request throws, the URL is handed to whichever app handles
        // ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }
    });

    // Cortina a pantalla completa con botón para reintentar
    cover = new FrameLayout(this);
    cover.setBackgroundColor(Color.parseColor("#0b0b0d"));
    // Being clickable makes the cover consume touches, so nothing reaches the WebView underneath.
    cover.setClickable(true);

    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);

    TextView t = new TextView(this);
    t.setText(getString(R.string.app_name));
    t.setTextColor(Color.parseColor("#c9a24a"));
    t.setTextSize(24f);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setGravity(Gravity.CENTER);

    Button b = new Button(this);
    b.setText(es() ? "Desbloquear" : "Unlock");
    b.setOnClickListener(v -> authenticate());

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = 48;
    box.addView(t);
    box.addView(b, lp);
    cover.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    // Added after super.onCreate, so it stacks on top of the bridge's content view.
    addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Only success and error are handled, so the cover stays up until a success.
    prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
        prompting = false;
        unlocked = true;
        cover.setVisibility(View.GONE);
      }
      @Override
      public void onAuthenticationError(int code, CharSequence msg) {
        prompting = false; // el botón Desbloquear reintenta
      }
    });

    info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(getString(R.string.app_name))
        .setSubtitle(es() ? "Desbloquea para continuar" : "Unlock to continue")
        .setAllowedAuthenticators(AUTH)
        .build();
  }

  private void authenticate() {
    // Stops repeated button taps or a resume from opening a second prompt.
    if (prompting) return;
    if (!canLock()) { // sin biometría/credencial disponible en el equipo
      // Without an enrolled authenticator, the cover is dropped and no prompt is shown.
      unlocked = true; cover.setVisibility(View.GONE); return;
    }
    // Set before showing the prompt so the pause and resume it causes are ignored by the lock
    // logic.
    prompting = true;
    prompt.authenticate(info);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (prompting) return; // el propio aviso biométrico nos manda a pause
    if (canLock()) { cover.setVisibility(View.VISIBLE); leftAt = SystemClock.elapsedRealtime(); }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (prompting) return;
    // leftAt is still 0 on the first resume, so the app starts locked. Example: paused at 10,000
    // ms and resumed at 50,000 gives 40,000 ≤ 60,000, so it stays unlocked. Resumed at 80,000
    // gives 70,000, so it locks again.
    boolean fresh = unlocked && leftAt > 0 && (SystemClock.elapsedRealtime() - leftAt) <= LOCK_AFTER_MS;
    if (fresh) { cover.setVisibility(View.GONE); return; }
    // Cleared so a failed or cancelled prompt leaves the app locked until a later success.
    unlocked = false;
    cover.setVisibility(View.VISIBLE);
    authenticate();
  }
}

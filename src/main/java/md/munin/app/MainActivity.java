package md.munin.app;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  // Hard ceiling on splash retention. If readiness is never signaled we still
  // want to drop the splash eventually so the user can interact with the app
  // rather than staring at a frozen icon.
  private static final long MAX_HOLD_MS = 5000L;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // installSplashScreen must run before super.onCreate, which sets the content view.
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    // Fixed once per onCreate, so each activity recreation starts a fresh 5000 ms window.
    long deadline = System.currentTimeMillis() + MAX_HOLD_MS;
    // Keep splash until the app has signaled readiness, or until the
    // watchdog deadline trips.
    splashScreen.setKeepOnScreenCondition(() ->
        !SafVaultPlugin.isAppReady() && System.currentTimeMillis() < deadline
    );
    // Register local plugins before super.onCreate so they're available during init
    registerPlugin(SafVaultPlugin.class);
    registerPlugin(UpdaterPlugin.class);
    registerPlugin(HttpStreamPlugin.class);
    registerPlugin(SecretsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

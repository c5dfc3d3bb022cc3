package com.symeto.android;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import unnamed.EdgeToEdgeImpl;
import unnamed.EdgeToEdgeImpl30;
import unnamed.NightDetector;
import unnamed.Scrim;
import unnamed.SystemBarStyle;

/**
 * Sets up edge-to-edge drawing before the Tauri activity builds its content.
 */
public final class MainActivity extends TauriActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge: transparent status bar, default scrims on the navigation bar.
        int lightScrim = Scrim.defaultLight;
        NightDetector detector = NightDetector.DEFAULT;
        // The status bar stays transparent in both light and dark themes.
        SystemBarStyle statusBarStyle = new SystemBarStyle(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT, detector);
        SystemBarStyle navigationBarStyle = new SystemBarStyle(Scrim.defaultLight, Scrim.defaultDark, detector);
        View decorView = getWindow().getDecorView();
        Resources resources = decorView.getResources();
        // Each bar asks the same detector whether the current configuration is dark.
        boolean statusBarIsDark = (Boolean) detector.invoke(resources);
        Resources navigationResources = decorView.getResources();
        boolean navigationBarIsDark = (Boolean) detector.invoke(navigationResources);
        // API 30 and newer use a separate implementation.
        EdgeToEdgeImpl impl = Build.VERSION.SDK_INT >= 30 ? new EdgeToEdgeImpl30() : new EdgeToEdgeImpl();
        Window window = getWindow();
        impl.setUp(statusBarStyle, navigationBarStyle, window, decorView, statusBarIsDark, navigationBarIsDark);
        Window cutoutWindow = getWindow();
        // Lets content extend into the display cutout.
        impl.adjustLayoutInDisplayCutoutMode(cutoutWindow);
        // Runs after the window is configured.
        super.onCreate(savedInstanceState);
    }
}

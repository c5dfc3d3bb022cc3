package com.symeto.android;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

/**
 * Sets up edge-to-edge drawing before the Tauri activity builds its content.
 */
public final class MainActivity extends TauriActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge: transparent status bar, default scrims on the navigation bar.
        // The status bar stays transparent in both light and dark themes.
        // API 30 and newer use a separate implementation.
        // Lets content extend into the display cutout.
        EdgeToEdge.enable(this);
        // Runs after the window is configured.
        super.onCreate(savedInstanceState);
    }
}

/*
 * A run, not a check: it starts the update server, launches WelcomeActivity the way the launcher
 * does and prints the visible texts, then drives the main looper for up to 10 s until the protocol
 * view shows or the screen finishes, and prints again. Nothing is asserted, so it passes whichever
 * way the start goes.
 */
package com.gardetia.v8.bootloader;

import android.content.Intent;
import android.view.View;

import com.gardetia.v8.bootloader.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, with Robolectric as the host: serves stubs/server on HOST_URL's port, launches the
 * app's launcher activity and prints what the screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (UpdateServer server = new UpdateServer()) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
            System.out.println("Screen: " + UpdateServer.screenTexts(welcome));
            UpdateServer.waitFor(() -> welcome.findViewById(R.id.ProtocolView).getVisibility() == View.VISIBLE || welcome.isFinishing());
            System.out.println("Screen after the config: " + UpdateServer.screenTexts(welcome));
        }
    }
}

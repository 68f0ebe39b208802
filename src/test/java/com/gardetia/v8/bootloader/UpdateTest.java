/*
 * Robolectric tests of the update path, run against a local UpdateServer that answers
 * update_config.xml and serves APK bytes put into it. Each test shapes a config and starts
 * WelcomeActivity, then takes the intent that WelcomeActivity started when it finished. Where that
 * intent is DownloadActivity, the test builds it and watches the host or plug-in download, the
 * RePlugin install and the start of the default plug-in. The privacy agreement is set before every
 * test so the welcome screen goes on past its protocol panel, and each test gets a fresh server
 * that is closed afterwards. Plug-in APKs are real packages built with aapt, so the tests need
 * aapt on the path and the framework resources at the path given in plugin.
 */
package com.gardetia.v8.bootloader;

import static com.gardetia.v8.bootloader.UpdateServer.launch;
import static com.gardetia.v8.bootloader.UpdateServer.text;
import static com.gardetia.v8.bootloader.UpdateServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.gardetia.v8.bootloader.ui.DownloadActivity;
import com.gardetia.v8.bootloader.ui.WelcomeActivity;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.qihoo360.replugin.RePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Its package, LobbyV8, is also the plug-in name: the RePlugin stub marks a plug-in running by
     * the package of the started component, so starting LOBBY makes isPluginRunning("LobbyV8")
     * true. entry writes its class name as every plug-in's launcher activity.
     */
    private static final ComponentName LOBBY = new ComponentName("LobbyV8", "com.gardetia.v8.lobby.MainActivity");

    private final Context app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void agreedAndServed() throws Exception {
        // Set before every test so WelcomeActivity goes on to the update check instead of stopping
        // at the protocol panel.
        CommonUtil.SetPrivacyAgreement(app);
        // A new server per test, closed in stop, so answers and files put in one test don't carry
        // over to the next.
        server = new UpdateServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /** A plug-in APK made from stubs/server/plugin with the given versionCode. */
    private static byte[] plugin(int versionCode) throws Exception {
        // Builds an APK from the manifest alone, with --version-code setting its versionCode, so
        // plugin(3) yields a package the RePlugin stub reads as version 3; the exit code must be 0
        // or the test fails here.
        File apk = File.createTempFile("plugin", ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "--version-code", String.valueOf(versionCode),
                "-M", "stubs/server/plugin/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(apk.toPath());
    }

    private File saved(String name, byte[] data) throws Exception {
        // Files.write truncates an existing file, so saving the same name twice, as
        // onlyAnApkIsInstalledAndThenDeleted does, replaces its bytes.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static String plugins(String xml) throws Exception {
        // (?s) lets .* cross line breaks, and the greedy .* reaches the last </plugins>, so the
        // whole plug-in list of the stub config is swapped for xml. The xml goes in as a
        // replacement string, where $ and a backslash would be special; entry never writes them.
        return UpdateServer.stubConfig().replaceFirst("(?s)<plugins>.*</plugins>", "<plugins>" + xml + "</plugins>");
    }

    private static String entry(String name, int version) {
        // For example entry("GameA", 2) gives <GameA ApkVersion="2" ApkUrl="GameA.apk"
        // ApkLauncherActivity="com.gardetia.v8.lobby.MainActivity"/>; the URL is relative, and the
        // file name must match what server.put stored.
        return "<" + name + " ApkVersion=\"" + version + "\" ApkUrl=\"" + name + ".apk\" ApkLauncherActivity=\"" + LOBBY.getClassName() + "\"/>";
    }

    /** Starts the app with this config and gives the activity that the welcome screen started. */
    private Intent welcomeHandsOff(String config) throws Exception {
        // The config is answered before launch so the first fetch already sees it; the result is
        // the intent WelcomeActivity started before finishing, either DownloadActivity or the
        // plug-in itself.
        server.answer("update_config.xml", 200, config);
        WelcomeActivity welcome = launch(new Intent());
        assertTrue(waitFor(welcome::isFinishing));
        return shadowOf(welcome).getNextStartedActivity();
    }

    /** Starts DownloadActivity with the server held until it is up, so that no answer is handled before. */
    private DownloadActivity startHeld(Intent next) {
        // A new latch each time, since a counted-down latch stays open; it is released only after
        // setup() returns, so the activity's views exist before any download it started can
        // report.
        server.gate = new CountDownLatch(1);
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        server.gate.countDown();
        return download;
    }

    /** Once the background work is done, runs the main thread until the first progress text shows. */
    private static String firstProgressText(DownloadActivity download, BooleanSupplier backgroundDone) throws Exception {
        // Polls up to 1000 times 10 ms, about ten seconds, for the background condition, then goes
        // on whether or not it held.
        for (int i = 0; i < 1000 && !backgroundDone.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // Runs queued main-thread tasks one at a time rather than idling, so the first progress
        // text is read before later updates overwrite it; it keeps running tasks until some text
        // shows.
        while (text(download, R.id.progressBarText).isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return text(download, R.id.progressBarText);
    }

    @Test
    public void hostUpdateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        byte[] apk = plugin(11);
        server.put("GardetiaTV.apk", apk);
        // Served version 11 against a config raised from 10 to 11 makes the host outdated, so the
        // welcome screen hands off with isHost set.
        Intent next = welcomeHandsOff(UpdateServer.stubConfig().replace("ApkVersion=\"10\"", "ApkVersion=\"11\""));
        assertTrue(next.getBooleanExtra("isHost", false));
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        // The install prompt appears only after the download finished, so the progress text is
        // already at 100 %.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(app.getString(R.string.updateHost) + "( 100 %)", text(download, R.id.progressBarText));
        assertEquals("渠道：GardetiaTV 版本：1.0.10", text(download, R.id.downversionInfoText));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.newApp), shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper; idling it records the installer start
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is offered through the app's file provider with read permission granted, and
        // reading that URI back gives exactly the served bytes.
        assertEquals(Uri.parse("content://com.gardetia.v8.bootloader.fileProvider/files/GardetiaTV.apk"), installer.getData());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertTrue(download.isFinishing());
    }

    @Test
    public void hostUpdateWithoutAutoUpdateSendsToTheMarket() throws Exception {
        // Same newer host version, but with AutoUpdate off the welcome screen only points to the
        // market: no activity starts and it stays open.
        server.answer("update_config.xml", 200, UpdateServer.stubConfig()
                .replace("ApkVersion=\"10\"", "ApkVersion=\"11\"").replace("AutoUpdate=\"true\"", "AutoUpdate=\"false\""));
        WelcomeActivity welcome = launch(new Intent());
        assertTrue(waitFor(() -> welcome.findViewById(R.id.dialogtext2) != null));
        assertEquals(app.getString(R.string.goto_market_update), text(welcome, R.id.dialogtext2));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void pluginsAreDownloadedInstalledAndTheDefaultStarted() throws Exception {
        server.put("LobbyV8.apk", plugin(1));
        server.put("GameA.apk", plugin(2));
        Intent next = welcomeHandsOff(plugins(entry("LobbyV8", 1) + entry("GameA", 2)));
        // Nothing is installed yet, so this counts as the first update.
        assertTrue(next.getBooleanExtra("isFirstUpdate", false));
        DownloadActivity download = startHeld(next);
        // Waits until the RePlugin stub holds both plug-ins, then checks that the first progress
        // text shown was the download one, not the install text asserted after finishing.
        assertTrue(firstProgressText(download, () -> RePlugin.getPluginInfoList().size() == 2)
                .startsWith(app.getString(R.string.downloadPlugin) + "( "));
        assertTrue(waitFor(download::isFinishing));
        assertEquals(app.getString(R.string.installPlugin), text(download, R.id.progressBarText));
        assertEquals(LOBBY, shadowOf(download).getNextStartedActivity().getComponent());
        // The stub marks LobbyV8 running from the start of LOBBY; the second round depends on
        // this.
        assertTrue(RePlugin.isPluginRunning("LobbyV8"));

        // The running LobbyV8 is older than the config: only it is downloaded, and its
        // pending update of the right version is accepted.
        server.put("LobbyV8.apk", plugin(3));
        next = welcomeHandsOff(plugins(entry("LobbyV8", 3) + entry("GameA", 2)));
        assertFalse(next.getBooleanExtra("isFirstUpdate", true));
        // GameA is already at its config version and is left out of the download map.
        assertEquals(Collections.singleton("LobbyV8"), CommonUtil.downloadPluginInfoMap.keySet());
        DownloadActivity update = startHeld(next);
        // Because LobbyV8 is running, the stub keeps the new install as its pending update instead
        // of replacing it, so that marks the end of the background work; the progress text uses
        // the update wording.
        assertTrue(firstProgressText(update, () -> RePlugin.getPluginInfo("LobbyV8").getPendingUpdate() != null)
                .startsWith(app.getString(R.string.updatePlugin) + "( "));
        assertTrue(waitFor(update::isFinishing));
        assertEquals(LOBBY, shadowOf(update).getNextStartedActivity().getComponent());
    }

    @Test
    public void wrongVersionOrMissingPluginShowsADialog() throws Exception {
        server.put("LobbyV8.apk", plugin(2));
        // The served APK is version 2 while the config asks for 3, so after the download the
        // version check fails and the dialog names the plug-in.
        Intent next = welcomeHandsOff(plugins(entry("LobbyV8", 3)));
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        assertTrue(waitFor(() -> download.findViewById(R.id.dialogtext2) != null));
        assertEquals("LobbyV8 " + app.getString(R.string.pluginMismatching), text(download, R.id.dialogtext2));

        // GameA was never put on the server, so its download gets 404 and it is not installed,
        // while LobbyV8 2 still matches.
        next = welcomeHandsOff(plugins(entry("LobbyV8", 2) + entry("GameA", 1)));
        DownloadActivity missing = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        assertTrue(waitFor(() -> missing.findViewById(R.id.dialogtext2) != null));
        assertEquals(app.getString(R.string.error_404), text(missing, R.id.dialogtext2));
        assertFalse(RePlugin.isPluginInstalled("GameA"));
    }

    @Test
    public void currentPluginStartsAtOnceWithTheTvInfo() throws Exception {
        // Installed from a local file at version 1 before any start, so the welcome screen finds
        // the plug-in current and starts it without DownloadActivity.
        assertTrue(CommonUtil.InstallExternalPlugin(saved("LobbyV8.apk", plugin(1)).getPath()));
        WelcomeActivity welcome = launch(new Intent().putExtra("tvUser", "u1")
                .setData(Uri.parse("gardetia://launch?tvUser=u2&room=7")));
        assertTrue(waitFor(welcome::isFinishing));
        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LOBBY, started.getComponent());
        Bundle info = started.getExtras();
        assertEquals("u2", info.getString("tvUser"));
        assertEquals("7", info.getString("room"));
        // Besides the TV info, the plug-in gets host values: FromHost, the server type and the
        // HTTP root the config set.
        assertTrue(info.getBoolean("FromHost"));
        assertEquals("release", info.getString("ServerType"));
        assertEquals("http://127.0.0.1:38417/", info.getString("HTTP_ROOT"));
        assertTrue(RePlugin.isPluginRunning("LobbyV8"));
    }

    @Test
    public void newerInstalledPluginIsNotDownloadedAgain() throws Exception {
        // With version 2 already installed the config lists nothing newer: the download map stays
        // empty and the welcome screen starts LOBBY directly.
        assertTrue(CommonUtil.InstallExternalPlugin(saved("LobbyV8.apk", plugin(2)).getPath()));
        assertEquals(LOBBY, welcomeHandsOff(UpdateServer.stubConfig()).getComponent());
        assertTrue(CommonUtil.downloadPluginInfoMap.isEmpty());
    }

    @Test
    public void onlyAnApkIsInstalledAndThenDeleted() throws Exception {
        File notApk = saved("GameB.apk", "not an apk".getBytes());
        // A file the package manager cannot parse is refused and left where it was.
        assertFalse(CommonUtil.InstallExternalPlugin(notApk.getPath()));
        assertTrue(notApk.exists());
        File apk = saved("GameB.apk", plugin(4));
        // A real APK is installed under its file name less .apk and the file is removed; its
        // version is the versionCode aapt wrote.
        assertTrue(CommonUtil.InstallExternalPlugin(apk.getPath()));
        assertFalse(apk.exists());
        assertEquals(4, RePlugin.getPluginInfo("GameB").getVersion());
    }
}

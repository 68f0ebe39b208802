/*
 * Robolectric tests of WelcomeActivity and the CommonUtil state it fills, against a local
 * UpdateServer. No privacy agreement is stored at the start of a test, so a plain launch ends on
 * the protocol panel once the config is read. The tests cover the delay before that panel, the
 * error and maintenance dialogs, the agreement and its document panels, the launch config saved
 * for plug-ins, channel-specific plug-in entries and the mapping of HTTP errors to messages.
 * readConfig is used where only the parsed result matters.
 */
package com.gardetia.v8.bootloader;

import static com.gardetia.v8.bootloader.UpdateServer.launch;
import static com.gardetia.v8.bootloader.UpdateServer.readConfig;
import static com.gardetia.v8.bootloader.UpdateServer.text;
import static com.gardetia.v8.bootloader.UpdateServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.gardetia.v8.bootloader.ui.DownloadActivity;
import com.gardetia.v8.bootloader.ui.WelcomeActivity;
import com.gardetia.v8.bootloader.utils.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void serve() throws Exception {
        server = new UpdateServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private static boolean visible(WelcomeActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private WelcomeActivity firstStartToProtocol() throws Exception {
        WelcomeActivity welcome = launch(new Intent());
        // Waits for the protocol panel, which a start without a stored agreement reaches after the
        // config is read.
        assertTrue(waitFor(() -> visible(welcome, R.id.ProtocolView)));
        return welcome;
    }

    @Test
    public void startShowsLoadingTextAndReadsTheConfigAfterThreeSeconds() throws Exception {
        // Application here is the app's own class in this package, not android.app.Application, so
        // this checks that the manifest's application class is in use.
        assertTrue(app instanceof Application);
        assertEquals("http://127.0.0.1:38417/update_config.xml", CommonUtil.UpdateConfigUrl);
        // Startup already called the TV SDK init; its stub answers at once with status -1, and
        // CommonUtil logs that result.
        assertTrue(ShadowLog.getLogsForTag("CommonUtil").stream().anyMatch(l -> l.msg.contains("init onResult: statusCode=-1")));
        WelcomeActivity welcome = launch(new Intent());
        assertTrue(visible(welcome, R.id.loadingText));
        // The version text is filled in while it is still hidden behind the loading text.
        assertFalse(visible(welcome, R.id.versionInfoText));
        assertEquals("渠道：GardetiaTV 版本：1.0.10", text(welcome, R.id.versionInfoText));

        UpdateServer.awaitConfig(app);
        // idle runs only what is due now; the protocol panel waits for 3 seconds of main-looper
        // time, which idleFor advances.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible(welcome, R.id.ProtocolView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(visible(welcome, R.id.ProtocolView));
        // Values read from the served config: the HTTP root, the privacy page under it and the
        // default plug-in.
        assertEquals("http://127.0.0.1:38417/", CommonUtil.mHttpRoot);
        assertEquals("http://127.0.0.1:38417/privacy.html", CommonUtil.PrivacyUrl);
        assertEquals("LobbyV8", CommonUtil.DefaultLaunchPluginName);
    }

    @Test
    public void failedDownloadShowsTheErrorDialogAndOkExits() throws Exception {
        // A 404 on the config gives the download error dialog with the 404 message.
        server.answer("update_config.xml", 404, "");
        WelcomeActivity welcome = launch(new Intent());
        assertTrue(waitFor(() -> welcome.findViewById(R.id.dialogtext1) != null));
        assertEquals("文件下载错误：", text(welcome, R.id.dialogtext1));
        assertEquals(app.getString(R.string.error_404), text(welcome, R.id.dialogtext2));
        assertEquals("请按确定退出。", text(welcome, R.id.dialogtext3));
        // Clicking OK is expected to throw SecurityException here, yet by then the activity is
        // finishing.
        assertThrows(SecurityException.class, () -> welcome.findViewById(R.id.dialogbtnok).performClick());
        assertTrue(welcome.isFinishing());

        // With the server closed the connection is refused, which maps to the network error
        // message.
        server.close();
        WelcomeActivity refused = launch(new Intent());
        assertTrue(waitFor(() -> refused.findViewById(R.id.dialogtext2) != null));
        assertEquals(app.getString(R.string.network_exception), text(refused, R.id.dialogtext2));
    }

    @Test
    public void serverMaintenanceShowsItsLinesAndTheDefaultThird() throws Exception {
        // A 403 body is split into lines: the first two fill the dialog's first two texts, and
        // since there is no third line the third text shows the default.
        server.answer("update_config.xml", 403, "维护通知\n今晚十点恢复\n");
        WelcomeActivity welcome = launch(new Intent());
        assertTrue(waitFor(() -> welcome.findViewById(R.id.dialogtext1) != null));
        assertEquals("维护通知", text(welcome, R.id.dialogtext1));
        assertEquals("今晚十点恢复", text(welcome, R.id.dialogtext2));
        assertEquals("请稍后再试。", text(welcome, R.id.dialogtext3));
    }

    @Test
    public void privacyAgreementIsAskedOnceCancelEndsTheApp() throws Exception {
        WelcomeActivity first = firstStartToProtocol();
        // Focus starts on the cancel button, with the hand image and navigation bar shown.
        assertTrue(first.findViewById(R.id.clause_cancel).isFocused());
        assertTrue(visible(first, R.id.handImg));
        assertTrue(visible(first, R.id.nav_layout));
        // Cancel is expected to throw SecurityException, and no agreement is stored.
        assertThrows(SecurityException.class, () -> first.findViewById(R.id.clause_cancel).performClick());
        assertFalse(CommonUtil.GetPrivacyAgreement(app));

        WelcomeActivity second = firstStartToProtocol();
        // Submit stores AgreePrivacy in the appShare preferences, hides the panel and lets the
        // start go on to DownloadActivity.
        second.findViewById(R.id.clause_submit).performClick();
        assertTrue(app.getSharedPreferences("appShare", 0).getBoolean("AgreePrivacy", false));
        assertFalse(visible(second, R.id.ProtocolView));
        assertTrue(waitFor(second::isFinishing));
        assertEquals(DownloadActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // With the agreement stored, the third start never shows the panel.
        WelcomeActivity third = launch(new Intent());
        assertTrue(waitFor(third::isFinishing));
        assertFalse(visible(third, R.id.ProtocolView));
    }

    @Test
    public void documentPanelsLoadTheirPageAndGiveFocusBack() throws Exception {
        WelcomeActivity welcome = firstStartToProtocol();
        // The panel shows at once, but its OK button appears only once the page has loaded; the
        // text begins with the page's title.
        welcome.findViewById(R.id.clause_todo1).performClick();
        assertTrue(visible(welcome, R.id.PrivacyPolicyView));
        assertFalse(visible(welcome, R.id.pp_ok));
        assertTrue(waitFor(() -> visible(welcome, R.id.pp_ok)));
        assertTrue(text(welcome, R.id.PrivacyPolicyText).startsWith("隐私政策"));
        // Closing, by OK or by the back key, gives focus back to the link that opened the panel.
        welcome.findViewById(R.id.pp_ok).performClick();
        assertFalse(visible(welcome, R.id.PrivacyPolicyView));
        assertTrue(welcome.findViewById(R.id.clause_todo1).isFocused());

        welcome.findViewById(R.id.clause_todo2).performClick();
        assertTrue(waitFor(() -> visible(welcome, R.id.ua_ok)));
        assertTrue(text(welcome, R.id.UserAgreementText).startsWith("用户协议"));
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(visible(welcome, R.id.UserAgreementView));
        assertTrue(welcome.findViewById(R.id.clause_todo2).isFocused());

        // With the privacy page failing there is no condition to wait on, so the test sleeps and
        // idles; the OK button stays hidden and only the back key closes the panel.
        server.answer("privacy.html", 404, "");
        welcome.findViewById(R.id.clause_todo1).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible(welcome, R.id.pp_ok));
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(visible(welcome, R.id.PrivacyPolicyView));
    }

    @Test
    public void agreementSavesTheLaunchConfigForPlugins() throws Exception {
        CommonUtil.SetPrivacyAgreement(app);
        // Two starts in a row still leave exactly two rows, so saving again replaces rows rather
        // than adding them.
        for (int pass = 0; pass < 2; pass++) {
            WelcomeActivity welcome = launch(new Intent());
            assertTrue(waitFor(welcome::isFinishing));
        }
        Uri uri = Uri.parse("content://com.gardetia.v8.bootloader.host.Provider/launchConfig");
        // Sorted by name, so HTTP_ROOT comes before ServerType.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"name", "value"}, null, null, "name")) {
            assertEquals(2, c.getCount());
            c.moveToNext();
            assertEquals("HTTP_ROOT=http://127.0.0.1:38417/", c.getString(0) + "=" + c.getString(1));
            c.moveToNext();
            assertEquals("ServerType=release", c.getString(0) + "=" + c.getString(1));
        }
    }

    @Test
    public void particularPluginsApplyOnlyToTheirChannel() throws Exception {
        String plugins = "<plugins><GameA ApkVersion=\"3\" ApkUrl=\"a.apk\"/><GameB ApkVersion=\"1\" ApkUrl=\"b.apk\"/></plugins>";
        // The particular_plugins block names this build's channel, so its GameB entry overrides
        // the general one, and its relative URL is resolved against the HTTP root.
        String config = UpdateServer.stubConfig().replaceFirst("(?s)<plugins>.*</plugins>", plugins
                + "<particular_plugins channel=\"gardetiatv\"><GameB ApkVersion=\"7\" ApkUrl=\"b7.apk\"/></particular_plugins>");
        readConfig(app, config);
        // The default plug-in is the first general entry.
        assertEquals("GameA", CommonUtil.DefaultLaunchPluginName);
        assertEquals(7, CommonUtil.getPluginUpdateInfo("GameB").getPluginVersion());
        assertEquals("http://127.0.0.1:38417/b7.apk", CommonUtil.getPluginUpdateInfo("GameB").getPluginDownloadUrl());

        // For another channel the block is ignored: GameB keeps version 1, and the map holds only
        // the two general entries.
        readConfig(app, config.replace("gardetiatv", "OtherTV"));
        assertEquals(1, CommonUtil.getPluginUpdateInfo("GameB").getPluginVersion());
        assertEquals(2, CommonUtil.getPluginMap().size());
    }

    @Test
    public void httpErrorMessagesTakeTheFirstMatchingMarker() {
        // Each marker is looked for in the message and the first that matches wins: ConnectTimeout
        // gives the network error, not the timeout one, and FileNotFoundException beats 404.
        assertEquals(app.getString(R.string.network_exception), CommonUtil.GetHttpErrorMsg("ConnectTimeout"));
        assertEquals(app.getString(R.string.error_timeout), CommonUtil.GetHttpErrorMsg("SocketTimeoutException"));
        assertEquals(app.getString(R.string.error_filenotfound), CommonUtil.GetHttpErrorMsg("FileNotFoundException 404"));
        // The maintenance marker is passed through as it stands.
        assertEquals("Error-Forbidden-Maintain", CommonUtil.GetHttpErrorMsg("Error-Forbidden-Maintain"));
        assertEquals(app.getString(R.string.error_urlInvalid), CommonUtil.GetHttpErrorMsg("Http Url Invalid"));
        // A message with no marker, and null, both give the connect-failed message.
        assertEquals(app.getString(R.string.connect_failed), CommonUtil.GetHttpErrorMsg("500"));
        assertEquals(app.getString(R.string.connect_failed), CommonUtil.GetHttpErrorMsg(null));
    }
}

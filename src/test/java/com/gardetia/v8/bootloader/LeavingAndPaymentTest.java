/*
 * Robolectric tests of how the launcher screen is left, how a plug-in's order reaches payment, the
 * notice service and some shared helpers. Exits from the app's code show up as SecurityException,
 * thrown by the security manager that UpdateServer installs when first used. Main-looper work runs
 * only when idle() or idleFor drains it, so each step after a broadcast or click drains the looper
 * before checking.
 */
package com.gardetia.v8.bootloader;

import static com.gardetia.v8.bootloader.UpdateServer.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.gardetia.v8.bootloader.services.CancelNoticeService;
import com.gardetia.v8.bootloader.ui.DelegateActivity;
import com.gardetia.v8.bootloader.ui.GardetiaPaymentActivity;
import com.gardetia.v8.bootloader.ui.WelcomeActivity;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.gamesdk.data.Constants;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;
import com.qihoo360.replugin.RePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LeavingAndPaymentTest {

    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private final Context app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backTwiceWithinThreeSecondsExitsAndTheConfigArrivingLaterStartsNothing() throws Exception {
        CommonUtil.SetPrivacyAgreement(app);
        try (UpdateServer server = new UpdateServer()) {
            // The shut gate holds back the server's answers, so the config can land only after the
            // screen has finished.
            server.gate = new CountDownLatch(1);
            WelcomeActivity welcome = launch(new Intent());
            assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
            assertEquals(app.getString(R.string.menu_back), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            // 3.1 s of real time passes, beyond the three-second window, so the next press opens a
            // new window and only toasts again.
            Thread.sleep(3100);
            assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
            assertEquals(app.getString(R.string.menu_back), ShadowToast.getTextOfLatestToast());
            // This press falls within the window and reaches System.exit, which the security
            // manager turns into this exception; the screen is also finishing.
            assertThrows(SecurityException.class, () -> welcome.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
            assertTrue(welcome.isFinishing());

            // Only now does the server answer, after the screen has gone.
            server.gate.countDown();
            File config = UpdateServer.awaitConfig(app);
            // Four seconds of looper time let any delayed work run; none may start an activity
            // from the finished screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertTrue(config.exists());
            assertNull(shadowOf(welcome).getNextStartedActivity());
        }
    }

    @Test
    public void homeKeyAndTheVodSiloExit() {
        WelcomeActivity welcome = launch(new Intent());
        // A close-system-dialogs broadcast with reason homekey leads to exit once the looper
        // delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertThrows(SecurityException.class, LeavingAndPaymentTest::idle);
        assertTrue(welcome.isFinishing());

        // A fresh screen, since the first is finishing; the silo broadcast must exit only for vod,
        // not for live.
        WelcomeActivity other = launch(new Intent());
        Intent silo = new Intent("com.jamdeo.tv.systemui.SILO_CHANGED");
        app.sendBroadcast(new Intent(silo).putExtra("jamdeo_current_silo", "com.jamdeo.tv.live"));
        idle();
        assertFalse(other.isFinishing());
        app.sendBroadcast(new Intent(silo).putExtra("jamdeo_current_silo", "com.jamdeo.tv.vod"));
        assertThrows(SecurityException.class, LeavingAndPaymentTest::idle);
        assertTrue(other.isFinishing());
    }

    private void readConfig(boolean useChannelPayment) throws Exception {
        // Rewrites the stub config's flag and loads it, so the stub must hold exactly
        // UseChannelPayment="false" for the replace to match.
        UpdateServer.readConfig(app, UpdateServer.stubConfig().replace("UseChannelPayment=\"false\"", "UseChannelPayment=\"" + useChannelPayment + "\""));
    }

    private static Intent delegate(GardetiaPaymentOrder order) {
        return new Intent().setClassName("com.gardetia.v8.bootloader", DelegateActivity.class.getName()).putExtra("order", order);
    }

    @Test
    public void delegateHandsTheOrderOnAndClosesWhenPaused() throws Exception {
        // With channel payment off, the delegate starts GardetiaPaymentActivity with the order and
        // finishes once paused.
        readConfig(false);
        GardetiaPaymentOrder order = new GardetiaPaymentOrder();
        ActivityController<DelegateActivity> controller = Robolectric.buildActivity(DelegateActivity.class, delegate(order)).setup();
        Intent payment = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(GardetiaPaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertNotNull(payment.getSerializableExtra("order"));
        controller.pause();
        assertTrue(controller.get().isFinishing());

        // A null order starts nothing.
        Activity none = Robolectric.buildActivity(DelegateActivity.class, delegate(null)).setup().get();
        assertNull(shadowOf(none).getNextStartedActivity());

        // With channel payment on, ChannelHelper's unpaid toast appears and no activity starts.
        readConfig(true);
        Activity channel = Robolectric.buildActivity(DelegateActivity.class, delegate(order)).setup().get();
        assertNull(shadowOf(channel).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("未支付"));
    }

    @Test
    public void paymentStandInStaysUnpaidAndGoesBackToTheDefaultPlugin() throws Exception {
        readConfig(false);
        Intent intent = new Intent().putExtra("order", new GardetiaPaymentOrder());
        // The first pass must start LobbyV8's MainActivity, after which the plug-in counts as
        // running; on the second pass ok starts nothing. The screen finishes both times.
        for (boolean running : new boolean[]{false, true}) {
            Activity payment = Robolectric.buildActivity(GardetiaPaymentActivity.class, intent).setup().get();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("未支付"));
            // idle() lets any work posted by ok run before the started activity is read.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent started = shadowOf(payment).getNextStartedActivity();
            assertEquals(running ? null : new ComponentName("LobbyV8", "com.gardetia.v8.lobby.MainActivity"),
                    started == null ? null : started.getComponent());
            assertEquals(!running, RePlugin.isPluginRunning("LobbyV8") && started != null);
            assertTrue(payment.isFinishing());
        }
    }

    @Test
    public void noticeServiceShowsItsNotificationForASecond() throws Exception {
        ServiceController<CancelNoticeService> controller;
        // Taken before the service starts, to prove below that at least a second of the clock
        // passed.
        long start = SystemClock.uptimeMillis();
        // The host's SystemClock.sleep moves its clock at once, under this lock: holding it keeps
        // the service's thread in its one-second sleep while the notification is looked at.
        synchronized (ShadowPausedSystemClock.class) {
            controller = Robolectric.buildService(CancelNoticeService.class).create().startCommand(0, 1);
            Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
            assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
            assertFalse(shadowOf(controller.get()).isForegroundStopped());
        }
        // Polls up to 3 s of real time, after the lock is let go, for the service to stop itself.
        for (int i = 0; i < 300 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The notification must be gone from the manager as well.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void publicHelpers() throws Exception {
        // Called twice: the asserts require that only the first package, a.b, is appended, and
        // that QUIT_HOST gets none.
        Constants.setAddPackage("a.b");
        Constants.setAddPackage("c.d");
        assertEquals("COM_GARDETIA_V8_LOGINa.b", Constants.COM_GARDETIA_V8_LOGIN);
        assertEquals("COM_GARDETIA_V8_UMENG_ACTIONa.b", Constants.COM_GARDETIA_V8_UMENG_ACTION);
        assertEquals("COM_GARDETIA_V8_QUIT_HOST", Constants.COM_GARDETIA_V8_QUIT_HOST);
        assertEquals(255, Constants.CMD_INDEX.CMD_MAX.getIndex());

        File json = new File(app.getFilesDir(), "a.json");
        // getJson must drop the line breaks inside and after the JSON, and give "" for a missing
        // file.
        Files.write(json.toPath(), "{\"a\":\n1}\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", CommonUtil.getJson(json.getPath()));
        assertEquals("", CommonUtil.getJson(new File(app.getFilesDir(), "none.json").getPath()));
    }
}

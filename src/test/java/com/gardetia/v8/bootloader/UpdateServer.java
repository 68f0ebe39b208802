package com.gardetia.v8.bootloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardetia.v8.bootloader.ui.WelcomeActivity;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The update server on HOST_URL's port for the start and the tests, and helpers to watch the screen. */
public class UpdateServer implements AutoCloseable {

    static {
        // System.exit from the app's own code throws instead, so a test can see it and go on.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so the manager blocks nothing but the exits below.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Only exits whose stack passes through the app's ui or utils packages throw; any
                // other caller, such as the test runner, may still exit.
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    if (e.getClassName().matches("com\\.gardetia\\.v8\\.bootloader\\.(ui|utils)\\..*")) {
                        throw new SecurityException("exit " + status);
                    }
                }
            }
        });
    }

    private final HttpServer server;
    /** Path to status and body; stubs/server and target/server are served by default. */
    public final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /** Each answer waits until this is open. */
    public volatile CountDownLatch gate = new CountDownLatch(0);

    public UpdateServer() throws IOException {
        // target/server is read after stubs/server, so a file of the same name there wins; both
        // folders must exist, or listFiles gives null and the loop throws.
        for (String dir : new String[]{"stubs/server", "target/server"}) {
            for (File f : new File(dir).listFiles(File::isFile)) {
                put(f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
        // Binding fails if another server still holds the port, which is why each user closes it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(CommonUtil.UpdateConfigUrl).getPort()), 0);
        server.createContext("/", exchange -> {
            try {
                // gate is read per request, so a test can swap in a shut latch before the app
                // asks.
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The path without its leading slash is the key, so /update_config.xml looks up
            // update_config.xml; unknown paths get 404 with no body.
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath().substring(1), new Object[]{404, new byte[0]});
            byte[] body = (byte[]) answer[1];
            // For HttpServer, -1 means no body, while 0 would mean a chunked one.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void put(String path, byte[] body) {
        answers.put(path, new Object[]{200, body});
    }

    public void answer(String path, int status, String body) {
        answers.put(path, new Object[]{status, body.getBytes(StandardCharsets.UTF_8)});
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The stub server's config, to change for a test. */
    public static String stubConfig() throws IOException {
        return new String(Files.readAllBytes(new File("stubs/server/update_config.xml").toPath()), StandardCharsets.UTF_8);
    }

    /** Saves xml as the downloaded config and reads it, as WelcomeActivity does. */
    public static void readConfig(Context context, String xml) throws IOException {
        // Written under the name the app downloads to, then read by the app's own parser.
        Files.write(new File(context.getFilesDir(), CommonUtil.UpdateConfigName).toPath(), xml.getBytes(StandardCharsets.UTF_8));
        CommonUtil.ReadUpdateConfig();
    }

    /** Waits up to 5 s for the config download to land in the files folder, then 200 ms more. */
    public static File awaitConfig(Context context) throws InterruptedException {
        File config = new File(context.getFilesDir(), CommonUtil.UpdateConfigName);
        // 500 steps of 10 ms make the 5 s.
        for (int i = 0; i < 500 && !config.exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        return config;
    }

    /** Launches the app's launcher activity as the launcher does. */
    public static WelcomeActivity launch(Intent intent) {
        // The action is set on the caller's own intent, not on a copy.
        return Robolectric.buildActivity(WelcomeActivity.class, intent.setAction(Intent.ACTION_MAIN)).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, its clock 100 ms a step, until done holds; false after 10 s. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Real time bounds the loop at 10 s; each pass moves the looper's clock 100 ms and sleeps
        // 10 ms for worker threads, so looper time runs about ten times faster than real time.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the visible text views and buttons, in layout order. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels are collected; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

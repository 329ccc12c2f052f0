package com.teltetec.babaoti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.teltetec.babaoti.activities.GuideActivity;
import com.teltetec.babaoti.activities.LoginActivity;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.activities.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Runs the app the way its host does, for the tests and the start command: one stub server for
 * the whole run (BASE_URL points at it), activities built from the intents the app starts, the
 * main looper run while real network threads answer.
 */
public class AppRun {

    public static StubServer server;

    /** Starts the stub server once per JVM, before APIUtils reads babaoti.base_url. */
    public static synchronized void startServer() {
        if (System.getProperty("babaoti.base_url") != null) {
            return;
        }
        try {
            server = StubServer.start(0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty("babaoti.base_url", "http://127.0.0.1:" + server.port() + "/");
    }

    /** Registers a new user on the server directly (setup for tests that change a user). */
    public static void registerUser(String phone, String passwd) {
        post("funName=doSendSms&phone=" + phone);
        post("funName=doCheckVcode&phone=" + phone + "&vcode=" + server.smsCode(phone));
        post("funName=doRes&userPhone=" + phone + "&userPass="
                + com.teltetec.babaoti.util.MD5Helper.encodeMD5(passwd));
    }

    /** Posts a form to the server and returns its reply. */
    public static String post(String form) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL(System.getProperty("babaoti.base_url")).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes("UTF-8"));
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logs in from the app's start: the splash, the guide on a first run (paged to its enter
     * button), then the login screen; returns the main screen it opens.
     */
    public static MainActivity login(String phone, String passwd) {
        // A started app has no snackbar queued; the library's manager is static and would keep
        // the last test's snackbar (its timeout dropped with that test's looper) as the current one.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppRun.class.getClassLoader(),
                "android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        boolean stored = !Hawk.get("passwd", "").isEmpty() && Hawk.get("version_code", -1) != -1;
        WelcomeActivity splash = bringUp(WelcomeActivity.class, null);
        advance(2500);
        LoginActivity login;
        if (shadowOf(splash).peekNextStartedActivity().getComponent().getClassName()
                .equals(GuideActivity.class.getName())) {
            GuideActivity guide = next(splash, GuideActivity.class);
            ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                View enter = pager.getChildAt(i).findViewById(R.id.btn_enter);
                if (enter.getVisibility() == View.VISIBLE) {
                    enter.performClick();
                }
            }
            login = next(guide, LoginActivity.class);
        } else {
            login = next(splash, LoginActivity.class);
        }
        type(login, R.id.login_username, phone);
        type(login, R.id.login_passwd, passwd);
        if (stored) {
            // auto-login submits the fields itself after its delay
            advance(600);
        } else {
            click(login, R.id.submit_btn);
        }
        return next(login, MainActivity.class);
    }

    /** Runs the main looper until the condition holds (network and AsyncTasks use real threads). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until no network call of the app is running or waiting. */
    public static void settle() {
        final com.squareup.okhttp.Dispatcher calls = com.teltetec.babaoti.util.OKHttpUtil
                .getOkHttpClient(RuntimeEnvironment.getApplication()).getDispatcher();
        final int[] quiet = new int[1];
        waitFor(() -> (quiet[0] = calls.getRunningCallCount() + calls.getQueuedCallCount() == 0
                ? quiet[0] + 1 : 0) > 3);
    }

    /**
     * After each test: the app's replies and image loads land in that test, not in the next, and
     * the test fails if one of the app's threads died of an exception (the app would have crashed).
     */
    public static class Quiet extends org.junit.rules.ExternalResource {
        private final Throwable[] crash = new Throwable[1];

        @Override
        protected void before() {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        }

        @Override
        protected void after() {
            settle();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // closed screens stop their timers (the register countdown) and receivers, which
            // would otherwise run into the next test
            for (int i = shown.size() - 1; i >= 0; i--) {
                shown.get(i).pause().stop().destroy();
            }
            shown.clear();
            shadowOf(Looper.getMainLooper()).idle();
            StubServer.setErrorPage(null);
            if (crash[0] != null) {
                throw new AssertionError("the app crashed", crash[0]);
            }
        }
    }

    /** Lets the app's own timers (splash delay, countdowns) run. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Waits until the activity starts another one, and brings that one up. */
    public static <T extends Activity> T next(final Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return bringUp(expected, started[0]);
    }

    /** The activities that a test brought up: each is closed after the test, as leaving the app does. */
    private static final java.util.List<ActivityController<?>> shown = new java.util.ArrayList<>();

    private static <T extends Activity> T bringUp(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        return controller.get();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        SystemClock.sleep(600);
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity a, String file) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}

/*
 * Drives the app's launch path end to end under Robolectric through AppRun's static helpers. It
 * starts the stub server once for the class, then saves a screenshot and prints the class name at
 * each screen it reaches.
 */
package com.teltetec.babaoti;

import static com.teltetec.babaoti.AppRun.*;
import static org.junit.Assert.*;

import com.teltetec.babaoti.activities.GuideActivity;
import com.teltetec.babaoti.activities.LoginActivity;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.activities.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the README's start command runs it: the launcher shows the guide on the first
 * run, the login screen on the next, and the seeded user logs in to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public AppRun.Quiet quiet = new AppRun.Quiet();

    /**
     * JUnit needs this method to be static. It runs once, before any activity in the class is
     * built, so every screen below finds the server already up.
     */
    @BeforeClass
    public static void server() {
        startServer();
    }

    @Test
    public void firstRunShowsGuideThenLoginThenMain() throws Exception {
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        advance(2500);
        GuideActivity guide = next(splash, GuideActivity.class);
        screenshot(guide, "target/start-1-guide.png");
        System.out.println("start: reached " + guide.getLocalClassName());

        // This is a second launch in the same test, which is why the launcher now picks login
        // rather than the guide.
        splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        advance(2500);
        LoginActivity login = next(splash, LoginActivity.class);
        screenshot(login, "target/start-2-login.png");
        System.out.println("start: reached " + login.getLocalClassName());

        type(login, R.id.login_username, "13800000000");
        type(login, R.id.login_passwd, "123456");
        click(login, R.id.submit_btn);
        MainActivity main = next(login, MainActivity.class);
        // The screenshot waits until depart_tv exists in main's view tree.
        waitFor(() -> main.findViewById(R.id.depart_tv) != null);
        screenshot(main, "target/start-3-main.png");
        System.out.println("start: reached " + main.getLocalClassName());
        assertTrue(lastToast() != null);
    }
}

/*
 * Robolectric tests for the account flows, driven through the real screens against StubServer,
 * which is started once for the class. Most tests begin at openLogin, which builds the splash with
 * the current version code stored in Hawk and takes the LoginActivity it opens. Later steps chain
 * screens with next, enter text with type, tap with click, and check results through lastToast and
 * server queries. Tests that change what the server serves (version, error page) set it back
 * afterwards, so later tests see the default "1.0" non-forced version.
 */
package com.teltetec.babaoti;

import static com.teltetec.babaoti.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.teltetec.babaoti.activities.HelpActivity;
import com.teltetec.babaoti.activities.LoginActivity;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.activities.ModifyPasswordActivity;
import com.teltetec.babaoti.activities.MoreActivity;
import com.teltetec.babaoti.activities.VersionUpdate;
import com.teltetec.babaoti.activities.WelcomeActivity;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.util.MD5Helper;
import com.teltetec.babaoti.util.Utility;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The account jobs (SCOPE.md 1-7) run from the splash against the stub server: register, reset the
 * password, log in and auto-login, the version check, help, log out, change the password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Rule
    public AppRun.Quiet quiet = new AppRun.Quiet();

    /**
     * The screens of the running test, set by openLogin, signIn and next.
     */
    private LoginActivity login;
    private MainActivity main;
    private TextView progress;

    @BeforeClass
    public static void server() {
        // Runs once before any test, so all tests share one server and the accounts it keeps.
        startServer();
    }

    /** The splash (guide already seen) opens the login screen with autoLogin. */
    private void openLogin() {
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        // Storing the installed version code keeps the splash from treating this as a first run of
        // a new version.
        Hawk.put("version_code", Utility.getVersionCode(RuntimeEnvironment.getApplication()));
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        advance(2500);
        login = next(splash, LoginActivity.class);
    }

    /** Logs in from the splash's login screen; main is the screen it opens. */
    private void signIn(String phone, String passwd) {
        openLogin();
        type(login, R.id.login_username, phone);
        type(login, R.id.login_passwd, passwd);
        click(login, R.id.submit_btn);
        main = next(login, MainActivity.class);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Fills RegisterFragment's form and sends it. */
    private void submitForm(String phone, String passwd, String code) {
        type(login, R.id.login_username, phone);
        type(login, R.id.login_passwd, passwd);
        type(login, R.id.et_code, code);
        click(login, R.id.submit_btn);
    }

    /** Asks for a code for phone and waits for the countdown on the button. */
    private void getCode(String phone) {
        type(login, R.id.login_username, phone);
        click(login, R.id.get_code_btn);
        // A button label ending in "秒" shows the countdown began, which only happens after the
        // code request; the button must stay disabled meanwhile.
        waitFor(() -> ((TextView) login.findViewById(R.id.get_code_btn)).getText().toString().endsWith("秒"));
        assertFalse(login.findViewById(R.id.get_code_btn).isEnabled());
    }

    @Test
    public void registerWithSmsCodeAndInviteCodeLogsIn() {
        openLogin();
        click(login, R.id.register_btn);
        getCode("13500000000");
        // Picks a code that cannot equal the one the server sent ("111111" if it sent "000000",
        // else "000000"), so this first submit must be rejected.
        submitForm("13500000000", "reg123", "000000".equals(server.smsCode("13500000000")) ? "111111" : "000000");
        waitFor(() -> str(R.string.code_input_error).equals(lastToast()));
        // The second, correct submit also carries invite code 100001; the user's 10 points stored
        // in Hawk show the registration counted it.
        type(login, R.id.spreadCode, "100001");
        submitForm("13500000000", "reg123", server.smsCode("13500000000"));
        main = next(login, MainActivity.class);
        UserInfo me = Hawk.get("user_msg");
        assertEquals("13500000000", me.getUser_phone());
        assertEquals(10, me.getUser_points());
    }

    @Test
    public void registerChecksSendNothing() {
        // Each input check stops the request locally. A 7-digit phone fails the code request, a
        // 5-character password and an empty code fail the form, and so does a 10-digit number
        // starting with 2.
        openLogin();
        click(login, R.id.register_btn);
        type(login, R.id.login_username, "1350000");
        click(login, R.id.get_code_btn);
        assertEquals(str(R.string.phone_input_error), lastToast());
        submitForm("13500000009", "12345", "123456");
        assertEquals(str(R.string.passwd_input_error), lastToast());
        submitForm("13500000009", "123456", "");
        assertEquals(str(R.string.code_input_empty), lastToast());
        submitForm("2350000000", "123456", "123456");
        assertEquals(str(R.string.phone_input_error), lastToast());
        // The server saw no code request for the short number, and no progress dialog was ever
        // shown.
        assertNull(server.smsCode("1350000"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingRegisterBeforeTheCodeIsSentCrashesNothing() {
        openLogin();
        click(login, R.id.register_btn);
        type(login, R.id.login_username, "13500000003");
        // Taps directly and leaves the register fragment at once, so the code request's answer
        // arrives after the fragment is gone; the test passes if settling the pending work throws
        // nothing.
        login.findViewById(R.id.get_code_btn).performClick();
        login.getSupportFragmentManager().popBackStackImmediate();
        settle();
    }

    @Test
    public void resetPasswordWithSmsCodeLogsInWithTheNewOne() {
        // The account is created on the server first, so the reset changes a real password.
        registerUser("13500000001", "old123");
        openLogin();
        click(login, R.id.forget_passwd_btn);
        getCode("13500000001");
        submitForm("13500000001", "new123", server.smsCode("13500000001"));
        main = next(login, MainActivity.class);
        // After the reset, the new password is what Hawk keeps for auto-login.
        assertEquals("new123", Hawk.get("passwd"));
        // A direct login with the old password's MD5 must now get an answer carrying "4001", so
        // the server really replaced it.
        assertTrue(post("funName=doLogin&userName=13500000001&userPass=" + MD5Helper.encodeMD5("old123"))
                .contains("\"4001\""));
    }

    @Test
    public void loginThenSplashLogsInAgainByItself() {
        signIn("13800000000", "123456");
        // Reopening from the splash with saved credentials must reach MainActivity without any
        // typing.
        openLogin();
        advance(600);
        main = next(login, MainActivity.class);
        assertEquals(str(R.string.login_success), lastToast());
    }

    @Test
    public void loginChecksAndWrongPasswordShowRemsg() {
        // Each check's toast comes in order: an empty name, then a 5-character password, then a
        // wrong password showing the server's own message.
        openLogin();
        type(login, R.id.login_username, "");
        click(login, R.id.submit_btn);
        assertEquals(str(R.string.name_input_error), lastToast());
        type(login, R.id.login_username, "13800000000");
        type(login, R.id.login_passwd, "12345");
        click(login, R.id.submit_btn);
        assertEquals(str(R.string.passwd_input_error), lastToast());
        type(login, R.id.login_passwd, "1234567");
        click(login, R.id.submit_btn);
        waitFor(() -> "用户名或密码错误".equals(lastToast()));
        // With the login call answered by an error page, the app shows its generic login_error
        // instead of crashing, and no screen is started.
        StubServer.setErrorPage("doLogin");
        type(login, R.id.login_passwd, "123456");
        click(login, R.id.submit_btn);
        waitFor(() -> str(R.string.login_error).equals(lastToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** A forced update shows the same dialog, whose other button leaves the app instead of "later". */
    @Test
    public void forcedVersionShowsTheDialogWithExit() {
        StubServer.setServedVersion("2.0", true);
        SecurityManager before = System.getSecurityManager();
        // System.exit would throw here instead of ending the test JVM.
        System.setSecurityManager(noExit());
        try {
            openLogin();
        } finally {
            System.setSecurityManager(before);
            StubServer.setServedVersion("1.0", false);
        }
        TextView exit = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version_update_later);
        assertEquals("退出", exit.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A newer served version opens the dialog; "now" downloads the APK (progress shown), whose
     * signature decides: another signer's APK is not offered, the app's own goes to the installer
     * (then the app exits: System.exit is turned into an exception here).
     */
    @Test
    public void newerVersionDownloadsTheApkAndAsksToInstall() throws Exception {
        // An APK signed "0bad" differs from the app's "c0ffee", so the app neither exits nor
        // starts the installer.
        assertFalse(downloadNewVersion("0bad"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // The matching signer leads to an exit and to an install intent for kaoshitong.apk.
        assertTrue(downloadNewVersion("c0ffee"));
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("kaoshitong.apk"));
    }

    /** Turns System.exit into a SecurityException("exit"). */
    private static SecurityManager noExit() {
        // Every permission check passes except exit, so only System.exit is blocked.
        return new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        };
    }

    /** The version check gets an error page: no update is offered. */
    @Test
    public void failedVersionCheckOffersNoUpdate() {
        // The update-XML path serves an error page, so the splash must finish without showing any
        // dialog.
        StubServer.setErrorPage("kstApp/update.xml");
        openLogin();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Runs the update with the app signed "c0ffee" and the APK by apkSigner; true if the app exited. */
    private boolean downloadNewVersion(String apkSigner) throws Exception {
        StubServer.setServedVersion("2.0", false);
        try {
            openLogin();
        } finally {
            StubServer.setServedVersion("1.0", false);
        }
        // Gives the installed app the signature "c0ffee" in Robolectric's package manager.
        shadowOf(login.getPackageManager()).getInternalMutablePackageInfo(login.getPackageName()).signatures =
                new Signature[]{new Signature("c0ffee")};
        PackageInfo apk = new PackageInfo();
        apk.signatures = new Signature[]{new Signature(apkSigner)};
        // The private static FILE_NAME is read by reflection so the fake archive info is
        // registered under the exact path VersionUpdate checks.
        java.lang.reflect.Field name = VersionUpdate.class.getDeclaredField("FILE_NAME");
        name.setAccessible(true);
        shadowOf(login.getPackageManager()).setPackageArchiveInfo((String) name.get(null), apk);
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(noExit());
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.version_update_now).performClick();
            progress = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version_textview);
            // Waits for the dialog text to reach 100%, then gives the download's completion step a
            // short real-time pause and 10 ms of clock to run.
            waitFor(() -> progress.getText().toString().endsWith("100%"));
            Thread.sleep(300);
            advance(10);
            // Reaching here means the app did not exit.
            return false;
        } catch (AssertionError e) {
            // The exit's SecurityException arrives as the cause of an AssertionError; any other
            // AssertionError is a real failure and is rethrown.
            if (!(e.getCause() instanceof SecurityException)) throw e;
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void helpOpensItsPages() {
        openLogin();
        click(login, R.id.outline_view_btn);
        HelpActivity help = next(login, HelpActivity.class);
        assertFalse(login.isFinishing());
        ViewPager pager = (ViewPager) help.findViewById(R.id.viewpager);
        // The help pager has 3 pages; on the last one the enter button is visible and reads "返回".
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        TextView enter = (TextView) pager.getChildAt(0).findViewById(R.id.btn_enter);
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertEquals("返回", enter.getText().toString());
        // The button only closes help: nothing new starts and the login screen stays open
        // underneath.
        enter.performClick();
        assertTrue(help.isFinishing());
        assertNull(shadowOf(help).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logoutReturnsToLoginAndTheNextStartStaysThere() {
        signIn("13800000000", "123456");
        // Logging out goes from the "mine" tab to LoginActivity and finishes MainActivity.
        click(main, R.id.mine_btn);
        click(main, R.id.layout_logout);
        next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        openLogin();
        // After logout the splash must not log in again: no screen starts, the phone stays filled
        // in and the password field is empty.
        advance(600);
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("13800000000", ((TextView) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.login_passwd)).getText().toString());
    }

    @Test
    public void changePasswordThenTheNewOneLogsIn() {
        registerUser("13500000002", "old123");
        signIn("13500000002", "old123");
        click(main, R.id.mine_btn);
        click(main, R.id.layout_more);
        MoreActivity more = next(main, MoreActivity.class);
        // The settings list is the first child of the container; the loop scans its adapter for
        // "修改密码" and throws past the end if the item is missing.
        ListView list = (ListView) ((ViewGroup) more.findViewById(R.id.container)).getChildAt(0);
        int item = 0;
        while (!"修改密码".equals(list.getAdapter().getItem(item))) item++;
        list.performItemClick(null, item, item);
        ModifyPasswordActivity modify = next(more, ModifyPasswordActivity.class);
        type(modify, R.id.et_old_pwd, "bad123");
        type(modify, R.id.et_new_pwd, "new123");
        type(modify, R.id.et_renew_pwd, "new123");
        click(modify, R.id.submit_btn);
        // A wrong old password brings the server's message and keeps the screen open.
        waitFor(() -> "原密码错误".equals(lastToast()));
        assertFalse(modify.isFinishing());
        type(modify, R.id.et_old_pwd, "old123");
        click(modify, R.id.submit_btn);
        waitFor(() -> "操作成功".equals(lastToast()));
        assertTrue(modify.isFinishing());
        openLogin();
        // Auto-login still succeeding after the change shows the stored password was updated to
        // new123.
        advance(600);
        main = next(login, MainActivity.class);
        assertEquals(str(R.string.login_success), lastToast());
    }

    /** Each of the four input checks keeps its toast and sends nothing (no progress dialog). */
    @Test
    public void changePasswordChecksSendNothing() {
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        // Each row holds the old, new and repeated password and the toast expected; each row
        // breaks one rule in turn: old empty, new empty, repeat empty, repeat different.
        String[][] cases = {{"", "new123", "new123", "原密码不能为空！"}, {"old123", "", "new123", "新密码不能为空！"},
                {"old123", "new123", "", "请再输入密码！"}, {"old123", "new123", "new124", "两次密码不一致！"}};
        for (String[] c : cases) {
            type(modify, R.id.et_old_pwd, c[0]);
            type(modify, R.id.et_new_pwd, c[1]);
            type(modify, R.id.et_renew_pwd, c[2]);
            click(modify, R.id.submit_btn);
            assertEquals(c[3], lastToast());
        }
        // No progress dialog appeared, so none of the four cases reached the server.
        assertNull(ShadowDialog.getLatestDialog());
    }
}

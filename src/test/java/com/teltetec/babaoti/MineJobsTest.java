/*
 * Drives the real activities under Robolectric against a stub server started once per class, each
 * test registering its own phone numbers so accounts never share server state. Helpers log in and
 * open the mine tab, then results are read three ways: the views on screen, the UserInfo stored
 * under the Hawk key user_msg, and the server's own JSON fetched through post. Static fields hold
 * the screens so the lambdas given to waitFor can read them. Error pages are switched on through
 * StubServer.setErrorPage and switched off with null before the call that should succeed.
 */
package com.teltetec.babaoti;

import static com.teltetec.babaoti.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.orhanobut.hawk.Hawk;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.activities.MoreSubActivity;
import com.teltetec.babaoti.activities.PayActivity;
import com.teltetec.babaoti.activities.UserInfoEditActivity;
import com.teltetec.babaoti.beans.UserInfo;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;

import stubserver.StubServer;

/**
 * The mine tab's jobs 23-27 run from the app's screens against the stub server: a new avatar,
 * the profile, the daily sign-in, the missions and the recharge.
 */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    @Rule
    public AppRun.Quiet quiet = new AppRun.Quiet();

    /**
     * Static so the lambdas passed to waitFor can read them; a local that is reassigned could not
     * be captured.
     */
    private static MainActivity main;
    private static UserInfoEditActivity edit;
    private static MoreSubActivity sub, sub2;
    private static PayActivity pay;

    @BeforeClass
    public static void server() {
        // One server serves all tests of the class; each test registers different phones so
        // accounts do not collide.
        startServer();
    }

    /** Registers a user (password = "pw" + phone), logs in through the app and opens the mine tab. */
    private static void mineTab(String phone) {
        registerUser(phone, "pw" + phone);
        main = login(phone, "pw" + phone);
        click(main, R.id.mine_btn);
        // The mine tab counts as open once its avatar view exists.
        waitFor(() -> main.findViewById(R.id.iv_avatar) != null);
    }

    private static UserInfo user() {
        // Hawk.get infers UserInfo from the return type; the value is whatever was last stored
        // under user_msg.
        return Hawk.get("user_msg");
    }

    /** The current user as the server has it (its JSON). */
    private static String serverUser() {
        // Asks the server itself, so assertions on its JSON check what was saved, not what the app
        // shows.
        return post("funName=getUserInfo&userId=" + user().getPk_kst_user_list());
    }

    private static String text(Object activity, int id) {
        // Takes Object so the static fields of the various activity types can be passed without
        // casts at each call.
        return ((TextView) ((Activity) activity).findViewById(id)).getText().toString();
    }

    private static int shown(Object activity, int id) {
        // Returns the raw visibility constant, compared by the tests with VISIBLE, INVISIBLE or
        // GONE.
        return ((Activity) activity).findViewById(id).getVisibility();
    }

    /** Whether the activity's window shows the text (a snackbar's, say). */
    private static boolean shows(Object activity, String msg) {
        // findViewsWithText collects every view under the decor view whose text contains msg,
        // ignoring case.
        ArrayList<View> out = new ArrayList<>();
        ((Activity) activity).getWindow().getDecorView().findViewsWithText(out, msg, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    /** The user comes back to the activity (it pauses and resumes, with its fragments). */
    private static void resume(Object activity) {
        // Pausing first keeps the lifecycle order; performResume is hidden, so it is reached by
        // reflection with its boolean and String arguments, and the tests rely on it to see edits
        // made in another screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause((Activity) activity);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
    }

    /** Taps an entry of the photo dialog and returns the intent it started for a result. */
    private static Object photoFrom(int entry) {
        click(main, R.id.iv_avatar);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        // Each call consumes the next started-for-result intent, so photoFrom must run once per
        // dialog tap.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Writes a red 640x480 picture to the file and returns its file Uri. */
    private static Object picture(String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // 0xffff0000 is opaque red in ARGB order.
        b.eraseColor(0xffff0000);
        try (FileOutputStream o = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect and the red survives exactly.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return Uri.fromFile(new java.io.File(path));
    }

    /** The header shows, as a circle, the 400x400 red picture (cropped square, then scaled) the server sent. */
    private static boolean avatarShown() {
        Object d = ((ImageView) main.findViewById(R.id.iv_avatar)).getDrawable();
        if (!(d instanceof RoundedBitmapDrawable)) {
            return false;
        }
        Bitmap b = ((RoundedBitmapDrawable) d).getBitmap();
        // Masking with 0xffffff drops alpha; above 0xf00000 means the red channel is at least
        // 0xf0, so pure red 0xff0000 passes while a grey or black centre fails. The centre pixel
        // stays clear of the rounded corners.
        return b.getWidth() == 400 && b.getHeight() == 400 && (b.getPixel(200, 200) & 0xffffff) > 0xf00000;
    }

    @Test
    public void newAvatarFromTheGalleryIsUploadedAndShown() throws Exception {
        mineTab("13540000000");
        Intent pick = (Intent) photoFrom(R.id.tv_select_from_album);
        // The album entry asks for any content with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = (Uri) picture(main.getCacheDir() + "/picked.png");
        // The picked file's Uri comes back as the result data, as a gallery would return it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> avatarShown());
        // The stored path with /upload/ comes from the upload reply, and the server's user JSON
        // holds the same path, so both sides agree.
        assertTrue(user().getHead_photo().contains("/upload/"));
        assertTrue(serverUser().contains(user().getHead_photo()));
    }

    @Test
    public void cameraPhotoIsUploadedButNotACancelledPickNorARefusedUpload() throws Exception {
        mineTab("13540000005");
        // Here no media store scans the camera's file Uri (done for targetSdk < 30), so it goes as it is.
        main.getApplicationInfo().targetSdkVersion = 30;
        // A cancelled pick returns null data; the last toast is still the login one, so nothing
        // was uploaded or reported.
        shadowOf(main).receiveResult((Intent) photoFrom(R.id.tv_select_from_album), Activity.RESULT_CANCELED, null);
        assertEquals("登录成功", lastToast()); // no new toast

        Intent shot = (Intent) photoFrom(R.id.tv_take_a_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera result carries no data, so the picture must already sit at the EXTRA_OUTPUT
        // path before the result arrives.
        picture(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        waitFor(() -> avatarShown());
        String photo = user().getHead_photo();

        // The stored key word is replaced so the next upload goes with a key the server refuses;
        // the failure toast and the unchanged head photo show the old avatar is kept.
        Hawk.put("key_word", "expired"); // the camera's file from before is taken again
        shadowOf(main).receiveResult((Intent) photoFrom(R.id.tv_take_a_photo), Activity.RESULT_OK, null);
        waitFor(() -> "上传失败！".equals(lastToast()));
        assertEquals(photo, user().getHead_photo());
    }

    @Test
    public void editedProfileIsStoredAndShownOnTheMinePage() throws Exception {
        mineTab("13540000001");
        click(main, R.id.layout_edit);
        edit = next(main, UserInfoEditActivity.class);
        assertEquals("13540000001", text(edit, R.id.et_user_name));
        type(edit, R.id.et_user_name, "小明");
        type(edit, R.id.et_user_school, "一中");
        type(edit, R.id.et_user_city, "厦门");
        ((Spinner) edit.findViewById(R.id.sp_user_grade)).setSelection(2);
        // The first save is answered with an error page: a toast, and the editor stays open for
        // another try.
        StubServer.setErrorPage("doUpUserInfo");
        click(edit, R.id.layout_right);
        waitFor(() -> "请求错误！".equals(lastToast()));
        assertFalse(edit.isFinishing());
        // Cleared before the second tap, or that save would fail too.
        StubServer.setErrorPage(null);
        click(edit, R.id.layout_right);
        waitFor(() -> edit.isFinishing());
        assertEquals("操作成功", lastToast());
        // The mine page shows the new name only after it is resumed.
        resume(main);
        assertEquals("小明", text(main, R.id.tv_nike_name));
        // Concatenated so one assertion covers school, city and grade: 一中 + 厦门 + 30003.
        assertEquals("一中厦门30003", user().getUser_school() + user().getUser_city() + user().getUser_grade());
        String server = serverUser();
        assertTrue(server.contains("\"user_name\":\"小明\"") && server.contains("\"user_city\":\"厦门\"")
                && server.contains("\"user_grade\":\"30003\"") && server.contains("\"user_school\":\"一中\""));
    }

    @Test
    public void dailySignInAddsCoinsOnceAndTheMissionRowThenOpensTheSignInPage() throws Exception {
        mineTab("13540000002");
        // The sign-in count is kept under a key per user id, so it is built after login; the
        // button is tapped only once the mine page has stored it.
        final String key = "user_sign_in_num" + user().getPk_kst_user_list();
        waitFor(() -> Hawk.contains(key));
        assertEquals("签到", text(main, R.id.tv_one_undo));
        click(main, R.id.tv_one_undo);
        waitFor(() -> shows(main, "签到成功，获得5金币"));
        assertEquals("连续签到1天", text(main, R.id.tv_one_undo));
        // A fresh user starts from 0 coins, so one sign-in gives exactly 5.
        assertEquals(5, user().getUser_points());
        // The trailing comma keeps 5 from matching 50 or 500.
        assertTrue(serverUser().contains("\"user_points\":5,"));

        // A second tap the same day is refused with a toast and the server's count stays 5.
        click(main, R.id.tv_one_undo);
        assertEquals("您已经签到过", lastToast());
        assertTrue(serverUser().contains("\"user_points\":5,"));

        click(main, R.id.layout_makegold);
        sub = next(main, MoreSubActivity.class);
        assertEquals("连续签到1天", text(sub, R.id.tv_one_done));
        click(sub, R.id.rl_mission_one);
        // Mission one opens a second MoreSubActivity, the sign-in page, whose status appears after
        // it loads.
        sub2 = next(sub, MoreSubActivity.class);
        waitFor(() -> text(sub2, R.id.tv_sign_status).equals("今日已签到"));
        assertEquals("连续签到1天当前金币：5", text(sub2, R.id.tv_sign_num) + text(sub2, R.id.tv_point));
    }

    @Test
    public void signInRefusedWhenDoneElsewhereAndKeptPerUser() throws Exception {
        mineTab("13540000007");
        final String key = "user_sign_in_num" + user().getPk_kst_user_list();
        waitFor(() -> Hawk.contains(key));
        // Signs in on the server directly with the user's id and key word, so the app's own tap
        // then meets a server that has already counted today.
        post("funName=doSignIn2&userId=" + user().getPk_kst_user_list() + "&keyWord=" + Hawk.get("key_word"));
        click(main, R.id.tv_one_undo);
        waitFor(() -> shows(main, "今天已经签到过了"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The refused tap adds nothing to the local coins, and the waiting dialog is closed.
        assertEquals(0, user().getUser_points());
        click(main, R.id.layout_makegold);
        sub = next(main, MoreSubActivity.class);
        // Once loaded, the missions page shows one day signed in, since the server counted the
        // direct sign-in.
        waitFor(() -> shown(sub, R.id.tv_one_done) == View.VISIBLE);
        assertEquals("连续签到1天", text(sub, R.id.tv_one_done));

        // A second user in the same test: its own Hawk key shows it has not signed in, so the
        // first user's state does not carry over.
        mineTab("13540000006");
        final String key6 = "user_sign_in_num" + user().getPk_kst_user_list();
        waitFor(() -> Hawk.contains(key6));
        assertEquals("签到", text(main, R.id.tv_one_undo));
        click(main, R.id.layout_makegold);
        sub = next(main, MoreSubActivity.class);
        // Here the sign-in comes from the missions row, and the server gets the 5 coins.
        click(sub, R.id.rl_mission_one);
        waitFor(() -> shown(sub, R.id.tv_one_done) == View.VISIBLE);
        assertEquals("连续签到1天", text(sub, R.id.tv_one_done));
        assertTrue(serverUser().contains("\"user_points\":5,"));
    }

    /** The user leaves the screen: its fragment goes before any reply is handled. */
    private static void leave(Activity a, Object fragment) {
        // commit is asynchronous; executePendingTransactions applies it at once, so the fragment
        // is gone before any queued reply is handled.
        a.getFragmentManager().beginTransaction().remove((android.app.Fragment) fragment).commit();
        a.getFragmentManager().executePendingTransactions();
    }

    /** An error page answers the sign-in: the network error shows, also (crashing nothing) after leaving. */
    @Test
    public void signInAnsweredByAnErrorPageShowsTheNetworkErrorAlsoAfterLeaving() throws Exception {
        mineTab("13540000008");
        waitFor(() -> Hawk.contains("user_sign_in_num" + user().getPk_kst_user_list()));
        // Every doSignIn2 request now gets an error page; this test never clears it, so the later
        // taps fail too.
        StubServer.setErrorPage("doSignIn2");
        click(main, R.id.tv_one_undo);
        waitFor(() -> shows(main, main.getString(R.string.httpError)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click(main, R.id.layout_makegold);
        sub = next(main, MoreSubActivity.class);
        // The tap and the removal follow with nothing between, so the sign-in reply can only
        // arrive after the fragment has left.
        sub.findViewById(R.id.rl_mission_one).performClick();
        leave(sub, sub.getFragmentManager().findFragmentById(R.id.container));
        main.findViewById(R.id.tv_one_undo).performClick();
        // The mine page's fragment is read from main's field by reflection and removed the same
        // way.
        leave(main, ReflectionHelpers.getField(main, "mCenterMainFragment"));
        // No assertion follows: the test fails only if handling the late replies throws.
        settle();
    }

    @Test
    public void profileMissionIsDoneOnceCompleteAndTheInviteCodeIsShared() throws Exception {
        mineTab("13540000003");
        click(main, R.id.layout_makegold);
        sub = next(main, MoreSubActivity.class);
        // The profile mission starts undone for a new user.
        assertEquals(View.VISIBLE, shown(sub, R.id.tv_two_undo));
        click(sub, R.id.rl_mission_two);
        edit = next(sub, UserInfoEditActivity.class);
        type(edit, R.id.et_user_school, "一中");
        type(edit, R.id.et_user_city, "厦门");
        click(edit, R.id.layout_right);
        waitFor(() -> edit.isFinishing());
        // The missions page redraws on resume, turning mission two done.
        resume(sub);
        assertEquals(View.VISIBLE, shown(sub, R.id.tv_two_done));
        assertEquals(View.GONE, shown(sub, R.id.tv_two_undo));

        String code = user().getSpread_code();
        // The invite line is built from the stored spread code.
        assertEquals("邀请ID：" + code, text(sub, R.id.tv_three));
        click(sub, R.id.rl_mission_three);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_to_circle).performClick();
        // The share goes through a chooser; the real send intent is inside it under EXTRA_INTENT.
        Intent chooser = shadowOf(sub).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("邀请码:" + code));
    }

    @Test
    public void rechargeIsAnsweredUnpaidAndTheCoinsStay() throws Exception {
        mineTab("13540000004");
        click(main, R.id.layout_mywealth);
        pay = next(main, PayActivity.class);
        // The product list is ready once its three rows are laid out.
        waitFor(() -> ((RecyclerView) pay.findViewById(R.id.recyclerview)).getChildCount() == 3);
        String coins = text(pay, R.id.tv_point);
        assertEquals(String.valueOf(user().getUser_points()), coins);
        RecyclerView list = (RecyclerView) pay.findViewById(R.id.recyclerview);
        // Selecting the second row moves the check icon to it.
        list.getChildAt(1).performClick();
        waitFor(() -> ((RecyclerView) pay.findViewById(R.id.recyclerview)).getChildAt(1)
                .findViewById(R.id.itv_icon).getVisibility() == View.VISIBLE);
        // The unselected row's icon is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.itv_icon).getVisibility());
        click(pay, R.id.btn_recharge);
        // The stub answers the recharge as unpaid; the shown and the server's coins must both be
        // unchanged.
        waitFor(() -> "支付失败".equals(lastToast()));
        assertEquals(coins, text(pay, R.id.tv_point));
        assertTrue(serverUser().contains("\"user_points\":" + coins + ","));
    }

    /** An error page for the products ends the spinner; a closed pay screen takes no more user updates. */
    @Test
    public void payScreenOnAnErrorPageAndOnceClosed() throws Exception {
        mineTab("13540000009");
        // The product price request gets an error page; the test waits only for the loading dialog
        // to close.
        StubServer.setErrorPage("getProducePrice");
        click(main, R.id.layout_mywealth);
        pay = next(main, PayActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        TextView coins = (TextView) pay.findViewById(R.id.tv_point);
        // The pay fragment is removed and the removal applied at once, so the broadcast below
        // finds no live fragment.
        pay.getSupportFragmentManager().beginTransaction()
                .remove(pay.getSupportFragmentManager().findFragmentById(R.id.container)).commit();
        pay.getSupportFragmentManager().executePendingTransactions();
        UserInfo u = user();
        // The stored user gets 7 coins, then the user-update broadcast is sent.
        u.setUser_points(7);
        Hawk.put("user_msg", u);
        LocalBroadcastManager.getInstance(pay).sendBroadcast(new Intent("com.xmsjyl.kaoshibang.userUpdate"));
        settle();
        // A new user has 0 coins, and the removed fragment must leave its old view at 0.
        assertEquals("0", coins.getText().toString());
    }
}

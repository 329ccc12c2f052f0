/*
 * Opens the mine page's secondary screens for a logged-in user and checks what they render by
 * flattening their TextViews through texts into one pipe-separated string. Some tests use
 * 13800000000, which logs in without being registered here, while others register fresh users
 * through register or registerUser so invitation coins and followed departments start from
 * nothing. The more screen's list is driven by position through entry, and the attention screen's
 * tab pages are reached by their pager fragment tags in page, which returns null until a tab is
 * made. Server state is also set up or checked directly with post, past the screens.
 */
package com.teltetec.babaoti;

import static com.teltetec.babaoti.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.teltetec.babaoti.activities.DepartmentDetailActivity;
import com.teltetec.babaoti.activities.FilterActivity;
import com.teltetec.babaoti.activities.MoreActivity;
import com.teltetec.babaoti.activities.MoreSubActivity;
import com.teltetec.babaoti.activities.ModifyPasswordActivity;
import com.teltetec.babaoti.activities.MyDocumentFileListActivity;
import com.teltetec.babaoti.activities.QAFilterActivity;
import com.teltetec.babaoti.activities.UserInfoEditActivity;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.util.MD5Helper;
import com.teltetec.babaoti.witget.SelectPhotoDialog;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * Jobs 28-31 from the mine page: notices, about, the more screen (FAQ, business contact, coin mall,
 * user centre, change password, clear cache) and the followed / recommended / searched departments.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    @Rule
    public AppRun.Quiet quiet = new AppRun.Quiet();
    /**
     * Static so the lambdas given to waitFor can read them though they are reassigned.
     */
    private static Activity main, more, sub, det;

    @BeforeClass
    public static void server() {
        startServer();
    }

    @Test
    public void noticesListTheServersNotices() {
        // This account is already known to the server; its profile is checked in the user centre
        // test.
        main = login("13800000000", "123456");
        click(main, R.id.mine_btn);
        click(main, R.id.layout_notice);
        sub = next(main, MoreSubActivity.class);
        waitFor(() -> texts(sub.findViewById(R.id.recyclerview)).contains("欢迎使用"));
        // Each shown TextView adds its text and a pipe, so a notice row reads title|body|time|.
        assertTrue(texts(sub.findViewById(R.id.recyclerview)).startsWith(
                "资料更新|实验中学新增函数专题复习资料。|2016-04-01 08:00:00|欢迎使用|"));
    }

    @Test
    public void noticesAndCoinMallShowTheErrorViewOnAnErrorPage() {
        // The notices request gets an error page, so its list gives way to the error view.
        StubServer.setErrorPage("getInfo");
        openMore("13800000000", "123456");
        click(main, R.id.layout_notice);
        sub = next(main, MoreSubActivity.class);
        waitFor(() -> sub.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        // The coin mall's list request is then failed the same way, reached through the more
        // screen's entry 3.
        StubServer.setErrorPage("getProList");
        entry(3);
        sub = next(more, MoreSubActivity.class);
        waitFor(() -> sub.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        main = login("13800000000", "123456");
        click(main, R.id.mine_btn);
        click(main, R.id.layout_about);
        sub = next(main, MoreSubActivity.class);
        // The first TextView holds name and version on separate lines, which is why no pipe
        // separates them.
        assertTrue(texts(sub.findViewById(R.id.container)).startsWith("霸宝题\n版本 1.0\n"));
    }

    /** A screen recreated (as on rotation) keeps one fragment; the profile editor saves the one it kept. */
    @Test
    public void recreatedScreensKeepOneFragment() {
        main = login("13800000000", "123456");
        click(main, R.id.qamain);
        Class<?>[] screens = {MoreSubActivity.class, FilterActivity.class, QAFilterActivity.class,
                MyDocumentFileListActivity.class, UserInfoEditActivity.class};
        for (Class<?> c : screens) {
            // Every screen gets the same intent with the about type; the container must still hold
            // one child after recreate.
            Intent intent = new Intent(main, c).putExtra("type", MoreSubActivity.TYPE_ABOUT);
            // setup runs the start lifecycle and recreate destroys and rebuilds the activity with
            // its saved state.
            sub = Robolectric.buildActivity((Class<Activity>) c, intent).setup().recreate().get();
            assertEquals(c.getSimpleName(), 1, ((ViewGroup) sub.findViewById(R.id.container)).getChildCount());
        }
        // The loop ends on UserInfoEditActivity, so sub is the recreated profile editor.
        click(sub, R.id.layout_right);
        waitFor(() -> sub.isFinishing());
        assertEquals("操作成功", lastToast());
    }

    @Test
    public void moreOpensEachEntryAndTheUserCentreShowsTheUser() {
        openMore("13800000000", "123456");
        // The array index is the more list's position; null marks the change-password entry, which
        // opens its own activity instead of a MoreSubActivity.
        String[] shown = {"AttentionMainFragment", "UserCenterFragment", null, "MarketFragment", "AskFragment",
                "CooperationFragment", "CleanCacheFragment"};
        for (int i = 0; i < shown.length; i++) {
            entry(i);
            if (shown[i] == null) {
                next(more, ModifyPasswordActivity.class);
                continue;
            }
            sub = next(more, MoreSubActivity.class);
            assertEquals(shown[i], sub.getFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
            if (i == 1) {
                // User centre rows read as label|value pairs; the .* parts allow the first lines
                // and the end, and \d+ allows any coin count.
                assertTrue(texts(sub.findViewById(R.id.container)).matches(
                        "高中\\|.*\\|金币\\|\\d+\\|充值\\|昵称\\|小明\\|手机号\\|13800000000\\|邀请码\\|100001\\|城市\\|厦门\\|学校\\|实验中学\\|年级\\|高中\\|.*"));
            }
        }
        // After the loop sub is the last entry's screen, the cache cleaner.
        assertTrue(texts(sub.findViewById(R.id.container)).contains("清除缓存图片"));
    }

    /** The user centre's avatar opens the photo dialog; a closed user centre takes no more user updates. */
    @Test
    public void userCentreAvatarOpensThePhotoDialogAndOnceClosedTakesNoUpdates() throws Exception {
        // An empty spread code registers without an inviter.
        register("13550000009", "");
        openMore("13550000009", "abc123");
        entry(1);
        sub = next(more, MoreSubActivity.class);
        sub.findViewById(R.id.iv_avatar).performClick();
        // The avatar tap opens the photo dialog, whose album entry starts a pick for a result.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SelectPhotoDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_from_album).performClick();
        Intent pick = shadowOf(sub).getNextStartedActivityForResult().intent;
        File picked = new File(sub.getCacheDir(), "picked.png");
        try (FileOutputStream o = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(sub).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload is done once the stored head photo has an /upload/ path.
        waitFor(() -> ((UserInfo) Hawk.get("user_msg")).getHead_photo().contains("/upload/"));
        TextView coins = (TextView) sub.findViewById(R.id.tv_point);
        String shown = coins.getText().toString();
        // The user centre fragment is removed at once, then the stored coins go up by one and the
        // user-update broadcast is sent.
        sub.getFragmentManager().beginTransaction().remove(sub.getFragmentManager().findFragmentById(R.id.container)).commit();
        sub.getFragmentManager().executePendingTransactions();
        UserInfo u = Hawk.get("user_msg");
        u.setUser_points(u.getUser_points() + 1);
        Hawk.put("user_msg", u);
        LocalBroadcastManager.getInstance(sub).sendBroadcast(new Intent("com.xmsjyl.kaoshibang.userUpdate"));
        settle();
        // The removed fragment must leave the coin text as it was.
        assertEquals(shown, coins.getText().toString());
    }

    /** Stock is checked before coins, and an item costing exactly the user's coins can be had. */
    @Test
    public void coinMallToastsByStockAndCoins() {
        // register returns the new user's spread code, which the next two registrations pass as
        // inviter.
        String code = register("13550000001", "");
        register("13550000002", code);
        register("13550000003", code); // two invitations: 20 coins
        openMore("13550000001", "abc123");
        entry(3);
        sub = next(more, MoreSubActivity.class);
        waitFor(() -> texts(sub.findViewById(R.id.recyclerview)).contains("文具盒"));
        String[] toasts = {"您的金币不足，无法兑换！", "请联系客服兑换！", "对不起，该商品已兑完！"};
        // Each toast is checked right after its tap, with no wait.
        for (int i = 0; i < 3; i++) {
            ((ViewGroup) sub.findViewById(R.id.recyclerview)).getChildAt(i).performClick();
            assertEquals(toasts[i], lastToast());
        }
    }

    @Test
    public void departmentsSearchFollowAndTheLastIsKept() {
        registerUser("13550000004", "abc123");
        openAttention("13550000004");
        // The followed tab starts with only its no-data text, while the recommended tab lists
        // 实验中学.
        waitFor(() -> texts(page(1)).contains("实验中学|") && texts(page(0)).equals("暂无数据|"));
        ((ViewPager) sub.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor(() -> texts(page(2)).contains("第一中学|"));
        // The search view's child 0 is the text field and child 1 the search button.
        ViewGroup search = (ViewGroup) sub.findViewById(R.id.sv_department);
        ((TextView) search.getChildAt(0)).setText("无此校");
        search.getChildAt(1).performClick();
        // A school that matches nothing ends the list with the not-found text.
        waitFor(() -> texts(page(2)).endsWith("没有找到相关院系|"));
        ((TextView) search.getChildAt(0)).setText("外国");
        search.getChildAt(1).performClick();
        waitFor(() -> texts(page(2)).endsWith("搜索|外国语学校|外语特色学校。|"));
        openRow(2, 0);
        waitFor(() -> texts(det.findViewById(R.id.container)).contains("泉州市丰泽区外语路3号"));

        click(det, R.id.btn_focus);
        waitFor(() -> ShadowToast.showedToast("关注成功"));
        // Following it puts it alone in the followed tab and sets the stored follow count to 1.
        waitFor(() -> texts(page(0)).equals("外国语学校|外语特色学校。|"));
        assertEquals(1, (int) Hawk.get("department_focus_num"));
        assertEquals("取消关注", ((TextView) det.findViewById(R.id.btn_focus)).getText().toString());

        // Unfollowing the only followed department is refused: the button keeps its text and the
        // server still lists it.
        click(det, R.id.btn_focus);
        waitFor(() -> ShadowToast.showedToast("至少要关注一个机构"));
        assertEquals("取消关注", ((TextView) det.findViewById(R.id.btn_focus)).getText().toString());
        assertTrue(post("funName=getFocusDepart&userId=" + Hawk.get("user_id") + "&keyWord=" + Hawk.get("key_word"))
                .contains("外国语学校"));
    }

    @Test
    public void unfollowWhenTwoAreFollowed() {
        registerUser("13550000005", "abc123");
        main = login("13550000005", "abc123");
        // Departments 1 and 3 are followed straight on the server before the screen opens, so the
        // app loads two.
        for (String id : new String[] {"1", "3"}) {
            post("funName=doFocusDepart&departId=" + id + "&userId=" + Hawk.get("user_id") + "&keyWord=" + Hawk.get("key_word"));
        }
        openAttention(null);
        waitFor(() -> texts(page(0)).contains("外国语学校"));
        assertEquals(2, (int) Hawk.get("department_focus_num"));
        // Row 1 of the followed tab is the one unfollowed; afterwards only 实验中学 is left, the count
        // drops to 1 and the button reads 关注 again.
        openRow(0, 1);
        waitFor(() -> "取消关注".equals(((TextView) det.findViewById(R.id.btn_focus)).getText().toString()));
        click(det, R.id.btn_focus);
        waitFor(() -> ShadowToast.showedToast("取消关注成功"));
        waitFor(() -> texts(page(0)).equals("实验中学|省级重点中学，提供数学、语文、英语资料。|"));
        assertEquals(1, (int) Hawk.get("department_focus_num"));
        assertEquals("关注", ((TextView) det.findViewById(R.id.btn_focus)).getText().toString());
    }

    /** A gateway error page shows the error views of the recommended and search tabs; a retry shows the list. */
    @Test
    public void departmentErrorPagesShowTheErrorViewAndARetryTheList() {
        registerUser("13550000006", "abc123");
        main = login("13550000006", "abc123");
        // The recommended-departments request gets an error page; both the recommended and the
        // search tabs show a retry.
        StubServer.setErrorPage("getRecommedDepart");
        openAttention(null);
        waitFor(() -> texts(page(1)).contains("重试|"));
        ((ViewPager) sub.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor(() -> texts(page(2)).contains("重试|"));
        StubServer.setErrorPage(null);
        ((ViewGroup) ((View) page(2)).findViewById(R.id.error_view)).getChildAt(1).performClick();
        waitFor(() -> texts(page(2)).contains("第一中学|") && !texts(page(2)).contains("重试|"));
    }

    /** Registers a user with password abc123 (invited by spread, when given); returns its spread code. */
    private static String register(String phone, String spread) {
        // The SMS code is read back from the stub server, so the check passes without a phone.
        post("funName=doSendSms&phone=" + phone);
        post("funName=doCheckVcode&phone=" + phone + "&vcode=" + server.smsCode(phone));
        // The password goes as the MD5 of abc123; the spread code is pulled from the reply by a
        // pattern of digits, and a reply without one fails the assertion.
        Matcher m = Pattern.compile("\"spread_code\":\"(\\d+)\"").matcher(post("funName=doRes&userPhone=" + phone
                + "&userPass=" + MD5Helper.encodeMD5("abc123") + "&spreadCode=" + spread));
        assertTrue(m.find());
        return m.group(1);
    }

    /** Logs in (unless phone is null: already in) and opens the more screen from the mine page. */
    private static void openMore(String phone, String pass) {
        if (phone != null) {
            main = login(phone, pass);
        }
        click(main, R.id.mine_btn);
        click(main, R.id.layout_more);
        more = next(main, MoreActivity.class);
    }

    private static void openAttention(String phone) {
        openMore(phone, "abc123");
        entry(0);
        sub = next(more, MoreSubActivity.class);
    }

    /**
     * performItemClick takes the row view, position and id; no view is passed and the id equals
     * the position.
     */
    private static void entry(int i) {
        ((ListView) ((ViewGroup) more.findViewById(R.id.container)).getChildAt(0)).performItemClick(null, i, i);
    }

    /** The root view of the attention screen's tab page pos, or null while it is not made. */
    private static Object page(int pos) {
        // Pages sit in the attention fragment's child manager under the tag FragmentPagerAdapter
        // gives them: android:switcher: plus the pager id and the position.
        android.app.Fragment f = sub.getFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
        return f == null ? null : f.getView();
    }

    /** Taps row i of a tab page's department list and brings up the detail screen it opens. */
    private static void openRow(int pos, int i) {
        ((ViewGroup) ((View) page(pos)).findViewById(R.id.recyclerview)).getChildAt(i).performClick();
        det = next(sub, DepartmentDetailActivity.class);
    }

    /** The texts of the shown TextViews under a view, each followed by "|". */
    private static String texts(Object v) {
        View view = (View) v;
        // A null, INVISIBLE or GONE view adds nothing and its subtree is skipped, so hidden error
        // views and unmade pages give an empty string.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView contributes its own text before its children's; a row with title A and body B
        // gives A|B|.
        StringBuilder b = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        // The loop runs only for ViewGroups, visiting children in order, depth first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }
}

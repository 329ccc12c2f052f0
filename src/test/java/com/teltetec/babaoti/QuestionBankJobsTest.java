package com.teltetec.babaoti;

import static com.teltetec.babaoti.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.teltetec.babaoti.activities.DoExerciseActivity;
import com.teltetec.babaoti.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The question bank (second tab): practising from the catalog, favourite questions, and the
 * wrong / done / favourite lists, run from the app's screens against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionBankJobsTest {

    @Rule
    public AppRun.Quiet quiet = new AppRun.Quiet();

    private static MainActivity main;
    private static DoExerciseActivity exercise;

    @BeforeClass
    public static void server() {
        startServer();
        for (int i = 0; i < 5; i++) {
            registerUser("1352000000" + i, "qb1234");
        }
    }

    @Test
    public void practiseFromCatalogMarksRecordsAndPages() {
        open("13520000000", "数学", "函数练习");
        waitFor(() -> shown("1/3"));
        Object page = page("1/3");
        tap(view(page, R.id.rl_choice_a));
        assertEquals(R.drawable.bg_question_opt_error, res(view(page, R.id.rl_choice_a)));
        assertEquals(R.drawable.bg_question_opt_right, res(view(page, R.id.rl_choice_c)));
        assertEquals("正确答案：C", text(view(page, R.id.tv_question_answer_right)));
        assertEquals("f(1)=2×1+1=3", text(view(page, R.id.tv_question_answer)));
        waitFor(() -> post(session("getDoneQue") + "&doneRight=0").contains("\"id\":1,"));

        // paging away drops page 1; paging back shows the answer given
        ViewPager pager = (ViewPager) exercise.findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        waitFor(() -> shown("3/3") && !shown("1/3"));
        assertTrue(shown("函数 y=1/x 的定义域是？"));
        pager.setCurrentItem(0, false);
        waitFor(() -> shown("1/3"));
        assertEquals(R.drawable.bg_question_opt_error, res(view(page("1/3"), R.id.rl_choice_a)));
        assertTrue(shown("正确答案：C"));
    }

    @Test
    public void catalogGoesBackByItsPathAndFollowsTheChosenDepartment() {
        main = login("13520000003", "qb1234");
        post(session("doFocusDepart") + "&departId=1");
        post(session("doFocusDepart") + "&departId=2");
        click(main, R.id.rechange_btn);
        tapInTab("数学");
        waitFor(() -> inTab("函数练习") && !inTab("英语"));
        tapInTab("实验中学");
        waitFor(() -> inTab("英语") && !inTab("函数练习"));

        tapInTab(com.malinskiy.materialicons.Iconify.compute("实验中学{md-arrow-drop-down}").toString());
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "第一中学"));
        waitFor(() -> inTab("物理") && !inTab("数学"));
    }

    @Test
    public void favouriteAndUnfavouriteAQuestion() {
        open("13520000001", "英语");
        waitFor(() -> shown("1/1"));
        Object star = view(page("1/1"), R.id.ib_collection);
        tap(star);
        waitFor(() -> "收藏成功".equals(lastToast()));
        assertEquals(R.drawable.com_collected, img(star));
        assertTrue(post(session("getStoreQue")).contains("\"id\":6,"));
        tap(star);
        waitFor(() -> "取消收藏成功".equals(lastToast()));
        assertEquals(R.drawable.com_collect, img(star));
        assertFalse(post(session("getStoreQue")).contains("\"id\":6,"));

        // a refused call shows the server's text and leaves the question as it was
        Hawk.put("key_word", "stale");
        tap(star);
        waitFor(() -> "登录已失效，请重新登录".equals(lastToast()));
        assertEquals(R.drawable.com_collect, img(star));
    }

    @Test
    public void wrongDoneAndFavouriteListsShowWhatWasRecorded() {
        main = login("13520000002", "qb1234");
        click(main, R.id.rechange_btn);
        tap(find(main.findViewById(R.id.container), "我的"));
        list("我的错题");
        waitFor(() -> shown("暂无题目"));

        post(session("doAddDoneQue") + "&queId=1&doneRight=0");
        post(session("doAddDoneQue") + "&queId=2&doneRight=1");
        post(session("doAddStoreQue") + "&queId=6");
        list("我的错题");
        waitFor(() -> shown("1/1"));
        assertTrue(shown("函数 f(x)=2x+1 在 x=1 处的值是？"));
        list("做过的题");
        waitFor(() -> shown("1/2") && shown("2/2"));
        list("收藏的题");
        waitFor(() -> shown("She ___ to school every day."));

        // unfavouriting drops the question from the favourite list
        tap(view(page("1/1"), R.id.ib_collection));
        waitFor(() -> "取消收藏成功".equals(lastToast()) && !shown("1/1"));
    }

    @Test
    public void errorPagesShowTheErrorViewAndARetryLoads() {
        main = login("13520000004", "qb1234");
        settle();
        StubServer.setErrorPage("getFocusDepart");
        click(main, R.id.rechange_btn);
        waitFor(() -> inTab("重试"));
        View departError = (View) ((View) find(main.findViewById(R.id.container), "重试")).getParent();

        // the departments load on retry and their error view goes; the catalog fails in its turn
        StubServer.setErrorPage("getQueCatalogAll");
        tapInTab("重试");
        waitFor(() -> departError.getVisibility() == View.GONE && inTab("重试"));
        StubServer.setErrorPage("getQueList");
        tapInTab("重试");
        tapInTab("数学");
        tapInTab("函数练习");
        exercise = next(main, DoExerciseActivity.class);
        waitFor(() -> shown("重试"));
        StubServer.setErrorPage("getQueAndAnsList");
        tap(find(exercise.getWindow().getDecorView(), "重试"));
        waitFor(() -> find(exercise.findViewById(R.id.pager), "重试") != null);
    }

    /** Logs in, opens the question bank tab and taps the catalog path down to a leaf's questions. */
    private static void open(String phone, String... path) {
        main = login(phone, "qb1234");
        click(main, R.id.rechange_btn);
        for (String name : path) {
            tapInTab(name);
        }
        exercise = next(main, DoExerciseActivity.class);
    }

    /** Taps a list of the question bank's second page and brings up the questions it opens. */
    private static void list(String name) {
        tap(find(main.findViewById(R.id.container), name));
        exercise = next(main, DoExerciseActivity.class);
        assertEquals(name, exercise.getSupportActionBar().getTitle());
    }

    /** True while a shown view of the main screen's tab has the text s. */
    /** Taps the tab's view with the text s once the replies that rebuild the list are in. */
    private static void tapInTab(final String s) {
        Object v = null;
        while (v == null) {
            settle();
            waitFor(() -> inTab(s));
            v = find(main.findViewById(R.id.container), s);
        }
        tap(v);
    }

    private static boolean inTab(String s) {
        return find(main.findViewById(R.id.container), s) != null;
    }

    /** True while a shown view of the question screen has the text s. */
    private static boolean shown(String s) {
        return find(exercise.getWindow().getDecorView(), s) != null;
    }

    /** The question page showing the page label n ("1/3"). */
    private static Object page(String n) {
        View v = (View) find(exercise.getWindow().getDecorView(), n);
        while (!(v.getParent() instanceof ViewPager)) v = (View) v.getParent();
        return v;
    }

    private static Object view(Object root, int id) {
        return ((View) root).findViewById(id);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static int res(Object view) {
        return shadowOf(((View) view).getBackground()).getCreatedFromResId();
    }

    private static int img(Object view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The form of a call in the logged-in user's session. */
    private static String session(String funName) {
        return "funName=" + funName + "&userId=" + Hawk.get("user_id", "") + "&keyWord=" + Hawk.get("key_word", "");
    }

    /** The shown view under root (depth first) whose text is s, else null. */
    private static Object find(Object root, String s) {
        View v = (View) root;
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString().trim())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Object f = find(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    /** Clicks the nearest view, from v up, that takes clicks (a list row: its item click). */
    private static void tap(Object view) {
        View v = (View) view;
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        waitFor(() -> true);
    }
}

/*
 * Drives the app's question-and-answer tab under Robolectric against a stub server that is started
 * once for the whole class, so all tests share its data and each test uses its own phone number.
 * Tests prepare data by posting forms straight to the server with a user id and key word, then
 * check the result through the app's screens. The static fields main and screen hold the current
 * main activity and the last screen opened, and the helpers read them. Each test must therefore
 * log in, and open a screen, before calling helpers such as select, pick or tap. List pages are
 * found by the pager's fragment tag, and rows are found by forcing the RecyclerView to lay out.
 */
package com.teltetec.babaoti;

import static com.teltetec.babaoti.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.teltetec.babaoti.activities.AddQuestionActivity;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.activities.MoreSubActivity;
import com.teltetec.babaoti.activities.QAFilterActivity;
import com.teltetec.babaoti.activities.QuestionDetailActivity;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.fragment.QAMainFragment;
import com.teltetec.babaoti.helper.QuestionAnswerHelper;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The Q&A tab's jobs (lists and filter, a question's page, ask, answer, mine), each run from the
 * app's screens against the stub server, with users of its own (1353000000x).
 */
@RunWith(RobolectricTestRunner.class)
public class QAJobsTest {

    @Rule
    public AppRun.Quiet quiet = new AppRun.Quiet();

    /**
     * One password for every user made here; login uses it as is, and session sends its MD5.
     */
    private static final String PASS = "qa1234";
    /**
     * Set by each test's login and read by qaMain, page and openMine; it is static so the lambdas
     * and static helpers see the current activity.
     */
    private static MainActivity main;
    /**
     * The screen most recently reached; pick, select and tap act on it, so it must be assigned
     * before they run.
     */
    private static Activity screen;

    @BeforeClass
    public static void server() {
        // Runs once per class, so questions and answers added by one test stay on the server for
        // later tests.
        startServer();
    }

    /** Job 18: the tab's dialog and the filter screen both change what the three lists show. */
    @Test
    public void listsFollowTheDialogAndTheFilterScreen() {
        // The rows name their catalog from the catalog list that an earlier start stored (on a
        // first start the lists' replies can come before it).
        main = login("13800000000", "123456");
        click(main, R.id.qamain);
        waitFor(() -> Hawk.contains("qa_catalog_list"));
        // A second login and tab open now that the catalog key is stored, so the rows can name
        // their catalog.
        main = login("13800000000", "123456");
        click(main, R.id.qamain);
        waitFor(() -> loaded(page(0)));
        assertTrue(texts(page(0), R.id.tv_qa_type).contains("初中-英语"));

        // The tab's own dialog: 初中, then 物理.
        ((Fragment) qaMain()).getView().findViewById(R.id.depart_tv).performClick();
        // The latest dialog is the one opened by the depart_tv click just above.
        Dialog d = ShadowDialog.getLatestDialog();
        ((AdapterView) d.findViewById(R.id.gv_grade)).performItemClick(null, 2, 0);
        ((AdapterView) d.findViewById(R.id.gv_subject)).performItemClick(null, 3, 0);
        d.findViewById(R.id.submit_btn).performClick();
        // The dialog's choice applies to all three list pages, so the test waits for each of them
        // before checking.
        waitFor(() -> loaded(page(0)) && loaded(page(1)) && loaded(page(2)));
        // Iconify.compute turns the icon placeholder into the same rendered text the label shows,
        // so the two strings can be compared directly.
        assertEquals(com.malinskiy.materialicons.Iconify.compute("初中物理{md-arrow-drop-down}").toString(), text(((Fragment) qaMain()).getView(), R.id.depart_tv));
        // only fails on an empty list, so this also proves that the filtered page has rows.
        assertTrue(only(texts(page(0), R.id.tv_qa_type), "初中-物理"));
        assertTrue(only(texts(page(1), R.id.tv_qa_type), "初中-物理"));
        // The third page has no question for this grade and subject, so its empty view shows.
        assertEquals(View.VISIBLE, ((Fragment) page(2)).getView().findViewById(R.id.emptyview).getVisibility());

        // The list's round button: 高中, all subjects.
        ((Fragment) page(0)).getView().findViewById(R.id.fab_qa).performClick();
        // The list's round button starts the filter screen; next is given the launching activity
        // and the expected class.
        QAFilterActivity filter = next(main, QAFilterActivity.class);
        ((AdapterView) filter.findViewById(R.id.gv_grade)).performItemClick(null, 3, 0);
        click(filter, R.id.submit_btn);
        waitFor(() -> loaded(page(2)));
        // Only the third page is waited for and checked, and it must hold exactly one row.
        assertEquals(List.of("高中-数学"), texts(page(2), R.id.tv_qa_type));
    }

    /** An unreadable reply to the catalog request leaves the app running and the lists loading. */
    @Test
    public void unreadableCatalogReplyIsIgnored() {
        main = login("13800000000", "123456");
        // The error page is set before the tab is opened, so the catalog request made by opening
        // it meets the error.
        StubServer.setErrorPage("getQaCatalogList");
        click(main, R.id.qamain);
        waitFor(() -> loaded(page(0)));
        // settle runs after the list has loaded, so any work still pending from the bad reply also
        // runs within the test.
        settle();
    }

    /** A row reused for a question or answer whose author has no photo shows the default avatar, not the last one. */
    @Test
    public void reusedRowsShowTheDefaultAvatarForAnAuthorWithoutPhoto() {
        // One sign-in gives this user the coins to pay the 5-point reward asked below.
        String[] none = user("13530000019", 1);
        call(none, "funName=doAddQa&catalogId=22&qaContent=没有头像的提问&point=5");
        call(none, "funName=doAnsQa&qaId=3&content=没有头像的回答");
        main = login("13800000000", "123456");
        click(main, R.id.qamain);
        waitFor(() -> loaded(page(0)));
        // The question list's photo row is the question about the present perfect, and the other
        // row is the question just posted without a photo.
        reuse(page(0), R.id.message_tv, "现在完成时什么时候用？", "没有头像的提问", R.id.user_iv);
        ((View) card(page(0), "现在完成时什么时候用？")).performClick();
        screen = next(main, QuestionDetailActivity.class);
        waitFor(() -> loaded(screen));
        reuse(screen, R.id.tv_ans_content, "表示过去发生的动作对现在造成的影响。", "没有头像的回答", R.id.iv_ans_header);
    }

    /** Waits for the photo row's avatar, binds that row to the other row's item and checks the avatar is gone. */
    private static void reuse(Object root, int id, String photoText, String otherText, int avatarId) {
        // Waiting for the rounded drawable proves that the photo row's avatar has loaded. Without
        // this wait, the final assertFalse could pass before any photo was ever shown.
        waitFor(() -> ((ImageView) ((View) card(root, id, photoText)).findViewById(avatarId)).getDrawable()
                instanceof RoundedBitmapDrawable);
        View photo = (View) card(root, id, photoText);
        RecyclerView rv = (RecyclerView) photo.getParent();
        // Binds the photo row's view holder to the other row's adapter position, which is what
        // recycling does when a row is reused for another item.
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(photo), rv.getChildAdapterPosition((View) card(root, id, otherText)));
        assertFalse(((ImageView) photo.findViewById(avatarId)).getDrawable() instanceof RoundedBitmapDrawable);
    }

    /** Job 19: on its page the asker applauds once, favourites and unfavourites, accepts (reward paid), shares. */
    @Test
    public void questionPageAppliesAcceptApplaudFavouriteShare() {
        // The asker signs in once to afford the reward, and the answerer needs no coins.
        String[] asker = user("13530000002", 1), answerer = user("13530000003", 0);
        call(asker, "funName=doAddQa&catalogId=11&qaContent=P2的问题&point=5");
        // find returns the first "id" in the reply; the asker has exactly one question, so it is
        // that question's id.
        String qaId = find(call(asker, "funName=getMyQa&funpage=1&funsize=10&catalogId=0"), "id");
        call(answerer, "funName=doAnsQa&qaId=" + qaId + "&content=P3的回答");
        // The answerer's coins before acceptance, so the paid reward can be checked as a
        // difference.
        int coins = Integer.parseInt(find(call(answerer, "funName=getUserInfo"), "user_points"));

        main = login("13530000002", PASS);
        Activity mine = (Activity) openMine(1);
        ((View) rows(mine).get(0)).performClick();
        screen = next(mine, QuestionDetailActivity.class);
        waitFor(() -> loaded(screen));
        // Row 0 is the question itself and row 1 is its only answer, because rows keeps the
        // children in order.
        Object answer = rows(screen).get(1);
        assertEquals("P3的回答", text(answer, R.id.tv_ans_content));

        tap(answer, R.id.ib_ans_zan, "成功点赞");
        // Rows are read again after each tap because the list reloads and the old views may be
        // replaced.
        answer = rows(screen).get(1);
        assertEquals("1", text(answer, R.id.tv_ans_zan_num));
        // After one applaud the button is disabled, so a second applaud cannot be sent.
        assertFalse(((View) answer).findViewById(R.id.ib_ans_zan).isEnabled());

        tap(rows(screen).get(0), R.id.btn_qa_focus, "收藏成功");
        assertEquals("取消收藏", text(rows(screen).get(0), R.id.btn_qa_focus));
        tap(rows(screen).get(0), R.id.btn_qa_focus, "取消收藏成功");
        assertEquals("收藏此题", text(rows(screen).get(0), R.id.btn_qa_focus));

        tap(rows(screen).get(1), R.id.btn_accept, "操作成功");
        answer = rows(screen).get(1);
        assertEquals(View.GONE, ((View) answer).findViewById(R.id.btn_accept).getVisibility());
        assertEquals(View.VISIBLE, ((View) answer).findViewById(R.id.iv_good).getVisibility());
        // Acceptance pays the answerer the question's point value of 5.
        assertEquals(coins + 5, Integer.parseInt(find(call(answerer, "funName=getUserInfo"), "user_points")));

        ((View) rows(mine).get(0)).findViewById(R.id.tv_qa_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_to_wechart).performClick();
        // The started intent is a chooser; its EXTRA_INTENT wraps the share intent, whose
        // EXTRA_TEXT carries the question's text.
        Intent chooser = shadowOf(mine).getNextStartedActivity();
        assertEquals("P2的问题",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 20: ask with text, grade, subject, the default reward and a picked image uploaded to the file store. */
    @Test
    public void askWithAnImageChargesTheReward() throws Exception {
        // One sign-in gives exactly the default reward of 5, so asking brings the user down to 0
        // coins.
        String[] s = user("13530000000", 1);
        openAsk("13530000000");
        type(screen, R.id.et_question_content, "1+1为什么等于2");
        // Position 2 in both spinners; the server later records catalog 22 for this grade and
        // subject.
        select(R.id.sp_grade, 2);
        select(R.id.sp_subject, 2);
        click(screen, R.id.ib_add_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_from_album).performClick();
        File img = new File(screen.getCacheDir(), "pick.png");
        // A solid 600×400 image is saved as a PNG and handed back as the album's result.
        Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream o = new FileOutputStream(img)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The result answers the intent the screen started for a result, so the screen receives
        // the file's Uri as a pick from the album.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        android.view.ViewGroup thumbs = (android.view.ViewGroup) screen.findViewById(R.id.ll_question_image_list);
        assertEquals(1, thumbs.getChildCount());
        // Lets pending work run, so the thumbnail is laid out before its width is read.
        waitFor(() -> true);
        // The thumbnail is 80dp wide; at density 1.5 that is Math.round(120.0) = 120 pixels.
        assertEquals(Math.round(80 * screen.getResources().getDisplayMetrics().density),
                thumbs.getChildAt(0).findViewById(R.id.iv_photo_item).getWidth());

        click(screen, R.id.submit_btn);
        waitFor(() -> "提问成功".equals(lastToast()));
        // The user info stored in Hawk reaching 0 points shows that the app charged the reward
        // locally as well.
        waitFor(() -> ((UserInfo) Hawk.get("user_msg")).getUser_points() == 0);
        waitFor(() -> loaded(page(0)));
        Object card = card(page(0), "1+1为什么等于2");
        assertEquals(1, ((android.view.ViewGroup) ((View) card).findViewById(R.id.ll_qa_imageList)).getChildCount());
        String mine = call(s, "funName=getMyQa&funpage=1&funsize=10&catalogId=0");
        assertEquals("22", find(mine, "catalog_id"));
        assertEquals("5", find(mine, "point"));
        // The stored content writes "+" as "*ADD*" and wraps the uploaded picture's URL in image
        // tags; the group captures that URL.
        Matcher m = Pattern.compile("1\\*ADD\\*1为什么等于2<image>(http[^<]+)</image>").matcher(mine);
        assertTrue(mine, m.find());
        byte[] jpeg = new java.net.URL(m.group(1)).openStream().readAllBytes();
        // Byte 1 of a JPEG file is 0xD8 (after 0xFF), so the picked PNG reached the file store as
        // a JPEG.
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals("0", find(call(s, "funName=getUserInfo"), "user_points"));
    }

    /** Job 20's checks: no content, no grade, no subject, too few coins. */
    @Test
    public void askChecksKeepTheirToasts() {
        // Registered with no sign-ins, so the user has 0 coins and the last check fails on coins.
        registerUser("13530000001", PASS);
        openAsk("13530000001");
        // The checks run in this order: content, grade, subject, coins. Each submit shows the
        // first check that fails.
        click(screen, R.id.submit_btn);
        assertEquals("请输入内容,或上传图片！", lastToast());
        type(screen, R.id.et_question_content, "问题");
        click(screen, R.id.submit_btn);
        assertEquals("请选择年级", lastToast());
        select(R.id.sp_grade, 1);
        // Subject position 0 counts as no subject chosen.
        select(R.id.sp_subject, 0);
        click(screen, R.id.submit_btn);
        assertEquals("请选择学科", lastToast());
        select(R.id.sp_subject, 1);
        click(screen, R.id.submit_btn);
        assertEquals("金币不足，当前可用金币为0", lastToast());
        // A failed check keeps the ask screen open.
        assertFalse(screen.isFinishing());
    }

    /** Job 21: answer from a card, see it on the question's page; a closed question refuses from its page. */
    @Test
    public void answerShowsOnTheQuestionPageAndClosedQuestionsRefuse() {
        registerUser("13530000004", PASS);
        main = login("13530000004", PASS);
        click(main, R.id.qamain);
        waitFor(() -> loaded(page(0)));
        ((View) card(page(0), "浮力为什么总是向上的？")).findViewById(R.id.tv_qa_answer).performClick();
        screen = next(main, AddQuestionActivity.class);
        // The screen opened to answer hides the grade and subject filter.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_filter).getVisibility());
        type(screen, R.id.et_question_content, "因为下表面压强更大");
        click(screen, R.id.submit_btn);
        waitFor(() -> "回答成功".equals(lastToast()));
        assertTrue(screen.isFinishing());

        waitFor(() -> loaded(page(0)));
        ((View) card(page(0), "浮力为什么总是向上的？")).performClick();
        screen = next(main, QuestionDetailActivity.class);
        waitFor(() -> loaded(screen));
        // The new answer shows no accept button, because the person answering did not ask the
        // question.
        assertEquals(View.GONE, ((View) card(screen, R.id.tv_ans_content, "因为下表面压强更大"))
                .findViewById(R.id.btn_accept).getVisibility());

        // The third page holds a question that the server treats as closed, so answering it must
        // be refused.
        waitFor(() -> loaded(page(2)));
        ((View) card(page(2), "导数的几何意义是什么？")).performClick();
        screen = next(main, QuestionDetailActivity.class);
        waitFor(() -> loaded(screen));
        ((View) rows(screen).get(0)).findViewById(R.id.btn_qa_answer).performClick();
        screen = next(screen, AddQuestionActivity.class);
        type(screen, R.id.et_question_content, "切线斜率");
        click(screen, R.id.submit_btn);
        waitFor(() -> "该问题已结束".equals(lastToast()));
        // The refusal keeps the answer screen open with its text.
        assertFalse(screen.isFinishing());
    }

    /** Job 22: my questions, answers and favourites. */
    @Test
    public void myQuestionsAnswersAndFavourites() {
        // One sign-in pays for the question's reward; the user then asks once, answers question 1
        // and favourites question 2.
        String[] s = user("13530000005", 1);
        call(s, "funName=doAddQa&catalogId=12&qaContent=P5的问题&point=5");
        call(s, "funName=doAnsQa&qaId=1&content=P5的回答");
        call(s, "funName=doStoreQa&qaId=2");
        main = login("13530000005", PASS);
        // Entries 1, 2 and 3 of the last page each list exactly one row: the user's own question,
        // the question answered, and the favourite.
        assertEquals(List.of("P5的问题"), texts(openMine(1), R.id.message_tv));
        assertEquals(List.of("这道方程怎么解？"), texts(openMine(2), R.id.message_tv));
        assertEquals(List.of("浮力为什么总是向上的？"), texts(openMine(3), R.id.message_tv));
    }

    /** Error pages: the lists and a question's page show their error view, an answer its toast. */
    @Test
    public void errorPagesShowTheErrorViewOrAToast() {
        registerUser("13530000006", PASS);
        main = login("13530000006", PASS);
        // Lets the login's work finish first, so the error page is set only for what follows.
        settle();
        StubServer.setErrorPage("getNoFinishQa");
        click(main, R.id.qamain);
        // page(0) is checked for null because the fragment may not exist yet, and errorShown does
        // not handle null.
        waitFor(() -> page(0) != null && errorShown(page(0)));

        // The error page moves to the answer list before the retry, so the question list now loads
        // but a question's page will fail.
        StubServer.setErrorPage("getQaConList");
        retry(page(0));
        waitFor(() -> loaded(page(0)) && !rows(page(0)).isEmpty());
        ((View) card(page(0), "现在完成时什么时候用？")).performClick();
        screen = next(main, QuestionDetailActivity.class);
        waitFor(() -> errorShown(screen));

        // The card is clicked on the list page still held by main, not on the failed question
        // screen.
        StubServer.setErrorPage("doAnsQa");
        ((View) card(page(0), "现在完成时什么时候用？")).findViewById(R.id.tv_qa_answer).performClick();
        screen = next(main, AddQuestionActivity.class);
        type(screen, R.id.et_question_content, "用于过去发生、影响现在的事");
        click(screen, R.id.submit_btn);
        waitFor(() -> "请求错误！".equals(lastToast()));
        // A failed answer request keeps the screen open.
        assertFalse(screen.isFinishing());
    }

    /** Job 18: coming back to a list's page keeps what it shows (no reload). */
    @Test
    public void aListIsNotReloadedWhenItsPageIsShownAgain() {
        registerUser("13530000007", PASS);
        main = login("13530000007", PASS);
        click(main, R.id.qamain);
        waitFor(() -> loaded(page(0)));
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)
                ((Fragment) qaMain()).getView().findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        waitFor(() -> loaded(page(1)));
        pager.setCurrentItem(0, false);
        // Checked without waiting: a reload would show the progress view again, and loaded would
        // then be false.
        assertTrue(loaded(page(0)));
    }

    /** Job 21: an answer of pictures only keeps them; a failed upload asks before the answer is sent. */
    @Test
    public void anAnswerOfPicturesAsksAfterAFailedUploadAndKeepsThem() throws Exception {
        registerUser("13530000008", PASS);
        main = login("13530000008", PASS);
        click(main, R.id.qamain);
        waitFor(() -> loaded(page(0)));
        ((View) card(page(0), "现在完成时什么时候用？")).findViewById(R.id.tv_qa_answer).performClick();
        screen = next(main, AddQuestionActivity.class);
        pick("a.png");
        pick("b.png");
        // Lets the two picks finish their work before the error page is set.
        settle();

        // the first picture meets an error page, the second goes through
        StubServer.setErrorPage("doUploadFile");
        android.os.SystemClock.sleep(600);
        screen.findViewById(R.id.submit_btn).performClick();
        com.squareup.okhttp.Dispatcher calls = com.teltetec.babaoti.util.OKHttpUtil
                .getOkHttpClient(screen).getDispatcher();
        // Blocks until the app's OkHttp client has no running or queued calls, so the uploads
        // started by submit are done before the error page is cleared.
        while (calls.getRunningCallCount() + calls.getQueuedCallCount() > 0) {
            Thread.sleep(10);
        }
        StubServer.setErrorPage(null);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_ratingdialog_content) != null);
        assertEquals("图片上传失败，是否继续", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                R.id.tv_ratingdialog_content));
        // Choosing to go on sends the answer with the picture that did upload.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        waitFor(() -> "回答成功".equals(lastToast()));
        // Read straight from the server: the answer's content must begin with an image URL, and
        // the reply must contain no error.
        String answers = post("funName=getQaConList&qaId=3&funpage=1&funsize=10");
        assertTrue(answers, answers.contains("\"content\":\"<image>http"));
        assertFalse(answers, answers.contains("error"));
    }

    // ------------------------------------------------------------------ helpers

    /** Picks a picture (a new PNG under the screen's cache) from the album for the ask/answer screen. */
    private static void pick(String name) throws Exception {
        click(screen, R.id.ib_add_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_from_album).performClick();
        File img = new File(screen.getCacheDir(), name);
        // A small blank image is enough, since only its upload matters.
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(img)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Delivered as a result to the intent the screen started, as an album pick would be.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
    }

    /** The list under a Fragment or Activity shows its error view. */
    private static boolean errorShown(Object root) {
        // Activities are searched from the window's decor view, and fragments from their root
        // view.
        View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView()
                : ((Fragment) root).getView();
        return v.findViewById(R.id.error_view).getVisibility() == View.VISIBLE;
    }

    /** Taps the retry button of the error view under the Fragment. */
    private static void retry(Object root) {
        ((android.view.ViewGroup) ((Fragment) root).getView().findViewById(R.id.error_view)).getChildAt(1).performClick();
    }


    /** A new user, signed in (5 coins) signIns times, as {userId, keyWord}. */
    private static String[] user(String phone, int signIns) {
        // Registers, logs in on the server, and signs in the given number of times; for example, 1
        // sign-in gives the 5 coins one question's reward needs.
        registerUser(phone, PASS);
        String[] s = session(phone);
        for (int i = 0; i < signIns; i++) {
            call(s, "funName=doSignIn2");
        }
        return s;
    }

    /** Logs in and opens 我要提问 on the Q&A tab's last page, once the catalog is read. */
    private static void openAsk(String phone) {
        main = login(phone, PASS);
        click(main, R.id.qamain);
        // Waits until the fourth page exists and the catalog's first sub list is filled, since
        // asking needs grades and subjects.
        waitFor(() -> page(3) != null && !new QuestionAnswerHelper().getSubList(0).isEmpty());
        ((AdapterView) ((Fragment) page(3)).getView()).performItemClick(null, 0, 0);
        // Position 0 of the last page's list is the ask entry.
        screen = next(main, AddQuestionActivity.class);
    }

    /** Opens entry i (1 my questions, 2 my answers, 3 my favourites) of the Q&A tab's last page. */
    private static Object openMine(int i) {
        click(main, R.id.qamain);
        waitFor(() -> page(3) != null);
        ((AdapterView) ((Fragment) page(3)).getView()).performItemClick(null, i, 0);
        screen = next(main, MoreSubActivity.class);
        // The list screen must have finished loading before its rows are returned.
        waitFor(() -> loaded(screen));
        return screen;
    }

    private static void select(int spinner, int position) {
        ((android.widget.Spinner) screen.findViewById(spinner)).setSelection(position);
        // The clock is advanced after setSelection so queued work can run before the caller goes
        // on.
        advance(100);
        advance(100);
    }

    /** Clicks the view in a row, waits for the toast and for the list reloading after it. */
    private static void tap(Object row, int id, String toast) {
        ((View) row).findViewById(id).performClick();
        // The toast confirms the server's reply, and the list reloads only after that.
        waitFor(() -> toast.equals(lastToast()));
        waitFor(() -> loaded(screen));
    }

    private static Object card(Object root, String message) {
        // Rows are matched on their message text by default.
        return card(root, R.id.message_tv, message);
    }

    /** The row of the list whose view id shows the text. */
    private static Object card(Object root, int id, String message) {
        // Returns the first row whose view shows exactly the text.
        for (Object row : rows(root)) {
            if (message.equals(text(row, id))) {
                return row;
            }
        }
        // A missing row fails the test and names the text that was looked for.
        throw new AssertionError("no card " + message);
    }

    /** Logs in on the server directly: {userId, keyWord}. */
    private static String[] session(String phone) {
        // The password goes as its MD5, and the reply gives the user id and key word as used by
        // call.
        String r = post("funName=doLogin&userName=" + phone + "&userPass="
                + com.teltetec.babaoti.util.MD5Helper.encodeMD5(PASS) + "&phoneType=android");
        return new String[]{find(r, "pk_kst_user_list"), find(r, "key_word")};
    }

    private static String call(String[] s, String form) {
        // Adds the session's user id and key word to a form, so each call acts as that user.
        return post(form + "&userId=" + s[0] + "&keyWord=" + s[1]);
    }

    /**
     * Reads the first value named name from a JSON reply without parsing it. For
     * {"id":7,"point":"5"}, "id" gives "7" and "point" gives "5". The value stops at a quote,
     * comma or brace, and null is returned when the name is absent.
     */
    private static String find(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Object page(int pos) {
        // A FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; a page
        // not made yet gives null.
        return ((Fragment) qaMain()).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
    }

    private static Object qaMain() {
        // Returns the first QAMainFragment of main, or null when there is none.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof QAMainFragment) {
                return f;
            }
        }
        return null;
    }

    /** The list under a Fragment or Activity shows its result (no progress view). */
    private static boolean loaded(Object root) {
        // A null root, or a fragment with no view yet, counts as not loaded.
        View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView()
                : root == null ? null : ((Fragment) root).getView();
        // The list counts as loaded once its refresh layout is gone.
        return v != null && v.findViewById(R.id.refresh_layout).getVisibility() == View.GONE;
    }

    private static boolean only(List<String> shown, String prefix) {
        for (String s : shown) {
            if (!s.startsWith(prefix)) {
                return false;
            }
        }
        // True only when the list has rows and each of them starts with the prefix; for example,
        // ["初中-物理", "初中-英语"] gives false, and an empty list gives false.
        return !shown.isEmpty();
    }

    /** The list's rows (under an Activity, View or Fragment), laid out so all are bound. */
    private static List<Object> rows(Object root) {
        // A plain View root is searched as is.
        View v = root instanceof Fragment ? ((Fragment) root).getView()
                : root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recyclerview);
        // Measures and lays out the list at 480×5000 pixels, so enough children are bound for
        // every row to be read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 5000);
        List<Object> out = new ArrayList<>();
        // A hidden list gives no rows, even if it still holds old children.
        if (((View) rv.getParent()).getVisibility() == View.VISIBLE) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                out.add(rv.getChildAt(i));
            }
        }
        return out;
    }

    private static List<String> texts(Object root, int id) {
        List<String> out = new ArrayList<>();
        for (Object row : rows(root)) {
            out.add(text(row, id));
        }
        return out;
    }

    private static String text(Object view, int id) {
        TextView t = (TextView) ((View) view).findViewById(id);
        // Gives null when the row has no view with this id.
        return t == null ? null : t.getText().toString();
    }
}

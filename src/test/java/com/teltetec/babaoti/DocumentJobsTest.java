/*
 * Robolectric tests that drive the home tab's document features through the running app against
 * the stub server. Each test first creates a fresh user with user(), which registers and signs in
 * over raw form posts and returns the session fields; those fields let the test change server
 * state as that user before or during the run. The test then logs in through the app's screens and
 * keeps the main screen in the static main. The helpers find pager pages by their fragment tags,
 * lay the window out to read row titles, and poll with waitFor while real network threads answer.
 */
package com.teltetec.babaoti;

import static com.teltetec.babaoti.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lidroid.xutils.db.sqlite.Selector;
import com.orhanobut.hawk.Hawk;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.activities.MoreActivity;
import com.teltetec.babaoti.activities.MoreSubActivity;
import com.teltetec.babaoti.activities.MyDocumentFileListActivity;
import com.teltetec.babaoti.entities.DocumentRecord;
import com.teltetec.babaoti.helper.DBHelper;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.MD5Helper;
import com.teltetec.babaoti.witget.CommonProgressDialog;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Jobs 8-14, the documents of the home tab, run from the main screen against the stub server:
 * department, catalog, buying and opening, favourite/rating/share, the two lists, search, cache.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

    /**
     * Installs a crash handler before each test. After each test it waits out the app's calls,
     * closes every activity the test brought up and clears the error page, so late replies cannot
     * reach the next test.
     */
    @Rule
    public AppRun.Quiet quiet = new AppRun.Quiet();

    /**
     * Static so the static helpers can reach it. Each test assigns it right after login; a helper
     * called before that would read the previous test's main screen.
     */
    static MainActivity main;
    /**
     * The second activity a test drives (the search list or the cleaning screen), read inside
     * waitFor conditions.
     */
    static Activity screen;

    /**
     * Runs once for the class; startServer returns early when babaoti.base_url is already set, so
     * every test class in the JVM shares one server.
     */
    @BeforeClass
    public static void server() {
        // Must run before any login, because the app reads its server address from the property
        // this sets.
        startServer();
    }

    @Test
    public void pickedDepartmentReachesCatalogAndQuestionBank() throws Exception {
        // The "&userId=..&keyWord=.." suffix returned here makes the raw posts below act as this
        // user.
        String me = user("13510000000");
        // Both departments are followed before login. The first wait expects 数学, 语文, 英语 to be
        // shown before any department is picked.
        post("funName=doFocusDepart&departId=1" + me);
        post("funName=doFocusDepart&departId=2" + me);
        main = login("13510000000", PASS);
        waitFor(() -> rows(page(0, 0)).equals(Arrays.asList("数学", "语文", "英语")));
        // Opens the department chooser, a MaterialDialog list, from which pick selects 第一中学 by its
        // text.
        click(main, R.id.depart_tv);
        pick("第一中学");
        // The picked department is stored in Hawk as the string id "2".
        assertEquals("2", Hawk.get("depart_id"));
        waitFor(() -> rows(page(0, 0)).equals(Arrays.asList("物理", "化学", "练习卷")));
        // The real-time pause and the always-true waitFor let a late reply for the old department
        // land and run on the main looper. The assert that follows shows that such a reply does
        // not replace the new catalog.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(Arrays.asList("物理", "化学", "练习卷"), rows(page(0, 0)));
        click(main, R.id.rechange_btn);
        // The question bank tab's first page must follow the picked department and list only 物理.
        waitFor(() -> rows(page(1, 0)).equals(Arrays.asList("物理")));
        // Fragment 1 of the main screen is the question bank tab; its header has to name the
        // picked department too.
        assertTrue(text(((View) root(main.getFragmentManager().getFragments().get(1))).findViewById(R.id.depart_tv))
                .startsWith("第一中学"));
    }

    @Test
    public void catalogOpensFoldersGoesBackAndPagesDocuments() {
        // Only department 2 is followed, so the catalog shows the 练习卷 folder.
        post("funName=doFocusDepart&departId=2" + user("13510000001"));
        main = login("13510000001", PASS);
        waitFor(() -> rows(page(0, 0)).contains("练习卷"));
        tap(page(0, 0), "练习卷");
        // The folder's first page holds 10 documents; scrolling to the last one must load one
        // more, for 11.
        waitFor(() -> count(page(0, 0)) == 10);
        RecyclerView list = (RecyclerView) ((View) root(page(0, 0))).findViewById(R.id.recyclerview);
        // A smooth scroll is animated on the main looper. Each 100 ms step, with rows() forcing a
        // layout, lets the RecyclerView bind the rows near the end. The loop stops once the count
        // changes, after at most 1 s.
        list.smoothScrollToPosition(9);
        for (int i = 0; i < 10 && count(page(0, 0)) == 10; i++) {
            advance(100);
            rows(page(0, 0));
        }
        waitFor(() -> count(page(0, 0)) == 11);
        ViewGroup bar = (ViewGroup) ((View) root(page(0, 0))).findViewById(R.id.ll_addressbar);
        // Child 0 of the address bar is the root crumb and child 1 the opened folder's crumb; its
        // text is trimmed before comparing.
        assertEquals("练习卷", text(bar.getChildAt(1)).trim());
        // Going back through the root crumb is checked with no wait: the top catalog is shown at
        // once and the folder crumb is removed.
        bar.getChildAt(0).performClick();
        assertEquals(Arrays.asList("物理", "化学", "练习卷"), rows(page(0, 0)));
        assertEquals(1, bar.getChildCount());
    }

    @Test
    public void buyingChargesOnceStoresEncryptedAndOpensInViewer() throws Exception {
        String me = user("13510000002");
        main = login("13510000002", PASS);
        openFolder("数学", "函数");
        tap(page(0, 0), "函数专题复习");
        assertEquals("需要花费5购买该文档", dialogText());
        dialogClick(R.id.tv_positive);
        waitFor(() -> main.findViewById(R.id.snackbar_text) != null);
        // A new user lacks the 5 points, so the first purchase attempt ends in the not_enough_gold
        // snackbar.
        assertEquals(main.getString(R.string.not_enough_gold), text(main.findViewById(R.id.snackbar_text)));

        // Signing in for the day adds points; before is read from the login reply after that.
        post("funName=doSignIn2" + me);
        int before = points("13510000002");
        // The error page on the file's path makes the download fail; no DocumentRecord may then be
        // left for this user.
        StubServer.setErrorPage("docs/math-1.pdf");
        tap(page(0, 0), "函数专题复习");
        dialogClick(R.id.tv_positive);
        waitFor(() -> main.getString(R.string.download_error).equals(text(main.findViewById(R.id.snackbar_text))));
        assertTrue(DBHelper.getDbUtils().findAll(Selector.from(DocumentRecord.class)
                .where("uid", "=", Hawk.get("user_id"))).isEmpty());
        StubServer.setErrorPage(null);
        tap(page(0, 0), "函数专题复习");
        dialogClick(R.id.tv_positive);
        waitFor(() -> dialogText().startsWith("文档下载完成"));
        // The unencrypted file as the stub server holds it on disk. The progress dialog's max and
        // its progress must both equal its length, so every byte was counted.
        byte[] plain = Files.readAllBytes(new File("stubs/server/files/docs/math-1.pdf").toPath());
        CommonProgressDialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CommonProgressDialog) progress = (CommonProgressDialog) d;
        }
        assertEquals(plain.length, progress.getMax());
        assertEquals(plain.length, progress.getProgress());
        // Two purchases were attempted after before was read, and one failed, yet the points drop
        // by exactly 5.
        assertEquals(before - 5, points("13510000002"));
        waitFor(() -> "已下载".equals(status(page(0, 0), "函数专题复习")));
        List<DocumentRecord> records = DBHelper.getDbUtils().findAll(Selector.from(DocumentRecord.class)
                .where("uid", "=", Hawk.get("user_id")));
        assertEquals(1, records.size());
        // The stored copy must differ from the plain bytes, so the document is kept encrypted.
        assertFalse(Arrays.equals(plain, Files.readAllBytes(new File(records.get(0).getLocal_url()).toPath())));

        // Confirming the completion alert opens the document, and the viewer's support libraries
        // must be fetched first. With getAndroidSoList failing, the alert offers 重新下载; confirming
        // again after clearing the error starts the viewer.
        dialogClick(R.id.tv_positive);
        waitFor(() -> dialogText().contains("支持库"));
        StubServer.setErrorPage("getAndroidSoList");
        dialogClick(R.id.tv_positive);
        waitFor(() -> dialogText().contains("重新下载"));
        StubServer.setErrorPage(null);
        dialogClick(R.id.tv_positive);
        Intent viewer = (Intent) started(main);
        assertEquals("com.artifex.mupdfdemo.MuPDFActivity", viewer.getComponent().getClassName());
        // The viewer gets a decrypted copy in the cache directory, with the file name and the
        // session key_word from Hawk.
        assertArrayEquals(plain, Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
        assertEquals(main.getCacheDir(), new File(viewer.getData().getPath()).getParentFile());
        assertEquals("math-1.pdf", viewer.getStringExtra("filename"));
        assertEquals(Hawk.get("key_word"), viewer.getStringExtra("key"));

        // Tapping a bought document again opens it at once and charges nothing.
        tap(page(0, 0), "函数专题复习");
        assertNotNull(started(main));
        assertEquals(before - 5, points("13510000002"));
    }

    @Test
    public void favouriteUnfavouriteRateBoughtOnlyAndShare() {
        String me = user("13510000003");
        main = login("13510000003", PASS);
        openFolder("数学", "数列");
        // Rating needs a bought document: a toast is shown and no RatingDialog opens.
        menu(page(0, 0), "数列基础练习", R.id.menu_rating);
        assertEquals("您还未购买，不能评分！", lastToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof com.teltetec.babaoti.witget.RatingDialog);

        menu(page(0, 0), "数列基础练习", R.id.menu_star);
        // Starring flips the menu title to 取消收藏, and the server's favourite list gains the
        // document; starring again reverts both.
        waitFor(() -> "取消收藏".equals(menuTitle(page(0, 0), "数列基础练习", R.id.menu_star)));
        assertTrue(post("funName=getStoreData" + me).contains("数列基础练习"));
        menu(page(0, 0), "数列基础练习", R.id.menu_star);
        waitFor(() -> "收藏".equals(menuTitle(page(0, 0), "数列基础练习", R.id.menu_star)));
        assertFalse(post("funName=getStoreData" + me).contains("数列基础练习"));

        // This tap leads straight to the download-complete alert with no price dialog in between;
        // tv_negative closes the alert without opening the viewer.
        tap(page(0, 0), "数列基础练习");
        waitFor(() -> dialogText().startsWith("文档下载完成"));
        dialogClick(R.id.tv_negative);
        menu(page(0, 0), "数列基础练习", R.id.menu_rating);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingbar)).setRating(4);
        // The rating of 4 reaches the server's download history as praise_val 4.0.
        dialogClick(R.id.tv_positive);
        waitFor(() -> "已评价".equals(menuTitle(page(0, 0), "数列基础练习", R.id.menu_rating)));
        assertTrue(post("funName=getDownData" + me).contains("\"praise_val\":4.0"));

        // Sharing is checked from both the home list (page 0) and the downloaded list (page 1),
        // once the download shows there.
        waitFor(() -> rows(page(0, 1)).contains("数列基础练习"));
        for (int tab = 0; tab < 2; tab++) {
            menu(page(0, tab), "数列基础练习", R.id.menu_share);
            // The WeChat entry starts a chooser that wraps a send intent whose text holds the
            // title in 《》.
            dialogClick(R.id.tv_share_to_wechart);
            Intent chooser = (Intent) started(main);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("《数列基础练习》"));
        }
    }

    @Test
    public void downloadedAndFavouriteTabsListTheServersAndReloadOnBroadcasts() {
        String me = user("13510000004");
        // History and favourite are set on the server before login, so both lists load them on
        // their first request.
        post("funName=doAddDownHis&dataId=2" + me);
        post("funName=doAddStoreData&dataId=3" + me);
        main = login("13510000004", PASS);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        waitFor(() -> rows(page(0, 1)).equals(Arrays.asList("数列基础练习"))
                && rows(page(0, 2)).equals(Arrays.asList("文言文阅读")));
        // The server lists the document as downloaded, but this device has no copy, so the row
        // reads 未下载.
        assertEquals("未下载", status(page(0, 1), "数列基础练习"));
        // Starring from the downloaded list must reload the favourite list, with the new document
        // first.
        menu(page(0, 1), "数列基础练习", R.id.menu_star);
        waitFor(() -> rows(page(0, 2)).equals(Arrays.asList("数列基础练习", "文言文阅读")));
        // Downloading from the favourite list must update the status shown in the downloaded list.
        tap(page(0, 2), "数列基础练习");
        waitFor(() -> "已下载".equals(status(page(0, 1), "数列基础练习")));
    }

    @Test
    public void searchListsMatchesAndAnEmptyKeySendsNothing() throws Exception {
        user("13510000005");
        main = login("13510000005", PASS);
        // Waits until the search button is shown before clicking it.
        waitFor(() -> main.findViewById(R.id.seach_btn).isShown());
        click(main, R.id.seach_btn);
        screen = next(main, MyDocumentFileListActivity.class);
        // The result list is a support fragment in container, kept as Object for the helpers.
        Object list = ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
        type(screen, R.id.edit_seach, "专题");
        click(screen, R.id.seach_btn);
        waitFor(() -> rows(list).equals(Arrays.asList("函数专题复习", "力学专题")));
        // A blank key: after half a second and a looper run the old matches remain and no error
        // view is shown.
        type(screen, R.id.edit_seach, " ");
        click(screen, R.id.seach_btn);
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(Arrays.asList("函数专题复习", "力学专题"), rows(list));
        assertFalse(screen.findViewById(R.id.error_view).isShown());
    }

    @Test
    public void cleaningTheCacheDeletesDocumentsImagesAndRecordsAndListsReload() throws Exception {
        // A head photo makes the mine tab load an image into the cache's bitmap directory.
        post("funName=doUpUserInfo&headPhoto=images/head.png" + user("13510000006"));
        main = login("13510000006", PASS);
        openFolder("数学", "数列");
        tap(page(0, 0), "数列基础练习");
        waitFor(() -> dialogText().startsWith("文档下载完成"));
        dialogClick(R.id.tv_negative);
        click(main, R.id.mine_btn);
        File images = new File(main.getCacheDir(), "bitmap");
        waitFor(() -> images.list() != null && images.list().length > 0);
        click(main, R.id.layout_more);
        Activity more = next(main, MoreActivity.class);
        ListView items = (ListView) ((ViewGroup) more.findViewById(R.id.container)).getChildAt(0);
        int i = 0;
        while (!MoreSubActivity.TYPE_CLEAN.equals(items.getAdapter().getItem(i))) i++;
        items.performItemClick(null, i, i);
        screen = next(more, MoreSubActivity.class);
        // Both sizes must be non-zero before cleaning, or the checks after it would prove nothing.
        waitFor(() -> !"0KB".equals(text(screen.findViewById(R.id.tv_doc_size))));
        assertNotEquals("0KB", text(screen.findViewById(R.id.tv_pic_size)));

        click(screen, R.id.ll_clean_doc_cache);
        dialogClick(R.id.tv_positive);
        waitFor(() -> "0KB".equals(text(screen.findViewById(R.id.tv_doc_size))));
        // Cleaning documents empties both the record table and the download directory.
        assertEquals(0, DBHelper.getDbUtils().findAll(Selector.from(DocumentRecord.class)).size());
        assertEquals(0, new File(FileUtils.getFileDownloadBasePath()).list().length);
        // The main screen stays alive under the cleaning screen; its home list must reload and
        // show 未下载.
        click(main, R.id.home_btn);
        waitFor(() -> "未下载".equals(status(page(0, 0), "数列基础练习")));

        click(screen, R.id.ll_clean_pic_cache);
        dialogClick(R.id.tv_positive);
        // Cleaning pictures removes the bitmap directory itself, not only its files.
        waitFor(() -> !images.exists());
    }

    /** A gateway error page shows each list's error view; a department retry that succeeds hides it. */
    @Test
    public void errorPagesShowTheErrorViewsAndASucceedingRetryHidesIt() {
        // getFocusDepart fails from the start, so the home list shows its error view after login.
        post("funName=doFocusDepart&departId=2" + user("13510000007"));
        StubServer.setErrorPage("getFocusDepart");
        main = login("13510000007", PASS);
        View error = ((View) root(main.getFragmentManager().getFragments().get(0))).findViewById(R.id.error_view);
        waitFor(() -> error.isShown());
        // The error is moved to getDownData before the retry (child 1 of the error view). The
        // department load then succeeds and hides the view, while the downloaded list fails.
        StubServer.setErrorPage("getDownData");
        ((ViewGroup) error).getChildAt(1).performClick();
        waitFor(() -> text(main.findViewById(R.id.depart_tv)).startsWith("第一中学") && errorShown(page(0, 1)));
        assertFalse(error.isShown());
        StubServer.setErrorPage("getStoreData");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        waitFor(() -> errorShown(page(0, 2)));
        StubServer.setErrorPage("getSearchData");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0, false);
        waitFor(() -> main.findViewById(R.id.seach_btn).isShown());
        click(main, R.id.seach_btn);
        screen = next(main, MyDocumentFileListActivity.class);
        type(screen, R.id.edit_seach, "专题");
        click(screen, R.id.seach_btn);
        waitFor(() -> screen.findViewById(R.id.error_view).isShown());
    }

    /** A list paged to its end pages again after a broadcast (here a favourite) reloads it. */
    @Test
    public void aDocumentListReloadedAfterItsEndPagesAgain() {
        post("funName=doFocusDepart&departId=2" + user("13510000008"));
        main = login("13510000008", PASS);
        openFolder("练习卷");
        // scrollTo(9, 11) loads the second page, reaching the end of the list.
        scrollTo(9, 11);
        int toasts = ShadowToast.shownToastCount();
        scrollTo(10, 11);
        // Scrolling once more after the end adds a toast and no rows.
        assertTrue(ShadowToast.shownToastCount() > toasts);
        ((RecyclerView) ((View) root(page(0, 0))).findViewById(R.id.recyclerview)).scrollToPosition(0);
        // The favourite broadcast reloads the list to its first 10 rows; paging to 11 again shows
        // that the end is reset.
        menu(page(0, 0), rows(page(0, 0)).get(0), R.id.menu_star);
        waitFor(() -> count(page(0, 0)) == 10);
        scrollTo(9, 11);
    }

    // ---- helpers (no android types in method signatures: surefire cannot load such a test class)

    static final String PASS = "pw1234";

    /** Registers a user and returns its session as form fields ("&userId=..&keyWord=.."). */
    private static String user(String phone) {
        // The regexes pull digits after pk_kst_user_list and word characters after key_word from
        // the sign-in reply. For example, "pk_kst_user_list":"17" and "key_word":"ab12" give
        // "&userId=17&keyWord=ab12". A field that does not match leaves the whole reply in place.
        registerUser(phone, PASS);
        String r = signIn(phone);
        return "&userId=" + r.replaceAll(".*\"pk_kst_user_list\":\"(\\d+)\".*", "$1")
                + "&keyWord=" + r.replaceAll(".*\"key_word\":\"(\\w+)\".*", "$1");
    }

    private static String signIn(String phone) {
        // The password is sent as the MD5 of PASS, the same form registerUser stores.
        return post("funName=doLogin&phoneType=1&userName=" + phone + "&userPass=" + MD5Helper.encodeMD5(PASS));
    }

    private static int points(String phone) {
        // Reads user_points from a fresh sign-in reply; the reply must contain it, or parseInt
        // throws.
        return Integer.parseInt(signIn(phone).replaceAll(".*\"user_points\":(\\d+).*", "$1"));
    }

    /** Page i of the pager of the main screen's tab t (0 documents, 1 question bank). */
    private static Object page(int t, int i) {
        // Pager pages carry the tag "android:switcher:<pager id>:<i>"; the result is null until
        // the pager has created that page.
        return main.getFragmentManager().getFragments().get(t).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
    }

    private static Object root(Object fragment) {
        // Tabs are framework fragments and pages are support fragments, so both kinds are
        // accepted.
        return fragment instanceof android.app.Fragment ? ((android.app.Fragment) fragment).getView()
                : ((android.support.v4.app.Fragment) fragment).getView();
    }

    private static String text(Object v) {
        return ((TextView) v).getText().toString();
    }

    /** Lays the screen out, then gives the list's row views (none while the list is hidden). */
    private static List<Object> rowViews(Object fragment) {
        List<Object> out = new ArrayList<>();
        View root = (View) root(fragment);
        if (root == null) return out;
        // Measuring and laying out the whole window at 480x800 makes the RecyclerView bind rows
        // for new data; without it the child count would stay stale.
        root.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.getRootView().layout(0, 0, 480, 800);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerview);
        // A hidden list, for example while it reloads, gives an empty list.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** The titles of the rows a list shows. */
    private static List<String> rows(Object fragment) {
        List<String> out = new ArrayList<>();
        for (Object row : rowViews(fragment)) out.add(text(((View) row).findViewById(R.id.list_item_title)));
        return out;
    }

    private static Object row(Object fragment, String title) {
        int i = rows(fragment).indexOf(title);
        // Each call lays out again, so the index is taken from a fresh layout.
        return i < 0 ? null : rowViews(fragment).get(i);
    }

    /** Waits until the list shows the row (it hides while it reloads). */
    private static Object shownRow(Object fragment, String title) {
        final Object[] row = new Object[1];
        waitFor(() -> (row[0] = row(fragment, title)) != null);
        return row[0];
    }

    /** A row's download state ("" while the list does not show the row). */
    private static String status(Object fragment, String title) {
        // An empty string lets waits on a status keep polling while the row is hidden.
        return row(fragment, title) == null ? "" : text(((View) row(fragment, title)).findViewById(R.id.down_status));
    }

    private static boolean errorShown(Object fragment) {
        // Null while the pager has not created the page or its view does not exist yet.
        View root = fragment == null ? null : (View) root(fragment);
        return root != null && root.findViewById(R.id.error_view).isShown();
    }

    /** Scrolls the home tab's document list to a row, lets it load, and waits for this many rows. */
    private static void scrollTo(int position, int count) {
        ((RecyclerView) ((View) root(page(0, 0))).findViewById(R.id.recyclerview)).smoothScrollToPosition(position);
        // Ten 100 ms steps run the scroll animation, and settle then waits for the page request.
        for (int i = 0; i < 10; i++) {
            advance(100);
            rows(page(0, 0));
        }
        settle();
        waitFor(() -> count(page(0, 0)) == count);
    }

    private static int count(Object fragment) {
        RecyclerView list = (RecyclerView) ((View) root(fragment)).findViewById(R.id.recyclerview);
        // A hidden list counts as 0, so a wait for an exact count cannot pass during a reload.
        return list.isShown() ? list.getAdapter().getItemCount() : 0;
    }

    /** Taps a row of a list, out of reach of the app's double-tap guard (500 ms, real time). */
    private static void tap(Object fragment, String title) {
        try {
            // The guard measures real time, so the sleep is real too: 600 ms clears its 500 ms.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ((View) shownRow(fragment, title)).performClick();
        // A condition that already holds makes waitFor run the main looper once and return.
        waitFor(() -> true);
    }

    /** Opens the folders of the home tab's catalog one after the other, down to a document list. */
    private static void openFolder(String... names) {
        for (String name : names) {
            // Each folder is awaited before it is tapped, since the previous tap reloads the list.
            waitFor(() -> rows(page(0, 0)).contains(name));
            tap(page(0, 0), name);
        }
        // Folder rows have no down_status view, so the final wait passes only when document rows
        // are shown.
        waitFor(() -> count(page(0, 0)) > 0
                && ((View) rowViews(page(0, 0)).get(0)).findViewById(R.id.down_status) != null);
    }

    /** Opens a row's menu and picks the item. */
    private static void menu(Object fragment, String title, int item) {
        ((PopupMenu) popup(fragment, title)).getMenu().performIdentifierAction(item, 0);
        // Runs the main looper once so the picked item's work is posted and run.
        waitFor(() -> true);
    }

    private static String menuTitle(Object fragment, String title, int item) {
        // An empty string while the row is hidden keeps title waits polling.
        if (row(fragment, title) == null) return "";
        return String.valueOf(((PopupMenu) popup(fragment, title)).getMenu().findItem(item).getTitle());
    }

    private static Object popup(Object fragment, String title) {
        ((View) shownRow(fragment, title)).findViewById(R.id.item_more_btn).performClick();
        try {
            java.lang.reflect.Field f = fragment.getClass().getDeclaredField("popup");
            f.setAccessible(true);
            return f.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the item with this text in the list dialog shown last. */
    private static void pick(String item) {
        // The adapter item is compared by String.valueOf, and the click passes a view built for
        // that position.
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!item.equals(String.valueOf(list.getAdapter().getItem(i)))) i++;
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** The message of the app's alert shown last ("" for another dialog). */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The alert's message view; for any other dialog, or when none is shown, the result is "".
        Object v = d == null ? null : d.findViewById(R.id.tv_ratingdialog_content);
        return v == null ? "" : text(v);
    }

    private static void dialogClick(int id) {
        // Clicks the view with this id in the last shown dialog, then runs the looper once.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        waitFor(() -> true);
    }

    private static Object started(Object activity) {
        final Object[] next = new Object[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity.
        waitFor(() -> (next[0] = shadowOf((Activity) activity).getNextStartedActivity()) != null);
        return next[0];
    }
}

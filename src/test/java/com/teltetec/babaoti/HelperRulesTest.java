/*
 * Checks the helpers' text rules without opening any screen: the grade table in both directions,
 * splitting image tags out of question text, relative times, and Gson reading a reply into
 * ApiResponse with UserInfo rows. Each test builds its helper fresh and compares exact strings, so
 * a changed mapping or format shows up as a mismatch; only the time test depends on the clock.
 */
package com.teltetec.babaoti;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.helper.GradeHelper;
import com.teltetec.babaoti.helper.QuestionAnswerHelper;
import com.teltetec.babaoti.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the jobs rest on: grade names, Q&A content with images, relative times, and the
 * server's replies read through ApiResponse the way the screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void gradesMapBothWaysAndUnknownGivesNothing() {
        GradeHelper grades = new GradeHelper();
        assertEquals("高中", grades.getValue("30003"));
        assertEquals("30004", grades.getKey("大学"));
        // Index and key agree with the profile editor, where spinner position 2 is saved as grade
        // 30003: key 30002 sits at index 1.
        assertEquals(1, grades.getIndexByKey("30002"));
        // An unknown key gives the empty string and an unknown name gives -1, not an exception.
        assertEquals("", grades.getValue("1"));
        assertEquals(-1, grades.getIndexByValue("幼儿园"));
    }

    @Test
    public void questionContentSplitsImagesFromText() {
        QuestionAnswerHelper helper = new QuestionAnswerHelper();
        String content = "求解<image>http:\\/\\/h\\/a.png</image>1*ADD*1=?";
        List<String> urls = new ArrayList<String>();
        // convertContent drops the image tag, moves its URL into the list and turns each *ADD*
        // back into a plus sign.
        assertEquals("求解1+1=?", helper.convertContent(content, urls));
        assertEquals("[http://h/a.png]", urls.toString());
        // convertHTML instead keeps the image inline as an img tag with the unescaped URL and
        // leaves *ADD* untouched.
        assertEquals("求解<img src=\"http://h/a.png\"/>1*ADD*1=?", helper.convertHTML(content));
        assertEquals(urls, helper.getUrlList(content));
        assertEquals("1*ADD*1", QuestionAnswerHelper.converContent("1+1"));
        String escaped = "看图<image>http:\\/\\/h\\/b.png<\\/image>再答";
        // The closing tag can itself be escaped as <\/image> and must still be cut out; the list
        // passed in is appended to, not cleared, as the two URLs on the next line show.
        assertEquals("看图再答", helper.convertContent(escaped, urls));
        assertEquals("[http://h/a.png, http://h/b.png]", urls.toString());
    }

    @Test
    public void relativeTimeByAge() {
        QuestionAnswerHelper helper = new QuestionAnswerHelper();
        long now = System.currentTimeMillis();
        String f = "yyyy-MM-dd HH:mm:ss";
        // Twenty seconds ago reads as one minute ago, so ages under a minute round up; 150 minutes
        // reads as two hours, so hours are cut down, not rounded.
        assertEquals("1分钟前", helper.formatDate(Utility.dataToString(now - 20000, f)));
        assertEquals("2小时前", helper.formatDate(Utility.dataToString(now - 150 * 60000, f)));
        // A date far in the past falls back to its date part alone.
        assertEquals("2016-03-01", helper.formatDate("2016-03-01 09:00:00"));
    }

    @Test
    public void repliesParseIntoBeans() {
        String body = "{\"recode\":\"2000\",\"remsg\":\"ok\",\"recontent\":{\"relist\":[{\"user_name\":\"小明\","
                + "\"key_word\":\"k1\",\"user_points\":\"100\"}],\"total\":1}}";
        // The anonymous TypeToken subclass keeps the generic argument, so Gson builds UserInfo
        // objects in relist, even with user_points sent as a string.
        ApiResponse<UserInfo> reply = new Gson().fromJson(body,
                new TypeToken<ApiResponse<UserInfo>>() {}.getType());
        assertEquals("2000", reply.getRecode());
        assertEquals(1, reply.getRecontent().getTotal());
        UserInfo user = reply.getRecontent().getRelist().get(0);
        assertEquals("小明", user.getUser_name());
        assertEquals("k1", user.getKey_word());
    }
}

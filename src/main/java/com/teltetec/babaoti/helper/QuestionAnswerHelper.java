/*
 * Keeps a static catalog of Q&A categories, loaded first from the Hawk cache and then refreshed
 * from the server. The instance methods read that shared list to find children by pid and to build
 * "parent-child" names. It also parses content marked up with <image>url</image> into HTML, URL
 * lists or plain text. Time strings become relative labels, and "+" is swapped with the "*ADD*"
 * placeholder both ways.
 */
package com.teltetec.babaoti.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.QACatalogItem;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.Utility;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class QuestionAnswerHelper {
    private final static String TAG = "QuestionAnswerHelper";

    /**
     * Shared by all instances and replaced as a whole, never edited in place.
     */
    private static List<QACatalogItem> catalogList;

    public static void init(Context context) {
        // The local load must come first, because it creates catalogList, which the response
        // callback later replaces.
        initDataFromLocal();
        // Returns at once; the request finishes later on an OkHttp thread.
        getQACatalogData(context);
    }

    /**
     * Posts funName getQaCatalogList with the user id and keyword from Hawk, each defaulting to
     * "". Network failures are ignored, so the cached list stays.
     */
    private static void getQACatalogData(Context context) {
        OkHttpClient okHttpClient = OKHttpUtil.getOkHttpClient(context);

        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getQaCatalogList")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();

        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                String body = response.body().string();
                ALog.json(TAG, body);

                Type type = new TypeToken<ApiResponse<QACatalogItem>>() {
                }.getType();

                ApiResponse<QACatalogItem> apiResponse;
                try {
                    apiResponse = gson.fromJson(body, type);
                } catch (JsonParseException e) {
                    return;
                }
                // An empty or unreadable reply keeps the old entries, as a failure does.
                if (apiResponse == null) {
                    return;
                }
                String recode = apiResponse.getRecode();
                // Only recode "2000" is accepted, and a missing or empty relist is skipped, so a
                // reply can never empty the cached catalog.
                if ("2000".equals(recode)) {

                    Recontent<QACatalogItem> recontent = apiResponse.getRecontent();
                    if (recontent == null || recontent.getRelist() == null || recontent.getRelist().size() <= 0) {
                        return;
                    }

                    List<QACatalogItem> list = recontent.getRelist();
                    ALog.d(TAG, "=========recode: relist size:" + list.size());

                    // A new list, so readers on the UI thread never see it half filled. It is stored
                    // on the UI thread, where the screens initialise Hawk.
                    catalogList = new ArrayList<QACatalogItem>(list);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            saveDataToLocal();
                        }
                    });
                }
            }
        });
    }

    /**
     * The empty-list default means catalogList is never null after init.
     */
    private static void initDataFromLocal() {
        catalogList = Hawk.get("qa_catalog_list", new ArrayList<QACatalogItem>());
        ALog.d(TAG, "=========initDataFromLocal: relist size:" + catalogList.size());
    }

    private static void saveDataToLocal() {
        Hawk.put("qa_catalog_list", catalogList);
    }

    /**
     * Children in the order they appear in the catalog; init must have run first so catalogList is
     * set.
     */
    public List<QACatalogItem> getSubList(int pid) {
        List<QACatalogItem> result = new ArrayList<QACatalogItem>();

        for (QACatalogItem item : catalogList) {
            if (item.getPid() == pid) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Names in the same order as the list; null or empty input gives an empty array.
     */
    public String[] getNames(List<QACatalogItem> list) {
        if (list == null || list.size() == 0) {
            return new String[0];
        }

        String[] names = new String[list.size()];

        for (int i = 0; i < list.size(); ++i) {
            names[i] = list.get(i).getCatalog_name();
        }

        return names;
    }

    /**
     * For item id 12 with pid 3 and name "B", and item 3 named "A", the result is "A-B". A pid of
     * 0 returns the name alone, an unknown id returns "", and a missing parent gives "-B".
     */
    public String getNameByCatalogId(int catalogId) {
        if (catalogList != null) {
            String sub = "";
            String par = "";
            int pid = 0;

            for (int i = 0; i < catalogList.size(); i++) {
                QACatalogItem item = catalogList.get(i);
                if (item.getId() == catalogId) {
                    pid = item.getPid();
                    sub = item.getCatalog_name();
                    break;
                }
            }

            if (pid == 0) {
                return sub;
            }

            for (int i = 0; i < catalogList.size(); i++) {
                QACatalogItem parent = catalogList.get(i);
                if (parent.getId() == pid) {
                    par =  parent.getCatalog_name();
                    break;
                }
            }

            return par + "-" + sub;
        }

        return "";
    }

    public String convertHTML(String content) {
        if (StringUtils.isNullOrEmpty(content)) {
            return "";
        }

        String[] subStrings = content.split("<image>");
        for (int i = 0; i < subStrings.length; i++) {
            String endString = "";

            if (subStrings[i].startsWith("http")) {
                int end = subStrings[i].indexOf("</image>");
                int tagLength = "</image>".length();
                if (end == -1) {
                    end = subStrings[i].indexOf("<\\/image>");
                    tagLength = "<\\/image>".length();
                }
                // With no closing tag the whole piece is taken as the URL and nothing follows the
                // img tag.
                if (end == -1) {
                    end = subStrings[i].length();
                } else {
                    endString = subStrings[i].substring(end + tagLength, subStrings[i].length());
                }

                subStrings[i] = subStrings[i].substring(0, end);
                subStrings[i] = subStrings[i].replace("\\/", "/");
                subStrings[i] = String.format("<img src=\"%s\"/>%s", subStrings[i], endString);
            }
        }

        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < subStrings.length; i++) {
            sBuilder.append(subStrings[i]);
        }

        return sBuilder.toString();
    }

    /**
     * Same parse as convertHTML, but only the URLs are collected, in their order in the content.
     */
    public List<String> getUrlList(String content) {
        List<String> result = new ArrayList<String>();

        if (StringUtils.isNullOrEmpty(content)) {
            return result;
        }

        String[] subStrings = content.split("<image>");
        for (int i = 0; i < subStrings.length; i++) {
            if (subStrings[i].startsWith("http")) {
                int end = subStrings[i].indexOf("</image>");
                if (end == -1) {
                    end = subStrings[i].indexOf("<\\/image>");
                }
                if (end == -1) {
                    end = subStrings[i].length();
                }

                subStrings[i] = subStrings[i].substring(0, end);
                subStrings[i] = subStrings[i].replace("\\/", "/");
                result.add(subStrings[i]);
            }
        }

        return result;
    }

    public String convertContent(String content, List<String> outUrlList) {
        List<String> result = new ArrayList<String>();
        String resultString = "";

        if (StringUtils.isNullOrEmpty(content) || outUrlList == null) {
            return resultString;
        }

        String[] subStrings = content.split("<image>");
        for (int i = 0; i < subStrings.length; i++) {
            String endString = "";

            if (subStrings[i].startsWith("http")) {
                int end = subStrings[i].indexOf("</image>");
                int tagLength = "</image>".length();
                if (end == -1) {
                    end = subStrings[i].indexOf("<\\/image>");
                    tagLength = "<\\/image>".length();
                }
                if (end == -1) {
                    end = subStrings[i].length();
                } else {
                    endString = subStrings[i].substring(end + tagLength, subStrings[i].length());
                }

                resultString += endString;
                subStrings[i] = subStrings[i].substring(0, end);
                subStrings[i] = subStrings[i].replace("\\/", "/");
                outUrlList.add(subStrings[i]);
            } else {
                resultString += subStrings[i];
            }
        }

        resultString = formatContent(resultString);

        return resultString;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" to milliseconds. Under an hour shows minutes, under a day shows
     * hours, otherwise shows the date as yyyy-MM-dd.
     */
    public String formatDate(String time) {
        if (StringUtils.isNullOrEmpty(time)) {
            return "";
        }

        long timestemp = Utility.stringToData(time, "yyyy-MM-dd HH:mm:ss");
        long currenttime = System.currentTimeMillis();

        long dist = currenttime - timestemp;
        // E.g. 90 s: 90000/60/1000 = 1, giving "1分钟前"; under a minute yields 0 and is raised to 1.
        // 5400000 ms (1.5 h): 5400000/60/60/1000 = 1, giving "1小时前".
        if (dist < 60 * 60 * 1000L) {
            double minutes = Math.ceil(dist / 60L / 1000L);
            if (minutes == 0) {
                minutes = 1;
            }

            return String.format("%.0f分钟前", minutes);
        } else if (dist < 24 * 60 * 60 * 1000L)
            return String.format("%.0f小时前", Math.floor(dist / 60 / 60 / 1000L));
        else {
            return Utility.dataToString(timestemp, "yyyy-MM-dd");
        }
    }

    /**
     * E.g. "1*ADD*1" becomes "1+1"; null or empty returns "".
     */
    public static String formatContent(String str) {
        if (StringUtils.isNullOrEmpty(str)) {
            return "";
        }

        return  str.replace("*ADD*", "+");
    }

    /**
     * Inverse of formatContent: "a+b" becomes "a*ADD*b".
     */
    public static String converContent(String str) {
        if (StringUtils.isNullOrEmpty(str)) {
            return "";
        }

        return  str.replace("+", "*ADD*");
    }
}

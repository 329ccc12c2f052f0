/*
 * Splits the raw string on ";" and reads each part of the form key={value}. Parts missing "={" or
 * a closing "}" are skipped, and only resultStatus and result are stored, so keys such as memo are
 * dropped.
 */
package com.teltetec.babaoti.beans;

/**
 * 支付结果：解析支付客户端返回的 "resultStatus={9000};memo={...};result={...}" 字符串。
 * resultStatus 9000 为支付成功，8000 为确认中，其余为失败。
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            // A null input leaves both fields null.
            return;
        }
        for (String part : rawResult.split(";")) {
            // Example: for the part "resultStatus={9000}", start is 12, value is the text between
            // "={" and the last "}", which is "9000", and key is "resultStatus".
            int start = part.indexOf("={");
            if (start < 0 || !part.endsWith("}")) {
                continue;
            }
            String value = part.substring(start + 2, part.length() - 1);
            String key = part.substring(0, start);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

package stubs.pay;

import android.app.Activity;

/**
 * Plain stand-in for the pay client behind helper.PayHelper, written for this project (the real
 * client is not served). It is present, but no payment ever goes through: every pay call answers
 * "resultStatus={6001};memo={用户取消};result={}" (cancelled, so not paid).
 */
public class PayClient {
    public PayClient(Activity activity) {
    }

    /** Whether the pay client is installed; the stand-in always is. */
    public boolean isInstalled() {
        return true;
    }

    /** Pays the order described by orderInfo; the answer is always "not paid". */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}

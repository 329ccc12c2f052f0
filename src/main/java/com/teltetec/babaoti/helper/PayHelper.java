/*
 * Runs the pay client's install check and its payment each on a fresh thread and hands the outcome
 * to the caller's handler, which tells the two apart by the message's what.
 */
package com.teltetec.babaoti.helper;

import android.app.Activity;
import android.os.Handler;

import com.google.gson.Gson;
import com.teltetec.babaoti.beans.Order;

import stubs.pay.PayClient;

/**
 * 支付助手：在后台线程询问支付客户端，结果发给 handler：check() 发 what=2（obj 为 Boolean，
 * 客户端是否已安装），pay(order) 发 what=1（obj 为支付结果字符串，见 PayResult）。
 */
public class PayHelper {
    /**
     * These are the what codes the handler must switch on: 1 for a payment result, 2 for the
     * install check.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    private final PayClient mClient;
    private final Handler mHandler;

    public PayHelper(Activity activity, Handler handler) {
        mClient = new PayClient(activity);
        mHandler = handler;
    }

    public void check() {
        new Thread() {
            @Override
            public void run() {
                mHandler.obtainMessage(SDK_CHECK_FLAG, mClient.isInstalled()).sendToTarget();
            }
        }.start();
    }

    /** The order goes to the client as its JSON text. */
    public void pay(final Order order) {
        // The order is serialized on the calling thread before the worker thread starts.
        final String orderInfo = new Gson().toJson(order);
        new Thread() {
            @Override
            public void run() {
                mHandler.obtainMessage(SDK_PAY_FLAG, mClient.pay(orderInfo)).sendToTarget();
            }
        }.start();
    }
}

// Small stand-in written for this project: replaces the Ping++ SDK's Pingpp
// (com.pingplusplus.android), a billing stand-in. No payment is made: createPayment answers
// "fail" through the activity's onActivityResult(REQUEST_CODE_PAYMENT, RESULT_OK, data) with the
// extra "pay_result", as the SDK's payment screen does, unless a test has set testPayResult.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Pingpp {

    public static final int REQUEST_CODE_PAYMENT = 1;

    /**
     * Test-only: when set by a test, createPayment answers this pay_result ("success", "cancel",
     * "fail" or "invalid") instead of "fail". Production code never sets it.
     */
    public static volatile String testPayResult;

    public static void createPayment(final Activity activity, String data) {
        String answer = testPayResult;
        final Intent result = new Intent();
        result.putExtra("pay_result", answer != null ? answer : "fail");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod(
                            "onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, REQUEST_CODE_PAYMENT, Activity.RESULT_OK, result);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot deliver the payment result", e);
                }
            }
        });
    }
}

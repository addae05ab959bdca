/*
 * Creates a sender bound to a TextView, disables the view and starts the countdown before the SMS
 * request goes out, so taps during the request are blocked. A failed request cancels the countdown
 * and restores the view at once; a successful one lets it run to the end. The returned sender lets
 * the caller cancel early.
 */
package com.melrolor.sdk.api.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.utils.StringUtils;

import org.json.JSONObject;

/**
 * 发送短信验证码，并在按钮上倒计时 60 秒，倒计时中不能再次发送
 */
public class CaptchaSender {
    private static final long COUNT_DOWN = 60 * 1000;

    private final TextView sendView;
    private final CharSequence sendText;
    private final CountDownTimer timer;

    private CaptchaSender(TextView view) {
        sendView = view;
        // Captured before the timer changes the text, so reset can put the original label back.
        sendText = view.getText();
        timer = new CountDownTimer(COUNT_DOWN, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds, truncated: 59,400 ms left shows 59秒.
                sendView.setText(millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                reset();
            }
        };
    }

    public static CaptchaSender start(final Context context, TextView view, String mobile) {
        final CaptchaSender sender = new CaptchaSender(view);
        view.setEnabled(false);
        sender.timer.start();
        ApiClient.API.sendSms(context, mobile, StringUtils.getTimestamp(), new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject convert(JSONObject response) {
                return response;
            }

            @Override
            protected void onSuccess(JSONObject data) {
            }

            @Override
            protected void onError(JSONObject response) {
                // A backend error is treated like a network failure, showing err_msg if there is
                // one.
                onFailure(response.optString("err_msg"));
            }

            @Override
            protected void onFailure(String error) {
                sender.cancel();
                // An empty message cancels the countdown without a toast.
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onFinish() {
            }
        });
        return sender;
    }

    public void cancel() {
        timer.cancel();
        reset();
    }

    private void reset() {
        sendView.setText(sendText);
        sendView.setEnabled(true);
    }
}

/*
 * Lets the player bind a phone number, or unbind the bound one, with an SMS code. The bound state
 * comes from the openid in the locally stored account info; showPhone renders that state and
 * handleClick branches on it. Binding calls setPhoneNumber directly. Unbinding first verifies the
 * code and, only if that succeeds, calls setPhoneNumber with the extra "1" argument. After a bind
 * or unbind succeeds, user data is reloaded and the screen is redrawn from the refreshed account
 * info.
 */
package com.melrolor.sdk.api.ui.account;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkPreferenceStore;

import org.json.JSONObject;

/**
 * 设置：绑定手机；已绑定时用绑定手机收到的验证码解绑
 */
public class SettingsFragment extends BaseFormFragment {

    private TextView phoneText;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeText;
    private Button submitButton;
    /** 已绑定的手机号，未绑定时为空 */
    private String boundPhone;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    protected View createContentView() {
        View root = inflateLayout("gz_fragment_setting");
        phoneText = (TextView) root.findViewById(getId("gz_setting_tv_phone"));
        phoneInput = (EditText) root.findViewById(getId("gz_setting_et_phone"));
        codeInput = (EditText) root.findViewById(getId("gz_setting_et_yzm"));
        sendCodeText = (TextView) root.findViewById(getId("gz_setting_tv_hqyzm"));
        submitButton = (Button) root.findViewById(getId("gz_setting_btn_submit"));
        return root;
    }

    @Override
    protected void initView() {
        setTitle(getStringId("gz_fragment_setting_title"));
        setBackVisible(true);
        sendCodeText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        showPhone(SdkPreferenceStore.getInstance().getAccountUserInfo(getActivity().getApplicationContext()));
    }

    /** 账号信息的 openid 是绑定的手机号 */
    private void showPhone(JSONObject accountInfo) {
        // isNull is checked first because optString would turn a JSON null into the text "null",
        // which would then count as bound. A missing account, a missing key and a null all give
        // "", so isEmpty alone decides the state.
        boundPhone = accountInfo == null || accountInfo.isNull("openid") ? "" : accountInfo.optString("openid");
        boolean bound = !TextUtils.isEmpty(boundPhone);
        // The bound and unbound strings take the phone as a format argument; for unbound it is "".
        phoneText.setText(getString(getStringId(bound ? "gz_setting_bound" : "gz_setting_unbound"), boundPhone));
        // When bound, the input is hidden because the code goes to the bound phone and the typed
        // number is never read.
        phoneInput.setVisibility(bound ? View.GONE : View.VISIBLE);
        submitButton.setText(getStringId(bound ? "gz_setting_unbind" : "gz_setting_bind"));
        // Clears the code so a code entered for the previous state is not submitted after the
        // state changes.
        codeInput.setText("");
    }

    @Override
    protected void handleClick(int id) {
        // Without a page callback there is nowhere to show toasts or loading, so clicks are
        // ignored.
        if (callback == null) {
            return;
        }
        final Context context = getActivity().getApplicationContext();
        final boolean bound = !TextUtils.isEmpty(boundPhone);
        // When bound, the stored bound phone is used and the input field is ignored.
        final String phone = bound ? boundPhone : phoneInput.getText().toString().trim();
        // This check runs before both actions, so an unbound user needs a number even just to
        // request a code.
        if (!bound && TextUtils.isEmpty(phone)) {
            callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
            return;
        }
        // Code requests use ResultCallback(false): success only shows a toast and does not reload
        // user data.
        if (id == getId("gz_setting_tv_hqyzm")) {
            // 已绑定时验证码发到绑定的手机
            ApiClient.API.sendPhoneCode(context, true, bound ? "" : phone, new ResultCallback(false));
            return;
        }
        final String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            callback.showToast(getString(getStringId("gz_fragment_resetpwd_yzmbnwk")));
            return;
        }
        // Shown only after the input checks pass; PageCallback.onFinish hides it when the request
        // ends.
        callback.showLoading();
        if (!bound) {
            ApiClient.API.setPhoneNumber(context, phone, code, null, new ResultCallback(true));
            return;
        }
        // Unbinding is two requests in order: verifyPhone checks the code, and this override
        // replaces the toast-only success with setPhoneNumber(phone, code, "1"). If verification
        // fails, PageCallback shows its error toast and nothing else runs.
        ApiClient.API.verifyPhone(context, code, new ResultCallback(false) {
            @Override
            protected void onSuccess(JSONObject response) {
                ApiClient.API.setPhoneNumber(context, phone, code, "1", new ResultCallback(true));
            }
        });
    }

    /** 提示后台的结果；refresh 为 true 时成功后重新读取账号信息 */
    private class ResultCallback extends PageCallback<JSONObject> {
        /**
         * true only for the final bind or unbind call; code requests and verification just show a
         * toast.
         */
        private final boolean refresh;

        ResultCallback(boolean refresh) {
            super(callback);
            this.refresh = refresh;
        }

        @Override
        protected JSONObject convert(JSONObject response) {
            // Passes the raw response through, so onSuccess can read err_msg from it.
            return response;
        }

        @Override
        protected void onSuccess(JSONObject response) {
            if (callback != null) {
                // On success the backend's err_msg text is shown as the message.
                callback.showToast(response.optString("err_msg"));
            }
            // getActivity is null once the fragment is detached; in that case no reload happens.
            if (refresh && getActivity() != null) {
                ApiClient.API.loadUserData(getActivity().getApplicationContext(), true, new ApiListener() {
                    @Override
                    public void onSuccess(int code, String data) {
                        // Checked again because the reload finishes later. The stored account info
                        // is then read again, so a completed bind or unbind switches the screen
                        // state.
                        if (getActivity() != null) {
                            showPhone(SdkPreferenceStore.getInstance().getAccountUserInfo(getActivity().getApplicationContext()));
                        }
                    }

                    // A failed reload is ignored and the screen keeps its current state.
                    @Override
                    public void onFailure(int code, String msg) {
                    }
                });
            }
        }
    }
}

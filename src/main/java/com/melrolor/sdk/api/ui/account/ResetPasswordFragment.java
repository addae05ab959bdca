/*
 * Password-reset form: the user enters a phone number, requests a code through CaptchaSender, then
 * submits a new password with the code through changePassword. handleClick checks the fields in a
 * fixed order and reports each submit through reportAdClick. It reports "0" when the tap is
 * received and "-1" on each failed check. The sender is kept so that onDestroyView can cancel it.
 * ResetCallback holds the page weakly and passes every result straight to UserLoginCallback.
 */
package com.melrolor.sdk.api.ui.account;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.ui.CaptchaSender;
import com.melrolor.sdk.api.utils.StringUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 忘记密码表单，通过手机验证码重置密码。
 */
public class ResetPasswordFragment extends BaseFormFragment {

    /** 点击获取验证码 */
    private TextView sendCodeText;
    /** 点击切换到注册页面 */
    private TextView registerText;
    /** 点击切换到登录页面 */
    private TextView loginText;
    /** 用户输入需要修改密码的账号 */
    private EditText accountInput;
    /** 用户输入收到的手机验证码 */
    private EditText codeInput;
    /** 用户输入新密码 */
    private EditText passwordInput;
    /** 提交修改密码按钮 */
    private Button confirmButton;

    /** 验证码发送和定时回调处理 */
    private CaptchaSender captchaSender;

    /**
     * 构建修改密码页面
     *
     * @return ResetPasswordFragment 实例
     */
    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    @Override
    protected View createContentView() {
        View root = inflateLayout("gz_fragment_resetpwd");
        sendCodeText = (TextView) root.findViewById(getId("gz_fragment_tv_hqyzm"));
        registerText = (TextView) root.findViewById(getId("gz_fragment_tv_register"));
        loginText = (TextView) root.findViewById(getId("gz_fragment_tv_login"));
        accountInput = (EditText) root.findViewById(getId("gz_fragment_et_user"));
        codeInput = (EditText) root.findViewById(getId("gz_fragment_et_yzm"));
        passwordInput = (EditText) root.findViewById(getId("gz_fragment_et_pwd"));
        confirmButton = (Button) root.findViewById(getId("gz_fragment_btn_login"));
        return root;
    }

    @Override
    protected void handleClick(int id) {
        // Without a host callback there is nowhere to show toasts or navigate, so every tap is
        // ignored.
        if (callback == null) {
            return;
        }
        if (id == getId("gz_fragment_btn_login")) {
            // The tap is reported with "0" before validation, so a rejected submit is reported
            // twice: first "0", then "-1".
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "0");

            // 进行参数校验
            String username = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String code = codeInput.getText().toString().trim();
            // 判断输入手机号是否为空
            if (TextUtils.isEmpty(username)) {
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
                ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "-1");
                return;
            }
            if (TextUtils.isEmpty(password)) {
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_xmmbnwk")));
                ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "-1");
                return;
            }
            // At least six characters after trimming are required, the same rule as registration:
            // "abc12" fails, "abc123" passes.
            if (password.length() < 6) {
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_mmcdbns")));
                ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "-1");
                return;
            }
            // 判断输入验证码是否为空
            if (TextUtils.isEmpty(code)) {
                ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_confirm_modify", "-1");
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_yzmbnwk")));
                return;
            }

            // Unlike registration, no isLogin flag is set. The source is "ANDROIDSDK", and both
            // the plain password and its md5 are sent.
            UserLogin reset = new UserLogin();
            reset.setUserName(username);
            reset.setPassword(password);
            reset.setUserPassword(StringUtils.md5(password));
            reset.setVerifyCode(code);
            reset.setSource("ANDROIDSDK");

            // 提交重置密码
            ApiClient.API.changePassword(getActivity().getApplicationContext(),
                    reset, new ResetCallback(this, reset));

        } else if (id == getId("gz_fragment_tv_hqyzm")) {
            // 获取验证码
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_validCode", "0");

            String mobile = accountInput.getText().toString().trim();
            // 判断输入手机号是否为空
            if (TextUtils.isEmpty(mobile)) {
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
                return;
            }

            // 启动获取验证码
            captchaSender = CaptchaSender.start(
                    getActivity().getApplicationContext(),
                    sendCodeText, mobile
            );
        } else if (id == getId("gz_fragment_tv_register")) {
            // 切换到注册页面
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_reg", "0");

            // Navigation is left to the host; this fragment only reports the tap.
            callback.showRegisterPage();
        } else if (id == getId("gz_fragment_tv_login")) {
            // 切换到登录页面
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "forget_btn_login", "0");

            callback.showLoginPage();
        }
    }

    @Override
    protected void initView() {
        // All four listeners route to handleClick, which tells the taps apart by view id.
        confirmButton.setOnClickListener(this);
        sendCodeText.setOnClickListener(this);
        registerText.setOnClickListener(this);
        loginText.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (captchaSender != null) {
            // 取消验证码请求回调
            captchaSender.cancel();
        }
    }

    /* ----------------------------------------------------- |
    | 弱引用页面，避免内存泄露
    | ----------------------------------------------------- */
    private static class ResetCallback extends UserLoginCallback {

        /**
         * Held weakly so the pending reset request does not keep the fragment alive; onFinish
         * clears it.
         */
        private WeakReference<ResetPasswordFragment> pageRef;

        ResetCallback(ResetPasswordFragment fragment, UserLogin usersRequest) {
            // Captures the host callback that is current when the reset is submitted.
            super(fragment.callback, usersRequest);
            pageRef = new WeakReference<ResetPasswordFragment>(fragment);
        }

        @Override
        protected void onSuccess(Users users) {
            // These overrides add nothing beyond the base handling; toasts and results come from
            // UserLoginCallback.
            super.onSuccess(users);
        }

        @Override
        protected void onError(JSONObject data) {
            super.onError(data);
        }

        @Override
        protected void onFailure(String errMessage) {
            super.onFailure(errMessage);
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            // 避免内存泄露
            pageRef = null;
        }
    }
}

/*
 * Inflates the login layout by resource name and registers this fragment as click listener on the
 * button, the two links and the two icons; every tap goes through handleClick. The login button
 * builds a UserLogin from the trimmed inputs, shows loading and passes it to
 * ApiClient.accountLogin with a UserLoginCallback that receives the same object. The links switch
 * pages through FragmentCallback, and the icons start QQ or WeChat login.
 */
package com.melrolor.sdk.api.ui.account;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.utils.StringUtils;

/**
 * 账号密码登录，也是注册、找回密码和 QQ、微信授权登录的入口
 */
public class LoginFragment extends BaseFormFragment {

    /** 账号输入框 */
    private EditText accountInput;
    /** 密码输入框 */
    private EditText passwordInput;
    /** 登录按钮 */
    private Button loginButton;
    /** 切换到注册页面 */
    private TextView registerText;
    /** 切换到找回密码页面 */
    private TextView forgetText;
    /** 发起QQ授权登录 */
    private ImageView qqIcon;
    /** 发起微信授权登录 */
    private ImageView wxIcon;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    protected View createContentView() {
        View root = inflateLayout("gz_fragment_login");
        accountInput = (EditText) root.findViewById(getId("gz_login_et_user"));
        passwordInput = (EditText) root.findViewById(getId("gz_login_et_pwd"));
        loginButton = (Button) root.findViewById(getId("gz_login_btn_login"));
        registerText = (TextView) root.findViewById(getId("gz_login_tv_register"));
        forgetText = (TextView) root.findViewById(getId("gz_login_tv_forget"));
        qqIcon = (ImageView) root.findViewById(getId("gz_login_iv_qq"));
        wxIcon = (ImageView) root.findViewById(getId("gz_login_iv_wx"));
        return root;
    }

    @Override
    protected void initView() {
        setTitle(getStringId("gz_fragment_login_title"));
        loginButton.setOnClickListener(this);
        registerText.setOnClickListener(this);
        forgetText.setOnClickListener(this);
        qqIcon.setOnClickListener(this);
        wxIcon.setOnClickListener(this);
    }

    @Override
    protected void handleClick(int id) {
        // Taps after the fragment has detached are dropped.
        if (callback == null) {
            return;
        }
        // Ids are resolved by name at run time, so they are not constants, and an if-else chain
        // stands in for a switch.
        if (id == getId("gz_login_btn_login")) {
            // Checked before anything else, so a rapid second tap neither reports a click nor
            // sends a second request.
            if (StringUtils.isFastClick()) {
                return;
            }
            // The click is reported before validation, so it is counted even when an empty field
            // stops the login.
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "login_btn_login", "0");
            String username = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            if (TextUtils.isEmpty(username)) {
                callback.showToast(getString(getStringId("gz_fragment_register_account_qsrzh")));
                return;
            }
            if (TextUtils.isEmpty(password)) {
                callback.showToast(getString(getStringId("gz_login_hint_pwd")));
                return;
            }
            UserLogin login = new UserLogin();
            login.setUserName(username);
            login.setPassword(password);
            // Both forms are sent: the plain password and its StringUtils.md5 value.
            login.setUserPassword(StringUtils.md5(password));
            login.setIsLogin("1");
            // Loading is shown only after both fields pass the check.
            callback.showLoading();
            ApiClient.API.accountLogin(getActivity().getApplicationContext(), login,
                    new UserLoginCallback(callback, login));
        } else if (id == getId("gz_login_tv_register")) {
            callback.showRegisterPage();
        } else if (id == getId("gz_login_tv_forget")) {
            callback.showResetPasswordPage();
        } else if (id == getId("gz_login_iv_qq")) {
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "login_btn_qq", "0");
            // The tapped icon is handed on with the request.
            callback.loginWithQq(qqIcon);
        } else if (id == getId("gz_login_iv_wx")) {
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "login_btn_wx", "0");
            callback.loginWithWechat(wxIcon);
        }
    }
}

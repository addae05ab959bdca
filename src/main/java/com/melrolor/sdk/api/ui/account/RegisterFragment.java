/*
 * Registration form with two modes that share the account and password fields. Phone mode adds a
 * verification-code area fed by CaptchaSender. Account mode fills the fields with random hints,
 * and those hints can become the submitted credentials. handleClick routes every tap by view id:
 * login, register, QQ and WeChat taps require the agreement box, and tracked taps are reported
 * through reportAdClick before acting. submitRegister validates the active mode and sends the data
 * through accountLogin with a RegisterCallback. That callback holds the page weakly, saves a
 * screenshot of the form on success, and requests a new code when res_code is "10".
 */
package com.melrolor.sdk.api.ui.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.ui.CaptchaSender;
import com.melrolor.sdk.api.utils.FileUtils;
import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.api.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号注册表单，支持手机注册模式和账号注册模式。
 * <p/>
 * 手机注册模式：通过用户输入的手机号和收到的手机验证码完成账户注册
 * 账号注册模式：用户输入自定义账号名和密码完成注册
 *
 * <p/>
 * 也提供从QQ和微信授权登录并注册的入口
 */
public class RegisterFragment extends BaseFormFragment {

    /** 用于获取焦点的表单布局 */
    private LinearLayout rootLayout;
    /** 点击获取手机验证码 */
    private TextView sendCodeText;
    /** 手机注册和账号注册切换按钮 */
    private TextView toggleText;
    /** 切换到登录页面 */
    private TextView loginText;
    /** 手机注册模式下为注册手机号输入框，账号注册模式下为输入注册账号名输入框 */
    private EditText accountInput;
    /** 注册密码输入框，两种输入框模式下通用 */
    private EditText passwordInput;
    /** 手机注册模式下输入手机验证码的编辑框 */
    private EditText codeInput;
    /** 用户协议和隐私政策阅读确认框，点击登录、注册及授权入口时必须勾选 */
    private CheckBox agreementCheck;
    /** 显示用户协议地址，点击时弹窗显示地址内容 */
    private TextView agreementText;
    /** 显示隐私政策地址，点击时弹窗显示地址内容 */
    private TextView privacyText;
    /** 提交注册表单按钮 */
    private Button registerButton;
    /** 手机注册模式下的验证码区域 */
    private FrameLayout codeLayout;
    /** 启动请求验证码请求并处理定时回调 */
    private CaptchaSender captchaSender;
    /** 发起QQ授权登录 */
    private ImageView qqIcon;
    /** 发起微信授权登录 */
    private ImageView wxIcon;

    /** 随机提示是否已被换回普通提示 */
    private boolean hintsApplied;
    /** 当前是否处于手机注册模式 */
    private boolean phoneMode;

    /**
     * 构建用户自由注册页面
     *
     * @return RegisterFragment 实例
     */
    public static RegisterFragment newInstance() {
        // Takes no arguments; phoneMode starts false, so the page opens in account mode with
        // random hints.
        return new RegisterFragment();
    }

    @Override
    protected View createContentView() {
        // Views are bound only here; initView, handleClick and the focus listeners all assume
        // these ids exist in the layout.
        View root = inflateLayout("gz_fragment_register");
        rootLayout = (LinearLayout) root.findViewById(getId("gz_register_linl"));
        sendCodeText = (TextView) root.findViewById(getId("gz_register_tv_hqyzm"));
        toggleText = (TextView) root.findViewById(getId("gz_register_tv_register"));
        loginText = (TextView) root.findViewById(getId("gz_register_tv_login"));
        accountInput = (EditText) root.findViewById(getId("gz_register_et_user"));
        passwordInput = (EditText) root.findViewById(getId("gz_register_et_pwd"));
        codeInput = (EditText) root.findViewById(getId("gz_register_et_yzm"));
        agreementCheck = (CheckBox) root.findViewById(getId("gz_register_cb_ty"));
        agreementText = (TextView) root.findViewById(getId("gz_register_tv_yhxy"));
        privacyText = (TextView) root.findViewById(getId("gz_register_tv_yszc"));
        codeLayout = (FrameLayout) root.findViewById(getId("gz_register_fl_yzm"));
        registerButton = (Button) root.findViewById(getId("gz_register_btn_login"));
        qqIcon = (ImageView) root.findViewById(getId("gz_register_iv_qq"));
        wxIcon = (ImageView) root.findViewById(getId("gz_register_iv_wx"));
        return root;
    }

    @Override
    protected void handleClick(int id) {
        // Without a host callback no toast or navigation is possible, so the tap is only logged.
        if (callback == null) {
            Logger.log("mCallback == null");
            return;
        }
        if (id == getId("gz_register_tv_hqyzm")) {
            // The tap is reported before the phone number is checked, so a tap on an empty field
            // still counts.
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_validCode", "0");

            requestCode();
        } else if (id == getId("gz_register_tv_register")) {
            // The flag is flipped before switchMode so that submitRegister and the focus listeners
            // agree with what is on screen.
            phoneMode = !phoneMode;
            switchMode(phoneMode);
        } else if (id == getId("gz_register_tv_login")) {
            // The agreement gate comes first here, before the click is reported or the login page
            // is shown.
            if (!agreementCheck.isChecked()) {
                callback.showToast(getString(getStringId("gz_dialog_yhxy")));
                return;
            }
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_login", "0");
            callback.showLoginPage();
        } else if (id == getId("gz_register_btn_login")) {
            // The fast-click check runs before the agreement check, so a rapid second tap shows no
            // toast at all.
            if (StringUtils.isFastClick()) {
                return;
            }
            if (!agreementCheck.isChecked()) {
                callback.showToast(getString(getStringId("gz_dialog_yhxy")));
                return;
            }
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_confirm_reg", "0");
            submitRegister();
        } else if (id == getId("gz_register_iv_qq")) {
            if (!agreementCheck.isChecked()) {
                callback.showToast(getString(getStringId("gz_dialog_yhxy")));
                return;
            }
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_qq", "0");
            // Passes null to the host's QQ login; the WeChat branch below does the same.
            callback.loginWithQq(null);
        } else if (id == getId("gz_register_iv_wx")) {
            if (!agreementCheck.isChecked()) {
                callback.showToast(getString(getStringId("gz_dialog_yhxy")));
                return;
            }
            ApiClient.API.reportAdClick(getActivity().getApplicationContext(), "reg_btn_wx", "0");
            callback.loginWithWechat(null);
        } else if (id == getId("gz_register_tv_yhxy")) {
            // 显示用户协议
            callback.openWebPage(
                    getString(getStringId("gz_fragment_register_yhxy")), "http://www.sdk-portal.example/agreement.html");
        } else if (id == getId("gz_register_tv_yszc")) {
            // 显示隐私政策
            callback.openWebPage(
                    getString(getStringId("gz_fragment_register_yszc")), "http://www.sdk-portal.example/yinsi.html");
        }
    }

    /**
     * Phone mode shows the code area and fixed hints; account mode hides it and installs random
     * hints. When getDrawableId returns 0 there is no image for the toggle, so it falls back to a
     * text label.
     */
    private void switchMode(boolean phoneMode) {
        if (phoneMode) {
            // 有图片资源时优先使用图片
            int res = getDrawableId("gz_fg_btn_zhzc");
            if (res == 0) {
                toggleText.setText(getStringId("gz_fragment_register_account"));
            } else {
                toggleText.setBackgroundResource(res);
            }
            // 显示手机验证码区域
            codeLayout.setVisibility(View.VISIBLE);
            // Fixed hints replace any random ones; the phone branch of submitRegister never reads
            // hints, so they serve only as prompts here.
            accountInput.setHint(getStringId("gz_fragment_resetpwd_sjhbnwk"));
            passwordInput.setHint(getStringId("gz_login_hint_pwd"));
        } else {
            int res = getDrawableId("gz_fg_btn_sjzc");
            if (res == 0) {
                toggleText.setText(getStringId("gz_fragment_register_phone"));
            } else {
                toggleText.setBackgroundResource(res);
            }
            // 隐藏手机验证码区域
            codeLayout.setVisibility(View.GONE);
            // Going back to account mode always produces fresh random hints and re-arms
            // hintsApplied.
            resetRandomHints();
        }
    }

    private void resetRandomHints() {
        // Lets the root layout take focus in touch mode, so focus does not have to land on an
        // input, whose listener would replace the random hints.
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);
        // 随机生成账号和密码提示
        SecureRandom secureRandom = new SecureRandom();
        // nextInt(1000000000) yields 0 to 999999999, so adding 10000 gives 10000 to 1000009999,
        // which still fits in an int. For example, a draw of 123 becomes the hint g210123.
        int random1 = secureRandom.nextInt(1000000000) + 10000;
        int random2 = secureRandom.nextInt(1000000000) + 10000;
        accountInput.setHint("g2" + random1);
        passwordInput.setHint("Gz" + random2);
        // Clearing the flag re-arms the focus listeners. It also lets submitRegister use these
        // hints as credentials when both fields stay empty.
        hintsApplied = false;
    }

    @Override
    protected void initView() {
        // Applies the starting mode: account mode, unless phoneMode was already set.
        switchMode(phoneMode);

        // 根据配置决定是否显示QQ和微信登录图标
        if (SdkPreferenceStore.getInstance().getQqAppIdState(getActivity().getApplicationContext()) == -1) {
            qqIcon.setVisibility(View.GONE);
        } else {
            qqIcon.setVisibility(View.VISIBLE);
        }
        if (SdkPreferenceStore.getInstance().getWxAppIdState(getActivity().getApplicationContext()) == -1) {
            wxIcon.setVisibility(View.GONE);
        } else {
            wxIcon.setVisibility(View.VISIBLE);
        }

        sendCodeText.setOnClickListener(this);
        toggleText.setOnClickListener(this);
        loginText.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        qqIcon.setOnClickListener(this);
        wxIcon.setOnClickListener(this);
        agreementText.setOnClickListener(this);
        privacyText.setOnClickListener(this);

        // 账号模式下输入框获得焦点时，将随机提示换回普通提示
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !hintsApplied && !phoneMode) {
                    hintsApplied = true;
                    accountInput.setHint(getString(getStringId("gz_fragment_register_account_qsrzh")));
                    passwordInput.setHint(getString(getStringId("gz_login_hint_pwd")));
                }
            }
        });
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !hintsApplied && !phoneMode) {
                    hintsApplied = true;
                    accountInput.setHint(getString(getStringId("gz_fragment_register_account_qsrzh")));
                    passwordInput.setHint(getString(getStringId("gz_login_hint_pwd")));
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the sender's timed callbacks, so they no longer reach sendCodeText after the
        // view is gone.
        if (captchaSender != null) {
            captchaSender.cancel();
        }
    }

    /**
     * 异步请求短信验证码
     */
    public void requestCode() {
        // Public so that RegisterCallback can call it when the server answers with res_code "10".
        String mobile = accountInput.getText().toString().trim();
        // 判断输入手机号是否为空
        if (TextUtils.isEmpty(mobile)) {
            callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
            return;
        }
        // 显示验证码区域
        codeLayout.setVisibility(View.VISIBLE);
        // Each request replaces captchaSender, so onDestroyView cancels only the most recent
        // sender.
        captchaSender = CaptchaSender.start(getActivity().getApplicationContext(),
                sendCodeText,
                mobile
        );
    }

    /**
     * 注册表单提交处理，如果处于手机号注册模式，则表单提交手机注册表单数据；
     * 否则提交账号注册表单数据。
     */
    private void submitRegister() {
        if (phoneMode) {
            // 手机注册模式
            String username = accountInput.getText().toString().trim();
            // 判断用户输入手机号是否为空
            if (TextUtils.isEmpty(username)) {
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")));
                return;
            }
            String password = passwordInput.getText().toString().trim();
            // At least six characters after trimming are required: "12345" is rejected and
            // "123456" passes.
            if (TextUtils.isEmpty(password) || password.length() < 6) {
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_mmcdbns")));
                return;
            }
            String code = codeInput.getText().toString().trim();
            // 判断用户输入验证码是否为空
            if (TextUtils.isEmpty(code)) {
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_yzmbnwk")));
                return;
            }
            UserLogin register = new UserLogin();
            register.setUserName(username);
            register.setPassword(password);
            // The request carries both the plain password and its md5 digest.
            register.setUserPassword(StringUtils.md5(password));
            register.setVerifyCode(code);
            // Account mode below builds the same request but uses source "KD" and sets no verify
            // code.
            register.setIsLogin("0");
            register.setSource("SJ");

            // 提交注册
            ApiClient.API.accountLogin(getActivity().getApplicationContext(),
                    register, new RegisterCallback(this, register)
            );
        } else {
            // 自由注册模式
            String username = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            // The hints are used only when both fields are empty and no input has taken focus
            // since the random hints were set.
            if (TextUtils.isEmpty(username)
                    && TextUtils.isEmpty(password)
                    && !hintsApplied) {
                String hintUser = accountInput.getHint().toString().trim();
                // Skips the fallback when the account hint is one of the fixed prompts rather than
                // a random value.
                if (!hintUser.equals(getString(getStringId("gz_fragment_register_account_qsrzh")))
                    && !hintUser.equals(getString(getStringId("gz_fragment_resetpwd_sjhbnwk")))) {
                    // 账号名取hint显示的随机值
                    username = hintUser;
                    // 密码要判断一下
                    String hintPwd = passwordInput.getHint().toString().trim();
                    // Example: with hints g210123 and Gz50000 and both fields empty, the submit
                    // sends username g210123 and password Gz50000. If the password hint is the
                    // fixed prompt, the password stays empty and fails the length check below.
                    if (!hintPwd.equals(getString(getStringId("gz_login_hint_pwd")))) {
                        // 如果密码不为默认值，则取
                        password = hintPwd;
                    }
                }
            }
            // 判断用户输入账号是否合法
            if (TextUtils.isEmpty(username)) {
                callback.showToast(getString(getStringId("gz_fragment_register_account_qsrzh")));
                return;
            }
            // isValidAccount applies both to a typed name and to a name taken from the hint.
            if (!StringUtils.isValidAccount(username)) {
                callback.showToast(getString(getStringId("gz_fragment_register_account_zhbxbhygzm")));
                return;
            }
            // 判断用户输入密码是否合法
            if (TextUtils.isEmpty(password) || password.length() < 6) {
                callback.showToast(getString(getStringId("gz_fragment_resetpwd_mmcdbns")));
                return;
            }
            UserLogin register = new UserLogin();
            register.setUserName(username);
            register.setPassword(password);
            register.setUserPassword(StringUtils.md5(password));
            register.setIsLogin("0");
            register.setSource("KD");

            // 提交注册
            ApiClient.API.accountLogin(getActivity().getApplicationContext(),
                    register, new RegisterCallback(this, register)
            );
        }
    }

    /**
     * 保存注册后的账号密码截图。
     *
     * @param captureName 指定文件名
     * @return 返回保存的文件路径，如果出现异常，返回null。
     */
    private String saveScreenshot(String captureName) {
        // Returns null when there is no activity. Otherwise it draws the host's login container
        // into a PNG named after the account, stores it under the app storage directory, and
        // broadcasts a media scan.
        if (getActivity() == null) {
            return null;
        }
        View view = getActivity().findViewById(
                StringUtils.getViewId(getActivity(), "gz_gzyx_main_fl_login")
        );
        if (view == null) {
            // Falls back to inflateView() when the activity has no view with that container id.
            view = inflateView();
        }
        if (view == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        // 启用DrawingCache并创建位图
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // 获取可视部分的截屏
        bitmap = view.getDrawingCache();

        File imagePath = new File(
                FileUtils.getStorageDir(getActivity().getApplicationContext()), "示例应用"
        );

        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        FileOutputStream outputStream = null;
        try {
            // 保存图片
            File saveImage = new File(imagePath, captureName + ".png");
            if (!saveImage.exists()) {
                saveImage.createNewFile();
            }
            outputStream = new FileOutputStream(saveImage);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();

            // 通知相册更新
            Uri uri = Uri.fromFile(saveImage);
            // The media-scanner broadcast lets the gallery index the new file.
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
            getActivity().sendBroadcast(intent);

            // Checked again because this runs from a network callback and the host may have gone
            // by then.
            if (callback != null) {
                callback.showToast("账号密码截图已保存至手机相册");
            }

            return saveImage.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The cache is turned off only after the bitmap taken from it has been compressed and
            // written.
            view.setDrawingCacheEnabled(false);
        }
        return null;
    }

    /* ----------------------------------------------------- |
    | 弱引用页面，避免内存泄露
    | ----------------------------------------------------- */

    /**
     * 内部类，避免页面对象内存泄露
     */
    private static class RegisterCallback extends UserLoginCallback {

        /**
         * Held weakly so a pending request does not keep a closed fragment alive; onFinish clears
         * it.
         */
        private WeakReference<RegisterFragment> pageRef;

        RegisterCallback(RegisterFragment fragment, UserLogin usersRequest) {
            // Captures the host callback that is current when the request is sent.
            super(fragment.callback, usersRequest);
            pageRef = new WeakReference<RegisterFragment>(fragment);
        }

        @Override
        protected void onSuccess(Users users) {
            // 注册成功后保存当前登录界面截图
            if (pageRef != null && pageRef.get() != null) {
                // Saves the screenshot first, using the requested user name as the file name, and
                // then hands on to the base success handling.
                pageRef.get().saveScreenshot(userLogin.getUserName());
            }

            super.onSuccess(users);
        }

        @Override
        protected void onError(JSONObject data) {
            super.onError(data);

            // res_code 为 10 时重新获取手机验证码
            if (pageRef != null && pageRef.get() != null) {
                RegisterFragment page = pageRef.get();
                try {
                    // A missing res_code makes getString throw, which is caught and ends the
                    // handling. The value "10" re-runs requestCode with the current account field.
                    String resCode = data.getString("res_code");
                    if (!TextUtils.isEmpty(resCode) && resCode.equals("10")) {
                        page.requestCode();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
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

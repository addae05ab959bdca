/*
 * Shows a real-name verification form with a name field and an ID-number field, and submits both
 * through ApiClient.API.authIdCard. newInstance stores two flags in the arguments. One makes
 * initView lock the form at once. The other decides whether a successful submit goes back to login
 * or locks the form in place. initView also pre-fills and locks the form from the stored account
 * info when its idcard_status is "3" and id_card is non-empty. Every server callback checks
 * callback for null before it touches the host.
 */
package com.melrolor.sdk.api.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交实名认证信息表单
 */
public class RealNameFragment extends BaseFragment {

    /** 用户输入的真实姓名 */
    private EditText nameInput;
    /** 身份证号输入 */
    private EditText idNumberInput;
    /** 提交实名认证按钮 */
    private Button submitButton;

    /**
     * 构建实名认证页面
     *
     * @param isRealName 是否已经实名认证
     * @param fromLogin 是否由登录流程拉起
     * @return RealNameFragment 实例
     */
    public static RealNameFragment newInstance(boolean isRealName, boolean fromLogin) {
        // Both argument keys must match the strings read back in initView and handleAuthSuccess
        // exactly. If either side is renamed, that read silently falls back to false.
        RealNameFragment instance = new RealNameFragment();
        Bundle arg = new Bundle();
        arg.putBoolean("REAL_NAME_STATUS", isRealName);
        arg.putBoolean("REAL_NAME_IS_LOGINFRAGMENT", fromLogin);
        instance.setArguments(arg);
        return instance;
    }

    @Override
    protected View inflateView() {
        View root = inflateLayout("gz_fragment_realname");
        nameInput = (EditText) root.findViewById(getId("gz_realname_et_realname"));
        idNumberInput = (EditText) root.findViewById(getId("gz_realname_et_realnum"));
        submitButton = (Button) root.findViewById(getId("gz_realname_btn_tjrz"));
        return root;
    }

    @Override
    protected void handleClick(int id) {
        // With no host callback there is nowhere to show a toast or the loading view, so the tap
        // is ignored.
        if (callback == null) {
            return;
        }
        if (id == getId("gz_realname_btn_tjrz")) {
            // Drops a repeated tap, so a double click does not send two verification requests.
            if (StringUtils.isFastClick()) {
                return;
            }
            // Only the ID number is trimmed; the name is sent exactly as typed.
            String name = nameInput.getText().toString();
            String code = idNumberInput.getText().toString().trim();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
                callback.showToast(getString(getStringId("gz_dialog_sfxxbnwk")));
                return;
            }
            // Loading is shown here and hidden in onFinish below, not in the individual result
            // handlers.
            callback.showLoading();

            ApiClient.API.authIdCard(getActivity().getApplicationContext(), name, code, "1",
                    new ApiCallback() {
                        @Override
                        protected Object convert(JSONObject data) {
                            // Returns the raw response unchanged, which is why onSuccess casts the
                            // model back to JSONObject.
                            return data;
                        }

                        @Override
                        protected void onSuccess(Object model) {
                            handleAuthSuccess((JSONObject) model);
                        }

                        // Shows the server message, notifies the host, then either returns to
                        // login or locks the form, depending on how the page was opened.
                        protected void handleAuthSuccess(JSONObject data) {
                            if (null == callback) {
                                return;
                            }

                            // A missing err_msg only skips the toast; the host is still notified
                            // and the form still changes state.
                            try {
                                // 提示服务端返回的信息
                                callback.showToast(data.getString("err_msg"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs before the page change, so the host learns of the verification
                            // whichever branch follows.
                            callback.onRealNameVerified();
                            // 从登录页进入则回登录，直接进入则锁表单
                            if (getArguments().getBoolean("REAL_NAME_IS_LOGINFRAGMENT", false)) {
                                returnToLogin();
                            } else {
                                lockVerifiedForm();
                            }
                        }

                        @Override
                        protected void onError(JSONObject data) {
                            // On an error response the form stays editable, so the user can
                            // correct the input and submit again.
                            try {
                                if (null == callback) {
                                    return;
                                }
                                // 提示实名认证失败
                                callback.showToast(data.getString("err_msg"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected void onFailure(String errMessage) {
                            if (null == callback) {
                                return;
                            }
                            // onFailure receives a plain message string rather than a JSON body,
                            // and it is shown as is.
                            callback.showToast(errMessage);
                        }

                        @Override
                        protected void onFinish() {
                            if (null == callback) {
                                return;
                            }

                            // 结束Loading动画
                            callback.hideLoading();
                        }
                    }
            );

        }
    }

    @Override
    protected void initView() {
        setTitle(getStringId("gz_fragment_realname_title"));
        // 已实名认证时调整页面状态
        if (getArguments().getBoolean("REAL_NAME_STATUS", false)) {
            // setCloseVisible(true) is applied only in this already-verified branch; the
            // stored-info path below locks the form without it.
            lockVerifiedForm();
            setCloseVisible(true);
        }
        // 响应提交事件
        submitButton.setOnClickListener(this);
        // 尝试关联历史认证信息
        final JSONObject model =
                SdkPreferenceStore.getInstance().getAccountUserInfo(getActivity().getApplicationContext());
        // Stops when there is no stored account info or either field is JSON null; the submit
        // listener set above stays active either way.
        if (model == null
                || model.isNull("idcard_status")
                || model.isNull("id_card")) {
            return;
        }
        try {
            // Pre-filling happens only for the exact string "3" together with a non-empty id_card.
            // Any other status leaves the fields empty and editable.
            String idcardStatus = model.getString("idcard_status");
            String idCard = model.getString("id_card");
            if (!TextUtils.isEmpty(idcardStatus)
                && idcardStatus.equals("3")
                && !TextUtils.isEmpty(idCard)) {
                // A null id_name is shown as "***", so a locked form never has a blank name field.
                String realName = model.isNull("id_name") ? "***" : model.getString("id_name");
                nameInput.setText(realName);
                idNumberInput.setText(idCard);
                lockVerifiedForm();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables both inputs and the button, then relabels the button. Nothing in this class enables
     * them again, so a locked page stays locked until it is rebuilt.
     */
    private void lockVerifiedForm() {
        nameInput.setEnabled(false);
        idNumberInput.setEnabled(false);
        submitButton.setEnabled(false);
        submitButton.setText(getStringId("gz_fragment_realname_ysmrz"));
    }
}

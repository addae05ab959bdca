/*
 * Inflates the change-password layout by resource name and wires the confirm button to this
 * fragment. On tap it sends the trimmed old, new and confirm values through
 * ApiClient.changePasswordWithOld, showing loading before the request. On success the server's
 * err_msg is shown as the toast and the page pops off the back stack.
 */
package com.melrolor.sdk.api.ui.account;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.network.ApiClient;

import org.json.JSONObject;

/**
 * 用原密码修改密码
 */
public class ChangePasswordFragment extends BaseFormFragment {

    private EditText oldInput;
    private EditText newInput;
    private EditText confirmInput;
    private Button confirmButton;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    protected View createContentView() {
        View root = inflateLayout("gz_fragment_changepwd");
        oldInput = (EditText) root.findViewById(getId("gz_changepwd_et_old"));
        newInput = (EditText) root.findViewById(getId("gz_changepwd_et_new"));
        confirmInput = (EditText) root.findViewById(getId("gz_changepwd_et_sure"));
        confirmButton = (Button) root.findViewById(getId("gz_changepwd_btn_confirm"));
        return root;
    }

    @Override
    protected void initView() {
        setTitle(getStringId("gz_fragment_changepwd_title"));
        setBackVisible(true);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void handleClick(int id) {
        // Any other clicked id, or a detached fragment, is ignored.
        if (callback == null || id != getId("gz_changepwd_btn_confirm")) {
            return;
        }
        String oldPassword = oldInput.getText().toString().trim();
        String newPassword = newInput.getText().toString().trim();
        String confirmPassword = confirmInput.getText().toString().trim();
        // Only emptiness is checked here, and whitespace-only input counts as empty after trim;
        // the three values go to the request unchanged.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            callback.showToast(getString(getStringId("gz_fragment_changepwd_mmbnwk")));
            return;
        }
        callback.showLoading();
        ApiClient.API.changePasswordWithOld(getActivity().getApplicationContext(), true, oldPassword, newPassword,
                confirmPassword, new PageCallback<JSONObject>(callback) {
                    @Override
                    protected JSONObject convert(JSONObject response) {
                        return response;
                    }

                    @Override
                    protected void onSuccess(JSONObject response) {
                        // Guards against a reply arriving after callback has been cleared.
                        if (callback != null) {
                            // err_msg doubles as the success text here.
                            callback.showToast(response.optString("err_msg"));
                            // Popping returns to whichever page pushed this one.
                            getFragmentManager().popBackStack();
                        }
                    }
                });
    }
}

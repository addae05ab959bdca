package com.melrolor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.ShareInfo;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.account.ChangePasswordFragment;
import com.melrolor.sdk.api.ui.account.FragmentCallback;
import com.melrolor.sdk.api.ui.account.LoginFragment;
import com.melrolor.sdk.api.ui.account.MainFragment;
import com.melrolor.sdk.api.ui.account.MessageFragment;
import com.melrolor.sdk.api.ui.account.PageCallback;
import com.melrolor.sdk.api.ui.account.PayFragment;
import com.melrolor.sdk.api.ui.account.RealNameFragment;
import com.melrolor.sdk.api.ui.account.RegisterFragment;
import com.melrolor.sdk.api.ui.account.ResetPasswordFragment;
import com.melrolor.sdk.api.ui.account.SettingsFragment;
import com.melrolor.sdk.api.ui.account.UserLoginCallback;
import com.melrolor.sdk.api.ui.account.WebFragment;
import com.melrolor.sdk.api.ui.adapter.MessageItem;
import com.melrolor.sdk.api.ui.view.ConfirmDialog;
import com.melrolor.sdk.api.ui.view.DialogInfo;
import com.melrolor.sdk.api.ui.view.FloatMenuView;
import com.melrolor.sdk.api.utils.StringUtils;
import com.melrolor.sdk.platform.ThirdPartyManager;
import com.melrolor.sdk.platform.WxAuthCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 的所有页面，由 SHOW_TAG_FRAGMENT 选择：30 个人中心，31 登录，32 支付，33 更新，34 退出，35 实名，
 * 36 网页，37 客服，38 申请权限，39 设置。结果码与请求码（即 tag）相同时游戏才处理结果。
 */
public class GZYXActivity extends Activity implements FragmentCallback {

    private int tag;
    private String sendData;
    private int containerId;
    private ProgressDialog loading;
    private MainFragment mainFragment;
    /** 强制实名：认证完成前不能离开 */
    private boolean realNameForced;
    private boolean realNameVerified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StringUtils.getLayoutId(this, "gz_activity_gzyx"));
        containerId = StringUtils.getViewId(this, "gz_gzyx_main_fl_login");
        tag = getIntent().getIntExtra("SHOW_TAG_FRAGMENT", 0);
        sendData = getIntent().getStringExtra("ACTIVITY_SEND_DATA");
        switch (tag) {
            case 30:
                mainFragment = MainFragment.newInstance();
                show(mainFragment);
                ApiClient.API.loadUserData(getApplicationContext(), true,
                        new MainFragment.MenuResultListener(mainFragment));
                break;
            case 31:
                show(LoginFragment.newInstance());
                break;
            case 32:
                show(PayFragment.newInstance(sendData));
                break;
            case 33:
                showUpdateDialog();
                break;
            case 34:
                showExitDialog();
                break;
            case 35:
                realNameForced = "1".equals(sendData);
                showRealName(true);
                break;
            case 36:
                openWebPage("", sendData);
                break;
            case 37:
                openSupportPage();
                break;
            case 38:
                requestResultPermissions();
                break;
            case 39:
                show(SettingsFragment.newInstance());
                break;
            default:
                finish();
        }
    }

    /** 第一个页面直接显示，之后的页面可以返回 */
    private void show(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(containerId, fragment);
        if (getFragmentManager().findFragmentById(containerId) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (realNameForced && !realNameVerified) {
            showToast("请先完成实名认证");
            return;
        }
        if (tag == 32 && getFragmentManager().getBackStackEntryCount() == 0) {
            onPayResult(-1, sendData);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ThirdPartyManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private void finishWith(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    private void showUpdateDialog() {
        JSONObject version;
        try {
            version = new JSONObject(sendData);
        } catch (JSONException e) {
            finish();
            return;
        }
        final boolean force = version.optInt("force_update") == 1;
        final String url = version.optString("download_url");
        DialogInfo info = new DialogInfo("版本更新", version.optString("content"), force ? null : "以后再说", "立即更新");
        new ConfirmDialog(this, info, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view) {
                startService(new Intent(GZYXActivity.this, DownloadService.class)
                        .putExtra("SERVICE_TYPE", 1).putExtra("download_url", url));
                // 强制更新时留在更新页
                if (!force) {
                    finish();
                }
            }
        }).show();
    }

    private void showExitDialog() {
        DialogInfo info = new DialogInfo("退出游戏", "确定要退出游戏吗？", "退出", "继续游戏");
        new ConfirmDialog(this, info, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(View view) {
                finishWith(34, new Intent().putExtra("ACTIVITY_SEND_DATA", 0));
            }

            @Override
            public void onRightClick(View view) {
                finishWith(34, new Intent().putExtra("ACTIVITY_SEND_DATA", 1));
            }
        }).show();
    }

    /** 账号信息 idcard_status 为 3 表示已实名 */
    private void showRealName(boolean fromLogin) {
        JSONObject info = SdkPreferenceStore.getInstance().getAccountUserInfo(getApplicationContext());
        boolean verified = info != null && "3".equals(info.optString("idcard_status"));
        realNameVerified = verified;
        show(RealNameFragment.newInstance(verified, fromLogin));
    }

    private void openSupportPage() {
        Context context = getApplicationContext();
        String gameId = SdkPreferenceStore.getInstance().getString(context, "game_id");
        ApiClient.API.connectKefu(context, gameId, new PageCallback<JSONObject>(this) {
            @Override
            protected JSONObject convert(JSONObject response) {
                return response;
            }

            @Override
            protected void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (data == null || TextUtils.isEmpty(data.optString("url"))) {
                    showToast("客服暂时无法连接");
                    return;
                }
                openWebPage("客服", data.optString("url"));
            }
        });
    }

    private void requestResultPermissions() {
        String[] permissions = SdkPreferenceStore.getInstance().getResultPermissions(getApplicationContext());
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }
        requestPermissions(permissions, 38);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    @Override
    public void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showLoading() {
        if (loading == null) {
            loading = new ProgressDialog(this);
            loading.setMessage("请稍候...");
            loading.setCancelable(false);
        }
        loading.show();
    }

    @Override
    public void hideLoading() {
        if (loading != null) {
            loading.dismiss();
        }
    }

    @Override
    public void showLoginPage() {
        show(LoginFragment.newInstance());
    }

    @Override
    public void showRegisterPage() {
        show(RegisterFragment.newInstance());
    }

    @Override
    public void showResetPasswordPage() {
        show(ResetPasswordFragment.newInstance());
    }

    @Override
    public void loginWithQq(View view) {
        ThirdPartyManager.getInstance().loginQq(this, new ThirdPartyLogin() {
            @Override
            UserLogin parse(JSONObject json) throws JSONException {
                UserLogin login = new UserLogin();
                login.setSource("QQ");
                login.setOpenid(json.getString("openid"));
                login.setAccessToken(json.getString("access_token"));
                login.setNickname(json.optString("nickname"));
                login.setHeadimgurl(json.optString("figureurl_qq_2"));
                return login;
            }
        });
    }

    /** 没有安装微信时用扫码登录 */
    @Override
    public void loginWithWechat(View view) {
        if (!ThirdPartyManager.getInstance().isWxInstalled(getApplicationContext())) {
            show(WxQrcodeFragment.newInstance());
            return;
        }
        ThirdPartyManager.getInstance().loginWx(getApplicationContext(), new ThirdPartyLogin() {
            @Override
            UserLogin parse(JSONObject json) throws JSONException {
                UserLogin login = new UserLogin();
                login.setSource("WX");
                login.setOpenid(json.getString("openid"));
                login.setUnionid(json.getString("unionid"));
                login.setNickname(json.getString("nickname"));
                login.setSex(json.getString("sex"));
                login.setCountry(json.getString("country"));
                login.setProvince(json.getString("province"));
                login.setHeadimgurl(json.getString("headimgurl"));
                return login;
            }
        });
    }

    /** 结果以提示显示 */
    private class ToastResult extends WxAuthCallback {
        @Override
        public void onSuccess(String result) {
            showToast(result);
        }

        @Override
        public void onFailure(String error) {
            showToast(error);
        }

        @Override
        public void onCancel() {
        }
    }

    /** QQ、微信授权得到的用户信息交给后台登录 */
    private abstract class ThirdPartyLogin extends ToastResult {

        abstract UserLogin parse(JSONObject json) throws JSONException;

        @Override
        public void onSuccess(String result) {
            try {
                UserLogin login = parse(new JSONObject(result));
                showLoading();
                ApiClient.API.thirdPartyLogin(getApplicationContext(), login,
                        new UserLoginCallback(GZYXActivity.this, login));
            } catch (JSONException e) {
                showToast("获取用户信息失败，请重试");
            }
        }
    }

    @Override
    public void onLoginSuccess(Users user) {
        finishWith(31, new Intent().putExtra("ACTIVITY_SEND_DATA", user));
    }

    @Override
    public void switchAccount() {
        finishWith(30, new Intent().putExtra("ACTIVITY_SEND_DATA", 30));
    }

    @Override
    public void openMoreGame() {
        ApiClient.API.getGameList(getApplicationContext(), 1, new PageCallback<JSONObject>(this) {
            @Override
            protected JSONObject convert(JSONObject response) {
                return response;
            }

            @Override
            protected void onSuccess(JSONObject response) {
                final JSONArray games = response.optJSONArray("data");
                if (games == null || games.length() == 0) {
                    showToast("暂无更多游戏");
                    return;
                }
                String[] names = new String[games.length()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = games.optJSONObject(i).optString("name");
                }
                new AlertDialog.Builder(GZYXActivity.this).setTitle("更多游戏")
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JSONObject game = games.optJSONObject(which);
                                openWebPage(game.optString("name"), game.optString("url"));
                            }
                        }).show();
            }
        });
    }

    @Override
    public void shareGame() {
        final Context context = getApplicationContext();
        ApiClient.API.shareContent(context, new ApiListener() {
            @Override
            public void onSuccess(int code, String data) {
                ShareInfo share = SdkPreferenceStore.getInstance().getShareContent(context);
                if (share == null) {
                    showToast("分享内容获取失败");
                    return;
                }
                ThirdPartyManager.getInstance().shareWebpage(context, share.getTitleUrl(), share.getTitle(),
                        share.getText(), null, new ToastResult());
            }

            @Override
            public void onFailure(int code, String msg) {
                showToast("分享内容获取失败");
            }
        });
    }

    /** 有网页地址的菜单打开签名后的网页，其余按动作打开页面 */
    @Override
    public void handleMenuItem(com.melrolor.sdk.api.ui.adapter.MenuItem item) {
        if (!TextUtils.isEmpty(item.getWebUrl())) {
            openWebPage(item.getTitle(), ApiClient.API.buildSignedUrl(getApplicationContext(), item.getWebUrl()));
            return;
        }
        switch (item.getAction()) {
            case 0:
                show(MessageFragment.newInstance());
                break;
            case 1:
                openSupportPage();
                break;
            case 2:
                show(ChangePasswordFragment.newInstance());
                break;
            case 4:
                showRealName(false);
                break;
            case 5:
                show(SettingsFragment.newInstance());
                break;
            default:
                break;
        }
    }

    @Override
    public void openWebPage(String title, String url) {
        show(WebFragment.newInstance(title, url));
    }

    @Override
    public void showMessageDetail(String title, String content) {
        new ConfirmDialog(this, new DialogInfo(title, content, null, "关闭"), new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(View view) {
            }

            @Override
            public void onRightClick(View view) {
            }
        }).show();
    }

    /** 未读消息数显示在个人中心菜单和悬浮球上 */
    @Override
    public void notifyMessagesChanged(ArrayList<MessageItem> items) {
        int unread = 0;
        for (MessageItem item : items) {
            if (item.getReadStatus() == 0) {
                unread++;
            }
        }
        if (mainFragment != null) {
            mainFragment.setMessageCount(unread);
        } else {
            FloatMenuView.messageCount = unread;
        }
    }

    @Override
    public void onRealNameVerified() {
        realNameVerified = true;
    }

    @Override
    public void onPayResult(int code, String data) {
        finishWith(32, new Intent().putExtra("ACTIVITY_SEND_CODE", code).putExtra("ACTIVITY_SEND_DATA", data));
    }
}

/*
 * Bridges the game-facing SDK API onto the base UI manager and reports account, role, payment and
 * exit events to ThirdPartyManager around each call. The constructor resolves the game, channel
 * and sign values once and stores them in the preference store. It reads the packaged channel info
 * first. For the channel only, it then tries manifest meta-data. The constructor arguments are the
 * last fallback. Only after that does it start ad channels, the install report, dynamic init and
 * the update check. Most other methods pass through to the superclass. The login and payment
 * callbacks use the activity field that the superclass supplies.
 */
package com.melrolor.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.apk.channel.reader.ChannelInfo;
import com.apk.channel.reader.ChannelReader;
import com.melrolor.sdk.api.utils.DensityUtils;
import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.api.utils.StringUtils;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkPreferenceStore;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.GzyxUiManager;
import com.melrolor.sdk.api.ui.view.ConfirmDialog;
import com.melrolor.sdk.api.ui.view.DialogInfo;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;
import com.melrolor.sdk.platform.ThirdPartyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现类
 *
 */
public class GZYXSDKImpl extends GzyxUiManager implements GZYXSDKAPI {

	public GZYXSDKImpl(Activity activity, GZYXSDKCallback callback, String gameId, String channelId, String sign) {
		super(activity, callback);
		// With any missing argument the constructor returns right after super, so no ad init,
		// reporting, dynamic init or update check runs.
		if (activity == null || callback == null || StringUtils.isEmpty(gameId) || StringUtils.isEmpty(channelId)
				|| StringUtils.isEmpty(sign)) {
			Log.e("GZYXSDKimpl", "初始化参数有误null");
			return;
		}
		// Resolution runs only while the stored game_id or channel_id is empty, so after a first
		// save the stored values win over later constructor arguments; a stored gzyx_sign alone
		// does not trigger it.
		if (StringUtils.isEmpty(
				SdkPreferenceStore.getInstance().getString(activity.getApplicationContext(), "game_id"))
				|| StringUtils.isEmpty(SdkPreferenceStore.getInstance().getString(activity.getApplicationContext(),
						"channel_id"))) {
			String numGameID = null;
			String channel = null;
			String signKey = null;
			try {
				// Any exception while reading the channel info is caught, leaving all three values
				// null so the fallbacks below supply them.
				ChannelInfo info = ChannelReader.read(activity.getApplicationContext());
				if (info != null) {
					Map<String, String> params = info.getParams();
					numGameID = params.get("game_id_value");
					channel = params.get("channel_id_value");
					signKey =  params.get("sign_key_value");
					String adSdkSetting = params.get("ad_sdk_setting");
					if (!StringUtils.isEmpty(adSdkSetting)) {
						// Ad settings are written only when present, so a value stored earlier is
						// not cleared by a package without one.
						SdkPreferenceStore.getInstance().saveString(activity.getApplicationContext(), "ad_sdk_setting",
								adSdkSetting);
					}
					String urlId = params.get("ad_url_id");
					if (!StringUtils.isEmpty(urlId)) {
						SdkPreferenceStore.getInstance().saveString(activity.getApplicationContext(), "ad_url_id",
								urlId);
					}
					Log.d("gzyx_sdk", "游戏=" + numGameID + "渠道=" + channel + "==AD==" + adSdkSetting);
					// the sign key is kept out of the log
					Map<String, String> loggedParams = new HashMap<>(params);
					loggedParams.remove("sign_key_value");
					Logger.log("安装包打包配置参数" + loggedParams.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Example: the channel info has no game id and an empty channel, and the meta-data is
			// empty; then numGameID becomes gameId, channel becomes channelId, and the
			// default-channel line is logged.
			if (TextUtils.isEmpty(numGameID))
				numGameID = gameId;
			if (TextUtils.isEmpty(channel)) {
				channel = DensityUtils.readMetaData(activity.getApplicationContext(), "channel_id_value");
				if (TextUtils.isEmpty(channel)) {
					channel = channelId;
					Log.d("gzyx_sdk", "使用了默认渠道" + numGameID + "cc=" + channelId);
				}
			}
			if (TextUtils.isEmpty(signKey)) {
				signKey = sign;
			}
			// All three values are saved together, even when only one of the two stored keys was
			// missing.
			SdkPreferenceStore.getInstance().saveString(activity.getApplicationContext(), "game_id", numGameID);
			SdkPreferenceStore.getInstance().saveString(activity.getApplicationContext(), "channel_id", channel);
			SdkPreferenceStore.getInstance().saveString(activity.getApplicationContext(), "gzyx_sign", signKey);
		}
		//初始化所有广告渠道
		ThirdPartyManager.getInstance().initAdChannels(activity.getApplicationContext());
		// Here the Application is passed, while onResume passes the Activity itself.
		ThirdPartyManager.getInstance().onActivityResume(activity.getApplication());
		ThirdPartyManager.getInstance().reportAppLaunch();
		// 安装上报只发一次：发送前记为 "1"，成功后记为 "0"
		ApiClient.API.reportInstall(activity.getApplicationContext(), new ApiCallback<JSONObject>() {
			@Override
			protected JSONObject convert(JSONObject response) {
				return response;
			}

			@Override
			protected void onSuccess(JSONObject response) {
				// Only a success writes the flag; the error, failure and finish callbacks do
				// nothing.
				SdkPreferenceStore.getInstance().saveString(activity.getApplicationContext(), "userInstall", "0");
			}

			@Override
			protected void onError(JSONObject response) {
			}

			@Override
			protected void onFailure(String error) {
			}

			@Override
			protected void onFinish() {
			}
		});

		// Passes true here, while login passes false for the same call.
		ApiClient.API.loadDynamicInit(activity.getApplicationContext(), true, new ApiListener() {

			@Override
			public void onSuccess(int code, String msg) {
				// For a user flagged for log upload, debug logging is enabled and DownloadService
				// is started with SERVICE_TYPE 2; otherwise only the upload flag is cleared.
				if(SdkPreferenceStore.getInstance().isUpdateLogUser(activity.getApplicationContext())){
					Logger.debugMode= true;
					Logger.updateLogUser = true;
					Intent intent = new Intent(activity, DownloadService.class);
					intent.putExtra("SERVICE_TYPE", 2);
					activity.startService(intent);
				} else {
					Logger.updateLogUser = false;
				}
			}

			@Override
			public void onFailure(int code, String errorMsg) {

			}
		});
		// checkUpdate runs as soon as both requests are sent, without waiting for either callback.
		checkUpdate();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRestart(Activity activity) {
		super.onRestart(activity);
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		// The base resume runs first, then the resume is forwarded to the third-party SDKs.
		ThirdPartyManager.getInstance().onActivityResume(activity);
	}

	@Override
	public void onPause(Activity activity) {
		super.onPause(activity);
		ThirdPartyManager.getInstance().onActivityPause(activity);
	}

	@Override
	public void onStop(Activity activity) {
		super.onStop(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		super.onDestroy(activity);
	}

	@Override
	public void login(final Activity activity) {
		// The base login runs only after dynamic init succeeds; on failure a dialog offers a
		// support page on the left button and a retry on the right.
		ApiClient.API.loadDynamicInit(activity.getApplicationContext(), false, new ApiListener() {

			@Override
			public void onSuccess(int code, String msg) {
				GZYXSDKImpl.super.login(activity);
			}

			@Override
			public void onFailure(int code, final String errorMsg) {
				DialogInfo info = new DialogInfo("温馨提示",
						"请检查您的网络连接是否正常后再点击重试，如果还有问题，请联系客服。",
						"客服", "重试");
				ConfirmDialog dialog = new ConfirmDialog(activity, info, new ConfirmDialog.ConfirmListener() {
					@Override
					public void onLeftClick(View v) {
						openSupportPage();
					}

					@Override
					public void onRightClick(View v) {
						// A retry runs the whole login again, dynamic init included, so each new
						// failure shows another dialog.
						login(activity);
					}
				});
				dialog.show();
			}
		});

	}

	@Override
	public void switchAccount() {
		super.switchAccount();
	}

	@Override
	public Users getUserInfo(Context context) {
		return super.getUserInfo(context);
	}

	@Override
	public void pay(Activity activity, JSONObject jsonOrder) {
		super.pay(activity, jsonOrder);
	}

	@Override
	public void submitData(Context context, JSONObject jsonData) {
		try {
			// optString returns an empty string when the key is missing, so equals cannot throw;
			// only role_upgrade events go to ThirdPartyManager.
			String type = jsonData.optString("req_type");
			if (type.equals("role_upgrade")) {
				// If user_id, role_level or role_id is missing, getString throws; the exception is
				// caught and the base submitData still runs.
				ThirdPartyManager.getInstance().onRegister(context, jsonData.getString("user_id"), "account", true,
						jsonData.getString("role_level"), jsonData.getString("role_id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.submitData(context, jsonData);
	}

	@Override
	public void createRole(Context context, JSONObject jsonData) {
		try {
			// A missing user_id or role_id skips only the third-party event; the base createRole
			// still runs.
			ThirdPartyManager.getInstance().onCreateRole(context, jsonData.getString("user_id"),
					jsonData.getString("role_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.createRole(context, jsonData);
	}

	@Override
	public void roleRename(Context context, JSONObject jsonData) {
		super.roleRename(context, jsonData);
	}

	@Override
	public void exitGame(Activity activity) {
		super.exitGame(activity);
	}

	@Override
	protected void notifyExitGame(int type) {
		// Only type 0 reports the app exit; every type is passed to the base.
		if (type == 0) {
			ThirdPartyManager.getInstance().reportAppExit();
		}
		super.notifyExitGame(type);
	}

	@Override
	protected void onLoginSuccess(int code, Users user) {
		super.onLoginSuccess(code, user);
		// New registrations are reported with the login source mapped, so WX becomes weixin, QQ
		// becomes qq, and anything else becomes account; returning users are always reported as
		// account with false.
		if (user.is_register()) {
			if (user.getSource() != null && user.getSource().equals("WX"))
				ThirdPartyManager.getInstance().onAccountEvent(activity, user.getUser_id(), "weixin", true);
			else if (user.getSource() != null && user.getSource().equals("QQ"))
				ThirdPartyManager.getInstance().onAccountEvent(activity, user.getUser_id(), "qq", true);
			else
				ThirdPartyManager.getInstance().onAccountEvent(activity, user.getUser_id(), "account", true);

		} else {
			ThirdPartyManager.getInstance().onAccountEvent(activity, user.getUser_id(), "account", false);
		}
	}

	@Override
	protected void onPayResult(int type, String data) {
		super.onPayResult(type, data);
		try {
			// If total_fee is missing or the data is not JSON, the exception skips every branch
			// and no pay event is sent.
			int total = new JSONObject(data).getInt("total_fee");
			if (type == 1) { // 微信支付
				ThirdPartyManager.getInstance().onPay(activity, "微信", true, total, data);
			} else if (type == 2) { // 支付宝支付
				ThirdPartyManager.getInstance().onPay(activity, "支付宝", true, total, data);
			} else if(type == -1) {
				//app内置支付
				ThirdPartyManager.getInstance().onPay(activity, "app支付", false, total, data);
			}else { // H5 支付
				// Any type other than 1, 2 or -1 lands here; for example, type 3 is reported as H5
				// with success true.
				ThirdPartyManager.getInstance().onPay(activity, "H5支付", true, total, data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onOrderQueryResult(int success, String data) {
		super.onOrderQueryResult(success, data);
		// Every result except -1 is reported as an H5 payment, and only while the activity is not
		// null.
		if (success != -1) {
			try {
				if (activity != null) {
					int total = new JSONObject(data).getInt("total_fee");
					ThirdPartyManager.getInstance().onPay(activity, "H5支付", true, total, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setResultPermissions(Context context, String[] result) {
		super.setResultPermissions(context, result);
	}
}

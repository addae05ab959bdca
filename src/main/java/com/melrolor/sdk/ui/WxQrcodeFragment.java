/*
 * Runs WeChat QR-code login inside the account UI and turns a scan into an SDK login. initView
 * hides the QR views and calls requestQrcode, which fetches a ticket and starts WeChat auth with
 * this fragment as its OAuthListener. When the image arrives, onAuthGotQrcode decodes it and shows
 * the views. onAuthFinish exchanges the auth code for the WeChat user JSON, builds a UserLogin
 * from it and passes it to thirdPartyLogin. Non-OK auth results, JSON errors and login failures
 * all loop back to requestQrcode for a fresh code. onDestroyView stops the auth.
 */
package com.melrolor.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.utils.Logger;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.ui.account.BaseFragment;
import com.melrolor.sdk.api.ui.account.UserLoginCallback;
import com.melrolor.sdk.platform.ThirdPartyManager;
import com.melrolor.sdk.platform.WxAuthCallback;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信扫码登录
 *
 */
public class WxQrcodeFragment extends BaseFragment implements OAuthListener {

	private ImageView qrImage;

	/**
	 * The container and tip start hidden in initView and become visible only once a QR image has
	 * arrived.
	 */
	private View qrContainer;

	private TextView tipText;

	public static WxQrcodeFragment newInstance() {
		return new WxQrcodeFragment();
	}

	@Override
	protected View inflateView() {
		View view = inflateLayout("gz_fragment_wx_qrcode");
		qrContainer = view.findViewById(getId("gz_wx_qrcode_cv"));
		qrImage = (ImageView) view.findViewById(getId("gz_wx_qrcode_iv"));
		tipText = (TextView) view.findViewById(getId("gz_wx_qrcode_tv"));
		return view;
	}

	@Override
	protected void initView() {
		setTitle(getStringId("gz_fragment_wxqrcode_title"));
		qrContainer.setVisibility(View.GONE);
		tipText.setVisibility(View.GONE);
		requestQrcode();
	}

	/**
	 * Does nothing once detached. The ticket returned in msg starts the auth, which calls back
	 * into this fragment, unless its view is gone by then. A ticket failure is shown once and not retried.
	 */
	private void requestQrcode() {
		if (getActivity() == null) {
			return;
		}
		// The loading indicator shown here is hidden by onAuthGotQrcode or by a ticket failure.
		callback.showLoading();
		ThirdPartyManager.getInstance().fetchJsapiTicket(getActivity().getApplicationContext(), new ApiListener() {

			@Override
			public void onSuccess(int code, String msg) {
				if (getView() == null) {
					return;
				}
				ThirdPartyManager.getInstance().startWxAuth(msg, WxQrcodeFragment.this);
			}

			@Override
			public void onFailure(int code, String errorMsg) {
				if (callback == null) {
					return;
				}
				callback.hideLoading();
				callback.showToast(errorMsg);
			}
		});
	}

	@Override
	protected void onLoadFailed(int type) {

	}

	@Override
	public void onDestroyView() {
		// Stops the auth started in requestQrcode before the base tears down the view.
		ThirdPartyManager.getInstance().stopWxAuth();
		super.onDestroyView();
	}

	@Override
	public void onAuthGotQrcode(String s, byte[] bytes) {
		Logger.log("onAuthGotQrcode--");
		callback.hideLoading();
		// decodeByteArray returns null for bytes it cannot decode, in which case the image view is
		// left without a bitmap.
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		qrImage.setImageBitmap(bmp);
		qrContainer.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onQrcodeScanned() {
		Logger.log("onQrcodeScanned--");
	}

	@Override
	public void onAuthFinish(OAuthErrCode oAuthErrCode, String code) {
		Logger.log("onAuthFinish--" + code + "|");
		// Any result other than OK makes the fragment request a new ticket and QR code.
		if (oAuthErrCode == OAuthErrCode.WechatAuth_Err_OK) {
			if(callback==null){
				return;
			}
			callback.showLoading();
			ThirdPartyManager.getInstance().loginWxWithCode(code, new WxAuthCallback() {
				@Override
				public void onSuccess(String s) {
					Logger.log("微信扫码登录成功" + s);
					try {
						// A null response or a detached fragment ends the callback without
						// starting the SDK login.
						if (s == null||getActivity()==null) {
							Logger.log("kong-----"+getActivity());
							return;
						}
						JSONObject json = new JSONObject(s);
						UserLogin login = new UserLogin();
						// getString throws if any of these fields is absent, which hides the
						// loading indicator and restarts with a new QR code.
						login.setOpenid(json.getString("openid"));
						login.setUnionid(json.getString("unionid"));
						login.setNickname(json.getString("nickname"));
						login.setSex(json.getString("sex"));
						login.setCountry(json.getString("country"));
						login.setProvince(json.getString("province"));
						login.setHeadimgurl(json.getString("headimgurl"));
						// Matches the "WX" source checked in GZYXSDKImpl.onLoginSuccess to report
						// the account as weixin.
						login.setSource("WX");
						ApiClient.API.thirdPartyLogin(getActivity().getApplicationContext(), login, new UserLoginCallback(callback, login));
					} catch (JSONException e) {
						e.printStackTrace();
						callback.hideLoading();
						requestQrcode();
					}
				}

				@Override
				public void onFailure(String error) {
					callback.hideLoading();
					Logger.log("微信扫码登录失败" + error);
					if (!TextUtils.isEmpty(error)) {
						callback.showToast(error);
					}
					// A new QR code is requested after every login failure, whether or not a toast
					// was shown.
					requestQrcode();
				}

				@Override
				public void onCancel() {

				}
			});
		} else {
			requestQrcode();
		}
	}
}

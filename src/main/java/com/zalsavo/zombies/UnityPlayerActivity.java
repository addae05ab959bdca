/*
 * Hosts the Unity player as the app's activity and connects it to the GZYXSDK login and payment
 * API and to JPush. onCreate builds the Unity view, stores a static instance for GetInstance,
 * fills payData with the game credentials, creates the SDK and then starts JPush. The game calls
 * the public methods to log in, report role data and pay. The GZYXSDKCallback methods send results
 * back to the game through CallToGame. Lifecycle and input events are forwarded to the Unity
 * player, and most lifecycle events also go to the SDK.
 */
package com.zalsavo.zombies;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.openapi.newly.GZYXSDK;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity implements GZYXSDKCallback
{
	protected UnityPlayer mUnityPlayer;
	/**
	 * Set in onCreate and never cleared. Before the first onCreate, GetInstance returns null and
	 * JudgeNet throws.
	 */
	private static UnityPlayerActivity mInstance=null;
    private static final String TAG = "UnityPlayerActivity";
    /**
     * Shared credential map. InitPay supplies game_id, channel_id and game_secret. Only a verified
     * loginNotify adds user_id, so requests built before login read null for it.
     */
    private Map<String, String> payData;
	/**
	 * Hook for subclasses to rewrite the Unity command line kept in the intent's "unity" extra.
	 * This version returns it unchanged.
	 */
	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return cmdLine;
	}

	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// A window feature must be requested before any content is added, which means before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The rewritten command line goes back into the same intent before the UnityPlayer is
		// created.
		String cmdLine=updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		getIntent().putExtra("unity", cmdLine);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		mInstance=this;
		// InitPay must run before anything uses mGzyxsdkapi or payData. Every lifecycle override
		// below dereferences mGzyxsdkapi.
		InitPay();
		InitJiGuang();
	}

	public static UnityPlayerActivity GetInstance()
	{
		return mInstance;
	}

	/**
	 * intVibrateTime is the duration in milliseconds passed to Vibrator.vibrate.
	 */
	public void Vibrate(int intVibrateTime) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(intVibrateTime);
	}

	private GZYXSDKAPI mGzyxsdkapi;
	void InitJiGuang()
	{
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
	}

	void InitPay()
	{
		payData=new HashMap<String, String>();
		payData.put("game_id", "YOUR_GAME_ID");
		payData.put("channel_id", "YOUR_CHANNEL_ID");
		payData.put("game_secret", "YOUR_GAME_SECRET");
		// The SDK is created with this activity as both context and callback. Login, payment, exit
		// and account-switch results therefore arrive in the GZYXSDKCallback methods below.
		mGzyxsdkapi = GZYXSDK.createGZYSDK(this,this,payData.get("game_id"),payData.get("channel_id"),payData.get("game_secret"));
		mGzyxsdkapi.onCreate(this);
	}

	public String GetVersionId()
	{
		// Returns this package's versionName, or null if the package lookup throws.
		String versionName = null;
		try {
			versionName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public String GetRegId()
	{
		return JPushInterface.getRegistrationID(this);
	}

	public boolean JudgeNet()
	{
		// Returns true only when an active network exists and reports itself available. No active
		// network gives false.
		ConnectivityManager manager = (ConnectivityManager) mInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if(networkinfo!=null)
		{
			return networkinfo.isAvailable();
		}
		return false;
	}

	public void LoginGuoZi()
	{
		// Passes the READ_PHONE_STATE permission to the SDK before starting its login flow. The
		// result comes back through loginNotify.
		String[] permis = new String[]{android.Manifest.permission.READ_PHONE_STATE};
		mGzyxsdkapi.setResultPermissions(this,permis);
		mGzyxsdkapi.login(this);
	}

	public void CreateRole(String role_id, String role_name, String op_ip, String game_server
			, String attach, String op_time, String nonce_str){
		try
		{
			JSONObject jO = new JSONObject();
			jO.put("role_id", role_id);
			jO.put("user_id", payData.get("user_id"));
			jO.put("role_name", role_name);
			jO.put("op_ip", op_ip);
			jO.put("cur_channel", payData.get("channel_id"));
			jO.put("game_server", game_server);
			jO.put("attach", attach);
			jO.put("op_time", op_time);
			jO.put("game_id",payData.get("game_id"));
			jO.put("nonce_str",nonce_str);
			// GetRoleSign signs the same ten values put into this body, in alphabetical key order.
			jO.put("sign", GuoZiHelper.GetRoleSign(payData,role_id, role_name, op_ip, game_server, attach, op_time, nonce_str));
			mGzyxsdkapi.createRole(getApplicationContext(),jO);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reports entering the game through submitData. The req_type value tells this report apart
	 * from SubmitBuyGoods (buy_goods) and SubmitRoleUp (role_upgrade), which use the same call.
	 */
	public void SubmitData(String is_new, String role_id, String role_level
							, String role_name, String server_id, String power
							, String login_time, String member_level, String currency
							, String bind_currency, String point, String role_create_time
							, String last_upgrade_time){
		try
		{
			JSONObject jO = new JSONObject();
			jO.put("game_id", payData.get("game_id"));
			jO.put("user_id", payData.get("user_id"));
			jO.put("is_new", is_new);
			jO.put("role_id", role_id);
			jO.put("role_level", role_level);
			jO.put("role_name", role_name);
			jO.put("server_id", server_id);
			jO.put("power", power);
			jO.put("login_time", login_time);
			jO.put("member_level", member_level);
			jO.put("currency", currency);
			jO.put("bind_currency", bind_currency);
			jO.put("point", point);
			jO.put("role_create_time", role_create_time);
			jO.put("last_upgrade_time", last_upgrade_time);
			jO.put("req_type", "enter_game_data");
			mGzyxsdkapi.submitData(getApplicationContext(),jO);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void BuyGoods(String trade_id, String role_id, String total_fee, String role_level
							, String game_server, String body, String attach
							, String notify_url, String nonce_str){
		try
		{
			JSONObject jO = new JSONObject();
			jO.put("user_id", payData.get("user_id"));
			jO.put("trade_id", trade_id);
			jO.put("role_id", role_id);
			jO.put("total_fee", total_fee);
			jO.put("role_level", role_level);
			jO.put("game_server", game_server);
			jO.put("body", body);
			jO.put("attach", attach);
			jO.put("notify_url", notify_url);
			jO.put("nonce_str", nonce_str);
			jO.put("game_id",payData.get("game_id"));
			jO.put("sign", GuoZiHelper.GetBuyGoodsSign(payData,trade_id, role_id, total_fee, role_level, game_server, body, attach,
					notify_url, nonce_str));
			// Payment is started with this activity as context, while the submit calls pass the
			// application context. The outcome arrives in payNotify.
			mGzyxsdkapi.pay(this, jO);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void SubmitBuyGoods(String role_id, String role_name, String server_id
			, String cost_currency, String cost_bind_currency, String currency_remain
			, String bind_currency_remain, String goods_num, String goods_name
			, String goods_desc){
		try
		{
			JSONObject jO = new JSONObject();
			jO.put("game_id", payData.get("game_id"));
			jO.put("user_id", payData.get("user_id"));
			jO.put("role_id", role_id);
			jO.put("role_name", role_name);
			jO.put("server_id", server_id);
			jO.put("cost_currency", cost_currency);
			jO.put("cost_bind_currency", cost_bind_currency);
			jO.put("currency_remain", currency_remain);
			jO.put("bind_currency_remain", bind_currency_remain);
			jO.put("goods_num", goods_num);
			jO.put("goods_name", goods_name);
			jO.put("goods_desc", goods_desc);
			jO.put("req_type", "buy_goods");
			mGzyxsdkapi.submitData(getApplicationContext(), jO);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void SubmitRoleUp(String role_id, String role_name, String role_level, String server_id
			, String member_level, String currency, String bind_currency, String point
			, String role_create_time, String last_upgrade_time){
		try
		{
			JSONObject jO = new JSONObject();
			jO.put("game_id", payData.get("game_id"));
			jO.put("user_id", payData.get("user_id"));
			jO.put("role_id", role_id);
			jO.put("role_name", role_name);
			jO.put("role_level", role_level);
			jO.put("server_id", server_id);
			jO.put("member_level", member_level);
			jO.put("currency", currency);
			jO.put("bind_currency", bind_currency);
			jO.put("point", point);
			jO.put("role_create_time", role_create_time);
			jO.put("last_upgrade_time", last_upgrade_time);
			jO.put("req_type", "role_upgrade");
			mGzyxsdkapi.submitData(getApplicationContext(), jO);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is also forwarded to the SDK, whatever the request code.
		mGzyxsdkapi.onActivityResult(requestCode, resultCode, data);
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		// ExitGame is sent while the Unity player still exists, before destroy() tears it down.
		CallToGame.ExitGame();
		mUnityPlayer.destroy();
		super.onDestroy();
		mGzyxsdkapi.onDestroy(this);
	}

	// Pause Unity
	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
		mGzyxsdkapi.onPause(this);
	}

	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
		mGzyxsdkapi.onResume(this);
	}

	@Override protected void onStart()
	{
		super.onStart();
		mUnityPlayer.start();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mUnityPlayer.stop();
		mGzyxsdkapi.onStop(this);
	}

	protected void onNewIntent(Intent intent)
	{
		// Replacing the stored intent makes getIntent return the newest launch intent. Nothing
		// else here reacts to it.
		setIntent(intent);
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so Back never closes the activity directly. The press is handed to
		// the SDK, and the app closes only when exitGame receives 0.
		mGzyxsdkapi.exitGame(this);
	}

    private void showToast(String msg){
        Toast.makeText(UnityPlayerActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();;
    }

	// 登录回调：校验签名后把用户ID通知游戏
	@Override
	public void loginNotify(int i, Users user) {
		if(0 == i){
			// The expected sign is the uppercase MD5 of user_id|verifytime|game_secret. EncryptStr
			// emits uppercase hex, so the received sign is uppercased before comparing, and a
			// lowercase sign still matches.
			String strMD5 = GuoZiHelper.GetMD5(user.getUser_id() + '|' + user.getVerifytime() + '|' + payData.get("game_secret"));
			if(strMD5.equals(user.getVerifysign().toUpperCase()))
			{
				// Storing user_id here lets later CreateRole, SubmitData and BuyGoods calls
				// include and sign the user.
				payData.put("user_id", user.getUser_id());
				CallToGame.GuoZiUserId(user.getUser_id());
				showToast("登录成功");
			}
			else
			{
				showToast("登录信息校验失败");
			}
		}
	}

	// 支付回调
	@Override
	public void payNotify(int i, String data) {
		// Codes 0, 1 and 2 all reach the game as success with the raw data string. Code -1 only
		// shows a failure toast, and any other code is ignored.
		if (0 == i || 1 == i) {
			showToast("支付成功");
			CallToGame.GuoZiPayBack(data);
		} else if (2 == i) {
			showToast("支付成功");
			CallToGame.GuoZiPayBack(data);
		} else if (-1 == i) {
			showToast("支付失败" + data);
		}
	}

	// 退出回调：0 退出，其他继续游戏
	@Override
	public void exitGame(int i) {
		// Code 0 finishes the activity and then ends the process with System.exit(0). Any other
		// code keeps the game running.
		if ( 0 == i){
			showToast("退出游戏");
			finish();
			System.exit(0);
		} else {
			showToast("继续游戏");
		}
	}

	/**
	 * 切换账号回调
	 * @param i
	 *i: 0 切换账号成功,其他切换失败,继续游戏
	 */
	@Override
	public void switchAccountNotify(int i) {
		if (0 == i){
			// The switch notice is posted to the main looper, so it runs on the UI thread
			// whichever thread delivered the callback.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run(){
					CallToGame.GuoZiSwitch();
				}
			});
		}
		else {
			showToast("切换账号失败");
		}
	}

	/**
	 * Results of submitData and createRole are ignored.
	 */
	@Override
	public void submitDataNotify(int i, String s) {
	}

	@Override
	public void createRoleNotify(int i, String s) {

	}

	//========================== Android Overrides ================================

	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the critical running level reaches the Unity player. Lighter trim levels go to
		// super only.
		if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
			mUnityPlayer.lowMemory();
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events go straight to Unity. Other events take the normal dispatch path,
		// which can end in onKeyDown or onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Key and motion events are injected into the Unity player, and its return value is used as
	 * the handled flag.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event)        { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }
}

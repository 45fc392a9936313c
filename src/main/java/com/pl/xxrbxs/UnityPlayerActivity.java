/*
 * Hosts the Unity player inside a frame layout and forwards lifecycle, memory, configuration,
 * focus, key and touch events to it. A single Mimo interstitial worker, created on the UI thread
 * by initAd, reports clicks to the Unity object AndroidAdManager as AdSuccess, and reports
 * dismissals or failures as AdFailed. RequestWebData fetches a JSON reply on a background thread
 * and sets the relive and coin flags, which ShowRelive and ShowCoinAd return as the text "true" or
 * "false". CurrentControlID stores the position ID that ShowInterstitialAd checks before it loads
 * or shows anything.
 */
package com.pl.xxrbxs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.pl.xxrbxs.mi.R;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.ad.common.pojo.AdType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity {

	protected UnityPlayer mUnityPlayer;
	/**
	 * Written on the UI thread by initAd and read on whatever thread calls ShowInterstitialAd,
	 * hence volatile; it stays null until creation succeeds.
	 */
	private volatile IAdWorker mInAd = null;

	// 广告
	private volatile boolean mBCoinAd = false;
	/**
	 * Like mBCoinAd, it starts false, is cleared by RequestWebData's network thread on a non-200
	 * reply and is set by its UI-thread parser, hence volatile.
	 */
	private volatile boolean mBReliveAd = false;
	/**
	 * Set to this in onCreate before initAd runs; initAd and RequestWebData dereference it, so
	 * neither may be called earlier.
	 */
	private UnityPlayerActivity instance = null;
	/**
	 * Holds the ID last passed to CurrentControlID; while it is still empty, ShowInterstitialAd
	 * returns at once.
	 */
	private String AdID = "";

	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(R.layout.activity_native_templet_normal);

		// The Unity view is placed in the layout's u3dlayer container rather than used as the
		// content view, then given focus so that key events reach it.
		FrameLayout layout = findViewById(R.id.u3dlayer);
		layout.addView(mUnityPlayer);

		mUnityPlayer.requestFocus();

		// talkingdata init
		instance = UnityPlayerActivity.this;
		TDGAAccount td = TDGAAccount.setAccount(TalkingDataGA.getDeviceId(this));
		td.setAccountType(TDGAAccount.AccountType.ANONYMOUS);

		// 广告初始化
		initAd();


	}

	/**
	 * Posts creation of the worker to the UI thread. Called on the UI thread, as onCreate does,
	 * Activity.runOnUiThread runs it at once, so the returned check sees the result. From another
	 * thread the creation is only queued and the check may still read null, which is why
	 * ShowInterstitialAd waits on a latch.
	 */
	private boolean initAd() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mInAd = AdWorkerFactory.getAdWorker(instance,
							(ViewGroup) instance.getWindow().getDecorView(), new MimoAdListener() {

								@Override
								public void onAdPresent() {
								}

								@Override
								public void onAdClick() {
									// A click counts as success for the game; dismissal and load
									// failure both become AdFailed.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AdSuccess();
										}
									});
								}

								@Override
								public void onAdDismissed() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AdFailed();
										}
									});
								}

								@Override
								public void onAdFailed(String s) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AdFailed();
										}
									});
								}

								@Override
								public void onAdLoaded(int i) {
									// ShowInterstitialAd starts loading, and the ad is shown here
									// once it arrives if the worker reports ready; exceptions are
									// only printed.
									try {
										if(mInAd.isReady())
											mInAd.show();
									}
									catch (Exception e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onStimulateSuccess() {

								}
							},
							AdType.AD_INTERSTITIAL);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return mInAd != null;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replaces the stored intent so that later getIntent calls return the newest one.
		setIntent(intent);
	}

	@Override protected void onDestroy ()
	{
		mUnityPlayer.quit();
		super.onDestroy();
	}

	// Pause Unity
	@Override protected void onPause()
	{	
		super.onPause();
		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only this most severe running level reaches Unity as low memory; other levels are
		// ignored.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			mUnityPlayer.lowMemory();
		}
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
		// ACTION_MULTIPLE events go straight to Unity; other keys take normal dispatch, where
		// unhandled ones end in onKeyDown or onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	public void ShowToast(String strMsg)
	{
		Toast.makeText(this,strMsg, Toast.LENGTH_SHORT).show();
	}

	public void onExit()
	{
		// Only the positive button finishes the activity, and onDestroy then quits Unity; the
		// negative button just closes the dialog.
		AlertDialog.Builder exitBuilder = new AlertDialog.Builder(this);
		exitBuilder.setIcon(R.drawable.app_icon);
		exitBuilder.setTitle("退出游戏");
		exitBuilder.setMessage("您是否要退出游戏?");
		exitBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		exitBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		exitBuilder.show();
	}

	// 是否显示复活广告
	public String ShowRelive()
	{
		// Reflects the last reply that set the flag, and is false before any reply has set it.
		if(mBReliveAd)
			return "true";

		return "false";
	}

	// 是否显示金币广告
	public String ShowCoinAd()
	{
		if(mBCoinAd)
			return "true";

		return "false";
	}

	// 广告成功
	public void AdSuccess()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage("AndroidAdManager", "AdSuccess", "");
			}
		});

	}

	// 广告失败
	public void AdFailed()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage("AndroidAdManager", "AdFailed", "");
			}
		});

	}

	public void ShowInterstitialAd() throws Exception
	{
		// Only IDs "55", "56" and "57" can show an ad; any other ID, including the empty default,
		// returns without sending AdFailed.
		if(!AdID.equals("55") && !AdID.equals("56") && !AdID.equals("57"))
			return;

		// 只显示金币广告
		if(!mBCoinAd && AdID.equals("59")) {
			return;
		}

		if(mInAd == null)
		{
			initAd();
			// Wait until the UI thread has run the creation that initAd posted.
			final CountDownLatch created = new CountDownLatch(1);
			// This runnable is queued behind initAd's creation runnable, so creation has finished
			// when it counts down. On the UI thread both run inline and await returns at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					created.countDown();
				}
			});
			created.await();
			// Creation threw inside initAd, so the game gets AdFailed rather than no reply.
			if(mInAd == null) {
				AdFailed();
				return;
			}

			if(!mInAd.isReady())
				mInAd.load(Constants.INTERSTITIAL_POS_ID);
			else
				mInAd.show();
			return;
		}

		// A ready ad is shown now; otherwise load is requested, onAdLoaded shows the ad when it
		// arrives, and onAdFailed reports a failure.
		if(!mInAd.isReady())
			mInAd.load(Constants.INTERSTITIAL_POS_ID);
		else
			mInAd.show();

	}

	// 当前广告位置
	public void CurrentControlID(String id)
	{
		// Must be called before ShowInterstitialAd, which filters on this value.
		AdID = id;
	}
	
	// 渠道名称
	public String Channel()
	{
		return "小米";
	}

	public String ShowBannerAd()
	{
		return "true0";
	}

	public void TDEvent(String id, String label)
	{
		// Sends one TalkingData event named TDEvent whose single parameter maps id to label, e.g.
		// TDEvent("level", "3") records {level=3}.
		Map<String, Object> eventMessage = new HashMap<String, Object>();
		eventMessage.put(id, label);
		TalkingDataGA.onEvent("TDEvent", eventMessage);
	}

	// 向服务器请求是否弹广告
	public void RequestWebData(final String purl)
	{
		// Network I/O runs on a new thread so the UI thread never blocks; parsing and flag updates
		// are posted back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(purl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");

					// HTTPS connections get the default SSLContext's socket factory; getDefault
					// may throw NoSuchAlgorithmException, which is caught below.
					if(connection instanceof  HttpsURLConnection)
					{
						SSLContext sslContext = SSLContext.getDefault();
						if(sslContext != null)
						{
							SSLSocketFactory ssf = sslContext.getSocketFactory();
							((HttpsURLConnection)connection).setSSLSocketFactory(ssf);
						}
					}


					// Connect and read each time out after 8 s (8 * 1000 ms). A timeout raises an
					// IOException, which leaves both flags unchanged.
					connection.setConnectTimeout(8 * 1000);
					connection.setReadTimeout(8 * 1000);

					int responseCode = connection.getResponseCode();
					// Any status other than HTTP_OK (200) turns both ad flags off.
					if (responseCode != HttpURLConnection.HTTP_OK)
					{

						mBCoinAd = false;
						mBReliveAd = false;

						return;
					}

					InputStream inputStream = connection.getInputStream();
					InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");
					BufferedReader bufReader = new BufferedReader(reader);
					StringBuffer buffer = new StringBuffer();
					String line = null;

					// Lines are joined without their line breaks, which JSON parsing tolerates.
					while ((line = bufReader.readLine()) != null)
					{
						buffer.append(line);

					}
					final String result = buffer.toString();
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							try {
								JSONObject json = new JSONObject(result);
								// result, msg and cname must be present, or getInt/getString
								// throws before any flag changes. The json field is a string
								// holding an array of arrays and is parsed a second time.
								final int returnresult = json.getInt("result");
								final String msg = json.getString("msg");
								final String cname = json.getString("cname");
								final String str = json.getString("json");
								JSONArray array = new JSONArray(str);
								// Each inner array overwrites the flags, so the last row long
								// enough wins. Example: [["a","b","true","no"]] sets mBReliveAd
								// true and mBCoinAd false, while a three-entry row sets only
								// mBReliveAd.
								for(int i = 0; i < array.length(); ++i)
								{
									JSONArray jsonArr = array.getJSONArray(i);
									for(int j = 0; j < jsonArr.length(); ++j)
									{
										String s = jsonArr.getString(j);
										if(j == 2 )
										{
											if(s.equals("true"))
												mBReliveAd = true;
											else
												mBReliveAd = false;

										}

										if(j == 3)
										{
											if(s.equals("true"))
												mBCoinAd = true;
											else
												mBCoinAd = false;
										}

									}
								}

							} catch (JSONException e) {
								// A bad entry partway through keeps any flags that earlier rows
								// already set.
								e.printStackTrace();

							}
						}
					});
					// The body is already copied into result, so closing now does not affect the
					// posted parse.
					inputStream.close();



				} catch (IOException e) {

					e.printStackTrace();
				}  catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, including the non-200 return.
					if(connection != null)
						connection.disconnect();
				}

			}
		}).start();

	}
	
}

/*
 * Application subclass whose onCreate sets up TalkingData analytics with a channel label, then the
 * Mimo ad SDK with Constants.APP_ID. Both SDK init callbacks are empty, so success and failure are
 * handled the same way.
 */
package com.pl.xxrbxs;

import android.app.Application;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.tendcloud.tenddata.TalkingDataGA;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // 统计初始化
        TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID", "小米");

        // mimo初始化
        MimoSdk.init(this, Constants.APP_ID, "YOUR_MIMO_APP_KEY", "YOUR_MIMO_APP_TOKEN", new IMimoSdkListener() {
            @Override
            public void onSdkInitSuccess() {

            }

            @Override
            public void onSdkInitFailed() {

            }
        });

    }
}

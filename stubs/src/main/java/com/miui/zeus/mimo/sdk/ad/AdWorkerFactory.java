// Stand-in for the Mimo ad SDK's worker factory: its interstitial fetches no ad, it shows a
// plain placeholder over the container and logs what happens (tag "MimoAd").
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener,
                                        AdType type) {
        // The type argument is ignored and every call gets this interstitial worker, whereas the
        // Mimo SDK picks the worker by AdType.
        return new InterstitialWorker(context, container, listener);
    }

    private static class InterstitialWorker implements IAdWorker {
        private static final String TAG = "MimoAd";
        private final Context context;
        private final ViewGroup container;
        private final MimoAdListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean ready;

        InterstitialWorker(Context context, ViewGroup container, MimoAdListener listener) {
            this.context = context;
            this.container = container;
            this.listener = listener;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void load(final String posId) {
            Log.i(TAG, "load " + posId);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (posId == null || posId.isEmpty()) {
                        Log.i(TAG, "failed: no position id");
                        listener.onAdFailed("no position id");
                        return;
                    }
                    ready = true;
                    Log.i(TAG, "loaded");
                    listener.onAdLoaded(1);
                }
            });
        }

        @Override
        public void show() {
            if (!ready) {
                throw new IllegalStateException("no ad loaded");
            }
            ready = false;
            final FrameLayout ad = new FrameLayout(context);
            TextView body = new TextView(context);
            body.setText("广告");
            body.setTextColor(Color.BLACK);
            body.setBackgroundColor(Color.rgb(0xff, 0xd5, 0x4f));
            body.setGravity(Gravity.CENTER);
            body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "click");
                    listener.onAdClick();
                }
            });
            Button close = new Button(context);
            close.setText("关闭");
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(Color.rgb(0x42, 0x42, 0x42));
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container.removeView(ad);
                    Log.i(TAG, "dismissed");
                    listener.onAdDismissed();
                }
            });
            ad.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ad.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Log.i(TAG, "present");
            listener.onAdPresent();
        }
    }
}

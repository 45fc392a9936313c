/*
 * Holds the Mimo app ID, the interstitial position ID and a mutable static boolean that starts
 * false.
 */
package com.pl.xxrbxs;

/**
 * 常量
 *
 */
public final class Constants {
    public static final String APP_ID = "YOUR_MIMO_APP_ID";
    public static final String INTERSTITIAL_POS_ID = "YOUR_INTERSTITIAL_POS_ID"; // 插屏广告posID

    public static boolean mIsInitSDK = false;

}

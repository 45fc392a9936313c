// Stand-in for the Mimo ad SDK's ad types.
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_INTERSTITIAL
}

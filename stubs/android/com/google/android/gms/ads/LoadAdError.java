// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, no fitting version served):
// the error every load reports.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError() {
        super(ERROR_CODE_NO_FILL, "No ad: ads are not served in this build");
    }
}

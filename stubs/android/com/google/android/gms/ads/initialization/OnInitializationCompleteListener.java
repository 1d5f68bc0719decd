// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, no fitting version served):
// told when initialisation ends.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}

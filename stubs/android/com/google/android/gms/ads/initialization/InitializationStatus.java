// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, no fitting version served):
// the state of the ad adapters.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}

// Stands in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib (install attribution). Nothing is
// reported anywhere: each call does nothing.
package com.appsflyer;

import android.app.Application;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener) {
        return this;
    }

    public void setCustomerUserId(String customerUserId) {
    }

    public void startTracking(Application application) {
    }
}

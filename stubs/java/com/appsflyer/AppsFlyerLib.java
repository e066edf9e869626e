// Stands in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib (install attribution). Nothing is
// reported anywhere: each call only keeps what it is given.
package com.appsflyer;

import android.app.Application;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;
    private Application trackedApplication;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public void startTracking(Application application) {
        this.trackedApplication = application;
    }
}

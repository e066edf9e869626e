// Stands in for the AppsFlyer SDK's com.appsflyer.AppsFlyerConversionListener. The project passes
// none, so it declares no callbacks.
package com.appsflyer;

public interface AppsFlyerConversionListener {
}

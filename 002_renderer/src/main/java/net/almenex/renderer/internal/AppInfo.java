/*
 * Collects the app id, SDK version, package name and a country code, all resolved once at
 * construction.
 */
package net.almenex.renderer.internal;

import android.content.Context;

import java.util.Locale;

import kotlin.text.StringsKt;

public final class AppInfo {
    public final String appId;
    public final String sdkVersion;
    /** Application package name. */
    public final String packageName;
    /** The default locale's country code, or "ZZ" when it has none. */
    public final String countryCode;

    public AppInfo(Context context, String appId, String sdkVersion) {
        this.appId = appId;
        this.sdkVersion = sdkVersion;
        this.packageName = context.getPackageName();
        String country;
        // An empty or whitespace-only country, as for a language-only locale, is replaced by ZZ.
        if (StringsKt.isBlank(country = Locale.getDefault().getCountry())) {
            country = "ZZ";
        }
        countryCode = country;
    }
}

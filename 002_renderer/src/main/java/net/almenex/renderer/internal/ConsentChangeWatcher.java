/*
 * The constructor only builds the listener, which calls the captured invalidateCallback argument
 * after matching each changed key exactly, and case-sensitively, against watchedKeys.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

import net.almenex.renderer.logging.MNetLogger;

/**
 * Watches IAB consent SharedPreferences for changes and triggers [invalidateCallback]
 * when one of the watched keys changes.
 */
public final class ConsentChangeWatcher {

    /**
     * Kotlin setOf returns a read-only set, so watching another consent key means editing this
     * list.
     */
    public static final Set<String> watchedKeys = SetsKt.setOf(
            "IABTCF_gdprApplies",
            "IABTCF_VendorConsents",
            "IABTCF_VendorLegitimateInterests",
            "IABTCF_PurposeConsents",
            "IABTCF_PurposeLegitimateInterests",
            "IABTCF_TCString",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID"
    );

    public final SharedPreferences prefs;
    public final Function0<Unit> invalidateCallback;
    /**
     * SharedPreferences keeps registered listeners only weakly, so holding this one in a field
     * keeps it alive while it is registered.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public ConsentChangeWatcher(Context context, Function0<Unit> invalidateCallback) {
        this.invalidateCallback = invalidateCallback;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.listener = (sharedPreferences, key) -> {
            // A null key, as passed when preferences are cleared on newer Android versions, never
            // matches, so clearing does not trigger the callback.
            if (CollectionsKt.contains(watchedKeys, key)) {
                MNetLogger.INSTANCE.d("IabConsentChangeWatcher", "IAB key changed: " + key + " — invalidating consent cache");
                invalidateCallback.invoke();
            }
        };
    }

}

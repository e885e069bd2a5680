/*
 * Decides once per instance whether the advertising ID may be sent, and adds it to request URLs as
 * the useradid query parameter. getUserId runs the checks under a Mutex on its first call and
 * caches the result, including null, so later and concurrent callers share one outcome.
 * checkConsent applies its gates in a fixed order: the COPPA flag, then GDPR (split TCF keys, or
 * else a GPP section 2 payload), then US privacy (GPP sections 7 to 27, then the legacy USP
 * string). Any gate that blocks returns null before AdvertisingIdProvider2 is ever asked.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.almenex.renderer.logging.MNetLogger
import okhttp3.HttpUrl

internal class ConsentGate(
    private val userIdProvider: AdvertisingIdProvider2,
    private val consentSettings: GppConsentStore,
) {
    /**
     * Guards both userIdLoaded and cachedUserId, so two coroutines cannot both run checkConsent;
     * withLock suspends rather than blocking a thread.
     */
    internal val mutex = Mutex()
    /**
     * Kept apart from cachedUserId because null is a valid cached outcome (blocked, or no ID) and
     * must not trigger a second check.
     */
    internal var userIdLoaded = false
    internal var cachedUserId: String? = null

    suspend fun getUserId(): String? =
        mutex.withLock {
            if (!userIdLoaded) {
                cachedUserId = checkConsent()
                // Set only after checkConsent returns, so if it throws the flag stays false and
                // the next call retries the whole check.
                userIdLoaded = true
            }
            cachedUserId
        }

    suspend fun appendUserId(url: HttpUrl): HttpUrl {
        val userId = getUserId()
        // A null or blank ID leaves the URL unchanged; otherwise the builder adds the ID as an
        // encoded query parameter.
        return if (userId.isNullOrBlank()) url else url.newBuilder().addQueryParameter("useradid", userId).build()
    }

    /**
     * Check privacy signals and return the advertising ID if allowed, or null if blocked.
     */
    internal suspend fun checkConsent(): String? {
        val prefs = consentSettings.prefs

        MNetLogger.d(TAG, "--- Privacy gate check ---")

        // 1. COPPA gate
        val coppa: Boolean = consentSettings.enabled
        MNetLogger.d(TAG, "COPPA: ${if (coppa) "ACTIVE" else "inactive"}")
        // COPPA takes priority over every other signal: when enabled is true, no other preference
        // is read.
        if (coppa) {
            MNetLogger.d(TAG, "→ BLOCKED by COPPA — strip useradid")
            return null
        }

        // 2. GDPR gate
        val isGdpr = prefs.getInt("IABTCF_gdprApplies", 0) == 1
        MNetLogger.d(TAG, "GDPR: applies=${isGdpr}")
        // A missing IABTCF_gdprApplies defaults to 0, so GDPR is treated as not applying and this
        // whole gate is skipped.
        if (isGdpr) {
            var gdprOk = false
            val tcfVendorConsents = prefs.getString("IABTCF_VendorConsents", null)
            val tcfVendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", null)
            val tcfPurposeConsents = prefs.getString("IABTCF_PurposeConsents", null)
            val tcfPurposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", null)

            // The presence of any one of the four split keys selects this path; absent keys become
            // empty strings for isFlagSet.
            if (tcfVendorConsents != null || tcfVendorLI != null ||
                tcfPurposeConsents != null || tcfPurposeLI != null
            ) {
                val vc = tcfVendorConsents ?: ""
                val vl = tcfVendorLI ?: ""
                val pc = tcfPurposeConsents ?: ""
                val pl = tcfPurposeLI ?: ""
                val vendorOk =
                    GppConsentStore.isFlagSet(vc, VENDOR_ID) || GppConsentStore.isFlagSet(vl, VENDOR_ID)
                MNetLogger.d(
                    TAG,
                    "  GDPR split keys: vendor$VENDOR_ID=$vendorOk, purposeConsents=${tcfPurposeConsents?.take(10)}, purposeLI=${tcfPurposeLI?.take(10)}",
                )
                // The vendor needs consent or legitimate interest. Group one purposes need
                // consent, and group two purposes accept either consent or legitimate interest. If
                // the vendor check fails, gdprOk stays false and the user is blocked.
                if (GppConsentStore.isFlagSet(vc, VENDOR_ID) || GppConsentStore.isFlagSet(vl, VENDOR_ID)) {
                    val group1Sat = GppConsentStore.GPP_SID_GROUP_ONE.all { GppConsentStore.isFlagSet(pc, it) }
                    val group2Sat = GppConsentStore.GPP_SID_GROUP_TWO.all {
                        GppConsentStore.isFlagSet(pc, it) || GppConsentStore.isFlagSet(pl, it)
                    }
                    gdprOk = group1Sat && group2Sat
                }
            } else {
                // --- Fallback: GPP Section 2 (EU TCF) via EuTcfDecoder ---
                MNetLogger.d(TAG, "  GDPR: no split keys, trying GPP Section 2 fallback")
                // This path runs only when no split key exists. A missing GPP string, section 2
                // missing from the sids, or no payload all leave gdprOk false.
                val gppStr = prefs.getString("IABGPP_HDR_GppString", null)
                if (gppStr != null) {
                    val sids = consentSettings.readSids()
                    val raw = if (2 in sids) {
                        GppConsentStore.extractPayload(gppStr, sids, 2)
                    } else {
                        null
                    }
                    // Only the text before the first '.' is decoded.
                    val tcString = raw?.substringBefore('.')
                    if (tcString != null) {
                        val consentData =
                            try {
                                // decoded is read as a string of '0' and '1' characters, indexed
                                // by bit position.
                                val decoded = BitCodec.base64Decode(tcString)
                                // Fixed field offsets
                                val purposeRaw = mutableSetOf<Int>()
                                val purposeLiRaw = mutableSetOf<Int>()
                                // Purpose i is read at index 151+i for consent and at 175+i for
                                // legitimate interest. For example, purpose 1 is read at 152 and
                                // 176, and purpose 24 at 175 and 199. An index past the end counts
                                // as not set.
                                for (i in 1 until 25) {
                                    val consentPos = 151 + i
                                    if (consentPos < decoded.length) {
                                        if (decoded[consentPos] == '1') purposeRaw.add(i)
                                    }
                                    val liPos = 175 + i
                                    if (liPos < decoded.length) {
                                        if (decoded[liPos] == '1') purposeLiRaw.add(i)
                                    }
                                }
                                // Walk to vendor consent bitfield (starts at bit 213)
                                val (vendorConsented, nextPos) = consentSettings.consentParser.parseSegment(decoded, 213)
                                // parseSegment returns the vendor flag and the next position; a
                                // null position means the legitimate-interest segment is not read
                                // and vendorLI is false.
                                val vendorLI = if (nextPos != null) {
                                    consentSettings.consentParser.parseSegment(decoded, nextPos).first
                                } else {
                                    false
                                }
                                ConsentResult(
                                    purposeConsents = purposeRaw,
                                    purposeLI = purposeLiRaw,
                                    vendorConsented = vendorConsented,
                                    vendorLI = vendorLI,
                                )
                            } catch (e: Exception) {
                                // Any decode exception yields null consent data, which makes
                                // gdprOk false and blocks.
                                MNetLogger.e("EuTcfDecoder", "TC string decode failed: ${e.message}")
                                null
                            }
                        // This is the same rule as on the split-key path, applied to the decoded
                        // sets.
                        gdprOk =
                            consentData != null &&
                            (consentData.vendorConsented || consentData.vendorLI) &&
                            GppConsentStore.GPP_SID_GROUP_ONE.all { it in consentData.purposeConsents } &&
                            GppConsentStore.GPP_SID_GROUP_TWO.all {
                            it in consentData.purposeConsents || it in consentData.purposeLI
                        }
                    }
                }
            }
            if (!gdprOk) {
                MNetLogger.d(TAG, "→ BLOCKED by GDPR — vendor $VENDOR_ID or purposes not consented")
                return null
            }
            MNetLogger.d(TAG, "GDPR: vendor $VENDOR_ID + all purposes OK")
        }

        // 3. US Privacy gate (GPP Sections 7-27 + legacy USP fallback)
        val uspString = prefs.getString("IABUSPrivacy_String", null)
        val allSids = consentSettings.readSids()
        val gppStr = prefs.getString("IABGPP_HDR_GppString", null)
        MNetLogger.d(
            TAG,
            "US Privacy: usp=$uspString, gpp_sids=$allSids, gpp_string=${gppStr?.let { it.take(20) + "..." } ?: "null"}",
        )
        var uspBlocked = false
        val uspSectionIds = consentSettings.readSids()
        val gppSource = prefs.getString("IABGPP_HDR_GppString", null)
        if (gppSource != null) {
            // Sections are tried in PriorityComparator order, and the first section reporting an
            // opt-out ends the loop.
            val orderedSids = uspSectionIds.filter { it in 7..27 }.sortedWith(PriorityComparator())
            MNetLogger.d(TAG, "  US Privacy GPP sections found: $orderedSids")
            for (sid in orderedSids) {
                // A section listed in the sids but lacking a payload is skipped.
                val payload = GppConsentStore.extractPayload(gppSource, uspSectionIds, sid) ?: continue
                val usResult =
                    try {
                        val decoded = BitCodec.base64Decode(payload)
                        // Sections 24 to 27 go to BitstringDecoder; the others read two-bit fields
                        // at fixed offsets for each section.
                        if (sid in 24..27) {
                            BitstringDecoder.decode(decoded)
                        } else {
                            val saleOptOutBase =
                                when (sid) {
                                    7 -> 18
                                    11 -> 14
                                    18 -> 14
                                    in 8..23 -> 12
                                    else -> null
                                }
                            if (saleOptOutBase != null) {
                                // Only sections 7 and 8 get a sharing offset, so the other
                                // sections report sharingOptOut as null.
                                val sharingOptOutBase =
                                    when (sid) {
                                        7 -> 20
                                        8 -> 14
                                        else -> null
                                    }
                                // Each field is two bits parsed as binary. For example, sid 7
                                // reads indexes 18 and 19 for sale and 20 and 21 for sharing, and
                                // "01" gives 1. A field cut off by the end of the string gives
                                // null.
                                val saleOptOut =
                                    if (saleOptOutBase + 2 <= decoded.length) {
                                        decoded.substring(saleOptOutBase, saleOptOutBase + 2).toIntOrNull(2)
                                    } else {
                                        null
                                    }
                                val sharingOptOut =
                                    if (sharingOptOutBase != null && sharingOptOutBase + 2 <= decoded.length) {
                                        decoded.substring(sharingOptOutBase, sharingOptOutBase + 2).toIntOrNull(2)
                                    } else {
                                        null
                                    }
                                OptOutResult(saleOptOut = saleOptOut, sharingOptOut = sharingOptOut)
                            } else {
                                MNetLogger.d("UsPrivacyDecoder", "Unknown section $sid, skipping")
                                null
                            }
                        }
                    } catch (e: Exception) {
                        MNetLogger.e("UsPrivacyDecoder", "Section $sid decode failed: ${e.message}")
                        null
                    }
                MNetLogger.d(TAG, "  GPP SID $sid: saleOptOut=${usResult?.saleOptOut}, sharingOptOut=${usResult?.sharingOptOut}")
                // Only a value of exactly 1 counts as an opt-out; 0, 2, 3 and null do not block.
                if (usResult != null && (usResult.saleOptOut == 1 || usResult.sharingOptOut == 1)) {
                    uspBlocked = true
                    break
                }
            }
        }
        if (!uspBlocked) {
            // Fallback: legacy USP string
            val legacyUsp = prefs.getString("IABUSPrivacy_String", null)
            // Checked only when no GPP section blocked. A third character of 'Y' or 'y' means a
            // sale opt-out; strings shorter than three characters never block.
            val optOutSale = legacyUsp != null && legacyUsp.length >= 3 && (legacyUsp[2] == 'Y' || legacyUsp[2] == 'y')
            if (optOutSale) {
                MNetLogger.d(TAG, "  Legacy USP: $legacyUsp → sale opt-out")
                uspBlocked = true
            }
        }
        if (uspBlocked) {
            MNetLogger.d(TAG, "→ BLOCKED by US Privacy — sale/sharing opt-out")
            return null
        }

        // All checks passed — fetch advertising ID
        MNetLogger.d(TAG, "→ ALLOWED — useradid will be included")
        // Reached only after every gate passes; a provider result without an ID still yields null,
        // which getUserId then caches.
        val adIdResult = userIdProvider.fetchAdvertisingId()
        return adIdResult.advertisingId
    }

    companion object {
        private const val TAG = "ConsentGate"
        private const val VENDOR_ID = 142
    }
}

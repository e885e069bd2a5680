/*
 * Decides whether the advertising ID may be sent and, if it may, adds it to a URL as the useradid
 * query parameter. appendUserId calls loadUserId, which runs checkConsent once under a mutex and
 * caches the outcome, null included, in cachedUserId and userIdLoaded. checkConsent reads privacy
 * values from consentGate.prefs in a fixed order: COPPA, then GDPR, then US privacy sections of
 * the GPP string and the legacy US privacy string. It returns null at the first check that blocks,
 * and only when every check passes does it ask advertisingIdProvider for the ID.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.almenex.renderer.logging.MNetLogger
import okhttp3.HttpUrl

/**
 * Consent gate that checks if advertising ID should be included in requests.
 */
class AdvertisingIdConsentGate(
    val advertisingIdProvider: AdvertisingIdProvider,
    val consentGate: ConsentGate
) {

    /**
     * Holds the outcome of the first consent check; it is null both when consent blocked the ID
     * and before any check has run, so userIdLoaded tells the two apart.
     */
    var cachedUserId: String? = null
    var userIdLoaded = false
    /**
     * Serializes loadUserId so concurrent callers wait for a single checkConsent run instead of
     * each running its own.
     */
    val loadLock = Mutex()

    /**
     * Returns the advertising ID if privacy consent allows, or null otherwise.
     * The result of the first check is cached.
     */
    suspend fun loadUserId(): String? {
        loadLock.withLock {
            // Once loaded, later calls return the cached value without re-reading prefs, so
            // consent values stored after the first call do not change what this instance returns.
            if (userIdLoaded) {
                return cachedUserId
            }
            val advertisingId = checkConsent()
            cachedUserId = advertisingId
            userIdLoaded = true
            return cachedUserId
        }
    }

    /**
     * Appends `useradid` query parameter to URL if advertising ID available and consent allows.
     */
    suspend fun appendUserId(url: HttpUrl): HttpUrl {
        val userAdId = loadUserId()
        // A null or blank ID leaves the URL unchanged rather than adding an empty parameter.
        if (userAdId.isNullOrBlank()) return url
        return url.newBuilder()
            .addQueryParameter("useradid", userAdId)
            .build()
    }

    suspend fun checkConsent(): String? {
        MNetLogger.d("ConsentGate", "--- Privacy gate check ---")

        // 1. COPPA check
        val coppa = consentGate.isCoppaActive
        MNetLogger.d("ConsentGate", "COPPA: ${if (coppa) "ACTIVE" else "inactive"}")
        if (coppa) {
            MNetLogger.d("ConsentGate", "→ BLOCKED by COPPA — strip useradid")
            return null
        }

        // 2. GDPR check
        val gdprApplies = consentGate.prefs.getInt("IABTCF_gdprApplies", 0) == 1
        MNetLogger.d("ConsentGate", "GDPR: applies=$gdprApplies")
        if (gdprApplies) {
            val vc = consentGate.prefs.getString("IABTCF_VendorConsents", null)
            val vli = consentGate.prefs.getString("IABTCF_VendorLegitimateInterests", null)
            val pc = consentGate.prefs.getString("IABTCF_PurposeConsents", null)
            val pli = consentGate.prefs.getString("IABTCF_PurposeLegitimateInterests", null)

            // If any one of the four split keys is stored, they alone decide GDPR and GPP section
            // 2 is not consulted; keys that are absent are passed on as empty strings.
            val useSplitStrings = vc != null || vli != null || pc != null || pli != null

            val gdprAllowed = if (useSplitStrings) {
                // Bit 142 must be set in the vendor consent or vendor legitimate interest string,
                // every optOutSectionIds purpose must be in the purpose consents, and every
                // sensitiveSectionIds purpose must be in the consents or the legitimate interests.
                val vendorAllowed = ConsentGate.isBitSet(vc ?: "", 142) ||
                        ConsentGate.isBitSet(vli ?: "", 142)
                MNetLogger.d("ConsentGate", "  GDPR split keys: vendor142=$vendorAllowed, purposeConsents=${pc?.take(10)}, purposeLI=${pli?.take(10)}")
                vendorAllowed &&
                        ConsentGate.optOutSectionIds.all { sid -> ConsentGate.isBitSet(pc ?: "", sid) } &&
                        ConsentGate.sensitiveSectionIds.all { sid ->
                            ConsentGate.isBitSet(pc ?: "", sid) || ConsentGate.isBitSet(pli ?: "", sid)
                        }
            } else {
                // GPP Section 2 fallback
                MNetLogger.d("ConsentGate", "  GDPR: no split keys, trying GPP Section 2 fallback")
                run fallback@{
                    // Each missing prerequisite (no GPP string, section 2 not listed, no payload)
                    // ends the fallback as not allowed, which blocks the ID.
                    val gppString = consentGate.prefs.getString("IABGPP_HDR_GppString", null)
                        ?: return@fallback false
                    val secIds = consentGate.getGppSectionIds()
                    if (!secIds.contains(2)) return@fallback false
                    val payload = ConsentGate.extractGppPayload(gppString, secIds, 2) ?: return@fallback false

                    // Decode the TC string: purpose bits, then vendor consent / legitimate interest sections
                    val decoder = consentGate.eventSink
                    // Only the part before the first '.' is decoded; for example, payload
                    // "ABC.DEF" decodes "ABC".
                    val tcString = payload.substringBefore('.')
                    val tcData: TcfConsent? = try {
                        val bits = Base64Bits.toBitString(tcString)
                        val purposeConsents = LinkedHashSet<Int>()
                        val purposeLegitInterests = LinkedHashSet<Int>()
                        // Purposes 1 to 24 are read: purpose p's consent bit sits at index p + 151
                        // and its legitimate interest bit at p + 175, so purpose 1 uses 152 and
                        // 176; indices past the end of the bit string count as unset.
                        for (purpose in 1 until 25) {
                            val consentIndex = purpose + 151
                            if (consentIndex < bits.length && bits[consentIndex] == '1') {
                                purposeConsents.add(purpose)
                            }
                            val legitInterestIndex = purpose + 175
                            if (legitInterestIndex < bits.length && bits[legitInterestIndex] == '1') {
                                purposeLegitInterests.add(purpose)
                            }
                        }
                        // readVendorSection returns whether the vendor is set plus the offset
                        // where the next section starts; with no next offset the legitimate
                        // interest section is treated as unset.
                        val (vendorConsented, nextOffset) = decoder.readVendorSection(bits, 213)
                        val vendorLegitInterest = if (nextOffset != null) {
                            decoder.readVendorSection(bits, nextOffset).first
                        } else {
                            false
                        }
                        TcfConsent(purposeConsents, purposeLegitInterests, vendorConsented, vendorLegitInterest)
                    } catch (e: Exception) {
                        MNetLogger.e("EuTcfDecoder", "TC string decode failed: ${e.message}")
                        null
                    }
                    if (tcData == null) return@fallback false

                    // Same rule as the split-key path, applied to the decoded purpose sets and
                    // vendor flags.
                    val vendorOk = tcData.vendorConsented || tcData.vendorLegitInterest
                    vendorOk &&
                            ConsentGate.optOutSectionIds.all { sid -> tcData.purposeConsents.contains(sid) } &&
                            ConsentGate.sensitiveSectionIds.all { sid ->
                                tcData.purposeConsents.contains(sid) || tcData.purposeLegitInterests.contains(sid)
                            }
                }
            }
            if (!gdprAllowed) {
                MNetLogger.d("ConsentGate", "→ BLOCKED by GDPR — vendor 142 or purposes not consented")
                return null
            }
            MNetLogger.d("ConsentGate", "GDPR: vendor 142 + all purposes OK")
        }

        // 3. US Privacy / GPP check
        val usp = consentGate.prefs.getString("IABUSPrivacy_String", null)
        val sectionIds = consentGate.getGppSectionIds()
        val gpp = consentGate.prefs.getString("IABGPP_HDR_GppString", null)
        MNetLogger.d("ConsentGate", "US Privacy: usp=$usp, gpp_sids=$sectionIds, gpp_string=${if (gpp != null) gpp.take(20) + "..." else "null"}")

        val usSectionIds = consentGate.getGppSectionIds()
        val usObtained = run {
            val gppString = consentGate.prefs.getString("IABGPP_HDR_GppString", null)
            if (gppString != null) {
                // Only GPP section IDs 7 to 27 are checked, in the order given by the UpdateStats
                // comparator; a section whose payload cannot be extracted is skipped rather than
                // treated as a block.
                val usSections = usSectionIds.filter { it in 7..27 }.sortedWith(UpdateStats())
                MNetLogger.d("ConsentGate", "  US Privacy GPP sections found: $usSections")
                for (sid in usSections) {
                    val payload = ConsentGate.extractGppPayload(gppString, usSectionIds, sid) ?: continue
                    // Decode the section's sale and sharing opt-out fields
                    val optOut: UsOptOut? = try {
                        val bits = Base64Bits.toBitString(payload)
                        // Sections 24 to 27 go to UsOptOutParser; the others read two-bit fields
                        // at fixed offsets chosen per section.
                        if (sid in 24..27) {
                            UsOptOutParser.parse(bits)
                        } else {
                            // For example, section 7 reads sale at bits 18–19 and sharing at
                            // 20–21, section 8 reads sale at 12–13 and sharing at 14–15, and
                            // sections 11 and 18 read sale at 14–15 with no sharing field.
                            val saleOffset = when (sid) {
                                7 -> 18
                                11, 18 -> 14
                                in 8..23 -> 12
                                else -> null
                            }
                            if (saleOffset != null) {
                                val sharingOffset = when (sid) {
                                    7 -> 20
                                    8 -> 14
                                    else -> null
                                }
                                // A field is parsed as a base-2 number only if both of its bits
                                // exist; "01" gives 1, which blocks the ID, while "10" gives 2,
                                // which does not.
                                val saleOptOut = if (saleOffset + 2 <= bits.length) {
                                    bits.substring(saleOffset, saleOffset + 2).toIntOrNull(2)
                                } else {
                                    null
                                }
                                val sharingOptOut = if (sharingOffset != null && sharingOffset + 2 <= bits.length) {
                                    bits.substring(sharingOffset, sharingOffset + 2).toIntOrNull(2)
                                } else {
                                    null
                                }
                                UsOptOut(saleOptOut, sharingOptOut)
                            } else {
                                MNetLogger.d("UsPrivacyDecoder", "Unknown section $sid, skipping")
                                null
                            }
                        }
                    } catch (e: Exception) {
                        MNetLogger.e("UsPrivacyDecoder", "Section $sid decode failed: ${e.message}")
                        null
                    }
                    MNetLogger.d("ConsentGate", "  GPP SID $sid: saleOptOut=${optOut?.saleOptOut}, sharingOptOut=${optOut?.sharingOptOut}")
                    // The first section reporting a sale or sharing value of 1 returns null from
                    // the run block, skipping the remaining sections and the legacy check.
                    if (optOut != null && (optOut.saleOptOut == 1 || optOut.sharingOptOut == 1)) {
                        MNetLogger.d("ConsentGate", "→ BLOCKED by US Privacy — sale/sharing opt-out")
                        return@run null
                    }
                }
            }
            // Legacy USP check
            val legacyUsp = consentGate.prefs.getString("IABUSPrivacy_String", null)
            // Only the third character is checked: "1YYN" has 'Y' there and blocks, while "1YNN"
            // passes; strings shorter than three characters are ignored.
            if (legacyUsp != null && legacyUsp.length >= 3) {
                val saleOptOut = legacyUsp[2]
                if (saleOptOut == 'Y' || saleOptOut == 'y') {
                    MNetLogger.d("ConsentGate", "  Legacy USP: $legacyUsp → sale opt-out")
                    MNetLogger.d("ConsentGate", "→ BLOCKED by US Privacy — sale/sharing opt-out")
                    return@run null
                }
            }
            MNetLogger.d("ConsentGate", "→ ALLOWED — useradid will be included")
            // Reached only after every earlier check passed, so the provider is queried only when
            // sending the ID is allowed.
            advertisingIdProvider.getAdvertisingId().advertisingId
        }

        return usObtained
    }
}

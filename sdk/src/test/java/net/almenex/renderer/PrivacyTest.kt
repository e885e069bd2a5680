/* COPPA and the IAB consent keys as the logged events carry them; controls override before and after init. */
package net.almenex.renderer

import android.preference.PreferenceManager
import net.almenex.renderer.adapter.ConsentSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    @Test
    fun coppaAndConsentReachTheEventLogAndOverrideTopsResolvedControls() {
        // commit() writes synchronously, so ConsentSnapshot.read and initialize both see these
        // keys.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "TCS")
            .putString("IABUSPrivacy_String", "1YNN").putString("IABGPP_HDR_GppString", "GPPS")
            .putString("IABGPP_GppSID", "2").commit()
        assertEquals(ConsentSnapshot(true, "TCS", "1YNN", "GPPS", "2"), ConsentSnapshot.read(TestHost.app))
        MNetSDK.setSubjectToCOPPA(true)
        // This override is set before initialize, and the check below shows it is absent from the
        // controls resolved afterwards.
        MNetSDK.setControlsOverride(mapOf("before_init" to 1))

        val (server, outcome) = TestHost.startAndInit()
        assertEquals("ready", outcome)
        TestHost.awaitMain { server.requestsTo("/log").any { "evttyp=otartime&" in it.path } }
        val otartime = server.requestsTo("/log").first { "evttyp=otartime&" in it.path }.path
        // The leading & stops a key from matching as the tail of a longer key.
        for (p in listOf("coppa_enf=1", "gdpr=1", "gdpr_str=TCS", "usp_str=1YNN", "usp_status=1", "gpp_str=GPPS", "gpp_present=1"))
            assertTrue(p, "&$p" in otartime)
        // With COPPA on, the event carries no advertising id at all.
        assertFalse("useradid=" in otartime)

        // The config manager is taken from the running SDK, so it resolves against the config
        // fetched at initialize.
        val cm = MNetSDK.getServicesOrNull()!!.configManager
        assertFalse("before_init" in cm.resolveConfig("banner", "display", "320x50", null, null).controls)
        // An override set after initialize applies at the next resolveConfig, above the template's
        // own controls.
        MNetSDK.setControlsOverride(mapOf("render_timeout_ms" to 1234))
        val resolved = cm.resolveConfig("banner", "display", "320x50", null, null)
        assertEquals("tpl_banner_display", resolved.templateId)
        assertEquals(1234, resolved.controls["render_timeout_ms"])
        server.stop()
    }
}

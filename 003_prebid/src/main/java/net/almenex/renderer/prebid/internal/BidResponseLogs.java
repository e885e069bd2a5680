/*
 * Reads a request ID from a BidResponse by walking ext, then its "pbslogs" entry, which must be a
 * JSONObject, then that entry's "reqtid" string. A missing level, an entry of another type or a
 * blank value gives null, so callers never see an empty ID.
 */
package net.almenex.renderer.prebid.internal;

import java.util.Map;

import kotlin.text.StringsKt;

import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import net.almenex.adsdk.prebid.mobile.rendering.models.openrtb.bidRequests.Ext;

import org.json.JSONObject;

/**
 * Helpers for reading fields out of [BidResponse].
 */
public abstract class BidResponseLogs {

  /** Returns the non-blank "reqtid" of the response's "pbslogs" ext entry, or null. */
  public static final String getPbsRequestId(BidResponse response) {
    Ext ext = response.getExt();
    Map map = ext != null ? ext.getMap() : null;
    Object raw = map != null ? map.get("pbslogs") : null;
    // An entry stored as any other type, such as a String, is treated as absent.
    JSONObject pbsLogs = raw instanceof JSONObject ? (JSONObject) raw : null;
    if (pbsLogs == null) {
      return null;
    }
    String id = pbsLogs.optString("reqtid");
    return StringsKt.isBlank(id) ? null : id;
  }
}

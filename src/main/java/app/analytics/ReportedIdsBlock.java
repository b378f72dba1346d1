/*
 * Adds reported identifiers and an ad-tracking flag to the base frame's JSON, with each identifier
 * keyed by its type's name.
 */
package app.analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportedIdsBlock extends FrameData {
  public final boolean adTracking;
  
  public final Map<com.flurry.sdk.g_2, String> reportedIds;
  
  public ReportedIdsBlock(Map<com.flurry.sdk.g_2, String> reportedIds, boolean adTracking) {
    super(0);
    // Copying the map means later changes to the caller's map do not affect this block's output.
    this.reportedIds = new HashMap<com.flurry.sdk.g_2, String>(reportedIds);
    this.adTracking = adTracking;
  }
  
  @Override
  public final JSONObject toJson() throws JSONException {
    JSONObject json = super.toJson();
    JSONObject idsJson = new JSONObject();
    boolean adTracking = this.adTracking;
    Iterator<Map.Entry<com.flurry.sdk.g_2, String>> iterator = this.reportedIds.entrySet().iterator();
    while (true) {
      boolean hasNext = iterator.hasNext();
      if (hasNext) {
        Map.Entry<com.flurry.sdk.g_2, String> entry = iterator.next();
        com.flurry.sdk.g_2 idType = entry.getKey();
        String name = idType.name();
        String id = entry.getValue();
        idsJson.put(name, id);
        continue;
      } 
      // "fl.reported.id" is written even when no ids were given, as an empty object, and
      // "fl.ad.tracking" is always present.
      json.put("fl.reported.id", idsJson);
      json.put("fl.ad.tracking", adTracking);
      return json;
    } 
  }
}

/*
 * Adds a referrer map of string lists to the base frame's JSON under "fl.referrer.map".
 */
package app.analytics;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReferrerMapBlock extends FrameData {
  public final Map<String, List<String>> referrerMap;
  
  public ReferrerMapBlock(Map<String, List<String>> referrerMap) {
    super(0);
    // The map is stored as passed, without copying, so changes the caller makes before toJson show
    // up in the output.
    this.referrerMap = referrerMap;
  }
  
  // Empty values and keys without any non-empty value are left out.
  @Override
  public final JSONObject toJson() throws JSONException {
    JSONObject json = super.toJson();
    JSONObject referrersJson = new JSONObject();
    Iterator<Map.Entry<String, List<String>>> iterator = this.referrerMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, List<String>> entry = iterator.next();
      // A map of {"utm": ["", "g"], "c": [null]} yields {"utm": ["g"]}, because "c" has nothing
      // left after filtering.
      JSONArray values = new JSONArray();
      List<String> list = entry.getValue();
      Iterator<String> valueIterator = list.iterator();
      while (valueIterator.hasNext()) {
        String value = valueIterator.next();
        boolean empty = TextUtils.isEmpty(value);
        if (!empty)
          values.put(value); 
        continue;
      } 
      int count = values.length();
      if (count > 0) {
        String key = entry.getKey();
        referrersJson.put(key, values);
      } 
      continue;
    } 
    int size = referrersJson.length();
    // With no surviving keys, "fl.referrer.map" is omitted entirely rather than written as an
    // empty object.
    if (size > 0)
      json.put("fl.referrer.map", referrersJson); 
    return json;
  }
}

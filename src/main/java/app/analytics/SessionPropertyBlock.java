/*
 * Wraps a FrameData as a frame whose id type is SESSION_PROPERTIES.
 */
package app.analytics;

import java.util.HashMap;
import java.util.Map;

public final class SessionPropertyBlock extends BaseFrame {
  public SessionPropertyBlock(FrameData frame) {
    super(frame);
  }
  
  /**
   * valueMap("x") returns {"value": "x"}.
   */
  public static Map<String, String> valueMap(String value) {
    HashMap<String, String> map = new HashMap<>();
    map.put("value", value);
    return map;
  }
  
  @Override
  public final com.flurry.sdk.x1_2 getIdType() {
    return com.flurry.sdk.x1_2.SESSION_PROPERTIES;
  }
}

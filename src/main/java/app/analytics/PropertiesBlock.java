/*
 * Serializes one of three property payloads into the base frame's JSON, chosen by kind. Kind 0
 * holds session properties as a map of maps, kind 1 holds a device-property map, and kind 2 holds
 * a birthdate.
 */
package app.analytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PropertiesBlock extends FrameData {

	public final int kind;

	public final Object value;

	/**
	 * Takes a shallow copy of the map. Only kind 0 or 1 suits this constructor, since every other
	 * kind reaches the branch that casts value to Long.
	 */
	public PropertiesBlock(Map map, int kind) {
		super(0);
		this.kind = kind;
		this.value = new HashMap<>(map);
	}
	public PropertiesBlock(Long birthdate) {
		super(0);
		this.kind = 2;
		this.value = birthdate;
	}


    @Override
	public final JSONObject toJson() throws JSONException {
		switch (this.kind) {
			case 0: {
				JSONObject json = super.toJson();
				Map properties = (Map) this.value;
				JSONObject propertiesJson = new JSONObject();
				if (properties != null) {
					// Each outer key becomes a nested object, so {"a": {"x": 1}} is written as
					// {"a": {"x": 1}} under "fl.session.property".
					for (Map.Entry<String, Map<String, Object>> entry : ((Map<String, Map<String, Object>>) properties).entrySet()) {
						JSONObject entryJson = new JSONObject();
						for (Map.Entry<String, Object> entry2 : entry.getValue().entrySet()) {
							entryJson.put(entry2.getKey(), entry2.getValue());
						}
						propertiesJson.put(entry.getKey(), entryJson);
					}
				}
				json.put("fl.session.property", propertiesJson);
				return json;
			}
			case 1: {
				JSONObject json = super.toJson();
				json.put("fl.device.properties", DeviceProperties.toJson((Map) this.value));
				return json;
			}
			default: {
				JSONObject json = super.toJson();
				// Long.MIN_VALUE marks an unset birthdate.
				if (((Long) this.value).longValue() != Long.MIN_VALUE) {
					json.put("fl.demo.birthdate", (Long) this.value);
				}
				return json;
			}
		}
	}

}

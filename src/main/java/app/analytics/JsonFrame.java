/*
 * A FrameData built with argument 0 whose toJson only delegates to the superclass, adding no
 * fields.
 */
package app.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonFrame extends FrameData {
    public JsonFrame() {
        super(0);
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        return super.toJson();
    }
}

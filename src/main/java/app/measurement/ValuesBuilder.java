/*
 * Builder for ValuesMessage. Both constructors start from its default instance, and the marker is
 * ignored.
 */
package app.measurement;

import markers.ValuesBuilderMarker;

public final class ValuesBuilder extends LiteMessageBuilder<ValuesMessage, ValuesBuilder> {
    public ValuesBuilder() {
        super(ValuesMessage.getDefaultInstance());
    }

    public ValuesBuilder(ValuesBuilderMarker marker) {
        super(ValuesMessage.getDefaultInstance());
    }
}

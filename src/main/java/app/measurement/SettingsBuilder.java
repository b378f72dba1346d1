/*
 * Builder for SettingsMessage. Both constructors start from the message's default instance, and
 * the marker argument is ignored.
 */
package app.measurement;

import markers.SettingsBuilderMarker;

public final class SettingsBuilder extends LiteMessageBuilder<SettingsMessage, SettingsBuilder> {
    public SettingsBuilder() {
        super(SettingsMessage.getDefaultInstance());
    }

    public SettingsBuilder(SettingsBuilderMarker marker) {
        super(SettingsMessage.getDefaultInstance());
    }
}

/*
 * A frame whose type number decides what getIdType returns: 0 gives BIRTHDATE, 1 NETWORK, 2
 * USER_ID, 3 CCPA_OPTOUT, and any other value NOTIFICATION, so UserIdEventHandler's type 4 yields
 * NOTIFICATION.
 */
package app.analytics;

public final class IdentifierProvider extends BaseFrame {
    public final int type;

    public IdentifierProvider(FrameData frameData, int type) {
        super(frameData);
        this.type = type;
    }

    @Override
    public final com.flurry.sdk.x1_2 getIdType() {
        int i = this.type;
        switch (i) {
            case 0:
                return com.flurry.sdk.x1_2.BIRTHDATE;
            case 1:
                return com.flurry.sdk.x1_2.NETWORK;
            case 2:
                return com.flurry.sdk.x1_2.USER_ID;
            case 3:
                return com.flurry.sdk.x1_2.CCPA_OPTOUT;
            default:
                return com.flurry.sdk.x1_2.NOTIFICATION;
        }
    }
}

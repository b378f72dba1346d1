/*
 * A frame whose id type is chosen by an int given at construction: 0 gives CCPA_DELETION, 1
 * NUM_ERRORS, 2 CONSENT, and any other value, such as 3 or -1, ORIGIN_ATTRIBUTE.
 */
package app.analytics;

public final class TypedFrame extends BaseFrame {
    public final int type;

    public TypedFrame(FrameData frameInfo, int i) {
        super(frameInfo);
        this.type = i;
    }

    @Override
    public final com.flurry.sdk.x1_2 getIdType() {
        switch (this.type) {
            case 0:
                return com.flurry.sdk.x1_2.CCPA_DELETION;
            case 1:
                return com.flurry.sdk.x1_2.NUM_ERRORS;
            case 2:
                return com.flurry.sdk.x1_2.CONSENT;
            default:
                return com.flurry.sdk.x1_2.ORIGIN_ATTRIBUTE;
        }
    }
}

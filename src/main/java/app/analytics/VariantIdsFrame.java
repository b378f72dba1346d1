/*
 * Turns a list of variants into id/version pairs and wraps them in a VariantIdsPayload inside a
 * VariantIdsFrame. The frame is passed to r0_2.a().b(), and getIdType tags it as VARIANT_IDS.
 */
package app.analytics;

import java.util.ArrayList;
import java.util.List;

public final class VariantIdsFrame extends BaseFrame {
    public VariantIdsFrame(FrameData frameInfo) {
        super(frameInfo);
    }

    public static void sendVariantIds(List<Variant> list) {
        // An empty list sends nothing and only logs; a null list throws here.
        if (list.size() == 0) {
            SdkLog.log(2, "VariantIdsFrame", "Variant list is empty, do not send the frame.");
            return;
        }
        ArrayList<VariantIdsPayload.VariantId> ids = new ArrayList<>();
        for (Variant variant : list) {
            ids.add(new VariantIdsPayload.VariantId(variant.id, variant.version));
        }
        com.flurry.sdk.r0_2.a().b(new VariantIdsFrame(new VariantIdsPayload(ids)));
    }

    @Override
    public final com.flurry.sdk.x1_2 getIdType() {
        return com.flurry.sdk.x1_2.VARIANT_IDS;
    }
}

/*
 * Consumes a ConsentData. A non-empty consent map is wrapped with the enabled flag in a
 * ReportedIdsBlock, framed as a TypedFrame with second argument 3 and handed to r0_2.a().b.
 * Afterwards each consent entry is copied into a map keyed by the enum constant's name, and the
 * installation id value is re-encoded on the way.
 */
package app.analytics;

import android.util.Base64;

import com.flurry.sdk.g_2;
import com.flurry.sdk.p_2;
import com.flurry.sdk.r0_2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ConsentEventHandler implements Consumer {
    @Override
    public final void accept(Object o) {
        ConsentData consentData = (ConsentData) o;
        final boolean enabled = consentData.enabled;
        Map<g_2, String> map = consentData.consents;
        // A null or empty map sends no frame at all.
        if (!(map == null || map.size() == 0)) {
            ReportedIdsBlock reportedIdsBlock = new ReportedIdsBlock(map, enabled);
            TypedFrame typedFrame = new TypedFrame(reportedIdsBlock, 3);
            r0_2.a().b(typedFrame);
        }
        // A null map falls back to an empty one, so the loop runs zero times instead of throwing.
        Map<g_2, String> allConsents = consentData.consents != null ? consentData.consents : new HashMap<g_2, String>();
        HashMap hashMap = new HashMap();
        for (Map.Entry entry : allConsents.entrySet()) {
            if (((g_2) entry.getKey()).equals(g_2.AndroidInstallationId)) {
                // Decoded with Base64 flag 2 (NO_WRAP), turned into text by SdkUtils.bytesToString
                // and upper-cased in the default locale; malformed input makes Base64.decode throw
                // IllegalArgumentException.
                String upperCase = SdkUtils.bytesToString(Base64.decode((String) entry.getValue(), 2)).toUpperCase(Locale.getDefault());
                hashMap.put(((g_2) entry.getKey()).name(), upperCase);
            } else {
                hashMap.put(((g_2) entry.getKey()).name(), entry.getValue());
            }
        }
        p_2.a();
        Objects.toString(consentData.consents);
    }
}

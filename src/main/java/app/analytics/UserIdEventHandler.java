/*
 * Passes r0_2.a().b an IdentifierProvider of type 4 wrapping a UserId, sending each id only when
 * it differs from the last one sent.
 */
package app.analytics;

import com.flurry.sdk.p_2;
import com.flurry.sdk.r0_2;

import java.util.Collections;

public final class UserIdEventHandler implements Consumer {
    public String lastUserId;

    @Override
    public final void accept(Object o) {
        UserIdData userIdData = (UserIdData) o;
        String userId = userIdData.userId;
        boolean isOptedOut = userIdData.optedOut;

        // Needs a non-null id that differs from lastUserId, with optedOut true. For example, "a"
        // sends, "a" again is skipped, and "b" with optedOut false is skipped without updating
        // lastUserId.
        if (userId != null && !userId.equals(lastUserId) && isOptedOut) {
            p_2.a();
            Collections.emptyMap();

            lastUserId = userId;

            UserId event = new UserId(userId, isOptedOut);
            IdentifierProvider identifierProvider = new IdentifierProvider(event, 4);
            r0_2.a().b(identifierProvider);
        }
    }
}

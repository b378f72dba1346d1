/*
 * Exposes one shared FeatureFlags supplier. INSTANCE wraps a FeatureFlagsImpl once through
 * SupplierUtils.wrap, and get forwards to that wrapped supplier on every call.
 */
package app.measurement;

import supplier.SupplierUtils;

public final class VerifiedSource implements ValueSupplier<FeatureFlags> {
    public static final VerifiedSource INSTANCE = new VerifiedSource();
    public final ValueSupplier<FeatureFlags> delegate = SupplierUtils.wrap(new com.google.android.gms.internal.measurement.k_2<>(new FeatureFlagsImpl()));

    public static boolean checkEnabled() {
        INSTANCE.get().enabled();
        return true;
    }

    @Override // measurement.ValueSupplier
    public final FeatureFlags get() {
        return delegate.get();
    }
}

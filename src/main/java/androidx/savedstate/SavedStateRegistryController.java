/*
 * Restores and saves a SavedStateRegistry's bundle for an owner, both under the same fixed key.
 * performRestore must run once, while the owner's lifecycle registry b still equals INITIALIZED,
 * and passes a Recreator and then a SavedStateRegistry$1 to lifecycle.a. performSave rebuilds the
 * inner bundle from the restored entries plus each registered provider's fresh output.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.util.Iterator;
import java.util.Map;

public final class SavedStateRegistryController {
    public final SavedStateRegistryOwner a;
    public final SavedStateRegistry b = new SavedStateRegistry();

    public SavedStateRegistryController(SavedStateRegistryOwner owner) {
        this.a = owner;
    }

    public void performRestore(Bundle savedState) {
        Lifecycle lifecycle = a.getLifecycle();
        if (((LifecycleRegistry) lifecycle).b == Lifecycle.State.INITIALIZED) {
            lifecycle.a(new Recreator(a));
            SavedStateRegistry savedStateRegistry = this.b;
            // A second call throws here, because the first successful call sets c to true at its
            // end.
            if (savedStateRegistry.c) {
                throw new IllegalStateException("SavedStateRegistry was already restored.");
            } else if (savedState != null) {
                // A null savedState leaves b unchanged; the key is the one performSave writes.
                savedStateRegistry.b = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
            }
            lifecycle.a(new SavedStateRegistry$1(savedStateRegistry));
            savedStateRegistry.c = true;
        } else {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
    }

    public void performSave(Bundle outBundle) {
        Bundle components = new Bundle();
        Bundle savedState = this.b.b;
        if (savedState != null) {
            components.putAll(savedState);
        }
        Iterator iterator = this.b.a.c();
        while (iterator.hasNext()) {
            Map.Entry next = (Map.Entry) iterator.next();
            // putBundle runs after putAll, so a provider's fresh bundle replaces a restored entry
            // under the same key, while restored keys with no provider are carried over.
            components.putBundle((String) next.getKey(), ((SavedStateRegistry.SavedStateProvider) next.getValue()).saveState());
        }
        outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
    }
}

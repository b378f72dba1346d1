/*
 * Receiving side of the same Binder interface. It decodes an incoming Parcel by transaction code,
 * calls the local onEvent or id, and writes a no-exception header to the reply.
 */
package app.measurement;

import android.os.Bundle;
import android.os.Parcel;

public abstract class EventHandlerStub extends BinderStubBase implements EventHandler {
    public EventHandlerStub() {
        super("com.google.android.gms.measurement.api.internal.IEventHandlerProxy");
    }

    @Override // measurement.BinderStubBase
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            // Arguments are read in the order the proxy writes them, since Java evaluates call
            // arguments from left to right.
            onEvent(data.readString(), data.readString(), ParcelHelper.readParcelable(data, Bundle.CREATOR), data.readLong());
            reply.writeNoException();
            return true;
        } else if (code != 2) {
            return false;
        } else {
            int result = id();
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
    }
}

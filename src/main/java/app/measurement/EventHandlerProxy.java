/*
 * Client side of a Binder interface for event handlers. Each call writes the interface token and
 * its arguments into a Parcel and sends it to the remote object under a transaction code: 1 for
 * onEvent and 2 for id.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import ipc.BinderProxyBase;

public final class EventHandlerProxy extends BinderProxyBase implements EventHandler {
    public EventHandlerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.measurement.api.internal.IEventHandlerProxy", 1);
    }

    @Override
    public final int id() {
        Parcel reply = transactAndReadException(2, obtainAndWriteInterfaceToken());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final void onEvent(String origin, String eventName, Bundle bundle, long timestamp) {
        Parcel data = obtainAndWriteInterfaceToken();
        // The write order of origin, event name, bundle and timestamp must match the read order in
        // the stub's dispatchTransaction, or the fields are decoded into the wrong parameters.
        data.writeString(origin);
        data.writeString(eventName);
        ParcelHelper.writeParcelable(data, bundle);
        data.writeLong(timestamp);
        transactAndReadExceptionReturnVoid(1, data);
    }
}

// Stand-in for the OpenPGP API library's service interface, which no registry reachable here serves:
// the members FooMMS calls, answered in this process (the binder the Foodjis stand-in hands out).
package org.openintents.openpgp;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;

public interface IOpenPgpService2 extends IInterface {
    /** The write end of a pipe whose read end the caller drains; the service writes its output to it. */
    ParcelFileDescriptor createOutputPipe(int pipeId);

    /** Runs the request in data, reading input if given, writing to the pipe made for pipeId. */
    Intent execute(Intent data, ParcelFileDescriptor input, int pipeId);

    abstract class Stub extends Binder implements IOpenPgpService2 {
        private static final String DESCRIPTOR = "org.openintents.openpgp.IOpenPgpService2";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder; null when it is not one in this process. */
        public static IOpenPgpService2 asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike an AIDL-generated Stub, which
            // wraps that binder in a proxy.
            return local instanceof IOpenPgpService2 ? (IOpenPgpService2) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

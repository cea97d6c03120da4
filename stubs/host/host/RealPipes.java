// Part of the handset stand-in: Robolectric backs ParcelFileDescriptor.createPipe with a plain file, so
// a reader that comes first sees the end at once. This shadow backs each pipe with a named pipe
// (mkfifo), so that reads wait for the writer as on a phone. Registered in robolectric.properties.
package host;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class RealPipes extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(System.getProperty("java.io.tmpdir"), "pipe-" + UUID.randomUUID());
        try {
            // This needs an mkfifo program on the host, and it leaves a named file while it sets
            // up, unlike Android's createPipe, which makes an anonymous pipe with no file.
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) throw new IOException("no mkfifo");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        fifo.deleteOnExit();
        // The write end is opened for reading too, so that neither open waits for the other.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        fifo.delete();
        return new ParcelFileDescriptor[] {read, write};
    }
}

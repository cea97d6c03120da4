// Part of the handset stand-in: the microphone. Robolectric's MediaRecorder records nothing; this
// shadow writes what a silent room sounds like, AMR-NB frames of 20 ms for as long as it recorded, to
// the output file when it stops. Registered in robolectric.properties.
package host;

import android.media.MediaRecorder;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long frames = (System.currentTimeMillis() - started) / 20;
        // This always writes an AMR file, whatever output format, encoder and audio source were
        // set, unlike MediaRecorder, which records what the microphone hears in the chosen format.
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes());
            byte[] frame = new byte[32];
            frame[0] = 0x3C;
            for (long i = 0; i < frames; i++) out.write(frame);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

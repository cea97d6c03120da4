// Part of the handset stand-in: the media decoder. Robolectric's MediaMetadataRetriever knows only what a
// test told it; this shadow reads the clip itself and tells the length of AMR-NB sound (what the
// microphone stand-in records and voice notes carry) by counting its frames, 20 ms each.
// Registered in robolectric.properties.
package host;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class Decoder extends ShadowMediaMetadataRetriever {

    // Bytes of an AMR-NB frame, its table-of-contents byte included, by frame type (RFC 4867, 5.3).
    private static final int[] FRAME = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    private byte[] clip = new byte[0];

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            clip = in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(MediaDataSource source) {
        super.setDataSource(source);
        try {
            clip = new byte[(int) source.getSize()];
            source.readAt(0, clip, 0, clip.length);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        String told = super.extractMetadata(key);
        if (told != null || key != MediaMetadataRetriever.METADATA_KEY_DURATION) return told;
        // Only AMR-NB clips with their header get a duration here; any other format gives null,
        // unlike Android's retriever, which also reads the length of MP4, 3GP and other
        // containers.
        if (!new String(clip, 0, Math.min(6, clip.length)).equals("#!AMR\n")) return null;
        long frames = 0;
        for (int at = 6; at < clip.length; at += FRAME[(clip[at] >> 3) & 0x0F]) frames++;
        return Long.toString(frames * 20);
    }
}

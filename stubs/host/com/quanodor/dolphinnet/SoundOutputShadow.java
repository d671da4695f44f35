// Stand-in for sound output (a device): a Robolectric shadow of RingtoneManager whose ringtones
// only keep the address of each sound played.
package com.quanodor.dolphinnet;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(RingtoneManager.class)
public class SoundOutputShadow {
    public static final List<Uri> played = new CopyOnWriteArrayList<>();

    @Implementation
    protected static Ringtone getRingtone(Context context, Uri uri) {
        Ringtone ringtone = Shadow.newInstanceOf(Ringtone.class);
        RingtoneShadow shadow = Shadow.extract(ringtone);
        shadow.uri = uri;
        return ringtone;
    }

    public static void reset() {
        played.clear();
    }

    @Implements(Ringtone.class)
    public static class RingtoneShadow {
        Uri uri;

        @Implementation
        protected void play() {
            // Stores the address and plays no sound, where Android's Ringtone would start
            // playback.
            played.add(uri);
        }
    }
}

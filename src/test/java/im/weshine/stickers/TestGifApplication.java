/*
 * Starts the app exactly as GifApplication does, but only after one SoLoader call.
 */
package im.weshine.stickers;

import com.facebook.soloader.SoLoader;

/**
 * The Application tests run with (robolectric.properties): the app's own GifApplication, with
 * SoLoader put in test mode first, since Robolectric has no native library folder for Fresco.
 */
public class TestGifApplication extends GifApplication {

    @Override
    public void onCreate() {
        // Must come before super.onCreate, where the app's start-up runs.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}

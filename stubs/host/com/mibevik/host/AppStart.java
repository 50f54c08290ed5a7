package com.mibevik.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app in its host from the launcher activity, as a phone does, with the
 * permissions granted, lets the splash's 1 s pass and the shooting screen start its camera, feeds
 * the camera preview frames and saves a PNG of the screen shown. Run (the name does not end in
 * Test, so a plain "mvn test" leaves it out):
 *     mvn -B -q test -Dtest=AppStart [-Dimage=<image file or folder>] [-Dframes=<n>]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host(System.getProperty("image"));
        host.wifi("127.0.0.1");
        host.launch(true);
        host.idle(1500);
        int fed = host.frames(Integer.getInteger("frames", 30));
        File png = host.screen(host.top().getClass().getSimpleName());
        System.out.println("AppStart: " + host.top().getClass().getName() + " shown, " + fed + " preview frames fed, screen saved to " + png);
    }
}

/*
 * Launches the app under Robolectric with native graphics, once the static block has started the
 * backend. It prints every string in the driver's log, then a description of the final activity,
 * and saves that screen as target/last-screen.png.
 */
package com.alroto.handheld;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command (README): starts the program as Android does and prints each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    static { AppDriver.startBackend(); }

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        for (String screen : driver.log) {
            System.out.println(screen);
        }
        System.out.println(AppDriver.describe(driver.current));
        File png = new File("target/last-screen.png");
        driver.savePng(png);
        System.out.println("last screen saved: " + png.getPath());
    }
}

package com.alroto.handheld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInProbe {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void signIn() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.click("Ok");
        System.out.println("AFTER OK\n" + driver.screen());
        driver.click("Log in");
        System.out.println("AFTER LOGIN LINK\n" + driver.screen());
        driver.type("email_et", "viewer@example.com");
        driver.type("password_et", "secret123");
        driver.click(driver.current.getString(com.lionsgate.norvefen.R.string.log_in));
        System.out.println("AFTER SUBMIT\n" + driver.screen());
    }
}

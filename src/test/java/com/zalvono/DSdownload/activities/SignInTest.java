package com.zalvono.DSdownload.activities;

import static org.junit.Assert.assertNotNull;

import com.zalvono.DSdownload.AppTest;

import org.junit.Test;

public class SignInTest extends AppTest {
    @Test
    public void signInReachesTheMainScreen() {
        assertNotNull(signIn("admin", "secret"));
    }
}

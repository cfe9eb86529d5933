package com.renvetro.kwdscreenctrl;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** A READY TV stand-in (id 7) for the whole class, saved as the last server before each test. */
public abstract class ReadyTvTestBase extends RtouchTestBase {

    @BeforeClass
    public static void tvReady() throws Exception {
        startTv("7", "READY");
    }

    @AfterClass
    public static void tvOff() throws InterruptedException {
        stopTv();
    }

    @Before
    public void savedServer() throws Exception {
        saveServer("127.0.0.1");
    }
}

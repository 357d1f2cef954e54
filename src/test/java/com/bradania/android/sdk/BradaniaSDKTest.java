package com.bradania.android.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.bradania.android.sdk.Public.SpeedTestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BradaniaSDKTest {

    @Test
    public void speedTestEntryPointsAreRefusedByTheLicenceCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener((SpeedTestListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SpeedTestListener.class},
                (proxy, method, args) -> calls.add(method.getName())));

        BradaniaSDK.SpeedTest.startTest(app);
        BradaniaSDK.SpeedTest.getBestServer(app, server -> calls.add("getBestServerCallback"));
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(calls.toString(), calls.isEmpty());
        assertNotNull(BradaniaSDK.Probe.getSenderID());
    }
}

package com.quanodor.dolphinnet;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's state between tests, and waits that run the main looper, its clock following real
 * time, until a condition holds.
 */
class TestHost {
    static void reset() {
        ServiceHostShadow.reset();
        VpnInterfaceShadow.reset();
        SoundOutputShadow.reset();
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void forMillis(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        until(millis + " ms", () -> System.currentTimeMillis() >= end);
    }
}

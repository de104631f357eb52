package net.cyronor.android.g3watchdogpro.usage.byapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UsageByAppActivityTest {
    @Test
    public void placeholder() {
        assertTrue(true);
    }
}

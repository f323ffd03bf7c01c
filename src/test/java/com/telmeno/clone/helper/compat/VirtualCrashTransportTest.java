/*
 * Checks that a crash written into an Intent with VirtualCrashTransport and read back from a copy
 * keeps its type and message, every frame's class, method, file and line, and a remote-stack
 * section in its text.
 */
package com.telmeno.clone.helper.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VirtualCrashTransportTest {
    @Test
    public void aCrashSurvivesTheTripThroughAnIntent() {
        IllegalStateException crash = new IllegalStateException("db closed");
        Intent intent = new Intent();

        VirtualCrashTransport.putCrashInfo(intent, crash);
        // Reading from a copy shows that the data travels as extras, not through the original
        // object.
        Throwable rebuilt = VirtualCrashTransport.getCrashFromIntent(new Intent(intent));

        // The rebuilt throwable's message is the original's toString.
        assertEquals("java.lang.IllegalStateException: db closed", rebuilt.getMessage());
        StackTraceElement[] sent = crash.getStackTrace();
        StackTraceElement[] got = rebuilt.getStackTrace();
        assertEquals(sent.length, got.length);
        for (int i = 0; i < sent.length; i++) {
            assertEquals(sent[i].getClassName() + "." + sent[i].getMethodName() + ":"
                    + sent[i].getFileName() + ":" + sent[i].getLineNumber(),
                    got[i].getClassName() + "." + got[i].getMethodName() + ":"
                    + got[i].getFileName() + ":" + got[i].getLineNumber());
        }
        assertTrue(rebuilt.toString().contains("Remote stack:\njava.lang.IllegalStateException"));
    }
}

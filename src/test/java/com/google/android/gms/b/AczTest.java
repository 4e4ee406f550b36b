/*
 * Tests of acz's tracking of pending calls, using Call, an aak subclass that records each callback
 * made on it. Calls are registered with a(aak). The tests then call c(), b(), a(), a(add) or
 * a(PrintWriter). Each asserts what the calls recorded, which calls remain in the field a, or the
 * text written.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.i;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class AczTest {

    private final i key = new i();
    private final Binder binder = new Binder();
    /**
     * acz is built with the test's key and a supplier that returns the same Binder each time.
     */
    private final acz calls = new acz(key, () -> binder);
    /** acz holds its calls weakly: the test keeps this one. */
    private final Call pending = new Call();

    /** A pending call of the client under key, recording what acz does with it. */
    private class Call extends aak {
        /**
         * ready and droppable are what f() and h() report to acz; the other fields record what acz
         * did to the call.
         */
        boolean ready, droppable, restarted, cancelled;
        Integer id;
        adc holder;
        Status failure;

        @Override public boolean f() { return ready; }
        @Override public void a(adc holder) { this.holder = holder; }
        @Override public Integer a() { return id; }
        @Override public i b() { return key; }
        @Override public void d() { restarted = true; }
        @Override public void d(Status status) { failure = status; }
        @Override public void g() { cancelled = true; }
        @Override public boolean h() { return droppable; }
    }

    @Test
    public void aCallIsPendingUntilItIsReady() {
        Call call = new Call();
        calls.a(call);

        // Registration gives the call an ada holder, and c() stays true until the only call
        // reports ready.
        assertTrue(call.holder instanceof ada);
        assertTrue(calls.c());
        call.ready = true;
        assertFalse(calls.c());
    }

    @Test
    public void lostConnectionFailsEveryCall() {
        Call first = new Call();
        Call second = new Call();
        calls.a(first);
        calls.a(second);

        calls.b();

        for (Call call : new Call[] {first, second}) {
            // Every registered call is expected to fail with status code 8 and the lost-connection
            // message.
            assertEquals(8, call.failure.getStatusCode());
            assertEquals("The connection to Google Play services was lost", call.failure.getStatusMessage());
        }
    }

    @Test
    public void releaseRelinksCallsWithAnIdAndDropsThoseThatMayGo() {
        Call withId = new Call();
        withId.id = 7;
        Call droppable = new Call();
        droppable.droppable = true;
        Call kept = new Call();
        calls.a(withId);
        calls.a(droppable);
        calls.a(kept);

        // Of the three calls, the one with an id is expected to be restarted, get an adb holder
        // and leave the list; the droppable one leaves too; the plain one stays with its holder
        // set to null.
        calls.a();

        assertTrue(withId.restarted);
        assertTrue(withId.holder instanceof adb);
        assertFalse(withId.cancelled);
        assertFalse(calls.a.contains(withId));
        assertFalse(calls.a.contains(droppable));
        assertTrue(calls.a.contains(kept));
        assertNull(kept.holder);
    }

    @Test
    public void listenerFiresAtOnceOnlyWhenNothingIsPending() {
        int[] fired = {0};
        // With nothing pending, the listener runs during registration; once a call is pending, a
        // new listener is not run.
        calls.a(() -> fired[0]++);
        assertEquals(1, fired[0]);

        calls.a(pending);
        calls.a(() -> fired[0]++);
        assertEquals(1, fired[0]);
    }

    @Test
    public void dumpPrintsTheCount() {
        calls.a(pending);
        StringWriter out = new StringWriter();

        calls.a(new PrintWriter(out, true));

        // A single line with a leading space, ended by the platform line separator that println
        // writes.
        assertEquals(" mUnconsumedApiCalls.size()=1" + System.lineSeparator(), out.toString());
    }
}

/*
 * Exercises Promise. Chains built with then and fail do nothing until exec. Callbacks may return
 * plain values or further promises, and a rejection skips then callbacks until a fail handles it.
 * A thrown exception becomes a rejection, and all gathers several promises. Late answers come from
 * later, which posts the resolve or reject onto the main looper. Under Robolectric those posts run
 * only when idle drains the looper, so each test calls idle before asserting.
 */
package com.rensadex.Onyx;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promise chains that the models and screens run their cloud calls through. */
@RunWith(RobolectricTestRunner.class)
public class PromiseTest {
    private final List<Object> seen = new ArrayList<>();

    private static void idle() {
        // Runs the tasks queued on the main looper, which is where later's posted results settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Resolves with the value later, from the main looper, as a cloud answer comes. */
    private static Promise later(final Object value, final boolean reject) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // Posting means the promise settles only after run has returned and the looper is
                // drained, not during exec.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (reject) {
                        reject(value);
                    } else {
                        resolve(value);
                    }
                });
            }
        });
    }

    @Test
    public void chainRunsOnlyOnExecAndAdoptsReturnedPromises() {
        Promise chain = new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                seen.add("started");
                // 2 reaches the first then, which returns later(20). The chain waits on that
                // promise and hands its 20 to the last then.
                resolve(2);
            }
        }).then((Integer n) -> later(n * 10, false))
                .then((Integer n) -> seen.add(n));
        idle();
        // Building the chain and idling did not start it; the resolver's run has not been called
        // yet.
        assertTrue(seen.isEmpty());

        chain.exec();
        idle();
        assertEquals(Arrays.asList("started", 20), seen);
    }

    @Test
    public void rejectionSkipsThensUntilAFailThatRecoversOrPassesItOn() {
        // "401" is rejected, so the first then is skipped. fail returns a rejected promise, "again
        // 401", so the next then is skipped too. The second fail returns a plain string, which
        // resolves the chain, and the last then logs "again 401 recovered".
        later("401", true)
                .then(value -> seen.add("skipped"))
                .fail((String reason) -> Promise.reject("again " + reason))
                .then(value -> seen.add("skipped too"))
                .fail((String reason) -> reason + " recovered")
                .then((String value) -> seen.add(value))
                .exec();
        idle();
        assertEquals(Arrays.asList("again 401 recovered"), seen);
    }

    @Test
    public void aThrowingCallbackRejectsTheChain() {
        Promise.resolve(1)
                .then(value -> {
                    throw new IllegalStateException("bad");
                })
                .fail((Exception e) -> seen.add(e.getMessage()))
                .exec();
        idle();
        assertEquals(Arrays.asList("bad"), seen);
    }

    @Test
    public void allResolvesInArgumentOrderOrRejectsWithTheFailure() {
        // The values come back in argument order, even though "b" is resolved at once and "a" and
        // "c" settle only on idle.
        Promise.all(later("a", false), Promise.resolve("b"), later("c", false))
                .then((Object[] values) -> seen.add(values))
                .exec();
        idle();
        assertArrayEquals(new Object[] {"a", "b", "c"}, (Object[]) seen.get(0));

        seen.clear();
        // The list form behaves like the varargs one: the failing promise's reason "offline"
        // rejects the whole group, so the then after it never runs.
        Promise.all(Arrays.asList(later("a", false), later("offline", true)))
                .then(values -> seen.add("resolved"))
                .fail(reason -> seen.add(reason))
                .exec();
        idle();
        assertEquals(Arrays.asList("offline"), seen);
    }
}

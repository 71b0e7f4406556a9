/*
 * A test Promise that reduces every resolve or reject overload to one string and releases a
 * one-shot latch. All reject variants funnel into reject(code, message), which calls settle. await
 * blocks on the latch and returns the last outcome.
 */
package com.telvenor;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The JavaScript side of a promise: records how the module settled it. */
public final class RecordingPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    /**
     * volatile, so an outcome set on a module's thread is visible to the thread that calls await.
     */
    private volatile String outcome;

    /** "resolve:value" or "reject:code:message", or null when not settled within [seconds]. */
    public String await(long seconds) throws InterruptedException {
        // The boolean from the latch is ignored. On timeout outcome is still null, which is how
        // callers tell an unsettled promise apart; await(0) only peeks.
        settled.await(seconds, TimeUnit.SECONDS);
        return outcome;
    }

    private void settle(String value) {
        // A second settle overwrites the outcome, and the latch stays at zero.
        outcome = value;
        settled.countDown();
    }

    @Override public void resolve(Object value) { settle("resolve:" + value); }
    @Override public void reject(String code, String message) { settle("reject:" + code + ":" + message); }
    /**
     * A throwable with no message is recorded as "reject:code:null".
     */
    @Override public void reject(String code, Throwable throwable) { reject(code, throwable.getMessage()); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }
    @Override public void reject(Throwable throwable) { reject(null, throwable.getMessage()); }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(throwable); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, (String) null); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, throwable); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message); }
    @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { reject(code, message); }
    /**
     * The message-only form puts its text in the code slot, so reject("x") records
     * "reject:x:null".
     */
    @Override public void reject(String message) { reject(message, (String) null); }
}

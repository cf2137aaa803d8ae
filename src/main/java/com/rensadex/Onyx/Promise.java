package com.rensadex.Onyx;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A lazy, chainable promise. Nothing runs until exec() is called on the end of a chain; that
 * starts the chain's first promise. A then callback receives the resolved value and a fail
 * callback the rejection reason; what a callback returns becomes the next value (a fail callback
 * returning a plain value recovers the chain), and a returned Promise is run and adopted.
 * Callbacks always run on the main thread.
 */
public class Promise {

    private static final String TAG = "Promise";

    /**
     * Starts the work of a promise made with new Promise(resolver). run() must end in exactly one
     * call to resolve or reject (later calls are ignored).
     */
    public static abstract class Resolver {
        private Promise mPromise;

        public abstract void run();

        public void resolve(Object value) {
            mPromise.settle(false, value);
        }

        public void reject(Object reason) {
            mPromise.settle(true, reason);
        }
    }

    /**
     * A then or fail callback. Returns the next value of the chain, or a Promise to wait for.
     */
    public interface Runnable<T> {
        Object run(T input);
    }

    private interface Listener {
        void settled(boolean rejected, Object value);
    }

    private final Resolver mResolver;
    private final Promise mParent;
    private final Runnable<Object> mOnResolved;
    private final Runnable<Object> mOnRejected;
    private WeakReference<Fragment> mOwner;

    private boolean mStarted;
    private boolean mSettled;
    private boolean mRejected;
    private Object mValue;
    private final List<Listener> mListeners = new ArrayList<>();

    public Promise(Resolver resolver) {
        this(resolver, null, null, null);
        resolver.mPromise = this;
    }

    private Promise(Resolver resolver, Promise parent, Runnable<Object> onResolved, Runnable<Object> onRejected) {
        mResolver = resolver;
        mParent = parent;
        mOnResolved = onResolved;
        mOnRejected = onRejected;
    }

    @SuppressWarnings("unchecked")
    public <T> Promise then(Runnable<T> onResolved) {
        return new Promise(null, this, (Runnable<Object>) (Runnable<?>) onResolved, null);
    }

    @SuppressWarnings("unchecked")
    public <T> Promise fail(Runnable<T> onRejected) {
        return new Promise(null, this, null, (Runnable<Object>) (Runnable<?>) onRejected);
    }

    /**
     * Starts the chain that ends with this promise.
     */
    public void exec() {
        start(null);
    }

    /**
     * Starts the chain; its callbacks are dropped once the owner fragment is no longer added
     * to its activity.
     */
    public void exec(Fragment owner) {
        start(new WeakReference<>(owner));
    }

    public static Promise resolve(final Object value) {
        return new Promise(new Resolver() {
            @Override
            public void run() {
                resolve(value);
            }
        });
    }

    public static Promise reject(final Object reason) {
        return new Promise(new Resolver() {
            @Override
            public void run() {
                reject(reason);
            }
        });
    }

    public static Promise all(Promise... promises) {
        return all(Arrays.asList(promises));
    }

    /**
     * Runs all promises at once. Resolves with an Object[] of their values in the order given,
     * or rejects with the reason of the first one that rejects.
     */
    public static Promise all(final List<Promise> promises) {
        final List<Promise> members = new ArrayList<>(promises);
        return new Promise(new Resolver() {
            int mRemaining = members.size();
            final Object[] mResults = new Object[members.size()];

            @Override
            public void run() {
                if (members.isEmpty()) {
                    resolve(mResults);
                    return;
                }
                for (int i = 0; i < members.size(); i++) {
                    final int index = i;
                    Promise member = members.get(i);
                    member.listen((rejected, value) -> {
                        if (rejected) {
                            reject(value);
                            return;
                        }
                        boolean done;
                        synchronized (mResults) {
                            mResults[index] = value;
                            done = --mRemaining == 0;
                        }
                        if (done) {
                            resolve(mResults);
                        }
                    });
                    member.start(null);
                }
            }
        });
    }

    private void start(WeakReference<Fragment> owner) {
        synchronized (this) {
            if (mStarted) {
                return;
            }
            mStarted = true;
            mOwner = owner;
        }
        if (mParent != null) {
            mParent.listen(this::handle);
            mParent.start(owner);
            return;
        }
        try {
            mResolver.run();
        } catch (RuntimeException e) {
            Log.w(TAG, "Resolver threw", e);
            settle(true, e);
        }
    }

    /**
     * The previous promise of the chain settled: pass it on, or run this promise's callback on
     * the main thread.
     */
    private void handle(final boolean rejected, final Object value) {
        final Runnable<Object> callback = rejected ? mOnRejected : mOnResolved;
        if (callback == null) {
            settle(rejected, value);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mOwner != null) {
                Fragment owner = mOwner.get();
                if (owner == null || !owner.isAdded()) {
                    return;
                }
            }
            Object result;
            try {
                result = callback.run(value);
            } catch (RuntimeException e) {
                Log.w(TAG, "Callback threw", e);
                settle(true, e);
                return;
            }
            if (result instanceof Promise) {
                Promise next = (Promise) result;
                next.listen(this::settle);
                next.start(null);
            } else {
                settle(false, result);
            }
        });
    }

    private void listen(Listener listener) {
        boolean settled;
        synchronized (this) {
            settled = mSettled;
            if (!settled) {
                mListeners.add(listener);
            }
        }
        if (settled) {
            listener.settled(mRejected, mValue);
        }
    }

    private void settle(boolean rejected, Object value) {
        List<Listener> listeners;
        synchronized (this) {
            if (mSettled) {
                return;
            }
            mSettled = true;
            mRejected = rejected;
            mValue = value;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (Listener listener : listeners) {
            listener.settled(rejected, value);
        }
    }
}

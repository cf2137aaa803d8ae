/*
 * Base callback that does nothing when run; it carries an error and a weakly held object for
 * subclasses to read in their own run.
 */
package com.rensadex.Onyx;

import com.mitenia.aylasdk.error.AylaError;

import java.lang.ref.WeakReference;

public class AylaRunnable implements Runnable {

    AylaError mError;
    WeakReference<Object> mReference;

    public AylaRunnable(){

    }

    public AylaRunnable(Object object){
        mReference = new WeakReference<>(object);
    }

    void setError(AylaError error){
        mError = error;
    }

    void setReference(Object object){
        mReference = new WeakReference<>(object);
    }

    public AylaError getError(){
        return mError;
    }

    public Object getReference(){
        // Needs a reference set first, by constructor or setReference; the result is null once the
        // object has been collected.
        return mReference.get();
    }

    public void run() {

    }
}

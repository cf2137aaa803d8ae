/*
 * Holds up to three callbacks for an asynchronous result and runs them when told to. runOnSuccess
 * and runOnError each run the shared default callback first, then the success or error one. When
 * built with a fragment, both skip every callback once that fragment is gone or has no view, so
 * results never reach a torn-down screen. handleMessage does nothing, so queued messages trigger
 * no callbacks by themselves.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class AylaHandler extends Handler {

    protected AylaRunnable mOnSuccess;
    protected AylaRunnable mOnError;
    protected AylaRunnable mOnDefault;
    /**
     * False when built with a null fragment, in which case callbacks always run.
     */
    protected boolean mInFragment;

    /**
     * Weak so a pending handler does not keep the fragment alive.
     */
    private WeakReference<Fragment> mFragment;

    /**
     * Starts as an empty bundle; setExtras may replace it with any value, including null.
     */
    Bundle mExtras = new Bundle();


    public AylaHandler(Fragment fragment) {
        super();
        init(fragment);
    }

    public AylaHandler(Fragment fragment, Looper looper) {
        super(looper);
        init(fragment);
    }

    private void init(Fragment fragment){
        if(fragment==null){
            mInFragment = false;
        }else{
            mInFragment = true;
            mFragment = new WeakReference(fragment);
        }
    }

    public AylaHandler setOnSuccess(AylaRunnable onSuccess){
        mOnSuccess = onSuccess;
        return this;
    }

    public AylaRunnable getOnSuccess(){
        return mOnSuccess;
    }

    public AylaHandler setOnError(AylaRunnable onError){
        mOnError = onError;
        return this;
    }

    public AylaRunnable getOnError(){
        return mOnError;
    }

    public AylaHandler setOnDefault(AylaRunnable onDefault){
        mOnDefault = onDefault;
        return this;
    }

    public AylaRunnable getOnDefault(){
        return mOnDefault;
    }

    public void setExtras(Bundle extras){
        mExtras = extras;
    }

    public Bundle getExtras(){
        return mExtras;
    }

    /*
        returns true if a fragment is provided and it is visible
        otherwise returns false
     */
    public boolean isFragmentVisible(){
        // Here visible means the fragment is still reachable and has a view, which holds between
        // onCreateView and onDestroyView.
        return mFragment!=null
                && mFragment.get()!=null
                && mFragment.get().getView()!=null;
    }

    public void runOnSuccess(){

        if(mInFragment && !isFragmentVisible())
            return;

        // The default runs before the specific callback, so it can prepare state the success
        // callback reads.
        if(mOnDefault !=null){
            mOnDefault.run();
        }

        if(mOnSuccess!=null){
            mOnSuccess.run();
        }
    }

    public void runOnError(){

        if(mInFragment && !isFragmentVisible())
            return;

        if(mOnDefault != null){
            mOnDefault.run();
        }

        if(mOnError !=null){
            mOnError.run();
        }
    }

    @Override
    public void handleMessage(Message msg) { }
}

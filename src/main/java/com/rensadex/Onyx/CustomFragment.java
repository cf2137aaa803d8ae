package com.rensadex.Onyx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

/**
 * Base class of every screen. It hands navigation on to OnyxActivity and owns the loading
 * indicator, which is shared by all screens: one screen often hides what another showed.
 */
public class CustomFragment extends Fragment {

    private static Dialog sLoadingDialog;
    private static TextView sLoadingMessage;

    /**
     * Number of screens currently blocking touches. The window stays untouchable while it is
     * above zero.
     */
    private static int sBlockCount;
    private boolean mBlocking;

    /**
     * Called by OnyxActivity for each visible fragment.
     * @return true when the fragment handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void openFragment(Fragment fragment, String tag, boolean popBackStack) {
        OnyxActivity activity = (OnyxActivity) getActivity();
        if (activity != null) {
            activity.openFragment(fragment, tag, popBackStack);
        }
    }

    /**
     * Pops the back stack to the entry with the given tag; null pops everything.
     */
    public void popBackTo(String tag) {
        OnyxActivity activity = (OnyxActivity) getActivity();
        if (activity != null) {
            activity.popBackTo(tag);
        }
    }

    /**
     * Shows the dialog built by the builder and returns it.
     */
    public AlertDialog openDialog(AlertDialog.Builder builder) {
        return builder.show();
    }

    public void showLoading() {
        showLoadingIndicator(null);
    }

    /**
     * Shows the loading indicator with a message. If it is already showing, only the message
     * changes.
     */
    public void showLoadingWithMessage(int stringResId) {
        Activity activity = getActivity();
        if (activity != null) {
            showLoadingIndicator(activity.getString(stringResId));
        }
    }

    private void showLoadingIndicator(CharSequence message) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A dialog left over from another activity instance can't be reused.
        if (sLoadingDialog != null && sLoadingDialog.getOwnerActivity() != activity) {
            hideLoading();
        }
        if (sLoadingDialog == null) {
            int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(activity);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(activity));
            TextView text = new TextView(activity);
            text.setPadding(padding, 0, 0, 0);
            text.setTextSize(16);
            layout.addView(text);

            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.setCancelable(false);
            dialog.setOwnerActivity(activity);
            sLoadingDialog = dialog;
            sLoadingMessage = text;
        }
        sLoadingMessage.setText(message);
        sLoadingMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (!sLoadingDialog.isShowing()) {
            sLoadingDialog.show();
        }
    }

    /**
     * Hides the loading indicator, whichever screen showed it. Safe to call when nothing is
     * showing or after this fragment has been detached.
     */
    public void hideLoading() {
        if (sLoadingDialog == null) {
            return;
        }
        try {
            if (sLoadingDialog.isShowing()) {
                sLoadingDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // The window was already gone with its activity.
        }
        sLoadingDialog = null;
        sLoadingMessage = null;
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = getView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Blocks or unblocks the user's touches while this screen waits for data. The block ends at
     * the latest when this fragment's view is destroyed, so leaving the screen never leaves the
     * app locked.
     */
    public void setAllowInteraction(boolean allow) {
        if (allow != mBlocking || (!allow && getView() == null)) {
            return;
        }
        mBlocking = !allow;
        sBlockCount += mBlocking ? 1 : -1;
        Activity activity = getActivity();
        if (activity != null) {
            if (sBlockCount > 0) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        setAllowInteraction(true);
        super.onDestroyView();
    }
}

/*
 * Base dialog for the SDK's screens. It adds and finds each dialog by its class name, casts the
 * host to the subclass's Listener type, and records whether a back press closed it. Subclasses
 * call show and dismiss from their own static helpers, and they use activity, which onAttach sets
 * and onDetach clears. The instance is retained across configuration changes, and onDestroyView
 * keeps its dialog from being dismissed then.
 */
package solutions.simple.sdk.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import solutions.simple.sdk.R;
import solutions.simple.sdk.ui.activity.SimpleSDKActivity;

public class SimpleSDKFragment<E extends SimpleSDKFragment.Listener> extends DialogFragment {
    protected static final String PARAM_TAG = "j676g534";

    protected E activity;
    protected String tag;

    protected boolean isUserCancel;

    @SuppressWarnings("unchecked")
    protected static <F extends SimpleSDKFragment> void show(@NonNull AppCompatActivity activity, @NonNull Class<F> fragmentClass, @Nullable Bundle params) {
        try {
            SimpleSDKFragment fragment = fragmentClass.newInstance();
            if (params != null) {
                fragment.setArguments(params);
            }

            fragment.show(activity.getSupportFragmentManager(), fragmentClass.getSimpleName());
        } catch (Exception e) {
            ((SimpleSDKActivity) activity).onError(null);
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected static <F extends SimpleSDKFragment> void dismiss(@NonNull AppCompatActivity activity, @NonNull Class<F> fragmentClass) {
        // Only a dialog added under this class name is found, so each call reaches at most one
        // instance per class.
        SimpleSDKFragment fragment = (SimpleSDKFragment) activity.getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Listener, or this cast fails when the dialog attaches.
        activity = (E) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SimpleSDKFragmentTheme);

        if (getArguments() != null) {
            tag = getArguments().getString(PARAM_TAG, null);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressWarnings("ConstantConditions")
        Dialog dialog = new Dialog(getContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // The flag is set before the default handling cancels the dialog, so subclasses
                // can read it in onDismiss.
                isUserCancel = true;
                super.onBackPressed();
            }
        };
        // Touching outside never closes the dialog, so the back key is the only way a user can
        // cancel it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // keeps a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    interface Listener {}
}

/*
 * Shows a message dialog that can close itself after a number of seconds and reports how it
 * closed. Both show overloads store the message and the blocking flag, and the second also stores
 * a tag and a timer. onCreate schedules a dismiss on a Handler when the timer is positive, and
 * onViewCreated stops a blocking dialog from being cancelled. onDismiss drops any pending timer,
 * then tells the host the tag and whether the user or the timer caused the close.
 */
package solutions.simple.sdk.ui.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solutions.simple.sdk.R;

public class ProgressFragment extends SimpleSDKFragment<ProgressFragment.Listener> {
    private static final String PARAM_MESSAGE = "634v5yc4txr";
    private static final String PARAM_TIMER = "485sbvc4w";
    private static final String PARAM_IS_BLOCKING = "utfj5gesfd";

    private Handler handler;

    private CharSequence message;
    private boolean isBlocking;

    private boolean isTimesUp;

    /**
     * With no tag or timer, the host receives a null tag, and the dialog stays until code
     * dismisses it or, when it is not blocking, the back key does.
     */
    public static void show(@NonNull AppCompatActivity activity, @NonNull CharSequence message, boolean isBlocking) {
        Bundle args = new Bundle();
        args.putCharSequence(PARAM_MESSAGE, message);
        args.putBoolean(PARAM_IS_BLOCKING, isBlocking);
        show(activity, ProgressFragment.class, args);
    }

    public static void show(@NonNull AppCompatActivity activity, @NonNull String tag, @NonNull CharSequence message, int timer, boolean isBlocking) {
        Bundle args = new Bundle();
        args.putString(PARAM_TAG, tag);
        args.putCharSequence(PARAM_MESSAGE, message);
        args.putInt(PARAM_TIMER, timer);
        args.putBoolean(PARAM_IS_BLOCKING, isBlocking);
        show(activity, ProgressFragment.class, args);
    }

    public static void dismiss(@NonNull AppCompatActivity activity) {
        dismiss(activity, ProgressFragment.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            message = getArguments().getCharSequence(PARAM_MESSAGE);
            // A missing timer reads as 0, so nothing is scheduled.
            int timer = getArguments().getInt(PARAM_TIMER, 0);
            isBlocking = getArguments().getBoolean(PARAM_IS_BLOCKING);

            if (timer > 0) {
                handler = new Handler();
                // The timer counts seconds: timer 5 posts the close after 5000 ms. isTimesUp is
                // set before dismiss so that onDismiss reports the timer as the cause.
                handler.postDelayed(() -> {
                    isTimesUp = true;
                    dismiss();
                }, timer * 1000);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A blocking dialog is not cancelable, so the back key does not close it.
        setCancelable(!isBlocking);

        TextView messageTextView = view.findViewById(R.id.fragment_progress_message);
        messageTextView.setText(message);
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection deprecation
            messageTextView.setTextAppearance(android.R.style.TextAppearance_Material_Widget);
        } else {
            //noinspection deprecation
            messageTextView.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Widget);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The pending runnable is removed first, so a timer that has not fired cannot call dismiss
        // again after this close.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDismiss(dialog);
        activity.onProgressClose(tag, isUserCancel, isTimesUp, isBlocking);
    }

    public interface Listener extends SimpleSDKFragment.Listener {
        void onProgressClose(@Nullable String tag, boolean isUserCancel, boolean isTimesUp, boolean isBlocking);
    }
}

/*
 * Shows a one-button message dialog on top of the shared base dialog and tells the host when it
 * closes. The static show puts the tag, message and button label into arguments. onCreate reads
 * them back, onViewCreated puts them into the inflated layout, and the button only dismisses.
 * However the dialog closes, onDismiss passes the tag and the base class's cancel flag to the
 * host's onDialogClose.
 */
package solutions.simple.sdk.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import solutions.simple.sdk.R;

public class AlertDialogFragment extends SimpleSDKFragment<AlertDialogFragment.Listener> {
    private static final String PARAM_MESSAGE = "634v5yc4txr";
    private static final String PARAM_POSITIVE_BUTTON_LABEL = "jlbjhw4rvj3";

    private CharSequence message;
    private String positiveButtonLabel;

    /**
     * The values travel as arguments rather than fields, so they are still there when the
     * framework recreates the fragment.
     */
    public static void show(@NonNull AppCompatActivity activity, @NonNull String tag, @NonNull CharSequence message, @NonNull String positiveButtonLabel) {
        Bundle args = new Bundle();
        args.putString(PARAM_TAG, tag);
        args.putCharSequence(PARAM_MESSAGE, message);
        args.putString(PARAM_POSITIVE_BUTTON_LABEL, positiveButtonLabel);
        show(activity, AlertDialogFragment.class, args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, message and label stay null and both views show no text.
        if (getArguments() != null) {
            message = getArguments().getCharSequence(PARAM_MESSAGE);
            positiveButtonLabel = getArguments().getString(PARAM_POSITIVE_BUTTON_LABEL);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alert_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView content = view.findViewById(R.id.fragment_alert_dialog_content);
        content.setText(message);

        Button positiveButton = view.findViewById(R.id.fragment_alert_dialog_positive_button);
        positiveButton.setText(positiveButtonLabel);
        // Dismissing from the button leaves isUserCancel false, so the host sees a button press as
        // a non-cancel; only a back press sets it true.
        positiveButton.setOnClickListener(view1 -> dismiss());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        activity.onDialogClose(tag, isUserCancel);
    }

    public interface Listener extends SimpleSDKFragment.Listener {
        void onDialogClose(String tag, boolean isUserCancel);
    }
}

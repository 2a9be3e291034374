/*
 * Runs one network request in the background behind a progress dialog and passes its outcome to
 * the host. show stores the tag, url, signature, body and message as arguments. onCreate starts an
 * ApiCallTask with the url, signature and body, and the task calls back onApiCallComplete or
 * onApiCallException, which forward the tag and result. Closing the dialog reports
 * onApiCallClosed, and a back press while the task runs cancels it. A result does not close the
 * dialog here; the static dismiss removes it.
 */
package solutions.simple.sdk.ui.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import solutions.simple.sdk.R;
import solutions.simple.sdk.asynctask.ApiCallTask;

public class ApiCallFragment extends SimpleSDKFragment<ApiCallFragment.Listener> implements ApiCallTask.OnApiCallResultListener {
    private static final String PARAM_URL = "634v5yc4txr";
    private static final String PARAM_API_SIGN = "485sbvc4w";
    private static final String PARAM_BODY = "utfj5gesfd";
    private static final String PARAM_MESSAGE = "86kj7h56";

    private ApiCallTask apiCallTask;

    private String message;

    public static void show(@NonNull AppCompatActivity activity, @NonNull String tag, @NonNull String url, @NonNull String apiSign, @NonNull String body, @NonNull String message) {
        Bundle args = new Bundle();
        args.putString(PARAM_TAG, tag);
        args.putString(PARAM_URL, url);
        args.putString(PARAM_API_SIGN, apiSign);
        args.putString(PARAM_BODY, body);
        args.putString(PARAM_MESSAGE, message);
        show(activity, ApiCallFragment.class, args);
    }

    /**
     * Finds the dialog by its class name, so this only has an effect after show has added it.
     */
    public static void dismiss(@NonNull AppCompatActivity activity) {
        dismiss(activity, ApiCallFragment.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The message is read on every creation, but the call starts only on the first, so
        // restoring from saved state does not send the request again.
        if (getArguments() != null) {
            message = getArguments().getString(PARAM_MESSAGE);
        }
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                String url = getArguments().getString(PARAM_URL);
                String apiSign = getArguments().getString(PARAM_API_SIGN);
                String body = getArguments().getString(PARAM_BODY);

                apiCallTask = new ApiCallTask(this);
                apiCallTask.execute(url, apiSign, body);
            } else {
                // Without arguments there is nothing to send, so the dialog closes at once and
                // reports the close as a user cancel.
                isUserCancel = true;
                dismiss();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the progress layout, so while the request runs the dialog shows only the message.
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView messageTextView = view.findViewById(R.id.fragment_progress_message);
        // The text appearance is chosen by API level because the one-argument setTextAppearance
        // exists only from Android M, and older releases need the Context overload.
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
        super.onDismiss(dialog);
        // Only a back press cancels the request here. A dismiss from code leaves a running task
        // alone, and only onDestroy can end it later.
        if (isUserCancel && apiCallTask != null && apiCallTask.getStatus() == AsyncTask.Status.RUNNING) {
            apiCallTask.cancel(true);
        }
        activity.onApiCallClosed(tag, isUserCancel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed instance has no host to report to, so its call ends with it.
        if (apiCallTask != null) {
            apiCallTask.cancel(true);
        }
    }

    @Override
    public void onApiCallComplete(@NonNull JSONObject response) {
        // Passes the result on with the tag, so one host can tell several calls apart.
        activity.onApiCallComplete(tag, response);
    }

    @Override
    public void onApiCallException() {
        // The host gets no error detail, only the tag.
        activity.onApiCallException(tag);
    }

    public interface Listener extends SimpleSDKFragment.Listener {
        void onApiCallComplete(@NonNull String tag, @NonNull JSONObject response);

        void onApiCallException(@NonNull String tag);

        void onApiCallClosed(@NonNull String tag, boolean isUserCancel);
    }
}

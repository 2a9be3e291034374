/*
 * Offers a choice between two SIM slots as buttons and reports each choice and the final close to
 * the host. onViewCreated labels the buttons with the names SimHelper gives for slots 0 and 1.
 * Each button then reports the id SimHelper returns for its slot. A choice does not close the
 * dialog, and onDismiss reports only whether the user cancelled.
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

import solutions.simple.sdk.R;
import solutions.simple.sdk.util.SimHelper;

public class SelectSimCardFragment extends SimpleSDKFragment<SelectSimCardFragment.Listener> {
    /**
     * Holds the last chosen id; it stays -1 until a button is pressed.
     */
    private int simId = -1;

    public static void show(@NonNull AppCompatActivity activity) {
        show(activity, SelectSimCardFragment.class, null);
    }

    public static void dismiss(@NonNull AppCompatActivity activity) {
        dismiss(activity, SelectSimCardFragment.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_sim_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button sim1Button = view.findViewById(R.id.fragment_select_sim_card_primary_button);
        Button sim2Button = view.findViewById(R.id.fragment_select_sim_card_secondary_button);

        CharSequence sim1Name = SimHelper.getName(getContext(), 0);
        CharSequence sim2Name = SimHelper.getName(getContext(), 1);
        // Two identical names would give buttons that look the same, so both fall back to fixed
        // labels.
        if (sim1Name.equals(sim2Name)) {
            sim1Name = getString(R.string.simpleSDK_sim1);
            sim2Name = getString(R.string.simpleSDK_sim2);
        }

        sim1Button.setText(sim1Name);
        sim1Button.setOnClickListener(view1 -> {
            simId = SimHelper.getId(getContext(), 0);
            activity.onSimSelected(simId);
        });

        sim2Button.setText(sim2Name);
        sim2Button.setOnClickListener(view1 -> {
            simId = SimHelper.getId(getContext(), 1);
            activity.onSimSelected(simId);
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // isUserCancel becomes true only through a back press, so a close after a selection made
        // from code reports false.
        activity.onSimSelectionClosed(isUserCancel);
    }

    public interface Listener extends SimpleSDKFragment.Listener {
        void onSimSelected(int simId);

        void onSimSelectionClosed(boolean isUserCancel);
    }
}

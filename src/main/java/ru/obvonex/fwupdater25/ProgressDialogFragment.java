/*
 * Shows a spinner-style ProgressDialog whose title, message, cancelability, indeterminate flag,
 * maximum and progress come from the fragment arguments, or from saved state after recreation.
 * onSaveInstanceState writes those parameters back with the current progress so a rebuilt dialog
 * resumes where it was. Cancelling the dialog notifies the host activity if it implements
 * CancelListener.
 */
package ru.obvonex.fwupdater25;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    public interface CancelListener {
        void onCancelled();
    }

    /**
     * Kept so onSaveInstanceState can write the same parameters out again.
     */
    private Bundle params;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    private CancelListener getListener() {
        if (getActivity() == null) {
            return null;
        }
        else if (getActivity() instanceof CancelListener) {
            return ((CancelListener)getActivity());
        }
        else {
            return null;
        }
    }

    public void setProgress(int value) {
        // getDialog is null before onCreateDialog runs or after dismissal, so progress updates at
        // those times are dropped.
        ProgressDialog dialog = (ProgressDialog)getDialog();
        if (dialog != null) {
            dialog.setProgress(value);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getListener() != null) {
            getListener().onCancelled();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes priority because it holds every argument plus the latest progress.
        params = savedInstanceState == null ? getArguments() : savedInstanceState;
        setCancelable(params.getBoolean("cancelable", false));
        String title = params.getString("title");
        String message = params.getString("message");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(params.getBoolean("indeterminate", false));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMax(params.getInt("max", -1));
        dialog.setProgress(params.getInt("progress", 0));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putAll(params);
        bundle.putInt("progress", ((ProgressDialog)getDialog()).getProgress());
    }

}

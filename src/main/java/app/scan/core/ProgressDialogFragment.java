/*
 * Shows a progress dialog whose title, message, cancel option and task live in static fields, so
 * they carry over to any new fragment object. setMessage also updates a dialog already on screen,
 * and setTask registers the BackgroundTask that the Cancel button cancels. The Cancel button is
 * added only when cancelable is true as the dialog is built, and createInstance makes a fresh
 * fragment and turns cancelable back on.
 */
package app.scan.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import app.res.StringResources;

public class ProgressDialogFragment extends DialogFragment {
    public static ProgressDialogFragment instance = new ProgressDialogFragment();
    public static BackgroundTask task;
    public static String title = "";
    public static String message = "";
    public static boolean cancelable = true;

    public static BackgroundTask getTask() {
        return task;
    }

    public static ProgressDialogFragment getInstance() {
        return instance;
    }

    public static ProgressDialogFragment createInstance() {
        cancelable = true;
        ProgressDialogFragment.instance = new ProgressDialogFragment();
        return instance;
    }

    /**
     * Pushes the stored message and title into the replacement so it shows the same text. A null
     * argument only clears the reference.
     */
    public static void setInstance(ProgressDialogFragment instance) {
        ProgressDialogFragment.instance = instance;
        if (instance != null) {
            instance.setMessage(message);
            instance.setTitle(title);
        }
    }

    public static void disableCancel(boolean noCancel) {
        ProgressDialogFragment.cancelable = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("AbxProgressDialog", "onCreate: called");
        super.onCreate(savedInstanceState);
        // Back presses and outside touches never dismiss the dialog, so cancellation goes through
        // the Cancel button only.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("AbxProgressDialog", "onCreateDialog: called");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Read only when the dialog is built, so changing cancelable affects only dialogs created
        // afterwards.
        if (cancelable) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(StringResources.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The task may be unset, so the click does nothing until setTask has
                            // been called.
                            if (getTask() != null) {
                                getTask().cancel(true);
                            }
                        }
                    });
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("AbxProgressDialog", "onSaveInstanceState: ");
        super.onSaveInstanceState(outState);
        outState.putString("Title", ProgressDialogFragment.title);
        outState.putString("Message", ProgressDialogFragment.message);
    }

    public void setMessage(String message) {
        ProgressDialogFragment.message = message;
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    public void setTask(BackgroundTask task) {
        ProgressDialogFragment.task = task;
    }

    /**
     * Unlike setMessage, this only stores the title; a dialog already on screen keeps its old
     * title until the dialog is built again.
     */
    public void setTitle(String title) {
        ProgressDialogFragment.title = title;
    }

}

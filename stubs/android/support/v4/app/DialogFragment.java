// Stand-in for the Android support library class android.support.v4.app.DialogFragment: the served support-v4
// r7 jar's DialogFragment has no dismissAllowingStateLoss(), which DataManagement/HudManager.java:159 calls on
// LoadingHud. This class shadows the jar's DialogFragment (the jar's Fragment, FragmentManager and
// FragmentActivity are still used). Own code written from the callers (LoadingHud, SearchDialog, MenuDialog,
// DatePickerDialog, ImagePickerDialog, ResetDialog, PickerDialog, SocialShareDialog, SocialLoginDialog), not
// the support library's: a fragment that shows the Dialog from onCreateDialog while it is started and is
// removed from its FragmentManager when dismissed.
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    private static final String SAVED_DIALOG_STATE = "android:savedDialogState";
    private static final String SAVED_SHOWS_DIALOG = "android:showsDialog";
    private static final String SAVED_BACK_STACK_ID = "android:backStackId";

    /** False when the fragment sits in a container of the layout; its view is then shown in place. */
    private boolean showsDialog = true;
    /** Id of the back stack entry when shown through a transaction put on the back stack, else -1. */
    private int backStackId = -1;
    private Dialog dialog;
    /** True once the dialog is gone on purpose, so its dismiss callback does not remove the fragment again. */
    private boolean viewDestroyed;
    private boolean dismissed = true;
    /** The manager given to show(), used when dismissed before the add transaction has run. */
    private FragmentManager shownWith = null;

    public DialogFragment() {
    }

    /**
     * Adds this fragment to manager under tag; the dialog appears when the transaction runs and the
     * fragment starts.
     */
    public void show(FragmentManager manager, String tag) {
        dismissed = false;
        shownWith = manager;
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commit();
    }

    /**
     * Closes the dialog and removes the fragment.
     */
    public void dismiss() {
        dismissInternal(false);
    }

    /**
     * Like dismiss(), but the removal is committed even when the activity has already saved its
     * state.
     */
    public void dismissAllowingStateLoss() {
        dismissInternal(true);
    }

    private void dismissInternal(boolean allowStateLoss) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (dialog != null) {
            viewDestroyed = true;
            dialog.dismiss();
            dialog = null;
        }
        // Before the add transaction has run the fragment has no manager yet; the removal is then
        // queued behind the add on the manager it was shown with.
        FragmentManager manager = getFragmentManager() != null ? getFragmentManager() : shownWith;
        if (manager == null) {
            return;
        }
        if (backStackId >= 0) {
            manager.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            backStackId = -1;
        } else {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(this);
            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        }
    }

    /**
     * The dialog shown by this fragment; null before the fragment is created and after it is
     * dismissed.
     */
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Builds the dialog to show. Subclasses return their own dialog; this one is a plain Dialog
     * holding the fragment's view.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added without a container (as show() does) means shown as a dialog.
        showsDialog = mContainerId == 0;
        if (savedInstanceState != null) {
            showsDialog = savedInstanceState.getBoolean(SAVED_SHOWS_DIALOG, showsDialog);
            backStackId = savedInstanceState.getInt(SAVED_BACK_STACK_ID, -1);
        }
    }

    /**
     * Creates the dialog (the fragment manager asks for the inflater before the view), so a view
     * from onCreateView is inflated with the dialog's context.
     */
    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        if (!showsDialog) {
            return super.getLayoutInflater(savedInstanceState);
        }
        dialog = onCreateDialog(savedInstanceState);
        Context context = dialog != null ? dialog.getContext() : getActivity();
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!showsDialog || dialog == null) {
            return;
        }
        View view = getView();
        if (view != null) {
            if (view.getParent() != null) {
                throw new IllegalStateException("DialogFragment can not be attached to a container view");
            }
            dialog.setContentView(view);
        }
        dialog.setOwnerActivity(getActivity());
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
        dismissed = false;
        if (savedInstanceState != null) {
            Bundle dialogState = savedInstanceState.getBundle(SAVED_DIALOG_STATE);
            if (dialogState != null) {
                dialog.onRestoreInstanceState(dialogState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null) {
            viewDestroyed = false;
            dialog.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dialog != null) {
            Bundle dialogState = dialog.onSaveInstanceState();
            if (dialogState != null) {
                outState.putBundle(SAVED_DIALOG_STATE, dialogState);
            }
        }
        if (!showsDialog) {
            outState.putBoolean(SAVED_SHOWS_DIALOG, false);
        }
        if (backStackId != -1) {
            outState.putInt(SAVED_BACK_STACK_ID, backStackId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            // The dialog goes with the view; its dismiss callback must not remove the fragment.
            viewDestroyed = true;
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Called when the dialog is cancelled (back key, touch outside). Nothing to do here; the
     * dismiss that follows removes the fragment.
     */
    public void onCancel(DialogInterface dialogInterface) {
    }

    /**
     * The dialog went away by itself (cancelled, or dismissed by its own buttons): the fragment is
     * removed as well.
     */
    public void onDismiss(DialogInterface dialogInterface) {
        if (!viewDestroyed) {
            dismissInternal(true);
        }
    }
}

package app.feed.article;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

/**
 * The layout picker of a list: one choice per layout name; a choice goes to the listener and
 * closes the dialog.
 */
public class LayoutDialog extends DialogFragment {
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
            "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public com.appyet.data.Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutDialog newInstance() {
        return new LayoutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int checked = module != null ? Arrays.asList(LAYOUTS).indexOf(module.getLayout()) : -1;
        return new AlertDialog.Builder(requireContext()).setSingleChoiceItems(LAYOUTS, checked, (dialog, which) -> {
            listener.onLayoutSelected(LAYOUTS[which]);
            dismiss();
        }).create();
    }

    /** Kept until the dialog closes: the caller sets it right after show(), before the dialog exists. */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}

package com.meta.mm.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.meta.mm.R;

/**
 * Builds and shows the app's dialogs. Layouts find their views by framework ids: title, summary
 * (subtitle), message, button1 (accept), button2 (cancel) and custom (pop-up content). A null text
 * hides its view, or falls back to the default button label.
 */
public class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Shows a dialog with one accept button; onAccept, if any, runs after the dialog is dismissed.
     */
    public static Dialog createAcceptDialog(Activity activity, String title, String subtitle, String message,
            String acceptText, Runnable onAccept) {
        final Dialog dialog = buildDialog(activity, R.layout.dialog_accept, title, subtitle, message);
        setButton(dialog, android.R.id.button1, acceptText, R.string.dialog_accept, onAccept, false);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a dialog with cancel and accept buttons. Each button dismisses the dialog and then runs
     * its action if any; cancelling with Back runs onCancel too.
     */
    public static Dialog createAcceptCancelDialog(Activity activity, String title, String subtitle, String message,
            String cancelText, final Runnable onCancel, String acceptText, Runnable onAccept) {
        final Dialog dialog = buildDialog(activity, R.layout.dialog_acceptcancel, title, subtitle, message);
        setButton(dialog, android.R.id.button2, cancelText, R.string.dialog_cancel, null, true);
        setButton(dialog, android.R.id.button1, acceptText, R.string.dialog_accept, onAccept, false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Shows the "what is new" pop-up with the given content layout. onClosed runs however the
     * pop-up goes away (close button or Back).
     */
    public static Dialog showWhatIsNewPopUp(Activity activity, int contentLayoutRes, final Runnable onClosed) {
        final Dialog dialog = new Dialog(activity, R.style.Dialog_Default);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_whatisnewpopup);
        activity.getLayoutInflater().inflate(contentLayoutRes,
                (ViewGroup) dialog.findViewById(android.R.id.custom), true);
        setButton(dialog, android.R.id.button1, null, R.string.dialog_close, null, false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onClosed != null) {
                    onClosed.run();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Shows the message as the error of the anchor text field, in a box below it, and focuses the
     * field.
     */
    public static void showErrorBoxBelowView(String message, View anchor) {
        if (anchor instanceof TextView) {
            anchor.requestFocus();
            ((TextView) anchor).setError(message);
        }
    }

    private static Dialog buildDialog(Activity activity, int layoutRes, String title, String subtitle,
            String message) {
        final Dialog dialog = new Dialog(activity, R.style.Dialog_Default);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        setText(dialog, android.R.id.title, title);
        setText(dialog, android.R.id.summary, subtitle);
        setText(dialog, android.R.id.message, message);
        return dialog;
    }

    private static void setText(Dialog dialog, int viewId, String text) {
        final TextView view = (TextView) dialog.findViewById(viewId);
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private static void setButton(final Dialog dialog, int viewId, String text, int defaultTextRes,
            final Runnable action, final boolean cancel) {
        final TextView button = (TextView) dialog.findViewById(viewId);
        button.setText(text != null ? text : button.getContext().getString(defaultTextRes));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancel) {
                    dialog.cancel();
                } else {
                    dialog.dismiss();
                }
                if (action != null) {
                    action.run();
                }
            }
        });
    }
}

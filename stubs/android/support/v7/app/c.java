package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog under the shrunk name that Audio547313 calls
 * (no registry serves that name). Written from its callers; it hands on to the platform's
 * AlertDialog.
 */
public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** The dialog's builder. */
    public static class a {

        /** The builder's parameters, which callers also set directly. */
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Sets the listener of the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Creates the dialog; show() shows it. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }

    /** Parameters: a the context, f the title, l and n the negative button's text and listener. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }
}

package io.cymeria.hd.ui;

import android.app.Dialog;
import android.content.Context;

import io.cymeria.app.R;

/**
 * Modal progress dialog: show, dismiss and isShowing are the Dialog's own.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.msgbox_progressbar);
        setCancelable(false);
        setContentView(R.layout.waitingbox);
    }
}

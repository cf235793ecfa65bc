/*
 * Reference-counts requests for a non-cancelable waiting dialog: show builds it only on the first
 * call, hide dismisses it only when calls balance, e.g. show, show, hide keeps it visible until a
 * second hide.
 */
package io.cymeria.app;

import android.app.Dialog;
import android.content.Context;

public class WaitingDialogHelper {

	private Context context = null;
	private Dialog dialog = null;
	private int count = 0;

	public WaitingDialogHelper(Context context) {
		this.context = context;
	}

	public void show() {
		count += 1;
		if (count == 1)
			showDialog();
	}

	public void hide() {
		count = Math.max(0, count - 1);
		if (count == 0 && dialog != null) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception e) {

			}
		}
	}

	private void showDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(context, R.style.msgbox_progressbar);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.waitingbox);
		dialog.show();
	}

}

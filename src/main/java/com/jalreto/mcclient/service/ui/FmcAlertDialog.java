package com.jalreto.mcclient.service.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

/**
 * An alert dialog that collects messages and shows them together; all dialog work is posted to the
 * main looper.
 */
public class FmcAlertDialog extends Activity implements AlertListener {

	private Context context;
	private final String tag ="FmcAlertDialog";
	AlertDialog.Builder builder;
	volatile AlertDialog dialog;
	String message;
	private String title;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public FmcAlertDialog(Context context) {
		setContext(context);
		this.message = "";
	}

	/**
	 * Cancels any existing dialog, clears the collected message, and builds a fresh builder and
	 * dialog. Returns whether the old dialog was showing, so the caller can show the new one
	 * again.
	 */
	private boolean recreateDialog() {
		final boolean wasShowing;
		if (this.dialog != null) {
			wasShowing = dialog.isShowing();
			dialog.cancel();
			this.dialog = null;
			this.message = "";
		} else {
			wasShowing = false;
		}
		this.builder = new AlertDialog.Builder(this.context);
		this.dialog = this.builder.create();
		configureDialog();
		return wasShowing;
	}

	final void configureDialog() {
		this.builder.setTitle(this.title);
		this.builder.setMessage(this.message);

		this.builder.setNegativeButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Separates successive messages with a blank line. An empty message gets no leading separator,
	 * so "a" then "b" gives "a\n\nb".
	 */
	private void appendMessage(String newMessage) {
		if (message.length() == 0) {
			message += newMessage;
		} 
		else {
			message += "\n\n" + newMessage;
		}
	}

	/**
	 * Runs on the main thread because dialogs must be created and shown there. A null dialog is
	 * rebuilt; otherwise the builder's title and message are refreshed. The dialog is replaced by
	 * a new one from builder.show() only when none is visible.
	 */
	private void postUpdate() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (dialog == null) {
						recreateDialog();
					}
					else{
						configureDialog();
					}
					if (!FmcAlertDialog.this.dialog.isShowing()) {
						FmcAlertDialog.this.dialog = FmcAlertDialog.this.builder
								.show();
					}
				} catch (RuntimeException rte) {
					// showing may fail for a non-activity context; with an
					// activity context the dialog is re-created and shown again
					if (FmcAlertDialog.this.context instanceof Activity) {
						recreateDialog();
						if (!FmcAlertDialog.this.dialog.isShowing()) {
							FmcAlertDialog.this.dialog = FmcAlertDialog.this.builder
									.show();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Passing the same context does nothing. A null or application context is replaced by the
	 * current client instance or, failing that, the service context; if neither exists the old
	 * context is kept. All exceptions are logged and not rethrown.
	 */
	public final void setContext(Context context) {
		try {
			// re-create dialog only if the context has changed
			if (this.context == context) {
				return;
			}
			if (context == null
					|| MCClient.getAppContext() == context) {
				// fall back to the current client instance or the service context
				Context ctx = MCClient.getCurrentInstance();
				if (ctx == null) {
					ctx = SipService.getContext();
					if (ctx == null) {
						return;
					}
				}
				this.context = ctx;
			} else {
				this.context = context;
			}
			if (recreateDialog()) {
				// show the dialog if an old one was visible
				this.dialog = this.builder.show();
			}
		} catch (Exception e) {
			AppUtils.logException(tag, "setContext() Exception occurred:", e);
		}
	}

	/**
	 * Will append the message passed in to the end of the current message. If
	 * the message is already part of what is shown, it will not be added again.
	 * 
	 * @param msg
	 *            The message to append to the current message.
	 */
	@Override
	public final void showMessage(String msg) {
		// Messages already in the current text are skipped, so repeated calls do not duplicate
		// them; an update is posted either way.
		if (!AppUtils.isEmpty(msg)) {
			// append the passed message to any existing to-be-shown message
			if (!this.message.contains(msg)){
				appendMessage(msg);
			}
		}
		postUpdate();
	}
	
	
	@Override
	public void setTitle(int id) {
		// Without a context the title stays unchanged.
		if(context!= null ){
			this.title = context.getString(id);
		}
	}
	
	
	
}

/*
 * Builds the registration dialog in code: a vertical layout with a line showing the device id, a
 * single-line key field, and OK and Cancel buttons. OK hands the field's text to the listener's
 * keyEntered. Cancel, and a cancel of the dialog itself such as the back key, both call
 * dialogCanceled. Neither button dismisses the dialog, so the listener decides whether to close it
 * or to call clearFields and ask again.
 */
package com.fenlerel.registration;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

/**
 * Asks for a registration key, showing the device id that the key is made for.
 */
public class KeyDialog extends Dialog {

	public interface OnKeyDialogFinished {
		void dialogCanceled(KeyDialog dialog);

		void keyEntered(KeyDialog dialog, String key);
	}

	/**
	 * The key field; OK reads it and clearFields empties it.
	 */
	EditText _key;

	public KeyDialog(Context context, String deviceId, final OnKeyDialogFinished listener) {
		super(context);
		setTitle(R.string.register);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView device = new TextView(context);
		device.setText(context.getString(R.string.device_id, deviceId));
		layout.addView(device);
		_key = new EditText(context);
		_key.setHint(R.string.enter_key);
		_key.setSingleLine();
		layout.addView(_key);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text goes as typed, untrimmed; an empty field still reaches keyEntered as
				// "".
				listener.keyEntered(KeyDialog.this, _key.getText().toString());
			}
		});
		layout.addView(ok);
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.dialogCanceled(KeyDialog.this);
			}
		});
		layout.addView(cancel);
		setContentView(layout);
		// Catches cancels that do not come through the Cancel button, so the listener hears of
		// those as well.
		setOnCancelListener(new OnCancelListener() {
			public void onCancel(android.content.DialogInterface dialog) {
				listener.dialogCanceled(KeyDialog.this);
			}
		});
	}

	public void clearFields() {
		_key.setText("");
	}
}

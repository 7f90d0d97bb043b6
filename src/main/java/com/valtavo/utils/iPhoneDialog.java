package com.valtavo.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valtavo.fmcore.R;

/**
 * Dialog drawn with the iphonedialog layout: a title, a text and up to three buttons, filled in
 * with the same calls as an AlertDialog.
 */
public class iPhoneDialog extends Dialog {

	public iPhoneDialog (Context context) {
		super (context);
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView (R.layout.iphonedialog);
	}

	/**
	 * An empty title hides the title row.
	 */
	@Override
	public void setTitle (CharSequence title) {
		TextView tv = (TextView) findViewById (R.id.dialog_title);
		tv.setText (title);
		tv.setVisibility (title == null || title.length () == 0 ? View.GONE : View.VISIBLE);
	}

	public void setMessage (CharSequence message) {
		((TextView) findViewById (R.id.dialog_text)).setText (message);
	}

	/**
	 * whichButton is one of Dialog.BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE. The button
	 * shows the text, and a click closes the dialog before calling the listener.
	 */
	public void setButton (final int whichButton, CharSequence text, final DialogInterface.OnClickListener listener) {
		int id = R.id.dialog_boton_neutral;
		if (whichButton == BUTTON_POSITIVE) {
			id = R.id.dialog_boton_positivo;}
		else if (whichButton == BUTTON_NEGATIVE) {
			id = R.id.dialog_boton_negativo;}

		TextView boton = (TextView) findViewById (id);
		boton.setText (text);
		boton.setVisibility (View.VISIBLE);
		boton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				dismiss ();
				if (listener != null) {
					listener.onClick (iPhoneDialog.this, whichButton);}
			}
		});
	}
} // FIN iPhoneDialog

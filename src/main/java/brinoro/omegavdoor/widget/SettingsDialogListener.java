/*
 * Dismisses the dialog for any button pressed, without checking which button it was.
 */
package brinoro.omegavdoor.widget;

import android.content.DialogInterface;

class SettingsDialogListener implements DialogInterface.OnClickListener {

	final Settings settings;
	
	SettingsDialogListener(Settings settings) {
		this.settings = settings;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}

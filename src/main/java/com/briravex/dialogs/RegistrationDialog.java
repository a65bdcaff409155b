/*
 * Asks the user to choose an account from a spinner and type a key. The account list comes from
 * Main's singleton when the dialog is built, and getAccount maps the spinner position back into
 * that array. setButton records the positive listener, and show() replaces the positive button's
 * click handler with onClick. Because of this the recorded listener runs without the dialog
 * closing itself, and when no listener is recorded the click just dismisses.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.notificationsmanager2.Main;
import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	private String[] iAccounts;
	private Spinner iSpinner;
	private EditText iEditText;
	private DialogInterface.OnClickListener iButtonPositiveListener = null;

	public RegistrationDialog(Context context) {
		super(context);
		init();
		LogUtilities.show(this, "Class created");
	}
	
	public void init() {
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);
		
		iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		
		iSpinner = (Spinner)view.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
		iSpinner.setOnItemSelectedListener(this);

		iEditText = (EditText)view.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);

		setView(view);
	}
	
	public String getAccount() {
		// Returns null when no accounts are available; otherwise the spinner position indexes the
		// same array the adapter was built from.
		return iAccounts.length > 0 ? iAccounts[iSpinner.getSelectedItemPosition()] : null;
	}
	
	public String getKey() {
		return iEditText.getText().toString();
	}
	
	@Override
	public void show() {
		super.show();
		// getButton only returns a button once the dialog has been shown, so this must follow
		// super.show(). Replacing the click handler means the dialog stays open unless the
		// listener dismisses it.
		getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
		// The button's enabled state is set only here, when the dialog is shown; the text and
		// selection callbacks below are empty.
		onIntroducedDataChanged();
		iEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard up for the focused key field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
	public void dismiss() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		// Runs after the keyboard has been hidden with the focused view's window token, while that
		// window still exists.
		super.dismiss();
	}

	public void setButton(int whichButton, String text, DialogInterface.OnClickListener listener) {
		// Remembers the positive listener so onClick can call it after show() replaces the
		// button's own handler.
		if (whichButton == AlertDialog.BUTTON_POSITIVE) iButtonPositiveListener = listener;
		super.setButton(whichButton, text, listener);
	}
	
	@Override
	public void onClick(View view) {
		// Forwards the click as if the platform had sent it, with this dialog and BUTTON_POSITIVE.
		if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, AlertDialog.BUTTON_POSITIVE);
		else this.dismiss();
	}
	
	private void onIntroducedDataChanged() {
		// Returns early, leaving the button as it is, when there are no accounts or the key is
		// empty. This method only ever enables the button and never disables it.
		if ((iAccounts.length == 0) || (iSpinner.getSelectedItemPosition() < -1)) return;
    	if (iEditText.getText().toString().length() == 0) return;
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	}
	
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
}

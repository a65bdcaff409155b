/*
 * A message dialog with an optional icon and up to two checkboxes, each hidden when its text is
 * null. The public constructors all pass through the main one, which calls init to build the view.
 * Only changes to the first checkbox go to the listener set with setCheckbox1ChangeListener. The
 * static show methods build a plain dialog with a title and one positive button, then show it.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.LogUtilities;

public class ShowMessageDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
	private CheckBox iCheckBox1, iCheckBox2;
	private CompoundButton.OnCheckedChangeListener iOnCheckBox1ChangeListener = null;

	private ShowMessageDialog(Context context) {
		// The theme is chosen the same way as in SetSnoozeTimeDialog: Holo light before Lollipop,
		// the app dialog theme from Lollipop on.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public ShowMessageDialog(Context context, String message, int image_id, String check1_text, String check2_text) {
		this(context);
		init(message, image_id, check1_text, check2_text);
		LogUtilities.show(this, "Class created");
	}

	public ShowMessageDialog(Context context, String message, int image_id, String checkbox_text) {
		this(context, message, image_id, checkbox_text, null);
	}

	/**
	 * An image id of 0 means no icon, and a null checkbox text means no checkbox. The shorter
	 * constructors pass exactly these values.
	 */
	public ShowMessageDialog(Context context, String message, int image_id) {
		this(context, message, image_id, null, null);
	}

	public ShowMessageDialog(Context context, String message, String check1_text, String check2_text) {
		this(context, message, 0, check1_text, check2_text);
	}

	public ShowMessageDialog(Context context, String message, String checkbox_text) {
		this(context, message, 0, checkbox_text, null);
	}

	public ShowMessageDialog(Context context, String message) {
		this(context, message, 0, null, null);
	}
	
	public void init(String message, int image_id, String check1_text, String check2_text) {
		View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_message_dialog, null, false);
		((TextView) v.findViewById(R.id.description)).setText(message);
		(iCheckBox1 = (CheckBox) v.findViewById(R.id.checkbox1)).setVisibility(check1_text == null ? View.GONE : View.VISIBLE); iCheckBox1.setText(check1_text); iCheckBox1.setChecked(false); iCheckBox1.setOnCheckedChangeListener(this);
		(iCheckBox2 = (CheckBox) v.findViewById(R.id.checkbox2)).setVisibility(check2_text == null ? View.GONE : View.VISIBLE); iCheckBox2.setText(check2_text); iCheckBox2.setChecked(false);
		// The image is set only for a non-zero id, and a zero id hides the icon view.
		if (image_id != 0) ((ImageView) v.findViewById(R.id.icon)).setImageResource(image_id);
		v.findViewById(R.id.icon).setVisibility(image_id == 0 ? View.GONE : View.VISIBLE);
		setView(v);
	}
	
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Forwarding only happens for the first checkbox and only when a listener has been set.
		// Otherwise the change is dropped.
		if (button == iCheckBox1) if (iOnCheckBox1ChangeListener != null) iOnCheckBox1ChangeListener.onCheckedChanged(button, checked);
	}
	
	public void setCheckbox1ChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		iOnCheckBox1ChangeListener = listener;
	}
	
	public boolean isCheckbox1Checked() {
		// A hidden checkbox reports false, so callers get false for a checkbox that was never
		// shown.
		return (iCheckBox1.getVisibility() == View.VISIBLE) && (iCheckBox1.isChecked());
	}
	
	public boolean isCheckbox2Checked() {
		return (iCheckBox2.getVisibility() == View.VISIBLE) && (iCheckBox2.isChecked());
	}
	
	public void setCheckbox2Enabled(boolean enabled) {
		iCheckBox2.setEnabled(enabled);
	}
	
	/**
	 * Reports the same result as isCheckbox1Checked.
	 */
	public boolean isCheckboxChecked() {
		return isCheckbox1Checked();
	}
	
	public static void show(Activity activity, String title, String message, String button_text, DialogInterface.OnClickListener listener) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, button_text, listener);
		dialog.show();
	}
	
	public static void show(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
		// Uses the app's accept string as the button text.
		show(activity, title, message, activity.getString(R.string.accept_button), listener);
	}
	
	public static void show(Activity activity, String title, String message) {
		// Passes a null click listener, so the button only closes the dialog.
		show(activity, title, message, null);
	}
}

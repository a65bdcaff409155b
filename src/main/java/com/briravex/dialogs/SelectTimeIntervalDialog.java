/*
 * Lets the user pick an amount from a number picker and a unit from a spinner, where each spinner
 * position has its own multiplier, so a caller can combine getValue and getMultiplier into an
 * interval. An optional check box, while visible and checked, disables both pickers. Both public
 * constructors go through the private themed constructor and then init.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.notificationsmanager2.R;

public class SelectTimeIntervalDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
	private NumberPicker iNumberPicker;
	private Spinner iSpinner;
	private long[] iMultipliers;
	private CheckBox iCheckBox;
	private boolean iCheckBoxVisible;

	@SuppressWarnings("deprecation")
	private SelectTimeIntervalDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * values and multiplier must be parallel arrays, and initial_sel is a position in both.
	 */
	public SelectTimeIntervalDialog(Activity parent, String title, int value, int min, int max, String[] values, long[] multiplier, int initial_sel) {
		this(parent);
		// The check box is hidden with no text, so isChecked always returns false for this form.
		init(title, value, min, max, values, multiplier, initial_sel, false, null, false);
	}
	
	public SelectTimeIntervalDialog(Activity parent, String title, int value, int min, int max, String[] values, long[] multiplier, int initial_sel, boolean checkbox_visible, String checkbox_text, boolean checkbox_selected) {
		this(parent);
		init(title, value, min, max, values, multiplier, initial_sel, checkbox_visible, checkbox_text, checkbox_selected);
	}
	
	@SuppressLint("InflateParams")
	private void init(String title, int value, int min, int max, String[] values, long[] multiplier, int initial_sel, boolean checkbox_visible, String checkbox_text, boolean checkbox_selected) {
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_time_interval_dialog, null);
		((TextView)view.findViewById(R.id.subtitle)).setText(title);
		iNumberPicker = (NumberPicker)view.findViewById(R.id.value);
		iNumberPicker.setMinValue(min);
		iNumberPicker.setMaxValue(max);
		// A value below min is raised to min; any value above max is left for the NumberPicker to
		// handle.
		iNumberPicker.setValue(Math.max(min, value));
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		iMultipliers = multiplier;
		iSpinner = (Spinner)view.findViewById(R.id.type);
		iSpinner.setAdapter(adapter);
		iSpinner.setSelection(initial_sel);
		
		iCheckBoxVisible = checkbox_visible;
		iCheckBox = (CheckBox)view.findViewById(R.id.checkbox);
		iCheckBox.setText(checkbox_text);
		iCheckBox.setChecked(checkbox_selected);
		iCheckBox.setVisibility(checkbox_visible ? View.VISIBLE : View.GONE);
		iCheckBox.setOnCheckedChangeListener(this);
		setView(view);
		// Called once by hand so the pickers start in the right enabled state for the initial
		// check.
		onCheckedChanged(iCheckBox, iCheckBox.isChecked());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A hidden check box never disables the pickers, even if it was created checked.
		if (!iCheckBoxVisible) isChecked = false;
		iNumberPicker.setEnabled(!isChecked);
		iSpinner.setEnabled(!isChecked);
	}
	
	public boolean isChecked() {
		return(iCheckBoxVisible && iCheckBox.isChecked());
	}
	
	public int getValue() {
		return(iNumberPicker.getValue());
	}
	
	public long getMultiplier() {
		// The spinner position indexes the multiplier array: with multipliers {60, 3600} and the
		// second item selected, this returns 3600.
		return(iMultipliers[iSpinner.getSelectedItemPosition()]);
	}
}

/*
 * A dialog for choosing a snooze length: a number picker for the amount, a format spinner for the
 * unit, and an optional type spinner. Every constructor fills in per-format minimum and maximum
 * arrays and per-type flags, then calls init, which builds the view and sets the initial
 * selections. Both spinners report to onItemSelected, which clamps the picker to the range of the
 * selected format. When the flag of the selected type is false, that minimum drops to 0. After the
 * dialog closes, the caller reads getNumber, getFormatMultiplier and getType.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.EnhancedSpinnerAdapter;

public class SetSnoozeTimeDialog extends AlertDialog implements AdapterView.OnItemSelectedListener {
	private NumberPicker iNumberPicker;
	private Spinner iTypeSpinner, iFormatSpinner;
	/**
	 * Indexed by the format spinner's position, like iMinValues and iMaxValues, so each array
	 * needs at least as many entries as there are formats.
	 */
	private long [] iFormatMultipliers;
	/**
	 * Indexed by the type spinner's position and only read while that spinner is visible.
	 */
	private boolean [] iLowLimitsApplicability;
	private int [] iMinValues, iMaxValues;

	private SetSnoozeTimeDialog(@NonNull Context context) {
		// Uses the Holo light dialog theme before Lollipop and the app's own dialog theme from
		// Lollipop on.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		// Only the pre-Lollipop path clears the window background, leaving the Holo dialog frame
		// to draw the dialog.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public SetSnoozeTimeDialog(@NonNull Context context, String title, String message, String [] formats, int selected_format_index, long [] format_multipliers, int [] justifiable_minimum_values, int selected_number, int [] maximum_values, boolean [] low_limits_applicability) {
		this(context);
		init(title, message, null, 0, formats, selected_format_index, format_multipliers, justifiable_minimum_values, selected_number, maximum_values, low_limits_applicability);
	}
	
	public SetSnoozeTimeDialog(@NonNull Context context, String title, String message, String [] formats, int selected_format_index, long [] format_multipliers, int [] justifiable_minimum_values, int selected_number, int [] maximum_values) {
		this(context);
		// With no flags given, every entry is set to true, so the per-format minimum is always
		// enforced.
		boolean [] low_limits_applicability = new boolean[format_multipliers.length];
		for (int index = 0, tot = format_multipliers.length; index < tot; index ++) low_limits_applicability[index] = true;
		init(title, message, null, 0, formats, selected_format_index, format_multipliers, justifiable_minimum_values, selected_number, maximum_values, low_limits_applicability);
	}
	
	public SetSnoozeTimeDialog(@NonNull Context context, String title, String message, String [] formats, int selected_format_index, long [] format_multipliers, int minimum_value, int selected_number, int maximum_value) {
		this(context);
		int [] justifiable_minimum_values = new int [format_multipliers.length];
		int [] maximum_values = new int [format_multipliers.length];
		boolean [] low_limits_applicability = new boolean[format_multipliers.length];
		// One minimum and one maximum are copied into every format slot, so all units share the
		// same range.
		for (int index = 0, tot = format_multipliers.length; index < tot; index ++) { justifiable_minimum_values[index] = minimum_value; maximum_values[index] = maximum_value; low_limits_applicability[index] = true; }
		init(title, message, null, 0, formats, selected_format_index, format_multipliers, justifiable_minimum_values, selected_number, maximum_values, low_limits_applicability);
	}
	
	public SetSnoozeTimeDialog(@NonNull Context context, String title, String message, String [] types, int selected_type, String [] formats, int selected_format_index, long [] format_multipliers, int [] justifiable_minimum_values, int selected_number, int [] maximum_values, boolean [] low_limits_applicability) {
		this(context);
		init(title, message, types, selected_type, formats, selected_format_index, format_multipliers, justifiable_minimum_values, selected_number, maximum_values, low_limits_applicability);
	}
	
	public SetSnoozeTimeDialog(@NonNull Context context, String title, String message, String [] types, int selected_type, String [] formats, int selected_format_index, long [] format_multipliers, int [] justifiable_minimum_values, int selected_number, int [] maximum_values) {
		this(context);
		// One flag per type, since the selected type indexes them.
		boolean [] low_limits_applicability = new boolean[types.length];
		for (int index = 0, tot = types.length; index < tot; index ++) low_limits_applicability[index] = true;
		init(title, message, types, selected_type, formats, selected_format_index, format_multipliers, justifiable_minimum_values, selected_number, maximum_values, low_limits_applicability);
	}
	
	public SetSnoozeTimeDialog(@NonNull Context context, String title, String message, String [] types, int selected_type, String [] formats, int selected_format_index, long [] format_multipliers, int minimum_value, int selected_number, int maximum_value) {
		this(context);
		int [] justifiable_minimum_values = new int [format_multipliers.length];
		int [] maximum_values = new int [format_multipliers.length];
		// The flags are sized by the number of types, while the range arrays are sized by the
		// number of formats, because each is indexed by a different spinner.
		boolean [] low_limits_applicability = new boolean[types.length];
		for (int index = 0, tot = format_multipliers.length; index < tot; index ++) { justifiable_minimum_values[index] = minimum_value; maximum_values[index] = maximum_value; }
		for (int index = 0, tot = types.length; index < tot; index ++) low_limits_applicability[index] = true;
		init(title, message, types, selected_type, formats, selected_format_index, format_multipliers, justifiable_minimum_values, selected_number, maximum_values, low_limits_applicability);
	}
	
    @SuppressLint("InflateParams")
    private void init(String title, String message, String [] types, int selected_type, String [] formats, int selected_format_index, long [] format_multipliers, int [] justifiable_minimum_values, int selected_number, int [] maximum_values, boolean [] low_limits_applicability) {
   		View v;
   		// A starting number of 0 forces the first format. For example, selected_number 0 with
   		// format 2 opens on format 0 and uses maximum_values[0].
   		if (selected_number == 0) selected_format_index = 0;
		v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.set_snooze_time_dialog, null);
		// This must be stored before the onItemSelected call at the end of init, which reads it.
		iLowLimitsApplicability = low_limits_applicability;
    	setTitle(title);
		((TextView) v.findViewById(R.id.description)).setText(message);
		v.findViewById(R.id.description).setVisibility(message == null ? View.GONE : View.VISIBLE);
    	iTypeSpinner = (Spinner) v.findViewById(R.id.type);
    	// A null types array hides the type spinner, and onItemSelected then ignores the flags.
    	if (types != null) {
    		iTypeSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), types));
    		iTypeSpinner.setSelection(selected_type);
    	}
    	iTypeSpinner.setVisibility(types == null ? View.GONE : View.VISIBLE);
    	// The type spinner gets the listener even when it is hidden, so that changing the type
    	// re-applies the minimum.
    	iTypeSpinner.setOnItemSelectedListener(this);
    	iFormatMultipliers = format_multipliers;
    	iFormatSpinner = (Spinner) v.findViewById(R.id.format);
    	iFormatSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), formats));
    	iFormatSpinner.setSelection(selected_format_index);
    	iFormatSpinner.setOnItemSelectedListener(this);
    	iMinValues = justifiable_minimum_values;
    	iMaxValues = maximum_values;
    	iNumberPicker = (NumberPicker) v.findViewById(R.id.number);
    	// The picker first gets a minimum of 0 and the initial format's maximum, and the value is
    	// clamped into that range. For example, 90 with a maximum of 60 becomes 60. The real
    	// minimum is applied by the call below.
    	iNumberPicker.setMinValue(0); iNumberPicker.setMaxValue(maximum_values[selected_format_index]); iNumberPicker.setValue(Math.max(0, Math.min(iNumberPicker.getMaxValue(), selected_number)));
    	// Applies the minimum for the initial format now. The arguments are ignored; only the
    	// spinners' selections are used.
    	onItemSelected(iFormatSpinner, iFormatSpinner, iFormatSpinner.getSelectedItemPosition(), iFormatSpinner.getSelectedItemId());
		setView(v);
	}
   
   
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// With the type spinner hidden, the minimum always applies. Otherwise the selected type's
		// flag decides, and false lowers the minimum to 0.
		// Both spinners call here, so the unit comes from the format spinner, not from position.
		int min = (iTypeSpinner.getVisibility() == View.VISIBLE ? iLowLimitsApplicability[iTypeSpinner.getSelectedItemPosition()] : true) ? iMinValues[iFormatSpinner.getSelectedItemPosition()] : 0;
		// The picker value is kept as it is when the unit changes, not converted; it is only
		// clamped. For example, a value of 60 becomes 24 when the new format's maximum is 24, and
		// a value of 2 becomes 5 under a minimum of 5.
		int max = iMaxValues[iFormatSpinner.getSelectedItemPosition()];
		int value = iNumberPicker.getValue();
		// The new range is set before the value so that the clamped value always lies inside it.
		iNumberPicker.setMinValue(min); iNumberPicker.setMaxValue(max); iNumberPicker.setValue(Math.max(min, Math.min(max, value)));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
    public int getNumber() {
    	// Clearing focus lets the picker take a number that is still being typed in its text field
    	// before the value is read.
    	iNumberPicker.clearFocus();
    	return iNumberPicker.getValue();
    }
    
    public long getFormatMultiplier() {
    	// Returns the multiplier of the format selected at the time of the call, which pairs with
    	// getNumber.
    	return iFormatMultipliers[iFormatSpinner.getSelectedItemPosition()];
    }
    
    public int getType() {
    	// Returns the type spinner's current position, which is only meaningful when types were
    	// passed in.
    	return iTypeSpinner.getSelectedItemPosition();
    }
}

/*
 * Presents labelled choices in an alert dialog, as check boxes when several may be picked or as
 * radio buttons when only one may be. Each public constructor turns its arguments into lists
 * (arrays, a Set or a single checked value) and ends in one of the two list constructors, which
 * pick the mode and call init. init fills an ArrayAdapter subclass with one item per value. The
 * adapter draws the rows, keeps the checked flags as the user taps and updates the positive
 * button's enabled state. Callers read the result through getSelection or getSelected. The adapter
 * reads the disabled values and the uncheck flag from the outer dialog's fields.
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.notificationsmanager2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ListSelectionDialog extends AlertDialog {
	private ListViewAdapter iAdapter;
	/**
	 * init replaces a null with an empty list, so the adapter's contains checks never see null.
	 */
	private List<String> iDisabledValues;
	/**
	 * When true, disabled rows are drawn unchecked whatever their item says. The item's flag
	 * itself is not changed, so getSelection can still return such a value.
	 */
	private boolean iUncheckDisabledValues;
	
	@SuppressWarnings("deprecation")
	private ListSelectionDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 
						android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public ListSelectionDialog(Context context, String[] descriptions, String[] values, Set<String> checkedValues, String[] disabledValues, boolean uncheckDisabledValues) {
		// A null set stays null, which leaves every item unchecked.
		this(context, descriptions, values, checkedValues == null ? null : checkedValues.toArray(new String[checkedValues.size()]), disabledValues, uncheckDisabledValues);
	}
	
	public ListSelectionDialog(Context context, String[] descriptions, String[] values, Set<String> checkedValues) {
		this(context, descriptions, values, checkedValues, (String[]) null, false);
	}
	
	public ListSelectionDialog(Context context, List<String> descriptions, List<String> values, String checkedValue, List<String> disabledValues, boolean uncheckDisabledValues) {
		this(context);
		// A single checked value becomes a one-element list, and multiSelect is false, so rows get
		// radio buttons.
		init(descriptions, values, false, checkedValue == null ? null : Arrays.asList(checkedValue), disabledValues, uncheckDisabledValues);
	}
	
	public ListSelectionDialog(Context context, String[] descriptions, String[] values, String checkedValue, String[] disabledValues, boolean uncheckDisabledValues) {
		// Arrays.asList gives fixed-size list views backed by the given arrays.
		this(context, Arrays.asList(descriptions), Arrays.asList(values), checkedValue, disabledValues == null ? null : Arrays.asList(disabledValues), uncheckDisabledValues);
	}
	
	public ListSelectionDialog(Context context, String[] descriptions, String[] values, String checkedValue) {
		this(context, descriptions, values, checkedValue, (String[]) null, false);
	}
	
	public ListSelectionDialog(Context context, List<String> descriptions, List<String> values, String checkedValue) {
		this(context, descriptions, values, checkedValue, (List<String>) null, false);
	}
	
	public ListSelectionDialog(Context context, List<String> descriptions, List<String> values, List<String> checkedValues, List<String> disabledValues, boolean uncheckDisabledValues) {
		this(context);
		// multiSelect is true here, so rows get check boxes.
		init(descriptions, values, true, checkedValues, disabledValues, uncheckDisabledValues);
	}
	
	public ListSelectionDialog(Context context, List<String> descriptions, List<String> values, List<String> checkedValues) {
		this(context, descriptions, values, checkedValues, (List<String>) null, false);
	}
	
	public ListSelectionDialog(Context context, String[] descriptions, String[] values, String[] checkedValues, String[] disabledValues, boolean uncheckDisabledValues) {
		this(context, Arrays.asList(descriptions), Arrays.asList(values), checkedValues == null ? null : Arrays.asList(checkedValues), disabledValues == null ? null : Arrays.asList(disabledValues), uncheckDisabledValues);
	}
	
	public ListSelectionDialog(Context context, String[] descriptions, String[] values, String[] checkedValues) {
		this(context, descriptions, values, checkedValues, null, false);
	}
	
	@SuppressLint("InflateParams")
	private void init(List<String> descriptions, List<String> values, boolean multiSelect, List<String> checkedValues, List<String> disabledValues, boolean uncheckDisabledValues) {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(R.layout.list_selection_dialog, null);
    	
    	iAdapter = new ListViewAdapter(getContext(), multiSelect);
    	iDisabledValues = disabledValues == null ? new ArrayList<String>() : disabledValues;
    	iUncheckDisabledValues = uncheckDisabledValues;
		// The loop runs over values and pairs each with the description at the same index, so
		// descriptions needs at least as many entries. Checked values that are not among values
		// are ignored. For example, values {"a","b"} with checked ["b"] give items ("a",
		// unchecked) and ("b", checked).
		for (int i = 0; i < values.size(); i++) {
			iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i), (checkedValues != null) && (checkedValues.contains(values.get(i)))));
		}
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(iAdapter);
		setView(view);
	}
	
	private void onSelectionChange() {
		// The positive button is enabled exactly when at least one item is checked.
		getButton(BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
	}
	
	public List<String> getSelection() {
		return iAdapter.getSelection();
	}
	
	public String getSelected() {
		List<String> selection = getSelection();
		// With nothing checked it falls back to the first item's value, so the list must hold at
		// least one item.
		return selection.isEmpty() ? iAdapter.getItem(0).getValue() : selection.get(0);
	}
	
    /**
     * The checked flag here is what getSelection reads. The row widgets only mirror it.
     */
    private class ListViewItem {
    	private final String iDescription, iValue;
    	private boolean iChecked;
    	
    	ListViewItem(String description, String value, boolean checked) {
    		iDescription = description;
    		iValue = value;
    		iChecked = checked;
    	}
    	
    	public String getDescription() { return iDescription; }
    	
    	public String getValue() { return iValue; }
    	
    	public boolean isChecked() { return iChecked; }
    	
    	public void setChecked(boolean checked) { iChecked = checked; }
    	
    	/**
    	 * XOR with true flips the flag.
    	 */
    	public void swapChecked() { iChecked ^= true; }
    }
	
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    	private final boolean iMultiSelect;
    	
    	ListViewAdapter(Context context, boolean multiSelect) {
    		// The resource id is 0 because getView inflates its own row layout.
    		super(context, 0, new ArrayList<ListViewItem>());
    		iMultiSelect = multiSelect;
    	}
    	
    	@SuppressLint("InflateParams")
    	private View getMultiSelectView(int position, View convertView, ViewGroup parent) {
    		ListViewItem item = getItem(position);
    		boolean enabled = !iDisabledValues.contains(item.getValue());
    		View view = convertView;
    		// Rows are recycled, so every property below, including visibility and enabled state,
    		// is set for every row. Otherwise a reused row would keep another position's state.
    		if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
    		((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
    		view.findViewById(R.id.description).setEnabled(enabled);
    		view.findViewById(R.id.radio).setVisibility(View.GONE);
    		CheckBox check = (CheckBox) view.findViewById(R.id.check);
    		check.setVisibility(View.VISIBLE);
    		check.setEnabled(enabled);
    		// The listener is detached before setChecked. Without this, binding a recycled row
    		// would fire onCheckedChanged and write the widget's old state into this item.
    		check.setOnCheckedChangeListener(null);
    		// For example, a disabled value with iUncheckDisabledValues true shows unchecked even
    		// when its item is checked. With the flag false, it shows the item's state.
    		check.setChecked(enabled || !iUncheckDisabledValues ? item.isChecked() : false);
    		check.setOnCheckedChangeListener(this);
    		// Both the widget and the row carry the position, so the shared listeners can find the
    		// item from either.
    		check.setTag(position);
    		view.setTag(position);
    		view.setOnClickListener(this);
    		view.setEnabled(enabled);
    		return view;
    	}
    	
    	@SuppressLint("InflateParams")
    	private View getSingleSelectView(int position, View convertView, ViewGroup parent) {
    		ListViewItem item = getItem(position);
    		boolean enabled = !iDisabledValues.contains(item.getValue());
    		View view = convertView;
    		if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
    		((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
    		view.findViewById(R.id.description).setEnabled(enabled);
    		view.findViewById(R.id.check).setVisibility(View.GONE);
    		RadioButton radio = (RadioButton) view.findViewById(R.id.radio);
    		radio.setVisibility(View.VISIBLE);
    		radio.setEnabled(enabled);
    		// As in the multi-select row, detaching the listener keeps the binding from firing
    		// onCheckedChanged.
    		radio.setOnCheckedChangeListener(null);
    		radio.setChecked(enabled || !iUncheckDisabledValues ? item.isChecked() : false);
    		radio.setOnCheckedChangeListener(this);
    		radio.setTag(position);
    		view.setTag(position);
    		view.setOnClickListener(this);
    		view.setEnabled(enabled);
    		return view;
    	}
    	
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A single flag fixed at construction decides the row style for the whole list.
			return iMultiSelect ? getMultiSelectView(position, convertView, parent) :
								getSingleSelectView(position, convertView, parent);
		}
		
		@Override
		public void onCheckedChanged(CompoundButton check, boolean isChecked) {
			// In multi-select mode, or when a radio is unchecked, the widget state is copied into
			// the item. Checking a radio goes through onClick so the previously checked item is
			// cleared. A check box tapped directly updates the positive button as a row tap does.
			if (iMultiSelect || !isChecked) getItem((Integer) check.getTag()).setChecked(isChecked);
			else onClick(check);
			if (iMultiSelect) onSelectionChange();
		}
		
		@Override
		public void onClick(View view) {
			ListViewItem item = getItem((Integer) view.getTag());
			// In single-select mode, tapping the item that is already checked changes nothing, so
			// a row tap cannot clear the choice.
			if (iMultiSelect) {
				item.swapChecked();
				onSelectionChange();
				// notifyDataSetChanged redraws the rows so the widgets match the new flags.
				notifyDataSetChanged();
			} else if (!item.isChecked()) {
				// Single selection: uncheck the previously selected item first
				for (int i = 0; i < getCount(); i++) {
					// The search stops at the first checked item; in single-select mode at most
					// one item is expected to be checked.
					item = getItem(i);
					if (item.isChecked()) {
						item.swapChecked();
						break;
					}
				}
				// The loop reused item, so the tapped item is fetched again by its tag before it
				// is checked.
				item = getItem((Integer) view.getTag());
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Values come out in list order, not in the order they were checked. The list is empty
		 * when nothing is checked.
		 */
		public List<String> getSelection() {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < getCount(); i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) list.add(item.getValue());
			}
			return list;
		}
		
		/**
		 * Returns as soon as a checked item is found.
		 */
		public boolean checkExists() {
			for (int i = 0; i < getCount(); i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) return true;
			}
			return false;
		}
    }
}

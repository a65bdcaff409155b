/*
 * Lets the user edit one to three text fields in an alert dialog. Each field has an optional label
 * and a flag saying whether it may be left empty. The constructors build parallel arrays and hand
 * them to init, which fills the first fields of a three-field layout and hides the rest. Fields
 * that must not be empty get this dialog as their TextWatcher. Each edit rechecks all fields and
 * enables the positive button only when every required field has text; an optional listener may
 * override that decision. show and dismiss also bring up and put away the soft keyboard.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.LogUtilities;

public class MultiEditTextDialog extends AlertDialog implements TextWatcher {
	public interface OnButtonStateChanged  {
		/**
		 * Receives the dialog's own verdict and returns the enabled state that is actually applied
		 * to the positive button.
		 */
		boolean onButtonStateChanged(MultiEditTextDialog dialog, boolean allowed);
	} 

	private EditText[] iTextEditViews;
	/**
	 * One entry per field, at the same index as iTextEditViews.
	 */
	private Boolean[] iAcceptEmptyValues;
	private OnButtonStateChanged iOnButtonStateChangedListener = null;
	
	@SuppressWarnings("deprecation")
	private MultiEditTextDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 
						android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    public MultiEditTextDialog(Context context, String string, boolean canBeEmpty, String label) {
    	this(context);
    	init(new String[] { string }, new Boolean[] { canBeEmpty }, new String[] { label });
    	LogUtilities.show(this, "Class created");
    }
    
    public MultiEditTextDialog(Context context, String string, boolean canBeEmpty, int labelResource) {
    	// A resource id of 0 means no label, and a null label is hidden.
    	this(context, string, canBeEmpty, labelResource == 0 ? null : context.getString(labelResource));
    }
    
    public MultiEditTextDialog(Context context, String string, boolean canBeEmpty) {
    	this(context, string, canBeEmpty, (String) null);
    }
    
    public MultiEditTextDialog(Context context, String string1, String string2, boolean canBeEmpty1, boolean canBeEmpty2, String label1, String label2) {
    	this(context);
    	init(new String[] { string1, string2 }, new Boolean[] { canBeEmpty1, canBeEmpty2 }, new String[] { label1, label2 });
    	LogUtilities.show(this, "Class created");
    }
    
    public MultiEditTextDialog(Context context, String string1, String string2, boolean canBeEmpty1, boolean canBeEmpty2, int label1Resource, int label2Resource) {
    	this(context, string1, string2, canBeEmpty1, canBeEmpty2, label1Resource == 0 ? null : context.getString(label1Resource), label2Resource == 0 ? null : context.getString(label2Resource));
    }
    
    public MultiEditTextDialog(Context context, String string1, String string2, String string3, boolean canBeEmpty1, boolean canBeEmpty2, boolean canBeEmpty3, String label1, String label2, String label3) {
    	this(context);
    	init(new String[] { string1, string2, string3 }, new Boolean[] { canBeEmpty1, canBeEmpty2, canBeEmpty3 }, new String[] { label1, label2, label3 });
    	LogUtilities.show(this, "Class created");
    }
    
    public MultiEditTextDialog(Context context, String string1, String string2, String string3, boolean canBeEmpty1, boolean canBeEmpty2, boolean canBeEmpty3, int label1Resource, int label2Resource, int label3Resource) {
    	this(context, string1, string2, string3, canBeEmpty1, canBeEmpty2, canBeEmpty3, label1Resource == 0 ? null : context.getString(label1Resource), label2Resource == 0 ? null : context.getString(label2Resource), label3Resource == 0 ? null : context.getString(label3Resource));
    }
    
    @SuppressLint("InflateParams")
	public void init(String[] strings, Boolean[] canBeEmpties, String[] labels) {
    	final int[] kEditTextViewIds = new int[] { R.id.name_1, R.id.name_2, R.id.name_3 };
    	final int[] kEditTextViewLabelIds = new int[] { R.id.label_1, R.id.label_2, R.id.label_3 };
    	
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(R.layout.multi_edit_text_dialog, null);

    	iTextEditViews = new EditText[strings.length];
    	iAcceptEmptyValues = new Boolean[strings.length];
    	for (int i = 0; i < strings.length; i++) {
    		((TextView) view.findViewById(kEditTextViewLabelIds[i])).setText(labels[i]);
    		// A null or empty label hides the label view.
    		view.findViewById(kEditTextViewLabelIds[i]).setVisibility(((labels[i] != null) && (labels[i].length() != 0))?View.VISIBLE:View.GONE);
    		iTextEditViews[i] = (EditText) view.findViewById(kEditTextViewIds[i]);
	    	// The initial text is set before the watcher is attached, so setting it fires no
	    	// check; show computes the first button state instead.
	    	iTextEditViews[i].setText(strings[i]);
	    	// Only required fields are watched, since edits to optional fields cannot change the
	    	// result.
	    	if (!canBeEmpties[i]) iTextEditViews[i].addTextChangedListener(this);
    		iAcceptEmptyValues[i] = canBeEmpties[i];
    	}
		// Hide the unused fields and their labels
		for (int i = strings.length; i < kEditTextViewIds.length; i++) {
			view.findViewById(kEditTextViewIds[i]).setVisibility(View.GONE);
			view.findViewById(kEditTextViewLabelIds[i]).setVisibility(View.GONE);
    	}
		setView(view);
    }
    
    public String getText(int index) {
    	// An index past the last field returns null; a negative index throws.
    	return index < iTextEditViews.length ? iTextEditViews[index].getText().toString() : null;
    }
    
    public void setInputType(int index, int type) {
    	// There is no bounds check, so an index outside the fields throws.
    	iTextEditViews[index].setInputType(type);
    }
    
    public void setInputType(int type) {
    	setInputType(0, type);
    }
    
    public String getText() {
    	return getText(0);
    }
    
    private void onButtonStateChanged(boolean allowed) {
    	// When a listener is set, its answer replaces the computed value.
    	boolean finalResult = iOnButtonStateChangedListener == null ? allowed : iOnButtonStateChangedListener.onButtonStateChanged(this, allowed);
    	getButton(BUTTON_POSITIVE).setEnabled(finalResult);
    }
    
    private void setAcceptButtonState() {
    	for (int i = 0; i < iTextEditViews.length; i++) {
    		// For example, a required field with "abc" and an optional empty field enable the
    		// button; an empty required field disables it.
    		if (!iAcceptEmptyValues[i] && iTextEditViews[i].length() == 0) {
	    		onButtonStateChanged(false);
	    		return;
    		}
    	}
    	onButtonStateChanged(true);
    }

	@Override
	public void afterTextChanged(Editable sequence) { }

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {
		// Every edit of a required field rechecks all the fields, not just the one that changed.
		setAcceptButtonState();
	}
	
	@Override
	public void show() {
		// super.show runs first because the positive button set in setAcceptButtonState is only
		// available once the dialog is shown.
		super.show(); 
		setAcceptButtonState();
		iTextEditViews[0].requestFocus();
		Editable text = iTextEditViews[0].getText();
		// The caret goes to the end of any existing text in the first field.
		if ((text != null) && (text.length() > 0)) iTextEditViews[0].setSelection(text.length());
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open for the focused first field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
	public void dismiss() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the focused view, so some view must have focus when the
		// dialog is dismissed.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    super.dismiss();
	}
	
	public void setOnButtonStateChanged(OnButtonStateChanged listener) {
		iOnButtonStateChangedListener = listener;
	}
}

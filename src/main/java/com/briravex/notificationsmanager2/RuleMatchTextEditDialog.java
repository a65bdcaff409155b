/*
 * Dialog for editing one text-match rule: a text field plus checkboxes for case-sensitive search,
 * reversed result and regular expression. Fields are filled from the constructor arguments and
 * read back through the getters. The accept button is enabled only while the text is non-empty,
 * re-checked on show and on every edit. Showing focuses the field, moves the cursor to the end and
 * forces the soft keyboard open; dismissing hides the keyboard.
 */
package com.briravex.notificationsmanager2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.briravex.utilities.LogUtilities;

public class RuleMatchTextEditDialog extends AlertDialog implements TextWatcher {
	private EditText iText;
	private CheckBox iCaseSensitiveSearch;
	private CheckBox iReverseTestResult;
	private CheckBox iRegularExpression;

	private RuleMatchTextEditDialog(Context context) {
		// Below Lollipop, the Holo light dialog theme is used with a transparent window
		// background; otherwise the app's dialog theme is used.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); } 
	}

	public RuleMatchTextEditDialog(Context context, String text, boolean case_sensitive, boolean reverse, boolean regular_expression) {
		this(context);
		init(text, case_sensitive, reverse, regular_expression);
		LogUtilities.show(RuleMatchTextEditDialog.this, "Class created");
	}

	@SuppressLint("InflateParams")
    public void init(String text, boolean case_sensitive, boolean reverse, boolean regular_expression) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rule_match_text, null);
		iText = (EditText) view.findViewById(R.id.text);
		iText.setText(text);
		// Added after setText so the initial fill fires no callback. At that point getButton has
		// no button yet, so the state is set in show instead.
		iText.addTextChangedListener(this);
		iCaseSensitiveSearch = (CheckBox) view.findViewById(R.id.case_sensitive_search);
		iCaseSensitiveSearch.setChecked(case_sensitive);
		iReverseTestResult = (CheckBox) view.findViewById(R.id.reverse_test_result);
		iReverseTestResult.setChecked(reverse);
		iRegularExpression = (CheckBox) view.findViewById(R.id.regular_expression);
		iRegularExpression.setChecked(regular_expression);
		setView(view);
	}
	
	/**
	 * Works only after show has created the buttons. For example, empty text disables accept, and
	 * "a" enables it.
	 */
	private void setAcceptButtonState() { String text = getText(); this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((text != null) && (! text.isEmpty())); }
	
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) { setAcceptButtonState(); }
	@Override public void afterTextChanged(Editable s) { }
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
    @Override
    public void show() {
        // super.show must run first, because the positive button does not exist before it.
        super.show();
        setAcceptButtonState();        
        iText.requestFocus();
        Editable text = iText.getText();
        // Puts the cursor after the last character, so for "abc" the selection is 3.
        if ((text != null) && (text.length() > 0)) iText.setSelection(text.length());
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY); }
    
    @Override
    public void dismiss() {
    	((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        super.dismiss(); }
    
	public String getText() { return iText.getText().toString(); }
	public boolean isCaseSensitiveSearch() { return iCaseSensitiveSearch.isChecked(); }
	public boolean isReversingTestResult() { return iReverseTestResult.isChecked(); }
	public boolean isRegularExpression() { return iRegularExpression.isChecked(); }
}

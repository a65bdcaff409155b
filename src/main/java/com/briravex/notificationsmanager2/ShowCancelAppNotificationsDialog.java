/*
 * Activity that shows a single question: whether to cancel an app's notifications, with Yes, No
 * and Cancel plus two checkboxes. It then broadcasts the answer. Intent extras supply the package
 * name, the rule identifier and the action of the result broadcast. The dialog is built on the
 * first resume. The answer buttons only record the choice; dismissal reads the checkboxes and
 * finishes; onDestroy sends the broadcast. The broadcast is sent at most once, and only when Yes
 * or No was pressed.
 */
package com.briravex.notificationsmanager2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;

public class ShowCancelAppNotificationsDialog extends Activity {
	public static final String EXTRA_ON_DIALOG_CLOSED_ACTION = "action";
	public static final String EXTRA_RULE_IDENTIFIER = "rule-identifier";
	public static final String EXTRA_PACKAGE_NAME = "package-name";
	public static final String EXTRA_CANCEL_APP_NOTIFICATIONS = "cancel-app-notifications";
	public static final String EXTRA_DONT_REQUEST_CONFIRMATIONS_ABOUT_SELECTED_RULE = "dont-request-confirmations-about-selected-rule";
	public static final String EXTRA_GENERALIZE_ANSWER_TO_ALL_RULES = "generalize-answer-to-all-rules";
	
	private ShowMessageDialog iDialog = null;
	/**
	 * Stays true unless Yes or No is pressed, so Cancel, back or a dismissal by the system send no
	 * broadcast.
	 */
	private boolean iDialogCancelled = true;
	/**
	 * iAnswerSent limits propagateResult to one broadcast, even if it is called again.
	 */
	private boolean iAnswerSent = false, iCancelAppNotifications, iDontRequestConfirmationAboutThisRule, iGeneralizeAnswer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtilities.show(this, "Class created");
	}
	
	@Override
	protected void onDestroy() {
		// Sending from onDestroy covers every way the activity can end. The dialog is then
		// dismissed so it does not outlive its window.
		propagateResult();
		if (iDialog != null) iDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but showDialog builds the dialog only when none exists yet.
		showDialog();
	}

	public void propagateResult() {
		if (! iAnswerSent) {
			iAnswerSent = true;
			if (! iDialogCancelled) {
				// The broadcast action comes from the launching intent. The answer extras reuse
				// this class's key constants, so receivers read them under the same names.
				Intent intent = new Intent(getIntent().getStringExtra(EXTRA_ON_DIALOG_CLOSED_ACTION));
				intent.putExtra(EXTRA_RULE_IDENTIFIER, getIntent().getStringExtra(EXTRA_RULE_IDENTIFIER));
				intent.putExtra(EXTRA_CANCEL_APP_NOTIFICATIONS, iCancelAppNotifications);
				intent.putExtra(EXTRA_DONT_REQUEST_CONFIRMATIONS_ABOUT_SELECTED_RULE, iDontRequestConfirmationAboutThisRule);
				intent.putExtra(EXTRA_GENERALIZE_ANSWER_TO_ALL_RULES, iGeneralizeAnswer);
				sendBroadcast(intent); } } }
	
	private void showDialog() {
		if (iDialog == null) {
			// Closes system dialogs, such as the notification shade, so the question is not hidden
			// behind them.
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			iDialog = new ShowMessageDialog(
					this,
					getString(R.string.cancel_app_notifications_body, PackageManagerUtilities.getApplicationLabel(this, getIntent().getStringExtra(EXTRA_PACKAGE_NAME), getIntent().getStringExtra(EXTRA_PACKAGE_NAME))),
					getString(R.string.dont_request_confirmations_about_this_rule),
					getString(R.string.generalize_answer_to_all_rules));
			iDialog.setTitle(R.string.cancel_app_notifications_title);
			iDialog.setCheckbox1ChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// The second checkbox is usable only while the first is checked.
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { iDialog.setCheckbox2Enabled(isChecked); } });
			iDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { iDialogCancelled = false; iCancelAppNotifications = true; } });
			iDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { iDialogCancelled = false; iCancelAppNotifications = false; } });
			// Cancel has no listener, so iDialogCancelled stays true.
			iDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			iDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ShowMessageDialog d = (ShowMessageDialog) dialog;
					// The checkboxes are read on every dismissal. finish then leads to onDestroy,
					// which sends the answer.
					iDontRequestConfirmationAboutThisRule = d.isCheckbox1Checked();
					iGeneralizeAnswer = d.isCheckbox2Checked();
					finish(); }});
			iDialog.show(); } }
}

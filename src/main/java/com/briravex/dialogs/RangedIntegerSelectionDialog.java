/*
 * Shows a dialog whose seek bar picks an integer from min to max in fixed steps, with an optional
 * subtitle and an optional check box. Every public constructor goes through the private themed
 * constructor and then init. init inflates the layout, maps the value range onto seek bar
 * positions 0 to (max - min) / step, and registers the dialog as listener for both widgets. Each
 * seek bar move turns the position back into min + position * step and shows it as plain digits or
 * through a format string resource. Callers read the choice through getProgress and isChecked.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.LogUtilities;

public class RangedIntegerSelectionDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private View iView;
    private CheckBox iCheckBox;
    private boolean iDisableSeekBarIfCheckChecked;
    private SeekBar iSeekBar;
    private TextView iProgressView;
    private int iMin, iMax, iStepSize, iValueResource;

    @SuppressWarnings("deprecation")
    private RangedIntegerSelectionDialog(Context context) {
        // Before Lollipop the platform Holo light dialog theme is used, and the next line clears
        // that theme's window background to transparent; later versions use the app's own dialog
        // theme.
        super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * A value_resource of 0 shows the value as bare digits; any other value is used as a format
     * string id that receives the value as its single argument.
     */
    public RangedIntegerSelectionDialog(Context context, String text, String checkbox_text, boolean checkbox_selected, boolean disable_seekbar_if_checkbox_selected, int min, int selection, int max, int step_size, int value_resource) {
        this(context);
        init(text, checkbox_text, checkbox_selected, disable_seekbar_if_checkbox_selected, min, selection, max, step_size, value_resource);
        LogUtilities.show(this, "Class created");
    }
    
    public RangedIntegerSelectionDialog(Context context, String text, String checkbox_text, boolean checkbox_selected, boolean disable_seekbar_if_checkbox_selected, int min, int selection, int max, int step_size) {
        this(context, text, checkbox_text, checkbox_selected, disable_seekbar_if_checkbox_selected, min, selection, max, step_size, 0);
    }

    public RangedIntegerSelectionDialog(Context context, String text, int min, int selection, int max, int step_size, int value_resource) {
        this(context, text, null, false, false, min, selection, max, step_size, value_resource);
    }

    public RangedIntegerSelectionDialog(Context context, String text, int min, int selection, int max, int step_size) {
        this(context, text, min, selection, max, step_size, 0);
    }

    public RangedIntegerSelectionDialog(Context context, String text, int min, int selection, int max) {
        this(context, text, min, selection, max, 1);
    }
    
	/**
	 * Assigns every field the listeners and getters rely on, so it must finish before the dialog
	 * is shown.
	 */
	private void init(String text, String checkbox_text, boolean checkbox_selected, boolean disable_seekbar_if_checkbox_selected, int min, int selection, int max, int step_size, int value_resource) {
        iView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayout(), null);
        iValueResource = value_resource;
    	iCheckBox = (CheckBox)iView.findViewById(R.id.check);
    	iCheckBox.setText(checkbox_text);
    	iCheckBox.setChecked(checkbox_selected);
    	// A null checkbox_text hides the check box entirely, and a hidden box never disables the
    	// seek bar.
    	iCheckBox.setVisibility(checkbox_text == null ? View.GONE : View.VISIBLE);
    	iCheckBox.setOnCheckedChangeListener(this);
        ((TextView)iView.findViewById(R.id.subtitle)).setText(text);
        iView.findViewById(R.id.subtitle).setVisibility(text == null ? View.GONE : View.VISIBLE);
        iDisableSeekBarIfCheckChecked = disable_seekbar_if_checkbox_selected;
        iMin = min;
        iMax = max;
        iStepSize = step_size;
        iSeekBar = (SeekBar) iView.findViewById(R.id.seekbar);
        // The seek bar counts steps, not values, so step_size must be non-zero. Integer division
        // drops a partial last step: min 5, max 22, step 5 gives a max of 3, so only 5, 10, 15 and
        // 20 can be chosen.
        iSeekBar.setMax((iMax - iMin) / iStepSize);
        // The starting selection is rounded down to a step and clamped to the bar: min 5, step 5,
        // selection 12 gives (12 - 5) / 5 = 1, shown as 10. A selection below min gives a negative
        // position, which is clamped to 0.
        iSeekBar.setProgress(Math.max(0, Math.min(iSeekBar.getMax(), (selection - iMin) / iStepSize)));
        // The bar starts disabled only when the box is visible, checked, and disabling was
        // requested.
        iSeekBar.setEnabled(iCheckBox.getVisibility() == View.GONE || !iCheckBox.isChecked() || ! iDisableSeekBarIfCheckChecked);
        iSeekBar.setOnSeekBarChangeListener(this);
        iProgressView = (TextView) iView.findViewById(R.id.value);
        iProgressView.setEnabled(iSeekBar.isEnabled());
        // Called once by hand so the value label shows the starting value before the user touches
        // the bar.
        onProgressChanged(iSeekBar, iSeekBar.getProgress(), false);
        setView(iView);
    }
    
    protected View getView() {
    	return iView;
    }

    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: min 5, step 5, position 3 gives 5 + 3 * 5 = 20.
        int value = iMin + progress * iStepSize;
        iProgressView.setText(iValueResource == 0 ? Integer.toString(value) : getContext().getString(iValueResource, value));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without the disable flag the check box only records a choice and leaves the seek bar and
        // label alone.
        if (iDisableSeekBarIfCheckChecked) {
			iSeekBar.setEnabled(!isChecked);
			iProgressView.setEnabled(!isChecked);
        }
	}

	/**
	 * Uses the same mapping as onProgressChanged, so the returned value always matches the label.
	 */
	public int getProgress() {
		return iMin + (iSeekBar.getProgress() * iStepSize);
	}

	public boolean isChecked() {
		return iCheckBox.isChecked();
	}

	/**
	 * Subclasses may return another layout, which must still contain the check, subtitle, seekbar
	 * and value ids that init looks up.
	 */
	protected int getLayout() {
		return R.layout.ranged_integer_selection_dialog;
	}
}

package com.briravex.utilities;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

import com.briravex.notificationsmanager2.R;

/**
 * Preference whose row (R.layout.preference_with_delete_image) has a delete image
 * (R.id.delete_image). A tap on the image goes to the delete listener; a tap elsewhere on the row
 * is the usual preference click.
 */
@SuppressWarnings("deprecation")
public class PreferenceWithDeleteImage extends Preference {
	public interface OnPreferenceDeleteClickListener {
		public void onPreferenceDeleteClick(Preference preference);
	}
	
	private OnPreferenceDeleteClickListener iOnPreferenceDeleteClickListener = null;
	
	public PreferenceWithDeleteImage(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_with_delete_image);
	}
	
	public void setOnPreferenceDeleteClickListener(OnPreferenceDeleteClickListener listener) {
		iOnPreferenceDeleteClickListener = listener;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.findViewById(R.id.delete_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iOnPreferenceDeleteClickListener != null) iOnPreferenceDeleteClickListener.onPreferenceDeleteClick(PreferenceWithDeleteImage.this);
			}
		});
	}
}

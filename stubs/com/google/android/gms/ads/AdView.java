// Stand-in for the Google Mobile Ads SDK's AdView: a light grey band with the word "Ad" that
// reports every load as loaded, on the main looper. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private static final int HEIGHT_DP = 50;
	
	private final Paint iPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdListener iAdListener = null;
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		iPaint.setColor(Color.DKGRAY);
		iPaint.setTextAlign(Paint.Align.CENTER);
		iPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
	}
	
	public void setAdListener(AdListener listener) { iAdListener = listener; }
	
	/**
	 * The listener is read when the load ends, so a destroyed view reports nothing.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (iAdListener != null) iAdListener.onAdLoaded();
			}
		});
	}
	
	public void pause() {}
	public void resume() {}
	public void destroy() { iAdListener = null; }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (HEIGHT_DP * getResources().getDisplayMetrics().density));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawText("Ad", getWidth() / 2f, (getHeight() - iPaint.ascent() - iPaint.descent()) / 2f, iPaint);
	}
}

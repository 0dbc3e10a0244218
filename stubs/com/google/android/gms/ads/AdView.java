// Stand-in for Google Mobile Ads' banner view: there is no ad service here. It keeps the request it
// was asked to load and draws a plain banner-sized shape where the ad would be.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener is dropped; the real view calls it on load events.
	 */
	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest adRequest) {
		request = adRequest;
		invalidate();
	}

	/** The request last asked to load, or null. */
	public AdRequest getRequest() {
		return request;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec), resolveSize((int) (50 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
	}
}

/*
 * Draws a square progress dial with four parts: a filled inner circle, the percent as centred
 * text, an arc from the top whose colour depends on the value, and white dots for the steps not
 * yet reached. setPercent clamps the value, rounds it down, picks the arc colour and invalidates.
 * onMeasure derives every size from the measured width, and onDraw and drawCenterText read those
 * sizes.
 */
package com.norrerix.prognosis.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norrerix.prognosis.R;

public class PercentView extends View{

	private final static float STROKE_SCALE = 0.05f;
	private final static float TEXT_SCALE = 0.2f;

	private final static int RED_IF_BELOW = 25;
	private final static int YELLOW_IF_BELOW = 75;
	
	private final static int PERCENT_STEP = 5;
	
	private static final int RED = R.color.progress_low;
	private static final int YELLOW = R.color.progress_medium;
	private static final int GREEN = R.color.progress_high;
	private static final int AQUA_DARK = R.color.aqua_dark;
	
	private int centerX;
	private int centerY;
	
	private int percent;
	
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private RectF circleContainer = new RectF();
	
	private int strokeWidth;
	private int size;

	
	private Rect textContainer = new Rect();
	
	public PercentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PercentView(Context context) {
		super(context);
		init();
	}

	private void init(){
		
		circlePaint.setColor(getResources().getColor(RED));
		circlePaint.setStyle(Style.STROKE);
		circlePaint.setStrokeCap(Cap.ROUND);
		
		
		whitePaint.setColor(Color.WHITE);
		whitePaint.setTextAlign(Align.LEFT);
		
		bluePaint.setColor(getResources().getColor(AQUA_DARK));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawCircle(centerX, centerY, size / 3, bluePaint);
		
		drawCenterText(canvas, whitePaint, percent+"%");
		
		// After setPercent the value is a multiple of 5, so each step is 18 degrees; 45% gives 9 *
		// 18 = 162 degrees.
		int angle = percent/PERCENT_STEP * (360/(100/PERCENT_STEP));
		
		// -90 starts the arc at twelve o'clock, and a positive sweep runs clockwise.
		canvas.drawArc(circleContainer, -90, angle,  false, circlePaint);
		
		int numOfCircles = 20;
		
		// Each pass draws at most one dot at the top edge, then turns the canvas 18 degrees about
		// the centre, so dot i sits at i*5 percent. Twenty turns add up to 360 degrees. Dots
		// beyond the value are drawn, and at 0 all twenty are drawn.
		for(int i = 0; i<numOfCircles; i++){
			if((i * PERCENT_STEP)>percent || percent == 0){
				canvas.drawCircle(centerX, strokeWidth, strokeWidth/2, whitePaint);
			}
			canvas.rotate(360/(numOfCircles), centerX, centerY);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed for both dimensions, so the view is square and size is its
		// side.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		
		size = getMeasuredWidth();
		
		centerX = size/2;
		centerY = size/2;
		
		strokeWidth = (int) (STROKE_SCALE * size);
		circlePaint.setStrokeWidth(strokeWidth);
		
		// The arc bounds are inset by a stroke width so the round-capped stroke stays within the
		// view.
		circleContainer.set(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth);
		
		whitePaint.setTextSize(TEXT_SCALE * size);
	}

	public void setPercent(int percent){
		int actualPercent;
		
		if(percent < 0){
			actualPercent = 0;
		}else if (percent > 100){
			actualPercent = 100;
		}else{
			actualPercent = percent;
		}

		// Rounds down to a multiple of PERCENT_STEP so the arc and dots line up; for example, 47
		// becomes 45.
		int mod = actualPercent%PERCENT_STEP;
		
		if(mod != 0){
			actualPercent-=mod;
		}
		
		// The colour is chosen from the rounded value: below 25 is red, 25 to 74 is yellow, and 75
		// and up is green.
		if(actualPercent < RED_IF_BELOW){
			circlePaint.setColor(getResources().getColor(RED));
		}else if(actualPercent < YELLOW_IF_BELOW){
			circlePaint.setColor(getResources().getColor(YELLOW));
		}else{
			circlePaint.setColor(getResources().getColor(GREEN));
		}
		
		this.percent = actualPercent;
		
		invalidate();
	}
	
	public void setPercent(double d) {
		// Takes a fraction; 0.476 is truncated to 47, which the int overload then rounds to 45.
		setPercent((int) (d*100));
		
	}
	
	private void drawCenterText(Canvas canvas, Paint paint, String text) {
		canvas.getClipBounds(textContainer);
	    int cHeight = size;
	    int cWidth = size;
	    paint.getTextBounds(text, 0, text.length(), textContainer);
	    // Centres the text using its own bounds, because left and bottom are offsets from the
	    // drawing origin and baseline.
	    float x = cWidth / 2f - textContainer.width() / 2f - textContainer.left;
	    float y = cHeight / 2f + textContainer.height() / 2f - textContainer.bottom;
	    canvas.drawText(text, x, y, paint);
	}
}

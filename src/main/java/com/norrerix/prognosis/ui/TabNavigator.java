/*
 * Step indicator that shows a row or column of round buttons over a connecting line, a label for
 * each item, and optional previous and next buttons at the ends. init builds two parallel
 * containers: one for labels and one for buttons stacked over the line. setItems fills both
 * containers and keeps each item's label, image and inner circle in a holder list. setCurrentIndex
 * animates the newly selected and the previously selected item, then notifies the listener.
 * onLayout sizes the line from the number of cells.
 */
package com.norrerix.prognosis.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrerix.prognosis.R;

import java.util.ArrayList;
import java.util.List;

public class TabNavigator extends LinearLayout {

	/**
	 * There is one holder per item, in item order, and its index is the one setCurrentIndex and
	 * the listener use. The prev and next buttons are not in this list.
	 */
	private List<NavigatorItemViewHolder> viewHolders;
	
	private LinearLayout imagesContainer;
	private LinearLayout textsContainer;
	
	private View backgroundLine;
	
	private int textSize;
	private int navigatorOrientation;
	/**
	 * -1 means nothing is selected. setItems stores the start position here until the first layout
	 * applies it.
	 */
	private int currentIndex;
	
	/**
	 * These flags are set by setPrevButton and setNextButton and are never cleared. They shift
	 * where items are inserted and how many cells the line spans.
	 */
	private boolean hasPrev;
	private boolean hasNext;
	
	private OnNavigationChangeListener onNavigationChangeListener;
	
	private class NavigatorItemViewHolder{
		private TextView text;
		private ImageView button;
		private View circle;
		
		public NavigatorItemViewHolder(TextView text, ImageView button, View circle){
			this.text = text;
			this.button = button;
			this.circle = circle;
		}
	}

	
	public TabNavigator(Context context) {
		super(context);
		init(context, null);
	}

	public TabNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TabNavigator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs){
	    textSize = context.getResources().getDimensionPixelSize(R.dimen.navigator_text_size);
	    navigatorOrientation = getOrientation();
	    
	    // the items run along the declared orientation, so the view itself stacks the other way
	    setOrientation(navigatorOrientation == LinearLayout.HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
	    
	    currentIndex = -1;
		viewHolders = new ArrayList<TabNavigator.NavigatorItemViewHolder>();
	
		textsContainer = new LinearLayout(context);
		
		// A RelativeLayout lets the line and the buttons overlap, with the line added first so it
		// sits behind.
		RelativeLayout imagesHolder = new RelativeLayout(context);
		
		imagesHolder.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		imagesContainer = new LinearLayout(context);
		
		// Inflated against the holder but not attached, so its layout params match the holder's
		// type and can be edited before addView.
		backgroundLine = LayoutInflater.from(getContext()).inflate(R.layout.navigator_background_line, imagesHolder, false);
		
		int lineWidth = (int) context.getResources().getDimension(R.dimen.navigator_line_width);
		
		int gap = (int) context.getResources().getDimension(R.dimen.gap_m);
		
		ViewGroup.LayoutParams backgroundParams = backgroundLine.getLayoutParams();
		
		if(navigatorOrientation == LinearLayout.HORIZONTAL){
			textsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			imagesContainer.setGravity(Gravity.CENTER_VERTICAL);
			textsContainer.setGravity(Gravity.CENTER_HORIZONTAL);

			backgroundParams.height = lineWidth;
			backgroundLine.setPadding(gap, 0, gap, 0);
		}else{
			textsContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			
			imagesContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			textsContainer.setGravity(Gravity.RIGHT);
			
			backgroundParams.width = lineWidth;
			backgroundLine.setPadding(0, gap, 0, gap);
		}
		
		imagesHolder.addView(backgroundLine);
		imagesHolder.addView(imagesContainer);

		textsContainer.setOrientation(navigatorOrientation);
		imagesContainer.setOrientation(navigatorOrientation);
		
		// Labels go below a horizontal row and to the left of a vertical column.
		if(navigatorOrientation == LinearLayout.HORIZONTAL){
			addView(imagesHolder);
			addView(textsContainer);
		}else{
			addView(textsContainer);
			addView(imagesHolder);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Counts every cell along the line: the items plus any prev and next buttons.
		int parts = viewHolders.size();

		if(hasPrev){
			parts++;
		}
		
		if(hasNext){
			parts++;
		}
		
		// With no cells yet there is no line to size.
		if(parts == 0){
			return;
		}
		
		// the line spans from the center of the first item to the center of the last one
		if(navigatorOrientation == LinearLayout.HORIZONTAL){
			// For example, 4 cells across 400 px give a line of 300 px.
			backgroundLine.getLayoutParams().width = (getMeasuredWidth() * (parts - 1))/parts;
		}else{
			backgroundLine.getLayoutParams().height = (getMeasuredHeight() * (parts - 1))/parts;
		}
	}
	
	public void setItems(String[] items, int startPos){
		currentIndex = startPos;
		
		// Selection waits for the next layout, because animateButton scales from measured sizes,
		// which are only set by layout. The listener removes itself, so it runs once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				if(currentIndex == -1){
					return;
				}
				
				int currPos = currentIndex;
				
				// Reset first so setCurrentIndex does not drop the call as unchanged and does not
				// try to animate an old item out.
				currentIndex = -1;
				
				setCurrentIndex(currPos);
			}
		});
		
		// Items from an earlier call are removed; prev/next buttons stay.
		for(NavigatorItemViewHolder viewHolder : viewHolders){
			textsContainer.removeView(viewHolder.text);
			// Buttons are removed by their inflated container, which is the parent of the stored
			// image view.
			imagesContainer.removeView((View) viewHolder.button.getParent());
		}
		viewHolders.clear();
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		// Items are built from last to first and each is inserted at the front, after the prev
		// button if there is one, so they end up in order. Holders are prepended the same way.
		for(int i=items.length - 1; i >= 0; i--){ 
			// Captured per item so each click handler selects its own position; a click on the
			// current item is ignored.
			final int index = i;
			
			TextView itemText = buildTextView(items[i], inflater);
			
			View itemButtonContainer = buildButtonView(inflater);
			
			textsContainer.addView(itemText, hasPrev ? 1 : 0);
			imagesContainer.addView(itemButtonContainer, hasPrev ? 1 : 0);
			
			NavigatorItemViewHolder viewHolder = new NavigatorItemViewHolder(itemText, (ImageView) itemButtonContainer.findViewById(R.id.navigator_item_button), itemButtonContainer.findViewById(R.id.white_circle));
			viewHolders.add(0, viewHolder);
			
			itemButtonContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(index == currentIndex){
						return;
					}
					setCurrentIndex(index);
				}
			});
			
			itemText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(index == currentIndex){
						return;
					}
					setCurrentIndex(index);
				}
			});
		}

		int margin = 10000000;
		
		
		
		// Measures the button row with unspecified specs to find its natural thickness. The
		// container's cross size is then set to 1.9 times that.
		int widthSpec = MeasureSpec.makeMeasureSpec(margin, MeasureSpec.UNSPECIFIED);
		int heightSpec = MeasureSpec.makeMeasureSpec(imagesContainer.getWidth(), MeasureSpec.UNSPECIFIED);

		imagesContainer.measure(isHorizontal() ? widthSpec : heightSpec, isHorizontal() ? heightSpec : widthSpec);
		
		ViewGroup.LayoutParams indicatorContainerParams = imagesContainer.getLayoutParams();
		
		if(isHorizontal()){
			indicatorContainerParams.width = LayoutParams.MATCH_PARENT;
			indicatorContainerParams.height = (int) (imagesContainer.getMeasuredHeight() * 1.9);
		}else{
			indicatorContainerParams.height = LayoutParams.MATCH_PARENT;
			indicatorContainerParams.width = (int) (imagesContainer.getMeasuredWidth() * 1.9);
		}
	}

	private TextView buildTextView(String text, LayoutInflater inflater){
		LayoutParams params;
		
		if(isHorizontal()){
			// Zero length with weight 1 gives every label an equal share along the navigator, the
			// same split buildButtonView uses. This keeps each label lined up with its button
			// cell.
			params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		}else{
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, 0);
		}
		
		params.weight = 1;
		
		TextView itemText = (TextView) inflater.inflate(R.layout.item_navigator_text, null);
		
		itemText.setLayoutParams(params);
		itemText.setText(text);
		
		itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		return itemText;
	}
	
	private View buildButtonView(LayoutInflater inflater){
		LayoutParams params;
		
		if(navigatorOrientation == LinearLayout.HORIZONTAL){
			params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		}else{
			params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		}
		
		params.weight = 1;
		
		View itemButtonContainer = inflater.inflate(R.layout.item_navigator_button, null);
		
		itemButtonContainer.setLayoutParams(params);
		
		return itemButtonContainer;
	}
	
	public void setNextButton(String title, OnClickListener clickListener){
		hasNext = true;
		setNavigationButton(title, clickListener, true);
	}
	
	public void setPrevButton(String title, OnClickListener clickListener){
		hasPrev = true;
		setNavigationButton(title, clickListener, false);
	}
	
	/**
	 * last picks the end: next goes after every existing child and prev goes at index 0. These
	 * buttons are not added to viewHolders, so they never take part in selection.
	 */
	private void setNavigationButton(String title, final OnClickListener clickListener, boolean last){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		TextView itemText = buildTextView(title, inflater);
		
		View itemButtonContainer = buildButtonView(inflater);

		final int buttonImage;
		
		if(last){
			buttonImage = isHorizontal() ? R.drawable.nav_bar_right : R.drawable.nav_bar_down;
		}else{
			buttonImage = isHorizontal() ? R.drawable.nav_bar_left : R.drawable.nav_bar_up;
		}
		
		ImageView buttonImageView = (ImageView) itemButtonContainer.findViewById(R.id.navigator_item_button);
		buttonImageView.setImageResource(buttonImage);
		
		itemButtonContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a null listener the button does nothing when tapped.
				if(clickListener!=null){
					clickListener.onClick(v);
				}
			}
		});
		
		
		textsContainer.addView(itemText, last ? textsContainer.getChildCount() : 0);
		imagesContainer.addView(itemButtonContainer, last ? imagesContainer.getChildCount() : 0);
	}
	
	/**
	 * An index at or past the item count, or equal to the current one, is ignored, and -1
	 * deselects without selecting anything. The listener receives the old index before
	 * currentIndex is updated.
	 */
	public void setCurrentIndex(int i){
		if(i >= viewHolders.size()){
			return;
		}
		
		if(i == currentIndex){
			return;
		}
		
		if(i!= -1){
			animateButton(true, i);
		}
		
		if(currentIndex!=-1){
			animateButton(false, currentIndex);
		}
		
		if(onNavigationChangeListener!=null){
			onNavigationChangeListener.onNavigationChange(currentIndex, i);
		}
		
		currentIndex = i;
	}

	/**
	 * Selecting grows the button by 1.35 and grows its inner circle from 0 up to 10/27 of the
	 * button's layout width as it was before this call. Deselecting shrinks the button by 0.741
	 * and the circle back to 0. Sizes are truncated, so a 54 px button becomes 72, then 53.
	 */
	private void animateButton(final boolean selected, int i){
		final double scale = selected ? 1.35 : 0.741;
		
		Animation anim = AnimationUtils.loadAnimation(getContext(), selected ? R.anim.zoom_in_pivot_center : R.anim.zoom_out_pivot_center);
		
		NavigatorItemViewHolder viewHolder = viewHolders.get(i);
		
		final View button = viewHolder.button;
		TextView text = viewHolder.text;
		
		ViewGroup.LayoutParams buttonParams = button.getLayoutParams();
		
		final ViewGroup.LayoutParams circleParams = viewHolder.circle.getLayoutParams();
		final View circle = viewHolder.circle;
		
		final int circleMaxSize = buttonParams.width * 10/27;
		
		
		// Deselection shrinks the circle from its current height, so a grow that has not finished
		// shrinks from where it stopped.
		ValueAnimator circleAnimator = ValueAnimator.ofInt(selected ? 0 : circleParams.height, selected ? circleMaxSize : 0).setDuration(200);
		circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				circleParams.width = (Integer) animation.getAnimatedValue();
				circleParams.height = (Integer) animation.getAnimatedValue();
				
				circle.requestLayout();
			}
		});
		
		
		// Reads measured sizes, so a layout pass must have happened before this runs.
		buttonParams.width = (int) (button.getMeasuredWidth() * scale);
		buttonParams.height = (int) (button.getMeasuredHeight() * scale);

		
		
		// The button is made visible again by the end listener once the zoom animation finishes.
		button.setVisibility(View.INVISIBLE);
		button.requestLayout();
		
		anim.setAnimationListener(new OnAnimationEndlistener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				button.setVisibility(View.VISIBLE);
			}
		});
		
		viewHolder.button.startAnimation(anim);
		
		// The selected label is bold and the others are normal.
		text.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		
		circleAnimator.start();
	}
	
	
	public void setOnNavigationChangeListener(
			OnNavigationChangeListener onNavigationChangeListener) {
		this.onNavigationChangeListener = onNavigationChangeListener;
	}
	
	public boolean isHorizontal(){
		return navigatorOrientation == HORIZONTAL;
	}

	public interface OnNavigationChangeListener{
		void onNavigationChange(int oldIndex, int newIndex);
	}
}

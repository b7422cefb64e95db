/*
 * Animation listener adapter that leaves only onAnimationEnd to implement, with empty start and
 * repeat callbacks.
 */
package com.norrerix.prognosis.ui;

import android.view.animation.Animation;

public abstract class OnAnimationEndlistener implements Animation.AnimationListener {

	@Override
	public abstract void onAnimationEnd(Animation animation);

	
	@Override
	public void onAnimationRepeat(Animation animation) {}
	
	@Override
	public void onAnimationStart(Animation animation) {}
}

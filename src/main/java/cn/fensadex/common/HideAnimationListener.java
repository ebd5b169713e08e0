/*
 * Animation listener that hides the owner view's cover when the animation ends, setting it GONE so
 * it no longer takes layout space; start and repeat events are ignored.
 */
package cn.fensadex.common;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener {

	final BrowserChromeClient owner;


	HideAnimationListener(BrowserChromeClient owner) {
		this.owner = owner;
	}


	@Override
	public void onAnimationEnd(Animation animation) {
		if ( this.owner.view.cover != null ) {
			this.owner.view.cover.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}


}

/*
 * Builds the four horizontal slide animations. Each one runs for 240 ms with a linear interpolator
 * applied in setProperties. Sliding in from the right also fades in, and sliding out to the left
 * also fades out. The other two only move.
 */
package foodie.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class FoodieAnim {
	private static final int ANIMATION_TIME = 240;
	
	public static Animation inFromRightAnimation() {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // An X value of +1.0 relative to the parent starts the view one full parent width to the
        // right. It ends at its own place, and Y stays fixed.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        // True makes the children share the set's interpolator, so the linear interpolator covers
        // both the fade and the slide.
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(fadeIn);
        aniSet.addAnimation(inFromRight);
		return setProperties(aniSet);
	}
    public static Animation outToRightAnimation() {
    	// Moves from its place to one parent width right, with no fade.
    	Animation outToRight = new TranslateAnimation(
    	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
    	    Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT,  0.0f
    	);
        return setProperties(outToRight);
    }
    
    public static Animation inFromLeftAnimation() {
        // Starts one parent width to the left and slides in without fading.
        Animation inFromLeft = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    	);
		return setProperties(inFromLeft);
	}
        
    public static Animation outToLeftAnimation() {

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    	Animation outtoLeft = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
    	);
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(fadeOut);
        aniSet.addAnimation(outtoLeft);
        return setProperties(aniSet);
    }
    

	/**
	 * Setting the duration on an AnimationSet passes it to each child, so both parts of a set
	 * finish together.
	 */
	private static Animation setProperties(Animation animation) {
		animation.setDuration(ANIMATION_TIME);
        animation.setInterpolator(new LinearInterpolator());
		return animation;
	}
}

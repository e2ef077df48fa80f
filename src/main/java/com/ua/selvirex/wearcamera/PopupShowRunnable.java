/*
 * Shows the owner's popup window and fades its view in when the owner asks for animation. It ends
 * any running fade first. Then it either animates the view's alpha from 0 to 1, keeping the
 * animator on the owner until the fade ends, or makes the view fully opaque and visible at once.
 * The owner's popup, popupView and fadeAnimator fields are the shared state read and written here.
 */
package com.ua.selvirex.wearcamera;

import android.view.View;

public class PopupShowRunnable implements Runnable {

    public final PopupController owner;

    public PopupShowRunnable(PopupController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.popup.showAtLocation(owner.popupView, 55, 0, 0);
        owner.endFadeAnimation();

        if (owner.shouldAnimatePopup()) {
            owner.popupView.setAlpha(0.f);
            ViewAnimatorCompat animator = ViewCompat.b(owner.popupView);
            animator.alpha(1.f);
            owner.fadeAnimator = animator;
            ViewAnimatorCompat fadeAnimator = owner.fadeAnimator;
            ViewAnimatorListener listener = new ViewAnimatorListener() {
                @Override
                public void onAnimationEnd(View view) {
                    // On end the alpha is forced to 1, and the animator is detached and cleared so
                    // a later show starts fresh.
                    owner.popupView.setAlpha(1.f);
                    owner.fadeAnimator.setListener(null);
                    owner.fadeAnimator = null;
                }

                @Override
                public void onAnimationStart(View view) {
                    owner.popupView.setVisibility(View.VISIBLE);
                }
            };
            // the listener is only attached while the animated view is still alive
            View view = fadeAnimator.viewRef.get();
            if (view != null) {
                fadeAnimator.setListenerForView(view, listener);
            }
        } else {
            owner.popupView.setAlpha(1.f);
            owner.popupView.setVisibility(View.VISIBLE);
        }
    }
}

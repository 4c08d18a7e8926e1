/*
 * Used for HwFab's fold animations: it sets the host's isAnimating flag while a fold runs, and at
 * the end clears the flag and calls the host's layout listener's onFoldEnd, if one is set.
 */
package com.huawei.ahdp.control;

import android.view.animation.Animation;

/**
 * 动画监听器。
 */
class HwFabAnimationListener implements Animation.AnimationListener {
    final HwFab host;

    HwFabAnimationListener(HwFab host) {
        this.host = host;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        host.isAnimating = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        host.isAnimating = false;
        if (host.layoutChangeListener != null) {
            host.layoutChangeListener.onFoldEnd();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

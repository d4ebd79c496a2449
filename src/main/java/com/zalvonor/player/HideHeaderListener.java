package com.zalvonor.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Listener para ocultar a barra de título após a animação.
 */
class HideHeaderListener extends AnimatorListenerAdapter {
    final WebViewActivity activity;

    HideHeaderListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.headerBar.setVisibility(View.GONE);
    }
}

package com.zalvonor.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Listener para ocultar o painel de controle após a animação.
 */
class HidePanelListener extends AnimatorListenerAdapter {
    final WebViewActivity activity;

    HidePanelListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.controlPanel.setVisibility(View.INVISIBLE);
    }
}

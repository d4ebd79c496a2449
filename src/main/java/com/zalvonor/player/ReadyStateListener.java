/*
 * Listener that I4Player registers once in onStart. It handles state changes exactly as
 * PlaybackStateListener does: on the ready state it sets RESULT_OK and hides the progress bar,
 * guarded by the same shared q_2 flag, and on the ended state it releases the player and finishes.
 * Unlike that class it also logs every player error; all other callbacks forward to x1_2.
 */
package com.zalvonor.player;

import Q1.e_2;

import T4.k_2;
import T4.q_2;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import e1.J0_2;
import e1.T0_2;
import e1.U1_2;
import e1.Z1_2;
import e1.r1_2;
import e1.u1_2;
import e1.v1_2;
import e1.x1_2;
import e1.y_2;

import e2.F_2;

import java.util.List;

import z1.a_2;

public final class ReadyStateListener implements v1_2.d_2 {

    /**
     * The same q_2 object that onStart passes to each PlaybackStateListener, so whichever listener
     * sees the ready state first does the one-time work.
     */
    final q_2 readyFlag;

    /**
     * Gives access to the progress bar, view and player, and is the activity whose result is set.
     */
    final I4Player activity;

    ReadyStateListener(q_2 readyFlag, I4Player activity) {
        this.readyFlag = readyFlag;
        this.activity = activity;
    }

    /**
     * Callbacks other than U and W forward to the defaults in x1_2.
     */
    @Override
    public void B(int value) {
        x1_2.p(this, value);
    }

    @Override
    public void C(boolean flag, int value) {
        x1_2.s(this, flag, value);
    }

    @Override
    public void E(boolean flag) {
        x1_2.i(this, flag);
    }

    @Override
    public void H(int value) {
        x1_2.t(this, value);
    }

    @Override
    public void I(v1_2.b_2 commands) {
        x1_2.a(this, commands);
    }

    @Override
    public void L(U1_2 timeline, int reason) {
        x1_2.A(this, timeline, reason);
    }

    @Override
    public void O(boolean flag) {
        x1_2.g(this, flag);
    }

    @Override
    public void P() {
        x1_2.v(this);
    }

    @Override
    public void Q(J0_2 mediaItem, int reason) {
        x1_2.j(this, mediaItem, reason);
    }

    @Override
    public void S(y_2 info) {
        x1_2.d(this, info);
    }

    // 3: ready, hide the progress bar once; 4: ended, release and close
    @Override
    public void U(int state) {
        if (state == 3) {
            q_2 flag = readyFlag;
            if (flag.m) {

                activity.setResult(Activity.RESULT_OK);
                activity.getProgressBar().setVisibility(View.GONE);
                // Setting m to false here stops this and every other listener sharing the flag
                // from repeating the block.
                flag.m = false;
            }
        } else if (state == 4) {
            // Same teardown as PlaybackStateListener; whichever listener hears the ended state
            // first releases the player and finishes.
            activity.getPlayerView().setPlayer(null);
            activity.getPlayer().q0();
            activity.finish();
        }
    }

    @Override
    public void V(boolean flag, int reason) {
        x1_2.m(this, flag, reason);
    }

    /**
     * Only logs the message; retrying is left to I4Player.W and closing to the anonymous listener
     * in onStart.
     */
    @Override
    public void W(r1_2 error) {
        k_2.f(error, "error");
        Log.e("PlayerDebug", "Error: " + error.getMessage());
    }

    @Override
    public void Z(boolean flag) {
        x1_2.x(this, flag);
    }

    @Override
    public void c(boolean flag) {
        x1_2.y(this, flag);
    }

    @Override
    public void c0(int width, int height) {
        x1_2.z(this, width, height);
    }

    @Override
    public void d0(T0_2 mediaMetadata) {
        x1_2.k(this, mediaMetadata);
    }

    @Override
    public void e0(v1_2 eventPlayer, v1_2.c_2 events) {
        x1_2.f(this, eventPlayer, events);
    }

    @Override
    public void g0(r1_2 error) {
        x1_2.r(this, error);
    }

    @Override
    public void h(e_2 cueGroup) {
        x1_2.b(this, cueGroup);
    }

    @Override
    public void j0(v1_2.e_2 oldPosition, v1_2.e_2 newPosition, int reason) {
        x1_2.u(this, oldPosition, newPosition, reason);
    }

    @Override
    public void k(int value) {
        x1_2.w(this, value);
    }

    @Override
    public void l(List list) {
        x1_2.c(this, list);
    }

    @Override
    public void l0(Z1_2 tracks) {
        x1_2.B(this, tracks);
    }

    @Override
    public void m0(int value, boolean flag) {
        x1_2.e(this, value, flag);
    }

    @Override
    public void n0(boolean flag) {
        x1_2.h(this, flag);
    }

    @Override
    public void q(u1_2 playbackParameters) {
        x1_2.n(this, playbackParameters);
    }

    @Override
    public void w(F_2 videoSize) {
        x1_2.C(this, videoSize);
    }

    @Override
    public void x(a_2 metadata) {
        x1_2.l(this, metadata);
    }

}

/*
 * Watches player state changes for an I4Player. On the ready state it sets RESULT_OK and hides the
 * progress bar once, using the q_2 flag it shares with ReadyStateListener and other instances of
 * itself. On the ended state it unbinds the view, releases the player and finishes the activity.
 * Every other callback forwards to the default in x1_2.
 */
package com.zalvonor.player;

import Q1.e_2;

import T4.q_2;

import android.app.Activity;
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

public final class PlaybackStateListener implements v1_2.d_2 {

    /**
     * Shared mutable flag created in I4Player.onStart with m set to true; the first listener to
     * see the ready state sets it false, so later ready events do nothing.
     */
    final q_2 readyFlag;

    /**
     * Used to reach the progress bar, view and player and to set the activity's result.
     */
    final I4Player activity;

    PlaybackStateListener(q_2 readyFlag, I4Player activity) {
        this.readyFlag = readyFlag;
        this.activity = activity;

    }

    /**
     * Callbacks other than U forward to the defaults in x1_2 with this as the listener.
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
                // Cleared only after the work is done, so every listener sharing this object skips
                // the block from now on.
                flag.m = false;
            }
        } else if (state == 4) {
            // The view is unbound before release, and finish() closes only the activity, not the
            // task.
            activity.getPlayerView().setPlayer(null);
            activity.getPlayer().q0();
            activity.finish();
        }
    }

    @Override
    public void V(boolean flag, int reason) {
        x1_2.m(this, flag, reason);
    }

    @Override
    public void W(r1_2 error) {
        x1_2.q(this, error);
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

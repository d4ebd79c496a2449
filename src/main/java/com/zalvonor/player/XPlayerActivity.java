package com.zalvonor.player;

import F4.q_2;

import G4.C_2;

import J1.I_2;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.PlayerView;

import e1.J0_2;
import e1.K1_2;

import f5.z_2;

import java.util.Map;

import t5.a_2;

public final class XPlayerActivity extends AppCompatActivity {
    private K1_2 player;

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PlayerView playerView = new PlayerView(this);
        setContentView(playerView);

        Map<String, String> headers = C_2.e(
                q_2.a("Origin", "https://do7go.com"),
                q_2.a("Referer", "https://do7go.com/"),
                q_2.a("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"),
                q_2.a("x-requested-with", "XMLHttpRequest"),
                q_2.a("Cookie", "lang=1; dref_url=https%3A%2F%2Fsrstop.link%2F")
        );

        a_2 logging = new a_2(null, 1, null);
        logging.c(a_2.a_3.BODY);

        z_2 httpClient = new z_2.a_2().a(logging).d();

        l1.a_2.b_2 requestBuilder = new l1.a_2.b_2(httpClient)
                .c(headers);

        J0_2 mediaItem = J0_2.c("https://deo569i.cloudatacdn.com/u5kj2kolfpblsdgge4m7ylcdd5aijil667obrg2ordnyzfz2lcuxqe3w6jqa/uy1iqvwcdr~BDCu0YW4dT?token=YOUR_TOKEN&expiry=1744707792");

        I_2 mediaSource = new I_2.b_2(requestBuilder).b(mediaItem);

        e1.C_2 exoPlayer = new e1.C_2.b_2(this).i();
        exoPlayer.J(mediaSource);
        exoPlayer.e();
        exoPlayer.c(true);

        playerView.setPlayer(exoPlayer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        K1_2 exoPlayer = player;
        exoPlayer.q0();
    }


}

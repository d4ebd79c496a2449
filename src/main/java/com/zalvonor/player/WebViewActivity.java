/*
 * Hosts a landscape WebView that loads the URL passed in the launching intent, answers requests
 * whose URL contains any rule from the easylist.txt asset with an empty response, and keeps page
 * navigation on one fixed host. Key and motion events are turned into direction codes by
 * keyHandler; these shift controlPanel by view translation, and synthesized taps are sent into the
 * WebView at the panel's position. Each key press shows the header and panel and restarts a
 * 5-second timer that fades them out through HidePanelListener and HideHeaderListener. Three
 * seconds after each page finishes, a script routes clicks on video elements to the bridge's
 * startVideo.
 */
package com.zalvonor.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalvonor.R;

import bridge.JavaScriptBridge;
import app.media.InputDirectionMapper;
import app.media.XmlTemplates;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Unused by the shown methods; onPageFinished and setupWebView create their own Handler
     * instances.
     */
    private final Handler handler = new Handler();
    LinearLayout headerBar;
    RelativeLayout controlPanel;
    TextView titleView;
    ImageView logoView;
    ConstraintLayout loadingOverlay;
    /**
     * hideHandler and hideRunnable stay null until setupWebView runs, so onKeyDown depends on
     * onCreate having called it first.
     */
    Handler hideHandler;
    Runnable hideRunnable;
    /**
     * Set by the down and touch branches of the key handlers; onKeyDown and onKeyLongPress clear
     * it and then return the base long-press result instead of moving left.
     */
    boolean pendingLongPress = false;
    /**
     * Stays -1 until setupWebView reads the display metrics; moveDown and moveRight compare the
     * panel position against these fields.
     */
    int screenHeight = -1;
    int screenWidth = -1;
    // mapEvent: 0 cima, 1 esquerda, 2 direita, 3 baixo, 4/5 toque
    InputDirectionMapper keyHandler = new InputDirectionMapper();
    /**
     * Time of the last synthesized tap in wall-clock milliseconds, read and written only by
     * dispatchTouchThrottled.
     */
    private long lastMoveMillis = 0;

    /**
     * Set only in onKeyDown's down branch so that its fall-through into the touch branch clears it
     * and returns early.
     */
    boolean longPressActive = false;



    /**
     * Pixel translation per move: short presses use smallStep and long presses use largeStep, so
     * one long press moves the panel as far as four short presses.
     */
    int smallStep = 15;
    int largeStep = 60;

    private void releaseWebView(WebView webView) {
        if (webView != null) {
            // Limpar o cache e o histórico
            webView.clearCache(true);
            webView.clearHistory();
            // Loading about:blank before removeAllViews and destroy leaves no page content
            // attached while the view is torn down.
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Oculta o painel de controle e a barra de título com animação.
     */
    private void hideViews() {
        // The panel ends INVISIBLE and keeps its layout space, while the header ends GONE;
        // onKeyDown restores alpha and visibility of both before the next timer starts.
        controlPanel.animate()
                .alpha(0f)
                .setDuration(200)
                .setListener(new HidePanelListener(this));

        headerBar.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(new HideHeaderListener(this));
    }

    /**
     * Serves as the WebView's key listener and always returns false, so the key also goes on to
     * the normal dispatch path (onKeyDown).
     */
    private boolean onDpadKey(View view, int keyCode, KeyEvent event) {
        // Up and right move once and return, left code 1 reaches only the shared moveLeft below,
        // and down or touch code 4 request two taps.
        switch (keyHandler.mapEvent(event)) {
            case 0:
                moveUp(false);
                return false;
            case 3:
                moveDown(false);
                pendingLongPress = true;
                // The second call in a row normally does nothing: lastMoveMillis was just set, so
                // less than 400 ms have passed.
                dispatchTouchThrottled();
                dispatchTouchThrottled();
                break;
            case 1:
                break;
            case 2:
                moveRight(false);
                return false;
            case 4:
                pendingLongPress = true;
                dispatchTouchThrottled();
                dispatchTouchThrottled();
                break;
            case 5:
                dispatchTouchThrottled();
                break;
            default:
                return false;
        }
        // Reached by codes 1, 3, 4 and 5, so those paths also shift the panel left by smallStep.
        moveLeft(false);
        return false;
    }

    /**
     * Aplica o fundo do logo.
     */
    private void applyLogoBackground() {
        logoView.setBackgroundResource(R.drawable.cat);
    }

    /**
     * Configura propriedades da WebView: interface JS, cliente, ajustes e controle D-pad.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        // Expõe objeto Java para chamadas a partir do JS
        webView.addJavascriptInterface(new JavaScriptBridge(this), "JSInterface");

        // Rules are read once per setupWebView call and shared by the client's interception
        // callback.
        List<String> blockedRules = loadAdRules(this);

        // Cliente customizado para interceptar URLs e injetar script após carregamento
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The overlay is hidden and the WebView shown after every finished page, including
                // later navigations.
                loadingOverlay.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                // The 3000 ms delay lets the page create its video elements first; only elements
                // present when the script runs get the click handler.
                new Handler().postDelayed(this::injectVideoHook, 3000);

                super.onPageFinished(webView, url);
            }

            // Injeção de script para "playVideo" em <video>
            private void injectVideoHook() {
                // Defines window.playVideo, which forwards a URL to the bridge registered as
                // JSInterface, and binds each video's click to its currentSrc, or its src
                // attribute, skipping videos with neither.
                String js = "(function() {" +
                        "   window.playVideo = function(videoUrl) {" +
                        "       JSInterface.startVideo(videoUrl);" +
                        "   };" +
                        "   var videos = document.getElementsByTagName('video');" +
                        "   for (var i = 0; i < videos.length; i++) {" +
                        "       (function(video) {" +
                        "           video.onclick = function() {" +
                        "               var src = video.currentSrc || video.getAttribute('src');" +
                        "               if (src) {" +
                        "                   playVideo(src);" +
                        "               }" +
                        "           };" +
                        "       })(videos[i]);" +
                        "   }" +
                        "})();";
                webView.evaluateJavascript(js, null);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String message = "SSL Error: " + error;
                // Cancelling makes any page with a certificate error fail to load instead of
                // continuing.
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();
                Log.e("WebViewActivity", "Intercepted URL: " + url);

                // A matching request gets an empty text/plain body, so the page receives no
                // content for it; everything else takes the default network path.
                if (isBlockedUrl(url, blockedRules)) {
                    Log.e("WebViewActivity", "Blocked Ad URL: " + url);
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.e("WebViewActivity", "Attempt to load new URL: " + url);


                // Returning false lets the WebView load the URL; any URL without this host
                // substring is refused and the page stays where it is.
                if (url.contains("do7go.com")) {
                    return false;
                } else {
                    return true;
                }
            }
        });

        // Configurações gerais da WebView
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets media start without a user gesture, which the synthesized taps and injected
        // handlers rely on less.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Deixa o fundo da página transparente
        webView.setBackgroundColor(Color.TRANSPARENT);

        settings.setAllowFileAccess(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient());

        // Calcula dimensões da tela
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // These values bound moveDown and moveRight; they are taken here once, not on rotation,
        // though the activity is locked to landscape.
        screenHeight = outMetrics.heightPixels;
        screenWidth = outMetrics.widthPixels;

        // Agendamento de ocultação automática dos controles após 5s
        hideHandler = new Handler();
        // Posted by onKeyDown with a 5000 ms delay after any previous post is removed, so controls
        // hide 5 s after the last key press.
        hideRunnable = this::hideViews;

        // Captura o painel de controle
        controlPanel = findViewById(R.id.controlPanel);

        // Impede que a WebView consuma o foco de navegação
        webView.setFocusable(false);

        // Configura listener para tecla física / D-pad
        webView.setOnKeyListener((v, keyCode, event) -> onDpadKey(v, keyCode, event));
    }

    /**
     * Verifica se a URL contém alguma regra de bloqueio.
     */
    private boolean isBlockedUrl(String url, List<String> rules) {
        String lowerCaseUrl = url.toLowerCase();
        for (String rule : rules) {
            if (lowerCaseUrl.contains(rule.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Valida uma regra como expressão regular; retorna null se for inválida.
     */
    public String normalizeRule(String rule) {
        // Pattern.compile throws PatternSyntaxException for text such as "[ads", so that rule
        // yields null and loadAdRules drops it; valid rules come back as the same string.
        try {
            Pattern pattern = Pattern.compile(rule);
            return pattern.pattern();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Carrega regras de bloqueio do asset 'easylist.txt'.
     */
    public List<String> loadAdRules(Context context) {
        List<String> rules = new ArrayList<>();
        try (InputStream inputStream = context.getAssets().open("easylist.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with "!" or "@@" are skipped before validation.
                if (line.trim().isEmpty() || line.startsWith("!") || line.startsWith("@@"))
                    continue;
                String normalizedRule = normalizeRule(line);
                if (normalizedRule != null)
                    rules.add(normalizedRule);
            }
        } catch (IOException e) {
            // On a read failure the rules gathered so far are still returned; if the asset cannot
            // be opened the list is empty and no request is blocked.
            e.printStackTrace();
        }
        return rules;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Força orientação paisagem
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_webview);

        // Vincula componentes de layout
        headerBar = findViewById(R.id.title_bar);
        titleView = findViewById(R.id.title_view);
        logoView = findViewById(R.id.logo);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        webView = findViewById(R.id.web_view);
        // controlPanel is bound here and again in setupWebView; both lookups use the same id.
        controlPanel = findViewById(R.id.controlPanel);

        // A missing URL extra gives null, which is passed unchanged to loadUrl below.
        String title = getIntent().getStringExtra(XmlTemplates.EXTRA_TITLE);
        String cinemaUrl = getIntent().getStringExtra(XmlTemplates.EXTRA_URL);

        if (title != null) {
            titleView.setText(title);
        }

        // Must precede loadUrl so the client, blocking rules and settings are in place for the
        // first request.
        setupWebView();
        webView.loadUrl(cinemaUrl);
        applyLogoBackground();

        String accelerationInfo = "Hardware accelerated: " + webView.isHardwareAccelerated();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; the WebView field is not cleared afterwards.
        releaseWebView(webView);
    }

    @SuppressLint({"MissingSuperCall", "GenericMotionEvent"})
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Up and both touch codes are consumed here; left, right, down and unmapped events go on
        // to the base handler.
        switch (keyHandler.mapEvent(event)) {
            case 0:
                moveUp(false);
                return true;
            case 1:
                moveLeft(false);
                break;
            case 2:
                moveRight(false);
                break;
            case 3:
                moveDown(false);
                break;
            case 4:
            case 5:
                return true;
            default:
                break;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press, mapped or not, makes header and panel fully visible and restarts the
        // hide timer.
        headerBar.setAlpha(1f);
        controlPanel.setAlpha(1f);
        controlPanel.setVisibility(View.VISIBLE);
        headerBar.setVisibility(View.VISIBLE);
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 5000);

        switch (keyHandler.mapEvent(event)) {
            case 0:
                moveUp(false);
                return true;
            case 1:
            case 5:
                break;
            case 2:
                moveRight(false);
                return super.onKeyDown(keyCode, event);
            // Falls through into the touch branch with longPressActive just set, so that branch
            // clears it and returns the base result without a tap; net effect is a single move
            // down.
            case 3:
                longPressActive = true;
                moveDown(false);
            case 4:
                if (longPressActive) {
                    longPressActive = false;
                    return super.onKeyDown(keyCode, event);
                }
                pendingLongPress = true;
                dispatchTouchThrottled();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        // Codes 1 and 5, and code 4 after its tap, come here: a pending flag returns the base
        // long-press result, otherwise the panel shifts left by smallStep.
        if (pendingLongPress) {
            pendingLongPress = false;
            return super.onKeyLongPress(keyCode, event);
        }

        moveLeft(false);
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Chamado ao receber pressionamento longo de tecla.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses use largeStep (60 px) for each direction instead of smallStep.
        switch (keyHandler.mapEvent(event)) {
            case 0:
                moveUp(true);
                return true;
            case 1:
                break;
            case 2:
                moveRight(true);
                return super.onKeyLongPress(keyCode, event);
            case 3:
                moveDown(true);
                pendingLongPress = true;
                dispatchTouchThrottled();
                break;
            // Falls through to the empty code 5 branch; the flag set here makes the check below
            // skip the left move.
            case 4:
                pendingLongPress = true;
                dispatchTouchThrottled();
            case 5:
                break;
            default:
                return super.onKeyLongPress(keyCode, event);
        }

        if (pendingLongPress) {
            pendingLongPress = false;
            return super.onKeyLongPress(keyCode, event);
        }

        // Reached by left code 1 and by code 5 when no tap is pending.
        moveLeft(true);
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Despacha eventos de toque com limitação de intervalo.
     */
    void dispatchTouchThrottled() {
        long now = System.currentTimeMillis();
        // Example: a tap at 1000 ms blocks calls at 1300 ms; a call at 1401 ms taps again and
        // stores the new time.
        if (now - lastMoveMillis > 400) {
            simulateTap();
            lastMoveMillis = System.currentTimeMillis();
        }
    }

    /**
     * Simula um toque na posição atual do controlPanel.
     */
    void simulateTap() {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        // These locals shadow the fields of the same names and are not used for the coordinates
        // below.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        // Calcula coordenadas baseadas na posição do controlPanel
        float centerX = controlPanel.getX();
        float centerY = controlPanel.getY();

        // Both events share downTime, with event times 300 and 500 ms later, forming one down-up
        // gesture of 200 ms.
        MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime + 300, MotionEvent.ACTION_DOWN, centerX, centerY, 0);
        MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime + 500, MotionEvent.ACTION_UP, centerX, centerY, 0);

        webView.dispatchTouchEvent(downEvent);
        webView.dispatchTouchEvent(upEvent);
    }


    /**
     * Move o controlador para baixo (DOWN).
     */
    void moveDown(boolean largeStep) {
        // The check uses the position before moving, so the panel can pass the edge by up to one
        // step: with screenHeight 1080, Y 1075 and step 15 it reaches 1090, then further moves
        // stop.
        if (controlPanel.getY() > screenHeight)
            return;
        int step = largeStep ? this.largeStep : this.smallStep;

        controlPanel.setTranslationY((controlPanel.getTranslationY() + step));

    }


    /**
     * Move o controlador para o lado esquerdo (LEFT).
     */
    void moveLeft(boolean largeStep) {
        // The panel may end up to one step left of zero before further left moves are refused.
        if (controlPanel.getX() < 0)
            return;
        int step = largeStep ? this.largeStep : this.smallStep;

        controlPanel.setTranslationX(controlPanel.getTranslationX() - step);

    }

    /**
     * Move o controlador para o lado direito (RIGHT).
     */
    void moveRight(boolean largeStep) {
        // Like moveDown, the bound is checked before the step, so X can exceed screenWidth by at
        // most one step.
        if (controlPanel.getX() > screenWidth)
            return;
        int step = largeStep ? this.largeStep : this.smallStep;

        controlPanel.setTranslationX((controlPanel.getTranslationX() + step));

    }


    /**
     * Move o controlador para cima (UP).
     */
    void moveUp(boolean largeStep) {
        // Once Y is negative, up moves stop; the last allowed move can put the panel up to one
        // step above the top.
        if (controlPanel.getY() < 0)
            return;
        int step = largeStep ? this.largeStep : this.smallStep;
        controlPanel.setTranslationY(controlPanel.getTranslationY() - step);
    }

}

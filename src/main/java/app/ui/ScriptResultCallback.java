package app.ui;

import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import app.analytics.Intrinsics;
import tasks.Async;

/**
 * Takes a script result string and launches ShareTextPreparer with the fragment, the result and
 * the progress HUD.
 */
public final class ScriptResultCallback implements ValueCallback {



    public final AboutReadingFragment.ContentWebViewClient client;



    public final AboutReadingFragment owner;



    public final com.kaopiz.kprogresshud.e_2 hud;



    public ScriptResultCallback(AboutReadingFragment.ContentWebViewClient client, AboutReadingFragment aboutFragment, com.kaopiz.kprogresshud.e_2 hud) {
        this.client = client;
        this.owner = aboutFragment;
        this.hud = hud;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        WebViewClient webClient = this.client;
        AboutReadingFragment fragment = this.owner;
        com.kaopiz.kprogresshud.e_2 progressHud = this.hud;
        // Cast without a check. A null result is passed on unchanged.
        String it = (String) obj;
        Intrinsics.checkNotNullParameter(webClient, "this$0");
        Intrinsics.checkNotNullParameter(fragment, "this$1");
       Async.launch(webClient, null, new ShareTextPreparer(fragment, it, progressHud), 1);

    }
}

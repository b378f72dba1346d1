/*
 * Takes the string delivered to this value callback and hands it, with the reading fragment and
 * its progress HUD, to a ShareTextPreparer. Anko's doAsync runs that task off the calling thread,
 * with the web client as receiver.
 */
package app.ui;

import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import com.kaopiz.kprogresshud.KProgressHUD;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.anko.AsyncKt;

public final class ScriptResultCallback implements ValueCallback<String> {



    public final WebViewClient client;



    public final AboutReadingFragment owner;



    public final KProgressHUD hud;



    public ScriptResultCallback(WebViewClient client, AboutReadingFragment aboutFragment, KProgressHUD hud) {
        this.client = client;
        this.owner = aboutFragment;
        this.hud = hud;
    }

    @Override
    public final void onReceiveValue(String obj) {
        WebViewClient webClient = this.client;
        AboutReadingFragment fragment = this.owner;
        KProgressHUD progressHud = this.hud;
        String it = (String) obj;
        Intrinsics.checkNotNullParameter(webClient, "this$0");
        Intrinsics.checkNotNullParameter(fragment, "this$1");
       // No exception handler is given to doAsync, and the HUD reference is passed on unchanged;
       // this callback neither shows nor hides it.
       AsyncKt.doAsync(webClient, null, new ShareTextPreparer(fragment, it, progressHud));

    }
}

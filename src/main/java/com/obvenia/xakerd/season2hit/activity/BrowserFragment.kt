/*
 * Hosts a WebView that loads a URL passed through the fragment's arguments and then injects
 * scripts into the loaded page. newInstance stores the URL in a Bundle, onCreateView reads it
 * back, and onViewCreated turns on JavaScript and DOM storage, registers JsBridge under the name
 * "JSBridge", and attaches PageWebViewClient. When a page finishes loading, the client posts a
 * ScriptInjector to the UI thread. The injector reads the fragment's injectPending flag, so the
 * scripts run only after the first finished page. One script reports each video element's src to
 * the bridge, and the other wraps XMLHttpRequest.open so that every request URL is reported too.
 */
package com.obvenia.xakerd.season2hit.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import org.jetbrains.anko.doAsync

class BrowserFragment : Fragment() {
    private lateinit var url: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The !! throws if the fragment was not created through newInstance, because then no "url"
        // argument exists.
        url = requireArguments().getString("url")!!

        return inflater.inflate(R.layout.browser_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled","AddJavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every setup step looks the WebView up again by ViewIds.webView, so all of them act on
        // the same view in the inflated layout.
        requireView().findViewById<WebView>(ViewIds.webView).settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        requireView().findViewById<WebView>(ViewIds.webView).webChromeClient = WebChromeClient()
        // The name "JSBridge" must match the window.JSBridge calls in the injected scripts below.
        requireView().findViewById<WebView>(ViewIds.webView).addJavascriptInterface(JsBridge(), "JSBridge")
        requireView().findViewById<WebView>(ViewIds.webView).webViewClient = PageWebViewClient(this)
        requireView().findViewById<WebView>(ViewIds.webView).loadUrl(url)
    }

    /**
     * Receives calls from page scripts: showMyData gets a greeting string and video src values,
     * and ajaxBegin gets each XHR URL.
     */
    class JsBridge {
        @JavascriptInterface
        fun ajaxBegin(data: String) {}
        @JavascriptInterface
        fun showMyData(data: String) {}
    }

    class PageWebViewClient(private val fragment: BrowserFragment) : WebViewClient() {
        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }
        override fun onPageFinished(view: WebView, url: String) {
            // doAsync moves off the UI thread only to post the injector back onto it, because
            // WebView calls must run on the UI thread.
            doAsync {fragment.requireActivity().runOnUiThread(ScriptInjector(fragment))}
        }

        /**
         * Loads every navigation in this same WebView, and returning true tells the WebView the
         * load has been handled here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            view.loadUrl(url!!)
            return true
        }

        class ScriptInjector(private val fragment: BrowserFragment) : Runnable
        {
            override fun run() {
                // Clearing the flag first keeps later onPageFinished calls, including those caused
                // by the javascript: loads, from injecting a second time.
                if (fragment.injectPending) {
                    fragment.injectPending = false
                    fragment.requireView().findViewById<WebView>(ViewIds.webView).loadUrl("""javascript: 
window.JSBridge.showMyData('Hello');
var elms = document.getElementsByTagName("video");
Array.prototype.forEach.call(elms, function(elm) {
    window.JSBridge.showMyData(elm.src);
});
""")
                    // Replaces open on the XHR prototype and keeps the original, so each request
                    // sets withCredentials, reports its URL, and then opens as before with the
                    // same arguments.
                    fragment.requireView().findViewById<WebView>(ViewIds.webView).loadUrl("""javascript:
var xhrProto = XMLHttpRequest.prototype,
    origOpen = xhrProto.open;

xhrProto.open = function (method, url) {
    this.withCredentials = true;
    window.JSBridge.ajaxBegin(url);
    return origOpen.apply(this, arguments);
};
""")
                }
            }
        }
    }

    /**
     * Starts as true for each new fragment instance, so each newly created fragment injects once.
     */
    private var injectPending = true

    companion object Factory {
        /**
         * Builds the fragment with its URL in the arguments Bundle, where onCreateView expects the
         * "url" key.
         */
        fun newInstance(url: String) = BrowserFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
            }
        }
    }
}

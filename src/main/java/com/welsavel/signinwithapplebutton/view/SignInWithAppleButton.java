/*
 * Wires a Sign in with Apple button to a full-screen WebView dialog. setUpSignInWithAppleOnClick
 * must be called for a click to do anything. It gives a dialog restored by the FragmentManager the
 * callback again, and makes each click open SignInWebViewDialogFragment on the authorize address
 * with a new random state. The dialog looks for the answer in overridden navigations, in page
 * starts at the redirect URI and in forms caught by a script injected after each page. answer
 * checks the state and code and reports success, cancel or failure once, guarded by the answered
 * flag.
 */
package com.welsavel.signinwithapplebutton.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welsavel.signinwithapplebutton.SignInWithAppleCallback;
import com.welsavel.signinwithapplebutton.SignInWithAppleConfiguration;
import com.welsavel.signinwithapplebutton.databinding.SignInWithAppleButtonBinding;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The "Sign in with Apple" button. A click opens Apple's sign-in page in a dialog; the answer
 * Apple sends to the redirect URI is caught there and handed to the callback.
 */
public class SignInWithAppleButton extends FrameLayout {

    public SignInWithAppleButton(Context context) {
        this(context, null);
    }

    public SignInWithAppleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInWithAppleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is attached at once (true), so the binding object itself need not be kept.
        SignInWithAppleButtonBinding.inflate(LayoutInflater.from(context), this, true);
    }

    public void setUpSignInWithAppleOnClick(final FragmentManager fragmentManager,
            final SignInWithAppleConfiguration configuration, final SignInWithAppleCallback callback) {
        // The view id in the tag keeps the dialogs of different buttons apart; buttons without an
        // id all use -1.
        final String tag = "SignInWithAppleButton-" + getId() + "-SignInWebViewDialogFragment";

        // a dialog that outlived its activity answers the new callback
        Fragment shown = fragmentManager.findFragmentByTag(tag);
        // The callback lives only in a field, not in the arguments, so a dialog restored after
        // recreation has none until this call sets it.
        if (shown instanceof SignInWebViewDialogFragment) {
            ((SignInWebViewDialogFragment) shown).callback = callback;
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh random state per click lets answer reject a reply from any other
                // request.
                String state = UUID.randomUUID().toString();
                SignInWebViewDialogFragment dialog = SignInWebViewDialogFragment.newInstance(
                        configuration.buildAuthorizeUrl(state), configuration.redirectUri, state);
                dialog.callback = callback;
                dialog.show(fragmentManager, tag);
            }
        });
    }

    /**
     * Shows Apple's sign-in page. The answer comes to the redirect URI either as a form post,
     * caught by a script before it leaves the page, or as query parameters of a navigation.
     */
    public static class SignInWebViewDialogFragment extends DialogFragment {
        public static final String ARG_AUTH_URL = "authUrl";
        public static final String ARG_REDIRECT_URI = "redirectUri";
        public static final String ARG_STATE = "state";
        /**
         * The name page scripts use to reach FormReceiver; formScript calls its onForm.
         */
        public static final String JS_INTERFACE = "SignInWithAppleForm";

        public SignInWithAppleCallback callback;
        public WebView webView;
        /**
         * Set by cancel, success and failure alike, so the callback fires at most once per dialog.
         */
        public boolean answered = false;
        /**
         * JavaScript interface calls come on a WebView thread; this posts them to the main thread
         * before the fragment is touched.
         */
        public final Handler mainHandler = new Handler(Looper.getMainLooper());

        public static SignInWebViewDialogFragment newInstance(String authUrl, String redirectUri, String state) {
            SignInWebViewDialogFragment fragment = new SignInWebViewDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_AUTH_URL, authUrl);
            args.putString(ARG_REDIRECT_URI, redirectUri);
            args.putString(ARG_STATE, state);
            fragment.setArguments(args);
            return fragment;
        }

        public String redirectUri() {
            return requireArguments().getString(ARG_REDIRECT_URI);
        }

        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            webView = new WebView(requireContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new FormReceiver(), JS_INTERFACE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // true keeps the WebView from loading an address that carried the answer;
                    // other addresses load normally.
                    return handleRedirect(request.getUrl());
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // A load that reaches the redirect URI without being overridden is stopped
                    // here. A form post carries its fields in the body, not the address, so
                    // handleRedirect then finds nothing and the dialog fails.
                    if (url != null && url.startsWith(redirectUri())) {
                        // the answer went past the script: look for it in the address
                        view.stopLoading();
                        if (!handleRedirect(Uri.parse(url))) {
                            fail(new IllegalStateException("Sign in with Apple: no answer at the redirect URI"));
                        }
                        return;
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Run after every page, since each new page starts without the hook; the
                    // window flag in the script stops a second hook on the same page.
                    view.evaluateJavascript(formScript(redirectUri()), null);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only a failing main page ends the sign-in; a failed image or script does
                    // not.
                    if (request.isForMainFrame()) {
                        fail(new java.io.IOException("Sign in with Apple: " + error.getDescription()));
                    }
                }
            });
            // After recreation the saved WebView state is put back instead of starting the sign-in
            // again.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(requireArguments().getString(ARG_AUTH_URL));
            }
            return webView;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (webView != null) {
                // Paired with restoreState in onCreateView.
                webView.saveState(outState);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // A cancel after an answer has been given is not reported.
            if (!answered) {
                answered = true;
                if (callback != null) callback.onSignInWithAppleCancel();
            }
        }

        /** Hooks the forms of the page, so a form posted to the redirect URI reaches FormReceiver. */
        public static String formScript(String redirectUri) {
            // JSONObject.quote turns redirectUri into a quoted, escaped script string. Both
            // form.submit() calls and submit events, caught in the capture phase, go through send.
            // A form whose action starts with the redirect URI is read into a name-to-value
            // object, passed to onForm as JSON and kept from leaving the page; any other form
            // submits as usual.
            return "(function() {"
                    + "if (window.__signInWithAppleHooked) return; window.__signInWithAppleHooked = true;"
                    + "var target = " + JSONObject.quote(redirectUri) + ";"
                    + "function send(form) {"
                    + "  if (!form || !form.action || form.action.indexOf(target) !== 0) return false;"
                    + "  var data = {};"
                    + "  for (var i = 0; i < form.elements.length; i++) {"
                    + "    var e = form.elements[i]; if (e.name) data[e.name] = e.value;"
                    + "  }"
                    + "  " + JS_INTERFACE + ".onForm(JSON.stringify(data)); return true;"
                    + "}"
                    + "var submit = HTMLFormElement.prototype.submit;"
                    + "HTMLFormElement.prototype.submit = function() { if (!send(this)) submit.call(this); };"
                    + "document.addEventListener('submit', function(ev) { if (send(ev.target)) ev.preventDefault(); }, true);"
                    + "})();";
        }

        public final class FormReceiver {
            @JavascriptInterface
            public void onForm(final String json) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject form = new JSONObject(json);
                            // optString with a null fallback gives null for a missing field, which
                            // answer treats as absent.
                            answer(form.optString("state", null), form.optString("code", null),
                                    form.optString("id_token", null), form.optString("error", null));
                        }
                        catch (Throwable e) {
                            // Malformed JSON from the page fails the sign-in.
                            fail(e);
                        }
                    }
                });
            }
        }

        public final boolean handleRedirect(Uri uri) {
            if (uri == null || !uri.toString().startsWith(redirectUri())) {
                return false;
            }
            String state = uri.getQueryParameter("state");
            String code = uri.getQueryParameter("code");
            String idToken = uri.getQueryParameter("id_token");
            String error = uri.getQueryParameter("error");
            // id_token alone is not an answer; an address with none of state, code or error
            // returns false, so it loads, or fails when it came from onPageStarted.
            if (state == null && code == null && error == null) {
                return false;
            }
            answer(state, code, idToken, error);
            return true;
        }

        public final void answer(String state, String code, String idToken, String error) {
            // Every path below sets answered, either directly or through fail, so only the first
            // answer counts.
            if (answered) return;
            String expected = requireArguments().getString(ARG_STATE);
            if (error != null && !error.isEmpty()) {
                // Backing out on the page counts as a cancel; any other error string fails and
                // appears in the message.
                if (error.equals("user_cancelled_authorize")) {
                    answered = true;
                    dismissAllowingStateLoss();
                    if (callback != null) callback.onSignInWithAppleCancel();
                }
                else {
                    fail(new IllegalStateException("Sign in with Apple: " + error));
                }
            }
            else if (expected == null || !expected.equals(state)) {
                fail(new IllegalStateException("Sign in with Apple: the state does not match"));
            }
            else if (code == null || code.isEmpty()) {
                // A code is required; idToken may be null and is passed on as is.
                fail(new IllegalStateException("Sign in with Apple: no authorization code"));
            }
            else {
                answered = true;
                // Dismissing while allowing state loss lets the dialog close even after the
                // activity has saved its state, where a plain dismiss would throw.
                dismissAllowingStateLoss();
                if (callback != null) callback.onSignInWithAppleSuccess(code, idToken);
            }
        }

        public final void fail(Throwable error) {
            // A failure after success or cancel is ignored, e.g. a main-frame error once the
            // answer was handled.
            if (answered) return;
            answered = true;
            dismissAllowingStateLoss();
            if (callback != null) callback.onSignInWithAppleFailure(error);
        }
    }
}

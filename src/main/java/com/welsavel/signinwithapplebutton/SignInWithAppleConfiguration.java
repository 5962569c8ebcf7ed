package com.welsavel.signinwithapplebutton;

import android.net.Uri;

/**
 * What a Sign in with Apple request asks for: the service id, where Apple sends the answer, what
 * it answers with and which user data it includes.
 */
public class SignInWithAppleConfiguration {

    public enum ResponseType {
        /** The authorization code and the identity token. */
        ALL("code id_token");

        public final String text;

        ResponseType(String text) {
            this.text = text;
        }
    }

    public enum Scope {
        /** The user's name and e-mail address. */
        ALL("name email");

        public final String text;

        Scope(String text) {
            this.text = text;
        }
    }

    public static final String AUTHORIZE_URL = "https://appleid.apple.com/auth/authorize";

    public final String clientId;
    public final String redirectUri;
    public final String responseType;
    public final String scope;

    public SignInWithAppleConfiguration(String clientId, String redirectUri, String responseType, String scope) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.responseType = responseType;
        this.scope = scope;
    }

    /**
     * The authorize address for one sign-in. Apple posts the answer to the redirect URI as a
     * form, which is the answer mode it requires when user data is asked for.
     */
    public String buildAuthorizeUrl(String state) {
        return Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("v", "1.1.6")
                .appendQueryParameter("response_mode", "form_post")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("state", state)
                .appendQueryParameter("redirect_uri", redirectUri)
                .build()
                .toString();
    }

    public static class Builder {
        private String clientId;
        private String redirectUri;
        private String responseType = ResponseType.ALL.text;
        private String scope = Scope.ALL.text;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder redirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder responseType(ResponseType responseType) {
            this.responseType = responseType.text;
            return this;
        }

        public Builder scope(Scope scope) {
            this.scope = scope.text;
            return this;
        }

        public SignInWithAppleConfiguration build() {
            return new SignInWithAppleConfiguration(clientId, redirectUri, responseType, scope);
        }
    }
}

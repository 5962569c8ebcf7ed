package com.welsavel.signinwithapplebutton;

/**
 * One method per outcome of a Sign in with Apple flow: success, cancel or failure.
 */
public interface SignInWithAppleCallback {
    /**
     * Called on successful sign-in with Apple.
     */
    void onSignInWithAppleSuccess(String userID, String code);

    /**
     * Called if the user cancels the sign-in with Apple.
     */
    void onSignInWithAppleCancel();

    /**
     * Called on failure.
     */
    void onSignInWithAppleFailure(Throwable throwable);
}

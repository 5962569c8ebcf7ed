package oauth;

/**
 * What a Google sign-in gives: the account's name and e-mail address and its tokens.
 * expiresAt holds the token's lifetime in seconds as the token response gives it.
 */
public class GoogleAccountData {
    public String name;
    public String email;
    public String accessToken;
    public String refreshToken;
    public Long expiresAt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Long expiresAt) {
        this.expiresAt = expiresAt;
    }
}

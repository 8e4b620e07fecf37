// Stand-in for SocialAuth's SocialAuthError: a failed call, with the id of its provider.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

    private final String providerId;

    public SocialAuthError(String message, String providerId) {
        super(message);
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }
}

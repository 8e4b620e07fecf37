// Stand-in for SocialAuth's SocialAuthListener: receives the result of a call to a provider.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {

    void onExecute(String provider, T result);

    void onError(SocialAuthError error);
}

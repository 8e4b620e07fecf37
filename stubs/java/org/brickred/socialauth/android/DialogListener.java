// Stand-in for SocialAuth's DialogListener: told how a sign-in ended; onComplete's Bundle holds the
// provider's id under "provider".
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}

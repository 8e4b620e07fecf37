// Stand-in for the VK SDK's VKAccessToken: the token of a signed-in session with its scope.
package com.vk.sdk;

import java.util.Arrays;

public class VKAccessToken {

    private final String accessToken;
    private final String[] scope;

    VKAccessToken(String accessToken, String[] scope) {
        this.accessToken = accessToken;
        this.scope = scope;
    }

    @Override
    public String toString() {
        return "VKAccessToken[" + accessToken + ", scope " + Arrays.toString(scope) + "]";
    }
}

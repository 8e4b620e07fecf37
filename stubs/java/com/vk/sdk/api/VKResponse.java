// Stand-in for the VK SDK's VKResponse: the answer to a VKRequest.
package com.vk.sdk.api;

public class VKResponse {

    VKResponse() {
    }
}

// Stand-in for the VK SDK's VKError: an error of a VK request or sign-in.
package com.vk.sdk.api;

public class VKError {

    public String errorMessage;
}

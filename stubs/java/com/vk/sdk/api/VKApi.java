// Stand-in for the VK SDK's VKApi: builds requests of the VK API methods that the app calls.
package com.vk.sdk.api;

public class VKApi {

    private VKApi() {
    }

    public static Wall wall() {
        return new Wall();
    }

    /** The methods of the user's wall. */
    public static class Wall {

        private Wall() {
        }

        public VKRequest post(VKParameters parameters) {
            return new VKRequest("wall.post", parameters);
        }
    }
}

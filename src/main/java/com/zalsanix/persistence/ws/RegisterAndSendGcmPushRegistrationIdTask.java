/*
 * Registers the device with Google Cloud Messaging under a sender id. It then sends the returned
 * registration id to the service with a PUT for the card, as a form field named "value". The new
 * registration id is returned, so the caller has the same value the server received.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class RegisterAndSendGcmPushRegistrationIdTask extends AbstractWsLoadingTask<String> {

    public static final String TAG = "RegisterAndSendGcmPushRegistrationIdTask";

    private final String senderId;

    private final int cardNumber;


    public RegisterAndSendGcmPushRegistrationIdTask(final Context context,
                                                    final int cardNumber,
                                                    final String senderId) {
        super(context, null, TAG);
        this.cardNumber = cardNumber;
        this.senderId = senderId;
    }

    @Override
    protected String doCall() throws Exception {
        // Registration happens first. If it throws IOException, no request is sent to the service.
        final String pushId = createPushId();

        final RestTemplate restTemplate = createTemplate();

        final FormHttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();
        // Needed to write the MultiValueMap body as a URL-encoded form.
        restTemplate.getMessageConverters().add(formHttpMessageConverter);


        final MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("value", pushId);

        final HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        final HttpEntity<MultiValueMap<String, Object>> paramsEntity = new HttpEntity<>(params, requestHeaders);

        // The response type is null, so the call returns no body to use. cardNumber fills
        // {cardNumber} in the path.
        restTemplate.exchange(
                getServiceUrl() + "/card/{cardNumber}/push",
                HttpMethod.PUT,
                paramsEntity,
                null,
                cardNumber);

        return pushId;
    }

    /**
     * Each call asks GoogleCloudMessaging for a registration id, using the context the task was
     * built with.
     */
    private String createPushId() throws IOException {
        return GoogleCloudMessaging.getInstance(getContext()).register(senderId);
    }

}

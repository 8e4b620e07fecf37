/*
 * Posts a card's phone number to the service, with both values carried in the URL path. The
 * request entity holds only a form content-type header and no body, so no form converter is
 * registered.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class PhoneSendingTask extends AbstractWsLoadingTask<Void> {

    public static final String TAG = "PhoneSendingTask";

    private final int cardNumber;
    private final String phone;

    public PhoneSendingTask(final Context context, final int cardNumber, final String phone) {
        super(context, null, TAG);
        this.cardNumber = cardNumber;
        this.phone = phone;
    }

    @Override
    protected Void doCall() throws Exception {
        final RestTemplate restTemplate = createTemplate();

        final StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
        // Added so the String response type below can be read.
        restTemplate.getMessageConverters().add(stringHttpMessageConverter);

        final HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        final HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(requestHeaders);

        // Spring fills {cardNumber} and {phone} from the trailing arguments, in order, and encodes
        // them for use in the URI.
        restTemplate.exchange(
                getServiceUrl() + "/card/{cardNumber}/phone/{phone}",
                HttpMethod.POST,
                requestEntity,
                String.class,
                cardNumber, phone);
        return null;
    }
}

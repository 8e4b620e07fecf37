/*
 * Posts a taxi order to the service as a URL-encoded form with the card number, phone and price.
 * It passes a null DatabaseHelper to the superclass, and doCall uses no database. The response is
 * read as a String and then dropped, so the task returns null on completion.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class NewTaxiOrderSendingTask extends AbstractWsLoadingTask<Void> {

    public static final String TAG = "NewTaxiOrderSendingTask";

    private final int cardNumber;
    private final String phone;
    private final BigDecimal price;

    public NewTaxiOrderSendingTask(final Context context, final int cardNumber, final String phone, final BigDecimal price) {
        // The null passed here means this task must not call getDbHelper.
        super(context, null, TAG);
        this.cardNumber = cardNumber;
        this.phone = phone;
        this.price = price;
    }

    @Override
    protected Void doCall() throws Exception {
        final RestTemplate restTemplate = createTemplate();

        // One string converter instance is reused, both for the response and as a part converter
        // for the form.
        final StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
        restTemplate.getMessageConverters().add(stringHttpMessageConverter);

        final FormHttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();
        final List<HttpMessageConverter<?>> partConverters = new ArrayList<>();
        partConverters.add(new ByteArrayHttpMessageConverter());
        partConverters.add(stringHttpMessageConverter);
        partConverters.add(new ResourceHttpMessageConverter());
        // Part converters are used only for multipart bodies. With the URL-encoded content type
        // set below, the form converter writes plain name=value pairs.
        formHttpMessageConverter.setPartConverters(partConverters);
        restTemplate.getMessageConverters().add(formHttpMessageConverter);


        // LinkedMultiValueMap keeps insertion order, so the fields are written as card, phone,
        // price.
        final MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("card", Integer.toString(cardNumber));
        map.add("phone", phone);
        // toPlainString, as BigDecimal.toString gives exponent form for a negative scale, e.g. 1E+2
        // rather than 100.
        map.add("price", price.toPlainString());

        final HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        final HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, requestHeaders);

        // String.class makes the response body readable. The result is not kept.
        restTemplate.exchange(
                getServiceUrl() + "/taxi/order",
                HttpMethod.POST,
                requestEntity,
                String.class);
        return null;
    }
}

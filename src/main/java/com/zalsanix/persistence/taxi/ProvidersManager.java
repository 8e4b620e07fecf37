/*
 * Maps a ProviderInfo code name to a configured Provider. Only the code name taxis yields one,
 * built with timeouts and the service URL from resources and the logo from the info.
 */
package com.zalsanix.persistence.taxi;

import android.content.Context;

import com.zalsanix.R;
import com.zalsanix.model.taxi.ProviderInfo;
import com.zalsanix.persistence.taxi.taxis.TaxisProvider;
import com.google.common.base.Optional;

public class ProvidersManager {
    public static final String PROVIDER_TAXIS = "taxis";

    public static Optional<Provider> getProvider(ProviderInfo providerInfo, Context context) {
        // Null info gives absent rather than an exception.
        if (providerInfo == null) {
            return Optional.absent();
        }
        String provider = providerInfo.getCodeName();
        if (PROVIDER_TAXIS.equals(provider)) {
            ProviderSettings settings = new ProviderSettings();
            settings.setCodeName(provider);
            // The resources hold seconds, so a value of 30 becomes 30000 ms.
            settings.setConnectTimeoutMs(context.getResources().getInteger(R.integer.connect_timeout_seconds) * 1000);
            settings.setReadTimeoutMs(context.getResources().getInteger(R.integer.read_timeout_seconds) * 1000);
            settings.setTaxiServiceUrl(context.getString(R.string.taxis_service_url));
            settings.setLogoImageId(providerInfo.getLogoId());
            return Optional.<Provider>of(new TaxisProvider(settings));
        }
        // Any other code name, including null, also gives absent.
        return Optional.absent();
    }
}

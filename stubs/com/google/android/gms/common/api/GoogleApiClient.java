// Stand-in for Google Play services' GoogleApiClient (it connects to the Google Play services app, not here): nothing to connect to.
package com.google.android.gms.common.api;

import android.content.Context;

public final class GoogleApiClient {

    private GoogleApiClient() {
    }

    // The location stand-ins use Android's LocationManager directly, so there is no service to
    // connect to.
    public void connect() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}

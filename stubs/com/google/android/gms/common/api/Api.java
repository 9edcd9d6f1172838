// Stand-in for Google Play services' Api (an API of the Google Play services app, not here): names it.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

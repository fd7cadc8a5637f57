// Stand-in for Google Play services' Api (Play services cannot run here): the token passed to
// GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}

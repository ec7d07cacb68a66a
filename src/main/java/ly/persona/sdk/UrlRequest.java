/*
 * Builds a full address from the environment's base URL, the path given at construction and the
 * query string.
 */
package ly.persona.sdk;

import android.support.annotation.NonNull;

class UrlRequest extends ApiRequest {
  private ApiEnvironment api;

  UrlRequest(@NonNull ApiEnvironment api, String url) {
    this.api = api;
    setUrl(url);
  }

  final String getFullUrl() {
    return api.getBaseUrl() + this.getUrl() + this.toQueryString();
  }

}

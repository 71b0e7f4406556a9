/*
 * Builds a new HttpGetRequest for the given URL and parameters on each call, with no headers.
 */
package http;

import java.util.Map;

public class HttpGetRequestFactory {

    public HttpGetRequest create(String baseUrl, Map params) {
        return new HttpGetRequest(baseUrl, params);
    }
}

/*
 * Immutable pair of an HTTP status code and the response text; the body may be null.
 */
package http;

public class HttpResponse {

    private final String body;
    private final int statusCode;

    public HttpResponse(int statusCode, String body) {
        super();
        this.statusCode = statusCode;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

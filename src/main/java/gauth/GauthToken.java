/*
 * Turns a gauth-prefixed string into a token string and an auth map.
 */
package gauth;

import java.io.IOException;
import java.util.Map;

public class GauthToken {
    private final String token;
    private final Map auth;

    public GauthToken(String token, Map auth) {
        this.token = token;
        this.auth = auth;
    }

    /**
     * Returns null without the gauth| prefix; otherwise the six prefix characters are dropped, the
     * rest is parsed by MapParser, and its token and auth entries are cast to String and Map. A
     * parse IOException is rethrown unchecked.
     */
    public static GauthToken parse(String tokenWithPrefix) {
        if (!tokenWithPrefix.startsWith("gauth|")) {
            return null;
        }

        String tokenStr = tokenWithPrefix.substring(6);

        try {
            Map tokenMap = MapParser.parse(tokenStr);
            return new GauthToken((String) tokenMap.get("token"), (Map) tokenMap.get("auth"));
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse gauth token", e);
        }
    }

    public Map getAuth() {
        return auth;
    }

    public String getToken() {
        return token;
    }
}

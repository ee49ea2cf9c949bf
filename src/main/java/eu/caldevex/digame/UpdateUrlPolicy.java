package eu.caldevex.digame;

import java.net.URI;

final class UpdateUrlPolicy {
    /** True only for an https URL without user info whose scheme, host and port equal an origin's. */
    static boolean allows(String rawUrl, String[] origins) {
        try {
            URI url = new URI(rawUrl);
            if (!"https".equals(url.getScheme()) || url.getRawUserInfo() != null || url.getHost() == null) return false;
            for (String origin : origins) {
                URI allowed = new URI(origin);
                if (allowed.getScheme().equals(url.getScheme()) && allowed.getHost().equals(url.getHost())
                    && allowed.getPort() == url.getPort()) return true;
            }
            return false;
        } catch (Exception error) {
            return false;
        }
    }
}

package eu.caldevex.digame;

import java.net.URI;

final class BarrioIntentPolicy {
    static boolean validRequest(String rawUrl) {
        if (rawUrl == null || rawUrl.length() > 16040) return false;
        try {
            URI parsed = new URI(rawUrl);
            String path = parsed.getRawPath();
            return "digame".equals(parsed.getScheme()) && "barrio-link".equals(parsed.getHost())
                && parsed.getPort() == -1
                && parsed.getRawUserInfo() == null
                && parsed.getRawQuery() == null && parsed.getRawFragment() == null
                && path != null && path.length() >= 2 && path.length() <= 16001
                && path.substring(1).matches("[A-Za-z0-9_-]+");
        } catch (Exception error) {
            return false;
        }
    }

    static boolean validReturn(String rawUrl) {
        if (rawUrl == null || rawUrl.length() > 17000) return false;
        try {
            URI parsed = new URI(rawUrl);
            String fragment = parsed.getRawFragment();
            return "https".equals(parsed.getScheme())
                && "barrio.example".equals(parsed.getHost())
                && parsed.getPort() == -1
                && parsed.getRawUserInfo() == null
                && parsed.getRawQuery() == null
                && "/barrio/".equals(parsed.getRawPath())
                && fragment != null && fragment.matches("digame-app-result=[A-Za-z0-9_-]+");
        } catch (Exception error) {
            return false;
        }
    }
}

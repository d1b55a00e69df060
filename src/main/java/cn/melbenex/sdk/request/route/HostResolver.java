package cn.melbenex.sdk.request.route;

/**
 * Gives the base URL for a service name, or null when none is configured.
 */
public interface HostResolver {
    /**
     * Callers must handle a null result.
     */
    String resolve(String label);
}

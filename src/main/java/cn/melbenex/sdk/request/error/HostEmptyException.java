/*
 * Checked exception thrown when the route configuration lists no hosts.
 */
package cn.melbenex.sdk.request.error;

public class HostEmptyException extends Exception{
    public HostEmptyException() {
        super();
    }

    public HostEmptyException(String message) {
        super(message);
    }
}

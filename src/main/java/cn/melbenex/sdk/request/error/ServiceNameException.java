/*
 * Checked exception for a service name that is empty or contains no dot.
 */
package cn.melbenex.sdk.request.error;

public class ServiceNameException extends Exception {
    public ServiceNameException() {
        super();
    }

    public ServiceNameException(String message) {
        super(message);
    }
}

package cn.melbenex.sdk.event;

/**
 * The remote object names of the SDK, registered with RemoteRequestFactory at init. Events go
 * through LogUploader, so no name is bound here.
 */
public class ServiceImpl {
}

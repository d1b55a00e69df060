package com.torbenix.ejoysdk.grant;

/**
 * The answer for one permission of a check or request, as GrantManager reports it.
 */
public interface GrantCallback {
	void onGranted(String permission);

	void onDeny(String permission);

	void onDenyNeverAsk(String permission);
}

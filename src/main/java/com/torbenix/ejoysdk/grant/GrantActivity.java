package com.torbenix.ejoysdk.grant;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Started by GrantManager.requestPermissions: asks the system for the permissions in its extras,
 * hands the answer to GrantManager.onRequestPermissionsResult and finishes. No UI of its own.
 */
public class GrantActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> permissions = getIntent().getStringArrayListExtra(GrantManager.REQUEST_PERMISSIONS);
		// The request code is -1 when the extra is missing.
		int requestCode = getIntent().getIntExtra(GrantManager.REQUEST_CODE, -1);
		// The answer arrives in onRequestPermissionsResult below.
		ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		GrantManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		// Finishes right after handing the answer on, since the activity exists only for this
		// request.
		finish();
	}
}

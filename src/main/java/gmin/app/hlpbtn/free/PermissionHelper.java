/*
 * Runs the runtime permission round trip. checkPermissions reads the permissions this package
 * requests, keeps those not yet granted whose base protection level is dangerous, and asks for
 * them together under PERMISSIONS_REQUEST_CODE. The activity must pass its
 * onRequestPermissionsResult arguments to handlePermissionResult, which shows a single refusal
 * message if any answer is a denial.
 */
package gmin.app.hlpbtn.free;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Asks at run time for the dangerous permissions that the manifest declares and that are not
 * granted yet, and tells the user when one is refused.
 */
public class PermissionHelper {

	static final int PERMISSIONS_REQUEST_CODE = 1;

	public static void checkPermissions(Activity activity, Handler handler) {
		// Before API 23 permissions are granted at install time, and checkSelfPermission and
		// requestPermissions do not exist.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return;
		ArrayList<String> missing = new ArrayList<String>();
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null) return;
			for (String permission : info.requestedPermissions) {
				if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
				try {
					PermissionInfo pi = pm.getPermissionInfo(permission, 0);
					// Masking drops the flag bits, so a dangerous permission that carries extra
					// flags still matches.
					if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) missing.add(permission);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		// Nothing is requested when every permission is already granted or is not dangerous.
		if (!missing.isEmpty()) activity.requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
	}

	public static void handlePermissionResult(Activity activity, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != PERMISSIONS_REQUEST_CODE) return;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				DialogUtils.showMessageDialog(activity, activity.getString(R.string.text_permissionRefused));
				return;
			}
		}
	}
}

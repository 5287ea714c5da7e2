package dorletec

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

object MockLocationDetector {
    /**
     * Heuristic approach to check if mock location is enabled, through all installed packages
     * on the device.
     * @param context The Android context
     */
    fun detectMockLocation(context: Context) {
        // This counts installed packages, other than this app, that request ACCESS_MOCK_LOCATION.
        var count = 0
        val packageManager = context.packageManager
        val applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        for (applicationInfo in applications) {
            try {
                val packageInfo = packageManager.getPackageInfo(applicationInfo.packageName,
                    PackageManager.GET_PERMISSIONS)
                // Get Permissions
                val requestedPermissions = packageInfo.requestedPermissions

                if (requestedPermissions != null) {
                    for (i in requestedPermissions.indices) {
                        if (requestedPermissions[i] == "android.permission.ACCESS_MOCK_LOCATION" &&
                            applicationInfo.packageName!= context.packageName) {
                            count++
                        }
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A package can disappear between the listing and the lookup. Such a package is
                // logged and skipped.
                Log.e("Got exception ", e.message!!)
            }
        }
        // mockAppsInstalled becomes true when at least one other package requests the mock
        // location permission.
        SdkState.mockAppsInstalled = count>0
        // mockSettingActive becomes true when the ALLOW_MOCK_LOCATION setting is anything but "0",
        // including when the setting is absent.
        SdkState.mockSettingActive = (Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ALLOW_MOCK_LOCATION
        )
            != "0")
    }
}

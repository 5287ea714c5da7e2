package dorletec

import android.location.LocationManager
import com.dorletec.Sdk
import kotlinx.coroutines.delay

internal object DisableLocationTask
{
	// Polls every 200 ms while location is off and asks to re-enable it once GPS is available
	suspend fun run()
	{
		// Stops once location is enabled, or the SDK stops running or is no longer initialised.
		while (Sdk.isInitialised() && !SdkState.locationEnabledFlag && Sdk.isRunning())
		{
			val locationManager : LocationManager? = SdkState.locationManager
			if (locationManager != null)
			{
				val providers = locationManager.getProviders(true)
				// Only an enabled GPS provider triggers re-enabling; other providers are ignored.
				if (providers.contains(LocationManager.GPS_PROVIDER))
				{
					FileLogger.log("LocationWorker ! " + providers + ", " + SdkState.locationEnabledFlag + ", " + Sdk.isRunning(), "INFO", false)
					LocationControl.postEnableLocation()
				}
			}

			delay(200);
		}
	}
}

package il.cydetro.shared;

// Filled once by ReminderManager.initOnLaunch; read by the ad helpers of AppUtils.
public final class DeviceConfig
{
	// 1 for screens narrower than 320 dp, else 0.
	public int scaleIndex;
	// 0 premium or test build, 1 debuggable build, 2 release build.
	public int buildType;
	// 0 shows no ads at all.
	public int adsLevel;
}

package il.cydetro.shared;

import android.app.Activity;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Helpers shared by the activities, the model and ReminderManager. A "key" argument is a
// preference key: the value stored under it is read from the default SharedPreferences, and
// R.string.system_value there means "follow the device".
public final class AppUtils
{
	// Interstitials are requested from this launch on, so a new user first meets the app alone.
	private static final int minLaunchesForInterstitial = 3;
	// The LED blinks 500 ms on and 2000 ms off.
	private static final int lightOnMs = 500;
	private static final int lightOffMs = 2000;
	private static final AdBackoff interstitialBackoff = new AdBackoff();
	// elapsedRealtime of the last interstitial request, 0 before the first one.
	private static long lastInterstitialRequest = 0;

	private AppUtils() {}

	private static String getPreference(Context context, String key)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, context.getString(R.string.system_value));
	}

	private static boolean isSystemValue(Context context, String value)
	{
		return context.getString(R.string.system_value).equals(value);
	}

	// The chosen language, or the device's one for system_value.
	private static Locale getChosenLocale(Context context, String key)
	{
		String language = getPreference(context, key);
		return isSystemValue(context, language) ? Locale.getDefault() : new Locale(language);
	}

	public static Locale getLocale(Configuration configuration)
	{
		if(Build.VERSION.SDK_INT >= 24) return configuration.getLocales().get(0);
		else return configuration.locale;
	}

	// The number in the digits of the resources' language, for the %s slots of localized strings.
	public static String formatNumber(Resources res, int number)
	{
		return String.format(getLocale(res.getConfiguration()), "%d", number);
	}

	public static int getColorCompat(Context context, int colorRes)
	{
		return ContextCompat.getColor(context, colorRes);
	}

	public static void showToast(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean hasPermission(Context context, String permission)
	{
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	// Returns a context whose resources are in the language stored under key, or base itself
	// for system_value.
	public static Context applyLanguage(Context base, String key)
	{
		String language = getPreference(base, key);
		if(isSystemValue(base, language)) return base;

		Configuration configuration = new Configuration(base.getResources().getConfiguration());
		if(Build.VERSION.SDK_INT >= 17)
		{
			configuration.setLocale(new Locale(language));
			return base.createConfigurationContext(configuration);
		}
		configuration.locale = new Locale(language);
		base.getResources().updateConfiguration(configuration, base.getResources().getDisplayMetrics());
		return base;
	}

	public static boolean isRtlLayout(Context context, String key)
	{
		return TextUtilsCompat.getLayoutDirectionFromLocale(getChosenLocale(context, key)) == ViewCompat.LAYOUT_DIRECTION_RTL;
	}

	// Lays the activity out right to left or left to right as its chosen language reads.
	public static void applyLayoutDirection(Activity activity, String key)
	{
		ViewCompat.setLayoutDirection(activity.getWindow().getDecorView(),
				isRtlLayout(activity, key) ? ViewCompat.LAYOUT_DIRECTION_RTL : ViewCompat.LAYOUT_DIRECTION_LTR);
	}

	// A manifest label is resolved in the device language, so the title is set again from the
	// activity's own resources, which are in the chosen language. Activities without a label of
	// their own take the application's.
	public static void updateActionBarTitle(Activity activity)
	{
		try
		{
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			activity.setTitle(info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes);
		}
		catch(PackageManager.NameNotFoundException ignored)
		{
		}
	}

	public static int getStatusBarHeight(Context context)
	{
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	// android:textColorSecondary of the context's theme.
	public static int getSecondaryTextColor(Context context)
	{
		TypedArray typedArray = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = typedArray.getColor(0, Color.GRAY);
		typedArray.recycle();
		return color;
	}

	public static boolean isDebuggable(ApplicationInfo applicationInfo)
	{
		return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean is24HourFormat(Context context, String key)
	{
		String timeFormat = getPreference(context, key);
		if(isSystemValue(context, timeFormat)) return android.text.format.DateFormat.is24HourFormat(context);
		return context.getString(R.string.time_format_24_value).equals(timeFormat);
	}

	public static DateFormat getTimeFormat(Context context, String key)
	{
		if(isSystemValue(context, getPreference(context, key))) return android.text.format.DateFormat.getTimeFormat(context);
		return new SimpleDateFormat(is24HourFormat(context, key) ? "HH:mm" : "h:mm a", getLocale(context.getResources().getConfiguration()));
	}

	// The device's date format, or the SimpleDateFormat pattern stored under key.
	public static DateFormat getDateFormat(Context context, String key)
	{
		String pattern = getPreference(context, key);
		if(isSystemValue(context, pattern)) return android.text.format.DateFormat.getDateFormat(context);
		return new SimpleDateFormat(pattern, getLocale(context.getResources().getConfiguration()));
	}

	public static String formatTime(DateFormat format, Date date)
	{
		return format.format(date);
	}

	public static String formatDate(DateFormat format, Date date)
	{
		return format.format(date);
	}

	// A Calendar.SUNDAY..SATURDAY value: the one stored under key, or the chosen language's.
	public static int getFirstDayOfWeek(Context context, String key)
	{
		String firstDay = getPreference(context, key);
		if(isSystemValue(context, firstDay))
			return Calendar.getInstance(getLocale(context.getResources().getConfiguration())).getFirstDayOfWeek();
		return Integer.parseInt(firstDay);
	}

	// Opens the store page of packageName in the store app, or in the browser when no store app
	// is installed. alternativeStore is TaskHelper.isSupported(), false in this build: only the
	// Play store pages are built in.
	public static void openAppStore(String packageName, Context context, boolean alternativeStore)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch(ActivityNotFoundException e)
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	// Loads the banner into adView. When no banner comes, the self-ad banner takes its place: it
	// shows premiumName and withoutAdsText, and a click on it runs premiumClick. Nothing is loaded
	// while config.adsLevel is 0 (premium or test build).
	public static void setupAds(Activity activity, final AdView adView, Location location, final LinearLayout selfAdBanner,
			String premiumName, String withoutAdsText, View.OnClickListener premiumClick, DeviceConfig config)
	{
		if(config.adsLevel == 0) return;

		// The layouts leave the banner empty and hidden; it is filled anew on every call.
		TextView bannerText = new TextView(activity);
		bannerText.setText(String.format("%s - %s", premiumName, withoutAdsText));
		selfAdBanner.removeAllViews();
		selfAdBanner.addView(bannerText);
		selfAdBanner.setOnClickListener(premiumClick);

		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				selfAdBanner.setVisibility(View.GONE);
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				adView.setVisibility(View.GONE);
				selfAdBanner.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd(buildAdRequest(location));
	}

	// Only requests the interstitial; the caller's AdListener shows it once loaded. Nothing is
	// requested while config.adsLevel is 0, before the minLaunchesForInterstitial-th launch, or
	// when AdBackoff holds it back: it needs more than 8 s since the last request, and after an
	// interstitial it skips the next calls for a while.
	public static void showInterstitialIfAllowed(Activity activity, int launchCount, InterstitialAd interstitialAd,
			Location location, DeviceConfig config)
	{
		if(config.adsLevel == 0 || launchCount < minLaunchesForInterstitial) return;
		long now = SystemClock.elapsedRealtime();
		if(!interstitialBackoff.shouldShowAd(activity, (int) Math.min(Integer.MAX_VALUE, now - lastInterstitialRequest))) return;

		lastInterstitialRequest = now;
		interstitialAd.loadAd(buildAdRequest(location));
	}

	private static AdRequest buildAdRequest(Location location)
	{
		return new AdRequest.Builder().setLocation(location).build();
	}

	// null for null: a last known location may be missing.
	public static LatLng toLatLng(Location location)
	{
		return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
	}

	// Scrolls to index unless that item is already wholly on screen.
	public static void ensureItemVisible(int index, LinearLayoutManager layoutManager)
	{
		if(index < layoutManager.findFirstCompletelyVisibleItemPosition() || index > layoutManager.findLastCompletelyVisibleItemPosition())
			layoutManager.scrollToPosition(index);
	}

	// prefix + the current time, e.g. "AndroMinderImage_20190131_142500"; the caller adds the
	// extension.
	public static String createTimestampedName(String prefix)
	{
		return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	// Puts drawable at the start of the text (its right side in a right-to-left layout); null
	// clears it.
	public static void setStartDrawable(boolean rtl, TextView textView, Drawable drawable)
	{
		if(rtl) textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		else textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	// Decodes a bitmap resource, scaled to the screen density.
	public static Bitmap decodeScaledBitmap(Resources res, int resId)
	{
		return BitmapFactory.decodeResource(res, resId);
	}

	// Decodes the image file at path with options (null for the defaults) and turns it upright by
	// its EXIF orientation, after the transform in matrix (null for none). Returns null when the
	// file cannot be decoded.
	public static Bitmap decodeRotatedBitmap(String path, BitmapFactory.Options options, Matrix matrix)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if(bitmap == null) return null;

		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try
		{
			orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		catch(IOException ignored)
		{
		}
		Matrix rotation = matrix == null ? new Matrix() : new Matrix(matrix);
		if(orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation.postRotate(90);
		else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation.postRotate(180);
		else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation.postRotate(270);
		if(rotation.isIdentity()) return bitmap;
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
	}

	// Sound, vibration and light of a notification from the preferences (on API 26+ the
	// notification channel's settings take over). Sound: the device default for system_value,
	// the sound stored under soundUriKey for the chosen mode, none when silent. Vibration: the
	// device default for system_value, pattern when on, none when off.
	public static void applySoundAndVibration(Context context, Notification notification, String soundModeKey,
			String soundUriKey, String vibrationModeKey, long[] pattern, int lightColor)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String soundMode = getPreference(context, soundModeKey);
		if(isSystemValue(context, soundMode))
			notification.defaults |= Notification.DEFAULT_SOUND;
		else if(context.getString(R.string.sound_mode_chosen_value).equals(soundMode))
			notification.sound = Uri.parse(preferences.getString(soundUriKey, Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

		String vibrationMode = getPreference(context, vibrationModeKey);
		if(isSystemValue(context, vibrationMode))
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		else if(context.getString(R.string.vibration_mode_on_value).equals(vibrationMode))
			notification.vibrate = pattern;

		notification.ledARGB = lightColor;
		notification.ledOnMS = lightOnMs;
		notification.ledOffMS = lightOffMs;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	}
}

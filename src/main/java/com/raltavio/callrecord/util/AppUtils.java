/*
 * Static helpers used across the app: formatting durations and dates, checking connectivity and
 * running services, reading a device ID, trimming a recording in place, building a Dropbox client
 * and managing one upload notification. The notification helpers share the static
 * uploadNotification builder. showSyncNotification builds it and posts it as notification 105.
 * showUploadResult later changes its icon and text, posts it again and cancels it after a delay.
 * The result call therefore has an effect only after a sync notification was shown in the same
 * process.
 */
package com.raltavio.callrecord.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.activity.GoogleDriveActivity;
import com.raltavio.callrecord.audio.AudioFile;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtils
{
	/**
	 * Built by showSyncNotification and reused by showUploadResult; null until the first sync
	 * notification.
	 */
	private static NotificationCompat.Builder uploadNotification;

	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Splits milliseconds into h:m:ss. The hour part appears only when it is nonzero, and minutes
	 * are not padded. For example, 3725000 ms gives 1 hour with 125000 left, 2 minutes with 5000
	 * left, then 5 seconds, so "1:2:05"; 65000 gives "1:05".
	 */
	public static String formatDuration(long currentDuration)
	{
		String text = "";
		int hour = (int) (currentDuration / (1000 * 60 * 60));
		currentDuration %= (1000 * 60 * 60);
		int minute = (int) (currentDuration / (1000 * 60));
		currentDuration %= (1000 * 60);
		int sec = (int) (currentDuration / (1000));
		if (hour > 0) text += hour + ":";
		text += minute + ":";
		text += (sec < 10 ? "0" : "") + sec;
		return text;
	}

	/**
	 * Shows the result on notification 105 posted by showSyncNotification and cancels it after
	 * 4000 ms. new Handler() binds to the calling thread's Looper, so the caller needs one.
	 * Without a sync notification (the services' uploads) there is nothing to update.
	 */
	public static void showUploadResult(final Context context, boolean done)
	{
		if (uploadNotification == null) return;
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		uploadNotification.setSmallIcon(android.R.drawable.stat_sys_upload_done);
		if (done)
			uploadNotification.setContentText("Uploaded Recording SuccessFully");
		else
			uploadNotification.setContentText("Fail to Upload Recording");
		if (notificationManager != null)
			notificationManager.notify(105, uploadNotification.build());
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (notificationManager != null)
					notificationManager.cancel(105);
			}
		}, 4000);
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// From API 23 the active network must be validated, meaning the system confirmed it
		// reaches the internet, not just connected. Older versions accept a network that is still
		// connecting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Network network = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
			NetworkCapabilities capabilities = connectivityManager != null ? connectivityManager.getNetworkCapabilities(network) : null;
			return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		}
		else
		{
			NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
			return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		}
	}

	/**
	 * Keeps only the frames between startTime and endTime, both in seconds, and writes them over
	 * the file at filePath. Returns false on a read, write or format error.
	 */
	public static boolean cutAudioFile(Context context, String filePath, double startTime, double endTime)
	{
		try
		{
			Log.e("file path", "=====>>>>" + filePath);
			AudioFile audioFile = AudioFile.create(filePath);
			int sampleRate = audioFile.getSampleRate();
			int samplesPerFrame = audioFile.getSamplesPerFrame();
			// Convert the times into frame indices
			int startFrame = (int) (startTime * 1.0 * sampleRate / samplesPerFrame + 0.5);
			int endFrame = (int) (endTime * 1.0 * sampleRate / samplesPerFrame + 0.5);
			// With 44100 Hz, 1152 samples per frame, start 2.0 and end 5.0: 76.56 plus 0.5
			// truncates to 77 and 191.41 plus 0.5 to 191, so 114 frames are kept.
			int frameCount = endFrame - startFrame;
			// Source and destination are the same path, so the cut replaces the original
			// recording.
			boolean isFileCut = audioFile.writeFile(new File(filePath), startFrame, frameCount);
			Log.e("isCuttfile", "===>>>" + isFileCut);
			return isFileCut;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (AudioFile.AudioFileException formatException)
		{
			formatException.printStackTrace();
			return false;
		}
	}

	/**
	 * Matches by fully qualified class name among the services getRunningServices reports. On
	 * newer Android versions that call lists only the caller's own services.
	 */
	public static boolean isServiceRunning(Class<?> serviceClass, Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null)
		{
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			{
				if (serviceClass.getName().equals(service.service.getClassName()))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/**
	 * The status bar colour of the context's theme (colorPrimaryDark), which the screens set back
	 * when private mode, shown by a red bar, is off.
	 */
	public static int getStatusBarColor(Context context)
	{
		TypedValue themeColor = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, themeColor, true);
		return themeColor.data;
	}

	/**
	 * Builds a Dropbox API v2 client for the given access token. The DbxRequestConfig string is
	 * the client identifier sent with each request.
	 */
	public static DbxClientV2 createDropboxClient(String accessToken)
	{
		DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox/sample-app");
		return new DbxClientV2(requestConfig, accessToken);
	}

	/**
	 * Formats epoch milliseconds as dd-MM-yyyy in the device's default time zone, which is the
	 * pattern convertDateFormat and DateSectionDecoration parse.
	 */
	public static String formatDate(long date)
	{
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(date);
		return DateFormat.format("dd-MM-yyyy", cal).toString();
	}

	public static int getNetworkType(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		// 0 means no active network or another type, 1 means Wi-Fi, 2 means mobile data.
		int netType = 0;
		if (info != null)
		{
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				netType = 1;
			}
			else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				netType = 2;
			}
		}
		return netType;
	}

	/**
	 * Returns "" without READ_PHONE_STATE; otherwise the telephony device ID. If an exception is
	 * thrown before the ID is read, the initial "not_found" is returned instead.
	 */
	@SuppressLint("HardwareIds")
	public static String getDeviceId(Context context)
	{
		TelephonyManager telephonyManager;
		String imei = "not_found";
		try
		{
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				return "";
			imei = telephonyManager != null ? telephonyManager.getDeviceId() : null;
			Log.e("imei", "=" + imei);
			// A null or empty telephony ID falls back to Build.SERIAL.
			if (imei == null || imei.isEmpty())
				imei = Build.SERIAL;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return imei;
	}


	/**
	 * Rewrites a dd-MM-yyyy string as dd/MM/yyyy, and returns text that does not parse unchanged.
	 * SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of failing.
	 */
	public static String convertDateFormat(String date){

		try {
			SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");
			Date parsedDate = dateFormat.parse(date);
			dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			date=dateFormat.format(parsedDate);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Replaces the shared builder on each call, so showUploadResult always updates the latest sync
	 * notification. Tapping it opens GoogleDriveActivity. FLAG_UPDATE_CURRENT refreshes an
	 * existing PendingIntent with request code 0, and FLAG_IMMUTABLE gives the mutability flag
	 * newer Android versions demand.
	 */
	public static void showSyncNotification(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		uploadNotification = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setTimeoutAfter(System.currentTimeMillis())
				.setTicker(null)
				.setSound((Uri) null)
				.setColor(Color.parseColor("#5878f2"))
				.setContentTitle("Sync Cloud Storage")
				.setContentText("Uploading your Recording");
		Intent intent = new Intent(context, GoogleDriveActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		uploadNotification.setContentIntent(contentIntent);
		// NotificationChannel exists only from API 26, so the channel is created and attached only
		// on those versions.
		if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
		{
			uploadNotification.setChannelId(createNotificationChannel(context));
		}
		Notification notification = uploadNotification.build();
		assert notificationManager != null;
		// The fixed ID 105 replaces any earlier sync notification instead of adding a second one.
		notificationManager.notify(105, notification);

	}

	/**
	 * Registers the silent, vibration-free channel my_service at minimum importance and returns
	 * its ID. Creating a channel whose ID already exists does not change its importance, so edits
	 * here do not reach devices that already have it.
	 */
	public static String createNotificationChannel(Context context)
	{

		// NotificationChannels are required for Notifications on O (API 26) and above.
		String channelId = "my_service";
		// The user-visible name of the channel.
		CharSequence channelName = "My Foreground Service";

		int importance = NotificationManager.IMPORTANCE_MIN;

		NotificationChannel channel = new NotificationChannel(channelId,
				channelName, importance);
		channel.setImportance(NotificationManager.IMPORTANCE_MIN);
		channel.setSound(null, null);
		channel.enableVibration(false);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			notificationManager.createNotificationChannel(channel);
		}
		return channelId;
	}

}

/*
 * Keeps the app's settings, purchase and account state in one SharedPreferences file named after
 * the package, behind a single shared instance. Boolean, int and long values are read from the
 * file on every call, and each setter saves with apply(). Most string values are also held in
 * static fields. A getter reads its key once and keeps the result, and the matching setter writes
 * both the file and the field, so later reads come from memory. Those string getters therefore see
 * only changes made through these setters once their field is filled.
 */
package com.raltavio.callrecord.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.model.PlanResponse;
import com.google.gson.Gson;

public class AppPreferences
{
	/**
	 * Created by the first getInstance call. The Context given then decides which preferences file
	 * every later caller shares.
	 */
	private static AppPreferences instance;
	private final SharedPreferences preferences;

	/**
	 * Static caches for string keys, shared by every instance and filled lazily by the getters;
	 * null means not yet read. An empty string read for a missing key is cached too, so that key
	 * is not read again until its setter runs. The setters assign through this, which still writes
	 * these static fields.
	 */
	private static String filePath, latitude, longitude, pinCode, fileFormat, audioSource, lastSync, backupLastSync, accountName, facebookName, facebookUser, facebookPicture,referralCode,referral;

	private AppPreferences(Context context)
	{
		// MODE_MULTI_PROCESS asks the platform to reload the file when another process changed it;
		// the static string caches are not reloaded by this.
		preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Creates the instance lazily, without synchronization. Once it exists, the context argument
	 * is ignored.
	 */
	public static AppPreferences getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AppPreferences(context);
		}
		return instance;
	}

	public boolean isPurchased()
	{
		return preferences.getBoolean("purchase", false);
	}

	public boolean isLifetime()
	{
		return preferences.getBoolean("isLifetime", false);
	}


	public boolean isRegistered()
	{
		return preferences.getBoolean("isRegister", false);
	}

	public boolean isDailyBackup()
	{
		return preferences.getBoolean("isDailyBackup", false);
	}

	public boolean isShared()
	{
		return preferences.getBoolean("isShare", false);
	}

	public int getCountMaps(){
		return preferences.getInt("CountMaps", 0);
	}

	public int getCloudCount(){
		return preferences.getInt("CloudCount", 0);
	}

	/**
	 * Reads the same CloudCount key as getCloudCount, so both methods return one stored value.
	 * setCloudCount and setCloudCountCache likewise write that single key.
	 */
	public int getCloudCountCache(){
		return preferences.getInt("CloudCount", 0);
	}


	public long getTotalSize()
	{
		return preferences.getLong("totalsize", 0);
	}

	/**
	 * Returns the JSON text saved by setPurchaseData, or the string "0" when nothing has been
	 * saved, so a caller can test for "0" before parsing.
	 */
	public String getPurchaseData(){

		return  preferences.getString("purchesdata","0");
	}

	/**
	 * recordtime and calltime are kept as strings with default "0". Their format is whatever
	 * setRecordTime and setCallTime were given.
	 */
	public String getRecordTime(){

		return  preferences.getString("recordtime","0");
	}

	public String getCallTime(){

		return  preferences.getString("calltime","0");
	}

	/**
	 * The default is the AppTheme1 style resource. The stored int is the style resource ID last
	 * passed to setAppTheme.
	 */
	public int getAppTheme()
	{
		return preferences.getInt("apptheme", R.style.AppTheme1);
	}

	/**
	 * Empty string when no path was ever saved. The first read is kept in the static filePath, and
	 * setFilePath keeps it current after that.
	 */
	public String getFilePath()
	{
		if (filePath == null)
			filePath = preferences.getString("filepath", "");
		return filePath;
	}

	public void setCountMaps(int count){
		preferences.edit().putInt("CountMaps",count).apply();

	}


	public void setTotalSize(long size)
	{
		preferences.edit().putLong("totalsize", size).apply();
	}

	/**
	 * A new Gson turns the plan into JSON stored under purchesdata. getPurchaseData returns that
	 * text without parsing it.
	 */
	public void setPurchaseData(PlanResponse planResponse){

		Gson gson=new Gson();
		String str=gson.toJson(planResponse);
		preferences.edit().putString("purchesdata", str).apply();

	}

	/**
	 * Writes the file first and then the cache, so the next getFilePath returns this value without
	 * reading preferences.
	 */
	public void setFilePath(String filePath)
	{
		preferences.edit().putString("filepath", filePath).apply();
		this.filePath = filePath;
	}

	/**
	 * Latitude and longitude go through two separate edits, each applied on its own. Both caches
	 * are then set, so getLatitude and getLongitude return these strings right away.
	 */
	public void setLocation(String lat,String lng)
	{
		preferences.edit().putString("lat",lat).apply();
		preferences.edit().putString("lng",lng).apply();
		latitude = lat;
		longitude = lng;
	}

	public void setPromptEnabled(boolean promptEnabled)
	{
		preferences.edit().putBoolean("isprompt", promptEnabled).apply();
	}

	public boolean isPrompt()
	{
		// Defaults to true, so prompting counts as on until setPromptEnabled(false) has been
		// saved.
		return preferences.getBoolean("isprompt", true);
	}

	public String getLatitude()
	{
		if (latitude == null)
			latitude = preferences.getString("lat", "");
		return latitude;
	}

	public void setCloudCount(int cloudCount)
	{
		preferences.edit().putInt("CloudCount", cloudCount).apply();
	}

	/**
	 * Stored as a string under pin. getPinCode returns "" until a code has been set.
	 */
	public void setPinCode(String pinCode)
	{
		preferences.edit().putString("pin", pinCode).apply();
		this.pinCode = pinCode;
	}

	public void setCallReplay(boolean isOn)
	{
		preferences.edit().putBoolean("iscallreplay", isOn).apply();
	}

	public boolean isCallReplay()
	{
		// Defaults to true, like isPrompt, isEnabled, isDataProtection and isNotification; the
		// other booleans here default to false.
		return preferences.getBoolean("iscallreplay", true);
	}


	public String getLongitude()
	{
		if (longitude == null)
			longitude = preferences.getString("lng", "");
		return longitude;
	}

	public void setCloudCountCache(int cloudCount)
	{
		preferences.edit().putInt("CloudCount", cloudCount).apply();
	}

	public void setFileFormat(String fileFormat)
	{
		preferences.edit().putString("fileformat", fileFormat).apply();
		this.fileFormat = fileFormat;
	}

	public void setEnabled(boolean isEnabled)
	{
		preferences.edit().putBoolean("isenable", isEnabled).apply();
	}

	public boolean isEnabled()
	{
		return preferences.getBoolean("isenable", true);
	}

	public String getPinCode()
	{
		if (pinCode == null)
			pinCode = preferences.getString("pin", "");
		return pinCode;
	}

	public void setAppTheme(int appTheme)
	{
		preferences.edit().putInt("apptheme", appTheme).apply();
	}

	public void setAudioSource(String audioSource)
	{
		preferences.edit().putString("audiosource", audioSource).apply();
		this.audioSource = audioSource;
	}

	public void setDataProtection(boolean isProtection)
	{
		preferences.edit().putBoolean("inDataProtection", isProtection).apply();
	}

	/**
	 * Uses the key inDataProtection and defaults to true. isProtection uses the separate key
	 * isProtection and defaults to false, so the two flags never share a value.
	 */
	public boolean isDataProtection()
	{
		return preferences.getBoolean("inDataProtection", true);
	}


	public String getFileFormat()
	{
		if (fileFormat == null)
			fileFormat = preferences.getString("fileformat", "");
		return fileFormat;
	}

	public void setLastSync(String syncTime)
	{
		preferences.edit().putString("lastsync", syncTime).apply();
		lastSync = syncTime;
	}

	public void setPrivate(boolean isPrivate)
	{
		preferences.edit().putBoolean("inprivate", isPrivate).apply();
	}

	public boolean isPrivate()
	{
		return preferences.getBoolean("inprivate", false);
	}


	public String getAudioSource()
	{
		if (audioSource == null)
			audioSource = preferences.getString("audiosource", "");
		return audioSource;
	}

	public void setBackupLastSync(String syncTime)
	{
		preferences.edit().putString("blastsync", syncTime).apply();
		backupLastSync = syncTime;
	}

	public void setProtection(boolean isProtection)
	{
		preferences.edit().putBoolean("isProtection", isProtection).apply();
	}

	public boolean isProtection()
	{
		return preferences.getBoolean("isProtection", false);
	}

	public String getLastSync()
	{
		if (lastSync == null)
			lastSync = preferences.getString("lastsync", "");
		return lastSync;
	}

	public void setAccountName(String accountName)
	{
		preferences.edit().putString("acctname", accountName).apply();
		this.accountName = accountName;
	}

	public void setShowDialog(boolean shown)
	{
		// The key is spelled ShowDailoug. setShowDialog and isShowDialog must keep that exact
		// spelling, or earlier saved values are no longer found.
		preferences.edit().putBoolean("ShowDailoug", shown).apply();
	}

	public boolean isShowDialog()
	{
		return preferences.getBoolean("ShowDailoug", false);
	}

	public String getBackupLastSync()
	{
		if (backupLastSync == null)
			backupLastSync = preferences.getString("blastsync", "");
		return backupLastSync;
	}

	public boolean isAskAgain()
	{
		return preferences.getBoolean("AskAgian", false);
	}

	public void setFacebookName(String fbName)
	{
		preferences.edit().putString("fbname", fbName).apply();
		this.facebookName = fbName;
	}


	public void setTrail(boolean trail)
	{
		preferences.edit().putBoolean("Trail", trail).apply();
	}

	public boolean isTrail()
	{
		return preferences.getBoolean("Trail", false);
	}

	public String getAccountName()
	{
		if (accountName == null)
			accountName = preferences.getString("acctname", "");
		return accountName;
	}

	public void setFacebookUser(String fbUser)
	{
		preferences.edit().putString("fbuser", fbUser).apply();
		this.facebookUser = fbUser;
	}

	public void setWifiOnly(boolean wifiOnly)
	{
		preferences.edit().putBoolean("wifi", wifiOnly).apply();
	}

	public boolean isWifiOnly()
	{
		return preferences.getBoolean("wifi", false);
	}

	public String getFacebookName()
	{
		if (facebookName == null)
			facebookName = preferences.getString("fbname", "");
		return facebookName;
	}

	public void setFacebookPicture(String fbPicture)
	{
		preferences.edit().putString("fbpic", fbPicture).apply();
		this.facebookPicture = fbPicture;
	}

	public void setNotification(boolean isNotification)
	{
		preferences.edit().putBoolean("notification", isNotification).apply();
	}

	public boolean isNotification()
	{
		return preferences.getBoolean("notification", true);
	}

	public String getFacebookUser()
	{
		if (facebookUser == null)
			facebookUser = preferences.getString("fbuser", "");
		return facebookUser;
	}

	public void setReferralCode(String referralCode){

		// Stored under RReferral, apart from setReferral's Referral key. Each value has its own
		// static cache.
		preferences.edit().putString("RReferral", referralCode).apply();
		this.referralCode = referralCode;
	}


	public void setDelete(boolean isDel)
	{
		preferences.edit().putBoolean("delete", isDel).apply();
	}

	public boolean isDelete()
	{
		return preferences.getBoolean("delete", false);
	}


	public String getFacebookPicture()
	{
		if (facebookPicture == null)
			facebookPicture = preferences.getString("fbpic", "");
		return facebookPicture;
	}


	public void setReferral(String referral){

		preferences.edit().putString("Referral", referral).apply();
		this.referral = referral;
	}


	public void setPurchased(boolean purchased)
	{
		preferences.edit().putBoolean("purchase", purchased).apply();
	}

	public String getReferralCode(){

		if(referralCode==null) {
			referralCode = preferences.getString("RReferral", "");
		}
		return referralCode;
	}

	public void setRecordTime(String recordTime){

		preferences.edit().putString("recordtime", recordTime).apply();
	}

	public void setLifetime(boolean isLifetime)
	{
		preferences.edit().putBoolean("isLifetime", isLifetime).apply();
	}

	public String getReferral(){

		if(referral==null) {
			referral = preferences.getString("Referral", "");
		}
		return referral;
	}

	public void setCallTime(String callTime){

		preferences.edit().putString("calltime", callTime).apply();
	}

	public void setRegistered(boolean registered)
	{
		preferences.edit().putBoolean("isRegister", registered).apply();
	}


	public void setDailyBackup(boolean dailyBackup)
	{
		preferences.edit().putBoolean("isDailyBackup", dailyBackup).apply();
	}

	/**
	 * The share count and the isShare flag are separate keys; nothing in this class updates one
	 * when the other changes.
	 */
	public int getShareCount()
	{
		return preferences.getInt("sharecount", 0);
	}

	public void setShareCount(int count)
	{
		preferences.edit().putInt("sharecount", count).apply();
	}

	public void setShared(boolean shared)
	{
		preferences.edit().putBoolean("isShare", shared).apply();
	}



}

/*
 * Stores the player's user options in one private SharedPreferences file and provides static
 * logging helpers. Each getter reads one key and falls back to a fixed default when no value has
 * been saved. Each setter writes one key and commits synchronously before returning. The log
 * overloads send text to logcat only when DEBUG is true. appendLog ignores DEBUG and always tries
 * to add a line to a text file on external storage.
 */
package com.fenredex.android.tactileplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TactilePlayerSettings {
	
	// Settings for code
	private enum Version {ANDROID2, ANDROID4}
	public static final Version BUILD = Version.ANDROID2;
	/**
	 * This is a compile-time constant. While it stays false, every log overload does nothing.
	 */
	public static final boolean DEBUG = false; // If true, logs messages
	public static final String TAG = "Tactile Player";
	
	// Default values when no specific media player has been chosen
	public static final String NO_SPECIFIC_PACKAGE_NAME_SET = "TP_NO_SPECIFIC_PACKAGE_NAME_SET";
	public static final String NO_SPECIFIC_CLASS_NAME_SET = "TP_NO_SPECIFIC_CLASS_NAME_SET";
	
	// SharedPreferences constants
	private static final String USE_NOTIFICATIONS = "TP_USE_NOTIFICATIONS";
	private static final String DISABLE_SKIPPING = "TP_DISABLE_SKIPPING";
	private static final String AUTO_SHUTOFF_TIME = "TP_AUTO_SHUTOFF_TIME";
	private static final String USED_COUNTER = "TP_USED_COUNTER";
	private static final String DONT_SHOW_SHARE_AGAIN = "TP_DONT_SHOW_SHARE_AGAIN";
	private static final String TOGGLE_OPTION = "TP_TOGGLE_OPTION";
	private static final String RESPONSE_TIME_OFFSET = "TP_RESPONSE_TIME_OFFSET";
	private static final String SPECIFIC_PLAYER_PACKAGE = "TP_SPECIFIC_PLAYER_PACKAGE";
	private static final String SPECIFIC_PLAYER_CLASS = "TP_SPECIFIC_PLAYER_CLASS";
	
	/**
	 * This is the name of the preferences file. Changing it would leave every saved option behind
	 * in the old file, and each getter would return its default.
	 */
	private static final String SHARED_PREFS_TAG = "TACTILE_PLAYER_PURELOGIC_APPS";
	
	private SharedPreferences prefs;
	
	public TactilePlayerSettings(Context context) {
		prefs = context.getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
	}	
	
	public boolean getUseNotifications() {
		return (prefs.getBoolean(USE_NOTIFICATIONS, true));
	}
	
	public void setUseNotification(boolean value) {
		prefs.edit().putBoolean(USE_NOTIFICATIONS, value).commit();
	}

	public boolean getDisableSkipping() {
		return prefs.getBoolean(DISABLE_SKIPPING, false);
	}

	public void setDisableSkipping(boolean value) {
		prefs.edit().putBoolean(DISABLE_SKIPPING, value).commit();
	}
	
	/**
	 * The default of 1 selects the second entry of whatever array the caller uses to list the
	 * shutoff times.
	 */
	public int getAutoShutoffTime() {
		// Stored value is an array position
		return prefs.getInt(AUTO_SHUTOFF_TIME, 1);
	}
	
	public void setAutoShutoffTime(int arrayPosition) {
		prefs.edit().putInt(AUTO_SHUTOFF_TIME, arrayPosition).commit();
	}
	
	/**
	 * The counter starts at 1, not 0, when nothing has been stored.
	 */
	public int getUsedCounter() {
		return prefs.getInt(USED_COUNTER, 1);
	}
	
	public void setUsedCounter(int value) {
		prefs.edit().putInt(USED_COUNTER, value).commit();
	}

	public boolean getDontShowShareAgain() {
		return prefs.getBoolean(DONT_SHOW_SHARE_AGAIN, false);
	}

	public void setDontShowShareAgain(boolean value) {
		prefs.edit().putBoolean(DONT_SHOW_SHARE_AGAIN, value).commit();
	}
	
	/**
	 * This returns 2 when no toggle option has been saved.
	 */
	public int getToggleOption() {
		return prefs.getInt(TOGGLE_OPTION, 2);
	}
	
	public void setToggleOption(int value) {
		prefs.edit().putInt(TOGGLE_OPTION, value).commit();
	}
	
	/**
	 * This returns 4 when no offset has been saved.
	 */
	public int getResponseTimeOffset() {
		return prefs.getInt(RESPONSE_TIME_OFFSET, 4);
	}
	
	public void setResponseTimeOffset(int value) {
		prefs.edit().putInt(RESPONSE_TIME_OFFSET, value).commit();
	}
	
	public String getSpecificPlayerPackage() {
		return prefs.getString(SPECIFIC_PLAYER_PACKAGE, NO_SPECIFIC_PACKAGE_NAME_SET);
	}

	public void setSpecificPlayerPackage(String value) {
		prefs.edit().putString(SPECIFIC_PLAYER_PACKAGE, value).commit();
	}
	
	/**
	 * This pairs with getSpecificPlayerPackage. Each falls back to its own sentinel on its own, so
	 * one may be set while the other is not.
	 */
	public String getSpecificPlayerClass() {
		return prefs.getString(SPECIFIC_PLAYER_CLASS, NO_SPECIFIC_CLASS_NAME_SET);
	}

	public void setSpecificPlayerClass(String value) {
		prefs.edit().putString(SPECIFIC_PLAYER_CLASS, value).commit();
	}

	// ---------------------------------------------------------------
	// Logging methods
	
	public static void log(String message) {
		if (DEBUG){
			Log.i(TAG, message);
		}
	}
	
	public static void log(int message) {
		if (DEBUG){
			Log.i(TAG, String.valueOf(message));
		}		
	}
	
	public static void log(float message) {
		if (DEBUG){
			Log.i(TAG, String.valueOf(message));
		}		
	}
	
	public static void log(boolean message) {
		if (DEBUG){
			Log.i(TAG, String.valueOf(message));
		}		
	}
	
	/**
	 * Each call opens the file, appends the text and a line break, and closes it. Nothing is kept
	 * open between calls.
	 */
	public static void appendLog(String text) {  	
		File logFile = new File(Environment.getExternalStorageDirectory(), "TACTILE_PLAYER_LOG.txt");  	
		// If creating the file fails, the stack trace is printed and the write is still attempted.
		// The FileWriter then throws, and that error is also only printed.
		if (!logFile.exists()) {
			try {  		
				logFile.createNewFile();
			} catch (IOException e) {  		  	
				e.printStackTrace();  	
			}  
		}  	
		try {  	  	
			// true to set append to file flag  	  	
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));   	  	
			buf.append(text);  	  	
			buf.newLine();  	  	
			// Closing the writer flushes the buffered text to the file.
			buf.close();  	
		} catch (IOException e) {  
			e.printStackTrace();  	

		}  
	}	
}

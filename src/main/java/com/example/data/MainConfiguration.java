/*
 * Keeps account and server settings in memory, and five of them (username, password, token, appkey
 * and switchboard) are mirrored in the SharedPreferences passed to the constructor. The
 * constructor registers this object as a change listener and loads those five values, and every
 * later preference change reloads them. savePrefs writes the five values back. The other fields,
 * such as apiurl, sipConf or code, live only in this object.
 */
package com.example.data;

import android.content.SharedPreferences;
import android.util.Log;

import com.example.com.yunua.receiver.SipConfBean;

public class MainConfiguration implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "MainConfiguration";
	private String username;
	private String password;

	private String appkey;

	/**
	 * The make-call type codes start at 0 while the CALL_TYPE codes below start at 1, so the two
	 * sets are not interchangeable: MAKE_CALL_TYPE_NET is 0 but CALL_TYPE_NET is 1.
	 */
	public static final int MAKE_CALL_TYPE_NET = 0;
	public static final int MAKE_CALL_TYPE_CALLBACK = 1;

	public static final int CALL_TYPE_NET = 1;
	public static final int CALL_TYPE_CALLBACK = 2;

	public static final int INCOMING_CALL_PRIO_PHONE = 0;
	public static final int INCOMING_CALL_PRIO_TEL = 1;

	private String boosip;
	private String apiurl = "";
	private String apurl;
	public String token;
	/**
	 * This field defaults to the string "0" and is never written to or loaded from preferences.
	 */
	private String checkphone = "0";
	private SipConfBean sipConf;
	private String code;// 验证码
	private String name;
	private final SharedPreferences prefs;
	private String switchboard;

	public String getSwitchboard() {
		return switchboard;
	}

	public void setSwitchboard(String switchboard) {
		this.switchboard = switchboard;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public SipConfBean getSipConf() {
		return sipConf;
	}

	public void setSipConf(SipConfBean sipConf) {
		this.sipConf = sipConf;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCheckphone() {
		return checkphone;
	}

	public void setCheckphone(String checkphone) {
		this.checkphone = checkphone;
	}

	public String getApurl() {
		return apurl;
	}

	public void setApurl(String apurl) {
		this.apurl = apurl;
	}

	public String getApiurl() {
		return apiurl;
	}

	public void setApiurl(String apiurl) {
		this.apiurl = apiurl;
	}

	public String getBoosip() {
		return boosip;
	}

	public void setBoosip(String boosip) {
		this.boosip = boosip;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Committing fires onSharedPreferenceChanged, which reloads the five mirrored fields and so
	 * overwrites any of them that were set through a setter but not yet saved with savePrefs.
	 */
	public void setKeyValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getKeyValue(String key, String DefaultValue) {
		return prefs.getString(key, DefaultValue);
	}

	public MainConfiguration(final SharedPreferences _prefs) {
		prefs = _prefs;
		// Registering before the first load means the fields are filled once here and then again
		// on each later change.
		prefs.registerOnSharedPreferenceChangeListener(this);
		loadPrefs(prefs);
	}

	@Override
	protected void finalize() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.i(TAG, "onSharedPreferenceChanged(): " + key);
		loadPrefs(prefs);
	}

	SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit,
			final String key, final double value) {
		// Stores the double's exact bit pattern as a long because SharedPreferences has no double
		// type; getDouble reverses the conversion.
		return edit.putLong(key, Double.doubleToRawLongBits(value));
	}

	double getDouble(final SharedPreferences prefs, final String key,
			final double defaultValue) {
		// The contains check is required because the fallback of 0 passed to getLong would decode
		// as 0.0 instead of the caller's default.
		if (!prefs.contains(key)) return defaultValue;
		return Double.longBitsToDouble(prefs.getLong(key, 0));
	}

	private void loadPrefs(final SharedPreferences prefs) {

		// Missing keys load as empty strings rather than the absent value.
		username = prefs.getString("account_USERNAME", "");
		password = prefs.getString("account_PWD", "");
		token = prefs.getString("account_token", "");
		appkey = prefs.getString("appkey", "");
		switchboard = prefs.getString("switchboard", "");
	}

	public void savePrefs() {
		SharedPreferences.Editor mEditor = prefs.edit();
		mEditor.putString("account_USERNAME", username);// 用户名
		mEditor.putString("account_PWD", password);
		mEditor.putString("account_token", token);
		mEditor.putString("appkey", appkey);
		mEditor.putString("switchboard", switchboard);
		// commit writes synchronously and, through the registered listener, triggers loadPrefs,
		// which then reads back the values just written.
		mEditor.commit();
	}

}

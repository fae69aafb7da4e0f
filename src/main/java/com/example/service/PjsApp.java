/*
 * Runs one pjsua2 Endpoint with a UDP transport and keeps its accounts across runs in pjsua2.json
 * under appDir. init must come first: it sets the static observer that the account and call
 * callbacks use, starts the library, and then recreates the saved accounts through addAcc, which
 * tracks each one in accList. deinit writes every tracked account back to that file and only then
 * destroys the library.
 */
package com.example.service;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * SIP 协议栈：UDP 传输上的 pjsua2 Endpoint 及其账号。deinit 时把账号存到 appDir，init 时取回
 */
public class PjsApp
{
	private static final String TAG = "PjsApp";
	/**
	 * Static so that MyAccount and MyCall callbacks can reach it. A later init replaces it for all
	 * of them.
	 */
	public static PjsAppObserver observer;
	public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();
	private Endpoint ep;
	private File configFile;

	public void init(PjsAppObserver obs, String appDir)
	{
		observer = obs;
		configFile = new File(appDir, "pjsua2.json");
		try
		{
			ep = new Endpoint();
			ep.libCreate();
			ep.libInit(new EpConfig());
			ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, new TransportConfig());
			ep.libStart();
		} catch (Exception e)
		{
			Log.e(TAG, "init: " + e.getMessage());
			// When the library failed to start, no saved accounts are loaded.
			return;
		}
		if (!configFile.exists()) return;
		try
		{
			FileInputStream in = new FileInputStream(configFile);
			byte[] buf = new byte[(int) configFile.length()];
			in.read(buf);
			in.close();
			// Expects the array that deinit writes: objects with id, registrar, proxies, and creds
			// holding username and password. One malformed entry stops loading the rest, but
			// accounts already added stay.
			JSONArray accs = new JSONArray(new String(buf, "UTF-8"));
			for (int i = 0; i < accs.length(); i++)
			{
				JSONObject a = accs.getJSONObject(i);
				AccountConfig cfg = new AccountConfig();
				cfg.setIdUri(a.getString("id"));
				cfg.getRegConfig().setRegistrarUri(a.getString("registrar"));
				JSONArray proxies = a.getJSONArray("proxies");
				for (int j = 0; j < proxies.length(); j++)
					cfg.getSipConfig().getProxies().add(proxies.getString(j));
				JSONArray creds = a.getJSONArray("creds");
				for (int j = 0; j < creds.length(); j++)
				{
					JSONObject c = creds.getJSONObject(j);
					// Each saved credential is rebuilt as a Digest credential with realm "*". Only
					// username and password are written on save, so the other fields are fixed
					// here.
					cfg.getSipConfig().getAuthCreds().add(new AuthCredInfo("Digest", "*",
							c.getString("username"), 0, c.getString("password")));
				}
				addAcc(cfg);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "load accounts: " + e.getMessage());
		}
	}

	public MyAccount addAcc(AccountConfig cfg)
	{
		MyAccount acc = new MyAccount(cfg);
		try
		{
			// If create fails, the account is left out of accList, so deinit never saves it, and
			// the caller gets null.
			acc.create(cfg);
		} catch (Exception e)
		{
			Log.e(TAG, "addAcc: " + e.getMessage());
			return null;
		}
		accList.add(acc);
		return acc;
	}

	public void deinit()
	{
		try
		{
			JSONArray accs = new JSONArray();
			for (MyAccount acc : accList)
			{
				JSONObject a = new JSONObject();
				a.put("id", acc.cfg.getIdUri());
				a.put("registrar", acc.cfg.getRegConfig().getRegistrarUri());
				a.put("proxies", new JSONArray(acc.cfg.getSipConfig().getProxies()));
				JSONArray creds = new JSONArray();
				for (AuthCredInfo c : acc.cfg.getSipConfig().getAuthCreds())
					creds.put(new JSONObject().put("username", c.getUsername()).put("password", c.getData()));
				a.put("creds", creds);
				accs.put(a);
			}
			// Overwrites the previous file. An empty accList writes an empty array.
			FileOutputStream out = new FileOutputStream(configFile);
			out.write(accs.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e)
		{
			Log.e(TAG, "save accounts: " + e.getMessage());
		}
		try
		{
			// Runs even if saving failed.
			ep.libDestroy();
			ep.delete();
		} catch (Exception e)
		{
			Log.e(TAG, "deinit: " + e.getMessage());
		}
	}
}

/*
 * Sends login and logout calls to the SYNO.API.Auth endpoint and parses the JSON reply with Gson
 * into the type given to the constructor. The protocol version is picked against the server's
 * advertised maximum, which is read from the shared WebAPI table. Optional LoginData adds a
 * one-time OTP code and, from version 6, trusted-device fields. A successful logout clears the
 * shared API table and the cookie store.
 */
package com.zalvono.DSdownload.net;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;
import com.zalvono.sylib.util.TrustDeviceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIAuth<T> extends NetworkTask<Void, Void, T> {
	public enum Method {
		LOGIN,
		LOGOUT;
	}

	/**
	 * Maps each method to the method name sent in the request, wrapped unmodifiable so callers
	 * cannot change it.
	 */
	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		private static final long serialVersionUID = -6032022438296279156L;
		{
			put(Method.LOGIN, "login");
			put(Method.LOGOUT, "logout");
		}
	});

	private static final int API_VERSION = 1;
	private static final int API_VERSION_PORTAL = 4;
	private static final int API_VERSION_OTP_ENFORCED = 5;
	public static final int API_VERSION_6_TRUST_DEVICE = 6;
	/**
	 * Versions this client can speak; the one sent is chosen from these against the server's
	 * maximum.
	 */
	private static final int[] authSupportedVersion = new int[]{API_VERSION,API_VERSION_PORTAL,API_VERSION_OTP_ENFORCED,API_VERSION_6_TRUST_DEVICE};

	private static final String SZ_OTP_CODE = "otp_code";
	private static final String SZ_ENABLE_DEVICE_TOKEN = "enable_device_token";
	private static final String SZ_DEVICE_ID = "device_id";
	private static final String SZ_DEVICE_NAME = "device_name";

	private WebAPI webapi = WebAPI.getInstance();
	private Method method;
	private LoginData mLoginData;
	private Type cls;

	public APIAuth(Method method, Type cls) {
		this.method = method;
		this.cls = cls;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * Returns this so it can be chained after the constructor; without it no OTP or device fields
	 * are sent.
	 */
	public APIAuth setLoginData(LoginData data){
		mLoginData = data;
		return this;
	}

	/**
	 * True when the server's SYNO.API.Auth maximum version is 5 or higher: a maximum of 6 gives
	 * true, 4 gives false.
	 */
	public boolean suuportOTPforce(){
		WebAPI.API api = webapi.getKnownAPI("SYNO.API.Auth");
		if(api.getMaxVersion() >= API_VERSION_OTP_ENFORCED) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the auth fields directly to the caller's params list, then sends the request and closes
	 * the reader even when the request or parsing throws.
	 */
	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.API.Auth").setApiMethod(methods.get(method));

		WebAPI.API api = webapi.getKnownAPI("SYNO.API.Auth");
		int Version = Utils.getSupportedVersion(authSupportedVersion,api.getMaxVersion());
		req.setApiVersion(Version);

		if(mLoginData != null && !TextUtils.isEmpty(mLoginData.getOtpCode())){
			params.add(new BasicKeyValuePair(SZ_OTP_CODE,mLoginData.getOtpCode()));
			if(Version >= API_VERSION_6_TRUST_DEVICE && mLoginData.getEnableDeviceToken()) {
				params.add(new BasicKeyValuePair(SZ_ENABLE_DEVICE_TOKEN, "yes"));
			}
			// Clearing the code after use means a retry with the same LoginData sends no stale
			// OTP.
			mLoginData.setOtpCode(null);
		}

		// The device id is looked up per host and account and is sent only on login at version 6
		// or above; an empty id adds neither field. With a server maximum of 5, an OTP is still
		// sent but enable_device_token is not.
		if(Version >= API_VERSION_6_TRUST_DEVICE && method == Method.LOGIN && mLoginData != null){
			String deviceId = TrustDeviceHelper.getInstance(App.getContext()).getDeviceId(mLoginData.getHost(),mLoginData.getAccount());
			if(!TextUtils.isEmpty(deviceId)){
				params.add(new BasicKeyValuePair(SZ_DEVICE_ID, deviceId));
				params.add(new BasicKeyValuePair(SZ_DEVICE_NAME,Build.MODEL+" - DS get"));
			}
		}

		req.putParams(params);

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.API.Auth");

			reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			Gson gson = new Gson();
			data = gson.fromJson(reader, cls);
		} finally {
			if(reader != null) {
				reader.close();
			}
		}

		return data;
	}

	@Override
	public void onPostSuccess(T data) {
		// Logout drops the known API list and the cookies so later calls do not reuse the ended
		// session's state.
		if(method == Method.LOGOUT) {
			webapi.resetKnownAPIs();
			webapi.clearCookieStore();
		}
	}
}

/*
 * Runs the getinfo method of SYNO.API.Encryption at fixed version 1 and parses the JSON reply with
 * Gson into the constructor's type; nothing happens after success.
 */
package com.zalvono.DSdownload.net;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIEncryption<T> extends NetworkTask<Void, Void, T> {
	public enum Method {
		GET_INFO;
	}

	/**
	 * Only GET_INFO exists, mapped to the wire name getinfo.
	 */
	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		private static final long serialVersionUID = -1099185160678130109L;

		{
			put(Method.GET_INFO, "getinfo");
		}
	});

	private static final int API_VERSION = 1;

	private Method method;
	private Type cls;

	public APIEncryption(Method method, Type cls) {
		this.method = method;
		this.cls = cls;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * Sends the caller's params unchanged, then decodes the UTF-8 reply; the finally block closes
	 * the reader even if parsing throws, while a failure before the reader exists leaves nothing
	 * to close.
	 */
	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.API.Encryption").setApiMethod(methods.get(method)).setApiVersion(API_VERSION);
		req.putParams(params);

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.API.Encryption");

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

	/**
	 * No follow-up work is done on success.
	 */
	@Override
	public void onPostSuccess(T data) {
	}
}

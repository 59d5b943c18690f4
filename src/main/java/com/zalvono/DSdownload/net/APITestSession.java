/*
 * Calls the check method of SYNO.Core.Desktop.Timeout at version 1 and parses the JSON reply with
 * Gson into the constructor's type. If the parsed result is a QueryVo, success stores it as the
 * shared WebAPI known API table, the same hook APIInfo uses.
 */
package com.zalvono.DSdownload.net;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.vos.QueryVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APITestSession<T> extends NetworkTask<Void, Void, T> {
	public enum Method {
		CHECK;
	}

	/**
	 * Maps CHECK to the wire method check.
	 */
	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		{
			put(Method.CHECK, "check");
		}
	});

	private static final int API_VERSION = 1;

	private WebAPI webapi = WebAPI.getInstance();
	private Method method;
	private Type cls;

	public APITestSession(Method method, Type cls) {
		this.method = method;
		this.cls = cls;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * Caller params are sent unchanged, and the reader is closed in finally even when the request
	 * or parsing throws.
	 */
	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.Core.Desktop.Timeout").setApiMethod(methods.get(method)).setApiVersion(API_VERSION);
		req.putParams(params);

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.Core.Desktop.Timeout");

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
	 * A result that is not a QueryVo, or is null, leaves the shared table unchanged.
	 */
	@Override
	public void onPostSuccess(T data) {
		if(data instanceof QueryVo)
			this.webapi.setKnownAPIs((QueryVo)data);
	}
}

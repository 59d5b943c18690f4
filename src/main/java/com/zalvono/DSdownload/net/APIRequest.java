/*
 * Calls the request method of SYNO.Entry.Request at version 1 with the caller's params and parses
 * the JSON reply with Gson into the constructor's type.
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

public class APIRequest<T> extends NetworkTask<Void, Void, T> {

	public static final String TAG = "APIRequest";

	public static final int API_VERSION = 1;
	public static final String COMPOUND = "compound";
	public enum Method {
		REQUEST;
	}

	/**
	 * Single entry mapping REQUEST to the wire method request.
	 */
	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		private static final long serialVersionUID = 2554700165376588098L;

		{
			put(Method.REQUEST, "request");
		}
	});

	private Method method;
	private Type cls;

	public APIRequest(Method method, Type cls) {
		this.method = method;
		this.cls = cls;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * The version is fixed at 1 here rather than looked up in the WebAPI table. The finally block
	 * closes the reader even if parsing throws, and the decoded object is returned as is.
	 */
	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.Entry.Request").setApiMethod(methods.get(method));
		req.setApiVersion(API_VERSION);
		req.putParams(params);

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.Entry.Request");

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
	 * Success triggers no further work for this endpoint.
	 */
	@Override
	public void onPostSuccess(T data) {
	}
}

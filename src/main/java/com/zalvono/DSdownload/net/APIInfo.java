/*
 * Queries SYNO.API.Info at version 1 and parses the JSON reply with Gson into the constructor's
 * type. When the result is a QueryVo, success stores it as the shared WebAPI known API table,
 * which APIAuth reads to find the maximum version of SYNO.API.Auth.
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

public class APIInfo<T> extends NetworkTask<Void, Void, T> {
	public enum Method {
		QUERY;
	}

	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		private static final long serialVersionUID = -6032022438296279156L;

		{
			put(Method.QUERY, "query");
		}
	});

	private static final int API_VERSION = 1;

	private WebAPI webapi = WebAPI.getInstance();
	private Method method;
	private Type cls;

	public APIInfo(Method method, Type cls) {
		this.method = method;
		this.cls = cls;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * Params pass through unchanged, and the reader is closed in finally whether parsing succeeds
	 * or throws.
	 */
	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.API.Info").setApiMethod(methods.get(method)).setApiVersion(API_VERSION);
		req.putParams(params);

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.API.Info");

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
	 * A result of any other type, or null, is ignored, leaving the previous table in place.
	 */
	@Override
	public void onPostSuccess(T data) {
		if(data instanceof QueryVo)
			this.webapi.setKnownAPIs((QueryVo)data);
	}
}

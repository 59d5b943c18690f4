/*
 * Calls SYNO.Core.File with either the list or the create method and parses the JSON reply with
 * Gson into the constructor's type. Unlike the fixed-version classes beside it, this class takes
 * its protocol version from the caller for each instance.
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

public class CoreFileList<T> extends NetworkTask<Void, Void, T> {

	public enum Method {
		LIST,
		CREATE;
	}

	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		private static final long serialVersionUID = 2554700165376588098L;

		{
			put(Method.LIST, "list");
			put(Method.CREATE, "create");
		}
	});

	public static final int API_VERSION = 1;

	private int version;

	private Method method;
	private Type cls;

	/**
	 * The version is stored as given and sent unchecked with every request from this instance.
	 */
	public CoreFileList(Method method, int Version, Type cls) {
		this.method = method;
		this.version = Version;
		this.cls = cls;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * Params go out as passed, and the finally block closes the reader even if parsing throws.
	 */
	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.Core.File").setApiMethod(methods.get(method));
		req.setApiVersion(version);
		req.putParams(params);

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.Core.File");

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
	 * No shared state is updated on success.
	 */
	@Override
	public void onPostSuccess(T data) {
	}
}

/*
 * Lists, sets or copies the per-file entries of a task through SYNO.DownloadStation2.Task.BT.File
 * at a caller-chosen version, parsing the JSON reply with Gson into the constructor's type.
 * Callers build the params list themselves, and the public key constants give the parameter names.
 * The class sends whatever list it is given and does nothing after success.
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

public class DownloadStation2TaskBTFile<T> extends NetworkTask<Void, Void, T> {

	public enum Method {
		COPY,
		SET,
		LIST;
	}

	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		private static final long serialVersionUID = 2554700165376588098L;

		{
			put(Method.COPY, "copy");
			put(Method.SET, "set");
			put(Method.LIST, "list");
		}
	});

	public static final int API_VERSION = 1;

	/**
	 * Parameter key strings for callers building the params list; nothing here checks that a call
	 * includes the keys its method needs.
	 */
	public static final String TASK_ID = "task_id";
	public static final String WANTED = "wanted";
	public static final String INDEX = "index";

	private int version;

	private Method method;
	private Type cls;

	public DownloadStation2TaskBTFile(Method method, int version, Type cls) {
		this.method = method;
		this.version = version;
		this.cls = cls;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * The version comes from the constructor, and the reader is closed in finally whether decoding
	 * succeeds or throws.
	 */
	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.DownloadStation2.Task.BT.File").setApiMethod(methods.get(method));
		req.setApiVersion(version);
		req.putParams(params);

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.DownloadStation2.Task.BT.File");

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
	 * Success triggers no follow-up.
	 */
	@Override
	public void onPostSuccess(T data) {
	}
}

/*
 * Gets, deletes or downloads entries through SYNO.DownloadStation2.Task.List at a caller-chosen
 * version, parsing the JSON reply with Gson into the constructor's type. Callers build the params
 * list, using the public key constants for the selected items, the destination, the list id and
 * the lists.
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

public class DownloadStation2TaskList<T> extends NetworkTask<Void, Void, T> {

	public enum Method {
		DOWNLOAD,
		DELETE,
		GET;
	}

	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		private static final long serialVersionUID = 2554700165376588098L;

		{
			put(Method.DOWNLOAD, "download");
			put(Method.DELETE, "delete");
			put(Method.GET, "get");
		}
	});

	public static final int API_VERSION = 1;

	/**
	 * Keys are plain strings; nothing here checks that a call includes the ones its method needs.
	 */
	public static final String SELECTED = "selected";
	public static final String DESTINATION = "destination";
	public static final String LIST_ID = "list_id";
	public static final String LISTS = "lists";

	private int version;

	private Method method;
	private Type cls;

	/**
	 * The version and the result type are stored without checks and reused for every call on this
	 * instance.
	 */
	public DownloadStation2TaskList(Method method, int version, Type cls) {
		this.method = method;
		this.version = version;
		this.cls = cls;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * Params pass through unchanged. Unlike the captcha class, even the download method decodes
	 * the reply as JSON here, and the finally block closes the reader if parsing throws.
	 */
	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.DownloadStation2.Task.List").setApiMethod(methods.get(method));
		req.setApiVersion(version);
		req.putParams(params);

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.DownloadStation2.Task.List");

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
	 * No shared state changes on success.
	 */
	@Override
	public void onPostSuccess(T data) {
	}
}

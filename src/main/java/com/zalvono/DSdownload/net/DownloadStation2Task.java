/*
 * Drives the SYNO.DownloadStation2.Task endpoint for info, listing, delete, pause, resume, create
 * and edit. Each call is sent at a caller-chosen version, and Gson parses the reply into the
 * constructor's type. For create, a URI set through setFileUri is split on commas, and each
 * readable local file is attached to the request as a file parameter named after the file.
 */
package com.zalvono.DSdownload.net;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadStation2Task<T> extends NetworkTask<Void, Void, T> {

	public enum Method {
		GET_INFO,
		LIST,
		DELETE,
		PAUSE,
		RESUME,
		CREATE,
		EDIT;
	}

	public enum CREATE_TYPE{
		file,url,local
	}

	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		private static final long serialVersionUID = 2554700165376588098L;

		{
			put(Method.GET_INFO, "getinfo");
			put(Method.LIST, "list");
			put(Method.DELETE, "delete");
			put(Method.PAUSE, "pause");
			put(Method.RESUME, "resume");
			put(Method.CREATE, "create");
			put(Method.EDIT, "edit");
		}
	});

	public static final int API_VERSION = 1;

	private int version;

	private Method method;
	private Type cls;
	private Uri fileUri;
	/**
	 * Set only by setFileUri; while it is false, create sends no files.
	 */
	private boolean isFileUri;

	public DownloadStation2Task(Method method, int version, Type cls) {
		this.method = method;
		this.version = version;
		this.cls = cls;
		this.isFileUri = false;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * Must be called before doNetworkAction for files to be attached; the uri is stored as is and
	 * parsed only when the request is built.
	 */
	public void setFileUri(Uri uri) {
		this.isFileUri = true;
		this.fileUri = uri;
	}

	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.DownloadStation2.Task").setApiMethod(methods.get(method)).setApiVersion(version);
		req.putParams(params);

		// fileUri may hold several comma-separated file URIs to upload
		if(methods.get(method).equalsIgnoreCase("create") && isFileUri){
			for(String uri : fileUri.toString().split(",")){
				if(TextUtils.isEmpty(uri))
					continue;
				Uri uris = Uri.parse(uri);
				File file = new File(uris.getPath());
				if(file.exists() && !file.isDirectory() && file.canRead())
					req.putParam(file.getName(),file);
			}
		}

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.DownloadStation2.Task");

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
	 * Nothing runs after success.
	 */
	@Override
	public void onPostSuccess(T data) {
	}
}

/*
 * Fetches or sets a Download Station captcha through SYNO.DownloadStation2.Captcha at a
 * caller-chosen version. The download method returns the reply decoded as an Android Bitmap rather
 * than JSON, so T must be Bitmap for that method or the unchecked cast fails where the result is
 * used. The set method parses JSON with Gson into the constructor's type.
 */
package com.zalvono.DSdownload.net;

import android.graphics.BitmapFactory;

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

public class DownloadStation2Captcha<T> extends NetworkTask<Void, Void, T> {

	public enum Method {
		DOWNLOAD,
		SET;
	}

	public final static Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
		private static final long serialVersionUID = 2554700165376588098L;

		{
			put(Method.DOWNLOAD, "download");
			put(Method.SET, "set");
		}
	});

	public static final int API_VERSION = 1;

	private int version;

	private Method method;
	private Type cls;

	public DownloadStation2Captcha(Method method, int version, Type cls) {
		this.method = method;
		this.version = version;
		this.cls = cls;
	}

	@Override
	public void abort() {
		super.abort();
	}

	/**
	 * The unchecked cast is needed because the bitmap branch returns a Bitmap as T without a
	 * compiler check.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
		WebAPIRequest req = new WebAPIRequest();
		req.setApiName("SYNO.DownloadStation2.Captcha").setApiMethod(methods.get(method)).setApiVersion(version);
		req.putParams(params);

		JsonReader reader = null;
		T data = null;
		try {
			InputStream is = req.doRequest("SYNO.DownloadStation2.Task");
			// The captcha download answers with the image itself, not JSON
			if(methods.get(method).equalsIgnoreCase("download")){
				// decodeStream returns null when the bytes are not an image, so callers can
				// receive null here.
				data = (T) BitmapFactory.decodeStream(is);
				// The stream is closed directly because this branch returns before any JsonReader
				// exists, so the finally block has nothing to close.
				is.close();
				return data;
			}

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
	}
}

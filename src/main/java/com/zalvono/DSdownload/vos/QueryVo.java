package com.zalvono.DSdownload.vos;

import com.zalvono.DSdownload.net.WebAPI;

import java.util.HashMap;

/**
 * SYNO.API.Info query: api name to {path, minVersion, maxVersion}. WebAPI.API has no no-arg
 * constructor, so Gson allocates each entry without one and fills its fields by name.
 */
public class QueryVo extends BasicVo {
    private HashMap<String, WebAPI.API> data;

    public HashMap<String, WebAPI.API> getData() {
        return data;
    }
}

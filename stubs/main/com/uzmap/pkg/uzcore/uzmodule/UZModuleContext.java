/* Stand-in for the engine SDK; the engine is the host program that loads this module and no registry serves it. */
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** One script call: its JSON arguments and the callback that its results go to. */
public class UZModuleContext {
    private final JSONObject args;
    private final Consumer<JSONObject> callback;

    public UZModuleContext(JSONObject args, Consumer<JSONObject> callback) {
        this.args = args;
        this.callback = callback;
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public boolean optBoolean(String name) {
        return args.optBoolean(name);
    }

    public JSONArray optJSONArray(String name) {
        return args.optJSONArray(name);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    /** Calls the script back with the result. */
    public void success(JSONObject result, boolean delete) {
        callback.accept(result);
    }
}

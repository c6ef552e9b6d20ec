// Stand-in for the Baidu map online service: the places file named by the system property baidu.places,
// a JSON list of {name,address,province,city,latitude,longitude}; unset, no places are known.
package com.baidu.mapapi.search.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;

public class Places {
	public static JSONArray load() {
		String path = System.getProperty("baidu.places");
		if (path == null || path.isEmpty())
			return new JSONArray();
		try {
			return new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		} catch (IOException | JSONException e) {
			throw new RuntimeException("baidu.places: " + path, e);
		}
	}
}

/*
 * Holds one app's details as public strings and builds a flat JSON object from them by hand, with
 * each value quoted and escaped by json-simple so quotes inside a field cannot break the text.
 * toString returns the same JSON.
 */
package cn.quavilix.apps.domain;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public class AppJson implements JSONAware {
	// identifier
	public String id = "-1";
	/**
	 * Fields keep these defaults until assigned and are written out unchanged, so an unset name
	 * appears as "-1" and an unset package as an empty string.
	 */
	public String appName = "-1";
	public String pkgName = "";
	public String icon = "-1";
	public String size = "-1";
	public String version = "-1";
	public String date = "-1";
	public String location = "";
	public String apk = "";
	public String description = "";
	public String onSD = "0";
	public String mOrN = "0";
	public String type = "";

	@Override
	public String toJSONString() {
		StringBuffer sb = new StringBuffer("");
		sb.append("{");
		// Keys are shortened and differ from the field names: appName is written as aN and type as
		// tp, so readers must use the short keys.
		sb.append("\"id\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(id) + "\"");
		sb.append(",");
		sb.append("\"aN\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(appName) + "\"");
		sb.append(",");
		sb.append("\"pN\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(pkgName) + "\"");
		sb.append(",");
		sb.append("\"ic\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(icon) + "\"");
		sb.append(",");
		sb.append("\"sz\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(size) + "\"");
		sb.append(",");
		sb.append("\"vs\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(version) + "\"");
		sb.append(",");
		sb.append("\"dt\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(date) + "\"");
		sb.append(",");
		sb.append("\"lt\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(location) + "\"");
		sb.append(",");
		sb.append("\"apk\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(apk) + "\"");
		sb.append(",");
		sb.append("\"des\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(description) + "\"");
		sb.append(",");
		sb.append("\"onSD\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(onSD) + "\"");
		sb.append(",");
		sb.append("\"mOrN\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(mOrN) + "\"");
		sb.append(",");
		sb.append("\"tp\"");
		sb.append(":");
		// The last pair has no trailing comma, which keeps the object valid. Every value,
		// including onSD and mOrN, is written as a string, e.g. "onSD":"0".
		sb.append("\"" + JSONObject.escape(type) + "\"");
		sb.append("");
		sb.append("}");
		return sb.toString().trim();
	}

	@Override
	public String toString() {
		return this.toJSONString();
	}
}

/*
 * Wraps a list of AppJson in an object whose only key, "mata", holds the array; JSONValue
 * serializes each element through its own toJSONString.
 */
package cn.quavilix.apps.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

public class AppListJson implements JSONAware {
	/**
	 * Not included in the JSON output.
	 */
	public String type = "-1";
	public List<AppJson> apps = new ArrayList<AppJson>();

	@SuppressWarnings("unchecked")
	@Override
	public String toJSONString() {
		StringBuffer sb = new StringBuffer("");
		sb.append("{");
		sb.append("\"mata\"");
		sb.append(":");
		sb.append(JSONValue.toJSONString(apps));
		sb.append("");
		sb.append("}");
		return sb.toString().trim();
	}

	@Override
	public String toString() {
		return this.toJSONString();
	}
}

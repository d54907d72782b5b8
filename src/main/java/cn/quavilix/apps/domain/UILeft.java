/*
 * Holds one left-menu entry and writes it out by hand as JSON, so a json-simple array containing
 * it embeds this text directly through JSONAware.
 */
package cn.quavilix.apps.domain;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * One entry of the left-hand menu, written as a flat JSON object of quoted strings.
 */
public class UILeft implements JSONAware {
	/**
	 * Every field, id and num included, is written as a JSON string; the defaults give
	 * {"id":"-1","title":"","num":"","url":""}, which is why an entry with no count shows num "".
	 */
	public String id = "-1";
	public String title = "";
	public String num = "";
	public String url = "";

	@Override
	public String toJSONString() {
		StringBuffer sb = new StringBuffer("");
		sb.append("{");
		sb.append("\"id\"");
		sb.append(":");
		// escape turns quotes, backslashes and control characters into JSON escapes, so a title
		// a"b is written as "a\"b".
		sb.append("\"" + JSONObject.escape(id) + "\"");
		sb.append(",");
		sb.append("\"title\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(title) + "\"");
		sb.append(",");
		sb.append("\"num\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(num) + "\"");
		sb.append(",");
		sb.append("\"url\"");
		sb.append(":");
		sb.append("\"" + JSONObject.escape(url) + "\"");
		sb.append("}");
		return sb.toString().trim();
	}

	@Override
	public String toString() {
		return this.toJSONString();
	}
}

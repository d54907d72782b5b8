/*
 * Mutable holder pairing an int percent with a task id string.
 */
package cn.quavilix.apps.domain;

public class Params {

	public int percent;
	public String taskid;
}

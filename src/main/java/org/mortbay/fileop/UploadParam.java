/*
 * Progress of one upload, written by the upload's listener and read through the servlet context by
 * task id.
 */
package org.mortbay.fileop;

/**
 * 一次上传的进度，ProcessServlet按taskid读取
 */
public class UploadParam {
	// 已收到的字节数
	public long sCompletedSize = 0;
	// 总字节数
	public String fileSize = "0";
	// 状态：0正常，-1出错
	public int sError = 0;
	// 上传速度
	public String speed = "";
	// 由checkParameter填写
	public String taskid;
	/**
	 * The folder every file part of the task is written into.
	 */
	public String savePath;
}

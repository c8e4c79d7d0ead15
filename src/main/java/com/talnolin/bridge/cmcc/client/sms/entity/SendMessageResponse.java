/*
 * Holds the code and msg read from a send reply as plain mutable fields; code stays 0 until it is
 * set.
 */
package com.talnolin.bridge.cmcc.client.sms.entity;

/**
 * 发送短消息的结果: the reply's return/resultSet/code and msg.
 */
public class SendMessageResponse {

	/** 结果码 */
	private int code;

	/** 结果信息 */
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}

/*
 * Holds fixed identity values and configuration key names for the short message client; the host
 * address is resolved only once, when the class initializes.
 */
package com.talnolin.bridge.cmcc.client.sms;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Constants {
	private static String getHostIp() {
		String ip = "0.0.0.0";
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			if (localhost != null) {
				ip = localhost.getHostAddress();
			}
		} catch (UnknownHostException e) {

		}
		return ip;
	}

	public static final String TEAMNAME = "ThirdParty";
	public static final String HOSTIP = getHostIp();
	public static final String ACCOUNTNAME = "TDOA";

	// 默认服务超时时间 2分钟
	public static final long DEFAULT_SERVER_TIMEOUT = 2 * 60 * 1000;

	/** 服务超时时间配置key(单位：毫秒) */
	public static final String SERVER_TIMEOUT = "Server-TimeOut";

	/** 服务结束点配置key */
	public static final String SERVER_ENDPOINT = "Server-Endpoint";

	/** 系统配置 */
	public static final String SYSTEM_CONFIG = "com.talnolin.bridge.cmcc.client.sms.config";
}

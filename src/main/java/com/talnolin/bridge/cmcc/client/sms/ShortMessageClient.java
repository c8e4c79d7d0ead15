/*
 * Sends one short message through a SOAP call and returns the code and message found in the reply.
 * send first replaces null inputs. It then sets up an Axis2 ServiceClient with the configured
 * endpoint plus /send and a configured timeout. Next it builds a request/paramSet element tree
 * from the caller's values and the fixed values in Constants. Last, it reads the return/resultSet
 * children of the reply into a SendMessageResponse. The bundle and the endpoint are read once, at
 * class initialization, and each call builds its own client.
 */
package com.talnolin.bridge.cmcc.client.sms;

import com.talnolin.bridge.cmcc.client.sms.entity.SendMessageResponse;

import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShortMessageClient {

	private static Log log = LogFactory.getLog(ShortMessageClient.class);
	/**
	 * Loaded during class initialization; if the bundle or the endpoint key is missing, getBundle
	 * or getString throws and the class fails to initialize.
	 */
	private static ResourceBundle config = ResourceBundle.getBundle(Constants.SYSTEM_CONFIG);

	// 配置
	private static String endpointAddress = config
			.getString(Constants.SERVER_ENDPOINT);

	/**
	 * 发送短消息
	 * 
	 * @param ecId
	 * @param appId
	 *            应用ID
	 * @param toPhones
	 *            接受者电话号码
	 * @param content
	 *            短消息内容
	 * @param time
	 *            发送时间
	 * @param locale
	 *            区域对象
	 * @return
	 * @throws AxisFault
	 */
	public static SendMessageResponse send(String ecId, String appId,
			String[] toPhones, String content, long time, Locale locale)
			throws AxisFault {
		// A null recipient list becomes an empty array so the loop below can run; the request then
		// carries an empty toPhones element.
		if (toPhones == null) {
			toPhones = new String[0];
			if (log.isWarnEnabled()) {
				log.warn("toPhones==null, set toPhones=new String[0]");
			}
		}
		// The locale feeds the language, country and variant elements; a null locale falls back to
		// the JVM default.
		if (locale == null) {
			locale = Locale.getDefault();
			if (log.isWarnEnabled()) {
				log.warn("locale==null, set locale=" + locale);
			}
		}

		SendMessageResponse response = new SendMessageResponse();

		// A fresh client is made for each call and released in the finally block below, so sends
		// share no connection state.
		ServiceClient sc = new ServiceClient();
		Options options = new Options();
		options.setAction("send");
		options.setTransportInProtocol("http");
		options
				.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
		options.setProperty("enableMTOM", Boolean.TRUE
				.toString());
		// The suffix /send is appended to the configured endpoint as is, so an endpoint that
		// already ends in a slash yields a double slash.
		options.setTo(new EndpointReference(endpointAddress + "/send"));
		long timeOutInMilliSeconds;
		try {
			// The timeout is read from the bundle again on each call. Only a non-numeric value
			// falls back to the default; for example "2m" gives 120000 ms.
			String timeOutInMilliSecondsStr = config
					.getString(Constants.SERVER_TIMEOUT);
			timeOutInMilliSeconds = Long.parseLong(timeOutInMilliSecondsStr);
		} catch (NumberFormatException ex) {
			timeOutInMilliSeconds = Constants.DEFAULT_SERVER_TIMEOUT;
			if (log.isWarnEnabled()) {
				log.warn("CONFIG " + Constants.SERVER_TIMEOUT
						+ " not a number");
			}
		}
		// 设置超时时间
		options.setTimeOutInMilliSeconds(timeOutInMilliSeconds);
		sc.setOptions(options);

		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		OMNamespace omNamespace = omFactory.createOMNamespace(
				"http://service.sms.cmcc.bridge.talnolin.com", "sms");
		OMElement omRequest = omFactory.createOMElement("request", omNamespace);
		{
			OMElement omParamSet = omFactory.createOMElement("paramSet",
					omNamespace);
			omRequest.addChild(omParamSet);
			{
				OMElement omEcId = omFactory.createOMElement("ecId",
						omNamespace);
				// A null string field is sent as the literal placeholder WS@null rather than left
				// out, so every element is always present.
				if (ecId == null) {
					ecId = "WS@null";
				}
				omEcId.setText(ecId);
				omParamSet.addChild(omEcId);

				OMElement omAppId = omFactory.createOMElement("appId",
						omNamespace);
				if (appId == null) {
					appId = "WS@null";
				}
				omAppId.setText(appId);
				omParamSet.addChild(omAppId);

				OMElement omTeamName = omFactory.createOMElement("teamName",
						omNamespace);
				// The same placeholder rule also covers the fixed values from Constants.
				String teamName = Constants.TEAMNAME;
				if (teamName == null) {
					teamName = "WS@null";
				}
				omTeamName.setText(teamName);
				omParamSet.addChild(omTeamName);

				OMElement omHostIp = omFactory.createOMElement("hostIp",
						omNamespace);
				String hostIp = Constants.HOSTIP;
				if (hostIp == null) {
					hostIp = "WS@null";
				}
				omHostIp.setText(hostIp);
				omParamSet.addChild(omHostIp);

				OMElement omAccountName = omFactory.createOMElement(
						"accountName", omNamespace);
				String accountName = Constants.ACCOUNTNAME;
				if (accountName == null) {
					accountName = "WS@null";
				}
				omAccountName.setText(accountName);
				omParamSet.addChild(omAccountName);

				// 开始循环加入toPhone
				OMElement omToPhones = omFactory.createOMElement(
						"toPhones", omNamespace);
				// Null entries are skipped, so {"a", null, "b"} yields two toPhone children.
				for (String toPhone : toPhones) {
					if (toPhone == null) {
						continue;
					}
					OMElement omToPhone = omFactory.createOMElement(
							"toPhone", omNamespace);
					omToPhone.setText(toPhone);
					omToPhones.addChild(omToPhone);
				}
				omParamSet.addChild(omToPhones);
				// 结束循环加入toPhone

				OMElement omContent = omFactory.createOMElement("content",
						omNamespace);
				if (content == null) {
					content = "WS@null";
				}
				omContent.setText(content);
				omParamSet.addChild(omContent);

				OMElement omTime = omFactory.createOMElement("time", omNamespace);
				// The long is sent as its decimal text, with no conversion of unit or format.
				omTime.setText(String.valueOf(time));
				omParamSet.addChild(omTime);

				OMElement omLocale = omFactory.createOMElement("locale",
						omNamespace);
				omParamSet.addChild(omLocale);
				{
					OMElement omLanguage = omFactory.createOMElement(
							"language", omNamespace);
					// Empty parts of the locale, such as the country of a locale with only a
					// language, are sent as empty elements.
					omLanguage.setText(locale.getLanguage());
					omLocale.addChild(omLanguage);

					OMElement omCountry = omFactory.createOMElement("country",
							omNamespace);
					omCountry.setText(locale.getCountry());
					omLocale.addChild(omCountry);

					OMElement omVariant = omFactory.createOMElement("variant",
							omNamespace);
					omVariant.setText(locale.getVariant());
					omLocale.addChild(omVariant);
				}
			}
		}
		try {
			// Blocks until the reply arrives or the timeout elapses; transport errors surface as
			// AxisFault.
			OMElement omResponse = sc.sendReceive(omRequest);
			// Descends from return to resultSet to code and msg, matching local names without
			// regard to case. Elements with other names are ignored, and a missing code or msg
			// leaves that field of the response as it was.
			Iterator<OMElement> omReturnItera = omResponse.getChildElements();
			while (omReturnItera.hasNext()) {
				OMElement omReturn = omReturnItera.next();
				String omReturnName = omReturn.getLocalName();
				if ("return".equalsIgnoreCase(omReturnName)) {
					Iterator<OMElement> omResultSetItera = omReturn
							.getChildElements();
					while (omResultSetItera.hasNext()) {
						OMElement omResultSet = omResultSetItera.next();
						String omResultSetName = omResultSet.getLocalName();
						if ("resultSet".equalsIgnoreCase(omResultSetName)) {
							Iterator<OMElement> omResultSetItemItera = omResultSet
									.getChildElements();
							while (omResultSetItemItera.hasNext()) {
								OMElement omResultSetItem = omResultSetItemItera
										.next();
								String omResultSetItemName = omResultSetItem
										.getLocalName();
								if ("code".equalsIgnoreCase(omResultSetItemName)) {
									String codeText = omResultSetItem.getText();
									// Code text that is not a number makes parseInt throw
									// NumberFormatException out of send, after the finally block
									// has run.
									response.setCode(Integer.parseInt(codeText));
								} else if ("msg"
										.equalsIgnoreCase(omResultSetItemName)) {
									String msgText = omResultSetItem.getText();
									response.setMsg(msgText);
								}
							}
						}
					}
				}
			}
		} finally {
			// Releases the HTTP connection before the client itself is cleaned up, also when the call
			// or the reading of the reply throws.
			sc.cleanupTransport();
			sc.cleanup();
		}
		// Returned even when the reply held no matching elements.
		return response;
	}
}

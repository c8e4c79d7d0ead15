/*
 * Runs ShortMessageClient.send against a local HttpServer on the configured endpoint's port. The
 * server's handler records the last request path and body in static fields and answers with
 * whatever status and reply the test set beforehand, so every test sets them before sending. The
 * tests check the SOAP parameters written, what replaces missing values, and how fault and
 * malformed replies surface.
 */
package com.talnolin.bridge.cmcc.client.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.talnolin.bridge.cmcc.client.sms.entity.SendMessageResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.axis2.AxisFault;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends through ShortMessageClient to a server on the port that the test config names; the server
 * keeps the request and answers with the reply that the test sets.
 */
public class ShortMessageClientTest {

	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	private static HttpServer server;
	/**
	 * These fields are written on the server's handler thread and read by the test thread, hence
	 * volatile; each holds only the latest exchange.
	 */
	private static volatile String path;
	private static volatile String request;
	private static volatile int status;
	private static volatile String reply;

	@BeforeClass
	public static void startServer() throws Exception {
		// Only the port of the configured endpoint is used; the listener binds localhost on that
		// port.
		int port = URI.create(ResourceBundle.getBundle(Constants.SYSTEM_CONFIG).getString(Constants.SERVER_ENDPOINT)).getPort();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			path = exchange.getRequestURI().getPath();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) >= 0;) {
				body.write(b);
			}
			request = body.toString("UTF-8");
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			// Passing the exact byte count sends a fixed Content-Length rather than a chunked
			// body.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Builds a 200 reply whose return/resultSet carries code and msg as given, unescaped, which
	 * lets a test send a non-numeric code.
	 */
	private static void replyResult(String code, String msg) {
		status = 200;
		reply = String.format(ENVELOPE, "<ns:sendResponse xmlns:ns=\"http://service.sms.cmcc.bridge.talnolin.com\"><ns:return><ns:resultSet><ns:code>" + code
				+ "</ns:code><ns:msg>" + msg + "</ns:msg></ns:resultSet></ns:return></ns:sendResponse>");
	}

	/**
	 * Matches raw text, so it relies on the client writing the sms prefix with no whitespace
	 * inside the element; for example, assertItem("time", "1234") looks for
	 * <sms:time>1234</sms:time>.
	 */
	private static void assertItem(String name, String value) {
		assertTrue(name + " in " + request, request.contains("<sms:" + name + ">" + value + "</sms:" + name + ">"));
	}

	@Test
	public void sendPostsParamSetAndReturnsResult() throws Exception {
		replyResult("0", "sent to 2");
		SendMessageResponse response = ShortMessageClient.send("ec1", "app1", new String[] { "13800000000", "13900000000" }, "你好", 1234L,
				Locale.CHINA);
		assertEquals("/sms/send", path);
		assertItem("ecId", "ec1");
		assertItem("appId", "app1");
		assertItem("teamName", Constants.TEAMNAME);
		assertItem("hostIp", Constants.HOSTIP);
		assertItem("accountName", Constants.ACCOUNTNAME);
		assertItem("toPhones", "<sms:toPhone>13800000000</sms:toPhone><sms:toPhone>13900000000</sms:toPhone>");
		assertItem("content", "你好");
		assertItem("time", "1234");
		assertItem("language", "zh");
		assertItem("country", "CN");
		assertEquals(0, response.getCode());
		assertEquals("sent to 2", response.getMsg());
	}

	@Test
	public void sendReplacesMissingValues() throws Exception {
		replyResult("1", "no phone");
		Locale defaultLocale = Locale.getDefault();
		// The client falls back to the default locale when given null, so the default is set to
		// GERMANY and restored in finally to leave other tests unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			ShortMessageClient.send(null, null, new String[] { null, "13800000000" }, null, 0L, null);
		} finally {
			Locale.setDefault(defaultLocale);
		}
		// Null ecId, appId and content are sent as the literal text WS@null, while a null phone
		// entry is dropped from toPhones.
		assertItem("ecId", "WS@null");
		assertItem("appId", "WS@null");
		assertItem("content", "WS@null");
		assertItem("toPhones", "<sms:toPhone>13800000000</sms:toPhone>");
		assertItem("language", "de");
		assertItem("country", "DE");

		// This second call overwrites request, so the checks below concern a null phone array:
		// toPhones is still written but holds no toPhone.
		SendMessageResponse response = ShortMessageClient.send("ec1", "app1", null, "hi", 0L, Locale.CHINA);
		assertFalse(request, request.contains("<sms:toPhone>"));
		assertTrue(request, request.contains("toPhones"));
		assertEquals(1, response.getCode());
		assertEquals("no phone", response.getMsg());
	}

	@Test
	public void faultReplySurfacesAsAxisFault() throws Exception {
		// A 500 status with a SOAP Fault must make send throw an AxisFault whose message is the
		// faultstring.
		status = 500;
		reply = String.format(ENVELOPE, "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>service down</faultstring></soapenv:Fault>");
		try {
			ShortMessageClient.send("ec1", "app1", new String[] { "13800000000" }, "hi", 0L, Locale.CHINA);
			fail("no AxisFault");
		} catch (AxisFault expected) {
			assertEquals("service down", expected.getMessage());
		}
	}

	@Test(expected = NumberFormatException.class)
	public void nonNumericCodeThrowsNumberFormatException() throws Exception {
		// The code x cannot be parsed as an int, so send throws NumberFormatException instead of
		// returning a response.
		replyResult("x", "bad");
		ShortMessageClient.send("ec1", "app1", new String[] { "13800000000" }, "hi", 0L, Locale.CHINA);
	}
}

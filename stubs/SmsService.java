/*
 * Stand-in for the remote SMS service, which can't be had here: it takes the client's SOAP send
 * request, "delivers" the message by printing one line per phone, and answers with a resultSet.
 * JDK classes only; from the project root: java stubs/SmsService.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SmsService {

	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/sms/send", SmsService::handle);
		server.start();
		System.out.println("SMS stand-in listening on http://localhost:" + port + "/sms");
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		int status = 200;
		String body;
		try {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String xml = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (type != null && type.startsWith("multipart/related")) {
				xml = rootPart(xml, parameter(type, "boundary"), parameter(type, "start"));
			}
			body = send(xml);
		} catch (Exception e) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] bytes = String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Reads the paramSet, prints a line per phone and returns the sendResponse element. */
	private static String send(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		String ecId = item(request, "ecId");
		String appId = item(request, "appId");
		String content = item(request, "content");
		String locale = item(request, "language") + "_" + item(request, "country");
		Instant time = Instant.ofEpochMilli(Long.parseLong(item(request, "time")));
		List<String> phones = new ArrayList<>();
		NodeList toPhones = request.getElementsByTagNameNS("*", "toPhone");
		for (int i = 0; i < toPhones.getLength(); i++) {
			phones.add(toPhones.item(i).getTextContent().trim());
		}
		int code;
		String msg;
		if (phones.isEmpty()) {
			code = 1;
			msg = "no phone to send to";
		} else if (content.isEmpty() || "WS@null".equals(content)) {
			code = 2;
			msg = "content is missing";
		} else {
			for (String phone : phones) {
				System.out.println(time + " ecId=" + ecId + " appId=" + appId + " to " + phone + " [" + locale + "]: "
						+ content);
			}
			code = 0;
			msg = "sent to " + phones.size() + " phone(s)";
		}
		return "<ns:sendResponse xmlns:ns=\"http://service.sms.cmcc.bridge.talnolin.com\"><ns:return><ns:resultSet><ns:code>" + code
				+ "</ns:code><ns:msg>" + msg + "</ns:msg></ns:resultSet></ns:return></ns:sendResponse>";
	}

	/** The text of the first element of that local name, or "" when there is none. */
	private static String item(Document request, String name) {
		NodeList found = request.getElementsByTagNameNS("*", name);
		return found.getLength() == 0 ? "" : found.item(0).getTextContent();
	}

	/** The root part of a multipart/related body: the one named by start, else the first. */
	private static String rootPart(String body, String boundary, String start) {
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd >= 0 && (start == null || part.substring(0, headersEnd).contains(start))) {
				return part.substring(headersEnd + 4).trim();
			}
		}
		throw new IllegalArgumentException("no root part in the multipart body");
	}

	private static String parameter(String type, String name) {
		Matcher matcher = Pattern.compile("[;\\s]" + name + "=\"?([^\";]+)").matcher(type);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

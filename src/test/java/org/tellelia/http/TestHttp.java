package org.tellelia.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

/**
 * Test helper: a server on 127.0.0.1 with a free port, and a plain HTTP client.
 */
class TestHttp {

	static ChaosHttpServer server(String name, String webHomePath, String welcomeHtml, boolean addUnit) throws Exception {
		// Port 0 lets tests run side by side without port clashes.
		return new ChaosHttpServer(name, "127.0.0.1", 0, 100, webHomePath, welcomeHtml, 2, 4, 10, 100, new HashMap<>(), 1, 100, addUnit, 3000, 64);
	}

	static ChaosHttpHandler handler(ChaosHttpServer server, String name, String userPassword, String method, String context, String uploadPath, Object jobObj, String processCid, Object retMsg) throws Exception {
		// Without credentials, both slots stay null.
		String[] credentials = userPassword == null ? new String[2] : userPassword.split(":");
		ChaosHttpHandler handler = new ChaosHttpHandler(name, server, credentials[0], credentials[1], method, context, uploadPath, 1, true, false, true, "utf-8", jobObj, processCid, new ArrayList<>(), 200, retMsg, false, false, false, false);
		// Each handler is registered on its context straight away, before the server starts.
		server.createContext(context, handler);
		return handler;
	}

	static String url(ChaosHttpServer server, String path) {
		return "http://127.0.0.1:" + server.server.getAddress().getPort() + path;
	}

	/**
	 * @return { response code, response body, connection }
	 */
	static Object[] request(String method, String url, String userPassword, String contentType, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		if(userPassword != null) {
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes("UTF-8")));
		}
		if(body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try(OutputStream os = con.getOutputStream()) {
				os.write(body);
			}
		}
		int code = con.getResponseCode();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is read from the error stream for codes 400 and above. That stream can be null,
		// which the loop below checks for.
		try(InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream()) {
			byte[] buff = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for(int read; is != null && (read = is.read(buff)) > 0;) {
				out.write(buff, 0, read);
			}
		}
		// The connection is returned so that tests can read response headers such as X-Chaos.
		return new Object[] { code, out.toString("UTF-8"), con };
	}

	static Object[] get(String url) throws Exception {
		return request("GET", url, null, null, null);
	}
}

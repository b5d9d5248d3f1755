/*
 * Tests the request handler on one shared server that is started once with five contexts: basic
 * auth, a GET and a POST job, a file upload and a fixed reply with an extra header. Each test
 * sends real HTTP requests through TestHttp and checks the status code, the body and, for uploads,
 * the files written to the temporary folder. The Job class stands in for the processing code. It
 * turns the "reply" parameter into different reply types so that one context can cover every
 * success and error branch.
 */
package org.tellelia.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChaosHttpHandlerTest {

	/**
	 * Shared by all tests. It is started in start() and stopped in stop(), so the tests rely on
	 * its contexts and never restart it.
	 */
	static ChaosHttpServer server;

	/**
	 * Static so that Job and the upload context, both set up before any test runs, can use the
	 * same folder.
	 */
	@TempDir
	static File dir;

	/**
	 * The embedding job: replies what the parameter "reply" asks for.
	 */
	public static class Job {
		/**
		 * The handler calls this with its request map and reads RES_CODE and RES_MSG back. Each
		 * RES_MSG type tests a different branch of the handler's reply writing.
		 */
		public void jobProcess(Map<String, Object> map) throws Exception {
			@SuppressWarnings("unchecked")
			Object reply = ((Map<String, Object>) map.get("PARAMETER")).get("reply");
			// The default reply is the parameter map followed by the method and path. For example,
			// a POST of c=3 to /post gives "{c=3} POST /post".
			Object msg = map.get("PARAMETER") + " " + map.get("METHOD") + " " + map.get("PATH");
			if("bytes".equals(reply)) {
				msg = "bytes".getBytes("UTF-8");
			} else if("file".equals(reply)) {
				// The file is rewritten on every call, and the handler is expected to send its
				// content, "from file".
				msg = new File(dir, "reply.txt");
				Files.write(((File) msg).toPath(), "from file".getBytes("UTF-8"));
			} else if("throw".equals(reply)) {
				// The test expects this to become a 500 page that contains "Job processing error".
				throw new IllegalStateException("job failed");
			} else if("int".equals(reply)) {
				// An Integer is not a reply type the handler accepts. The test expects a 500 page
				// that names java.lang.Integer.
				msg = 42;
			} else if("empty".equals(reply)) {
				// An empty reply is expected to give 503 rather than the 201 set below.
				msg = "";
			}
			// 201 is set for every reply type, so a 201 seen by a test shows the job's code was
			// used instead of the handler's 200.
			map.put("RES_CODE", 201);
			map.put("RES_MSG", msg);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		server = TestHttp.server("hs", null, null, false);
		// Only this context has credentials. Its fixed reply is "secret".
		TestHttp.handler(server, "auth", "admin:9292", "GET", "/auth", null, null, null, "secret");
		// Both job contexts use the same Job object and differ only in method and path.
		TestHttp.handler(server, "job", null, "GET", "/job", null, new Job(), "job", null);
		TestHttp.handler(server, "post", null, "POST", "/post", null, new Job(), "job", null);
		// Uploads go under dir. The test finds the stored file at dir/up/a.txt.
		TestHttp.handler(server, "up", null, "POST", "/up", dir.getPath(), null, null, "uploaded");
		Map<String, String> header = new HashMap<>();
		header.put("HEADER_KEY", "X-Chaos");
		header.put("HEADER_VALUE", "yes");
		// The header entry has to be added to resHeader before the server starts, because start()
		// is the last setup step.
		TestHttp.handler(server, "fixed", null, "GET", "/fixed", null, null, null, "fixed reply").resHeader.add(header);
		assertTrue(server.start());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static Object[] get(String path) throws Exception {
		return TestHttp.get(TestHttp.url(server, path));
	}

	@Test
	void basicAuthAndOneHandlerPerContext() throws Exception {
		// A wrong password must give 401. The password-echo checks below make sure no error page
		// repeats the configured or the submitted password.
		Object[] denied = TestHttp.request("GET", TestHttp.url(server, "/auth"), "admin:wrong", null, null);
		assertEquals(401, denied[0]);
		assertTrue(((String) denied[1]).contains("401 Request Unauthorized"));
		assertEquals("secret", TestHttp.request("GET", TestHttp.url(server, "/auth"), "admin:9292", null, null)[1]);
		assertFalse(((String) get("/auth")[1]).contains("9292"));
		assertFalse(((String) TestHttp.request("GET", TestHttp.url(server, "/auth"), "admin:wrongpw", null, null)[1]).contains("wrongpw"));
		// A second handler on a context that is already registered must fail.
		assertThrows(Exception.class, () -> TestHttp.handler(server, "again", null, "GET", "/auth", null, null, null, "x"));
	}

	@Test
	void fixedReplyWithHeaderAndOtherMethodIs405() throws Exception {
		Object[] reply = get("/fixed");
		assertEquals(200, reply[0]);
		assertEquals("fixed reply", reply[1]);
		assertEquals("yes", ((HttpURLConnection) reply[2]).getHeaderField("X-Chaos"));
		// /fixed accepts only GET, so this POST must give 405. The page must name the method and
		// leave no "$MSG" placeholder unreplaced.
		Object[] wrong = TestHttp.request("POST", TestHttp.url(server, "/fixed"), null, "application/x-www-form-urlencoded", "a=1".getBytes("UTF-8"));
		assertEquals(405, wrong[0]);
		assertTrue(((String) wrong[1]).contains("Request method : POST"));
		assertFalse(((String) wrong[1]).contains("$MSG"), (String) wrong[1]);
	}

	@Test
	void processGetsQueryOrFormParametersAndReplies() throws Exception {
		// The repeated key "a" is expected to collect as [1, 2], and %20 to decode to a space.
		Object[] reply = get("/job?a=1&a=2&b=x%20y");
		assertEquals(201, reply[0]);
		assertTrue(((String) reply[1]).contains("a=[1, 2]") && ((String) reply[1]).contains("b=x y"), (String) reply[1]);
		assertTrue(((String) reply[1]).endsWith(" GET /job"), (String) reply[1]);
		// A form-encoded body must be parsed into PARAMETER in the same way as a query string.
		Object[] posted = TestHttp.request("POST", TestHttp.url(server, "/post"), null, "application/x-www-form-urlencoded", "c=3".getBytes("UTF-8"));
		assertEquals("{c=3} POST /post", posted[1]);
		assertEquals("bytes", get("/job?reply=bytes")[1]);
		assertEquals("from file", get("/job?reply=file")[1]);
	}

	@Test
	void processFailuresAreErrorPages() throws Exception {
		Object[] thrown = get("/job?reply=throw");
		assertEquals(500, thrown[0]);
		assertTrue(((String) thrown[1]).contains("Job processing error"));
		Object[] wrongType = get("/job?reply=int");
		assertEquals(500, wrongType[0]);
		assertTrue(((String) wrongType[1]).contains("Wrong response type") && ((String) wrongType[1]).contains("java.lang.Integer"));
		assertEquals(503, get("/job?reply=empty")[0]);
	}

	@Test
	void uploadStoresUnderContextAndRefusesToOverwrite() throws Exception {
		String boundary = "----chaos";
		// A minimal multipart body with CRLF line ends. The closing boundary carries a trailing
		// "--".
		byte[] body = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nuploaded content\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		String type = "multipart/form-data; boundary=" + boundary;
		Object[] first = TestHttp.request("POST", TestHttp.url(server, "/up"), null, type, body);
		assertEquals(200, first[0]);
		assertArrayEquals("uploaded content".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "up/a.txt").toPath()));
		// Sending the same file again is expected to give 501, because a.txt already exists.
		assertEquals(501, TestHttp.request("POST", TestHttp.url(server, "/up"), null, type, body)[0]);
		// The Content-Type has no boundary, so the body cannot be split, and the test expects 500.
		assertEquals(500, TestHttp.request("POST", TestHttp.url(server, "/up"), null, "multipart/form-data", body)[0]);
	}
}

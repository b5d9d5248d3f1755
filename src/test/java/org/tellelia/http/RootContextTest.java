/*
 * Tests the root context: extracting the home entries of a jar, serving files from a web home
 * folder, and listing the registered contexts when no web home is set.
 */
package org.tellelia.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RootContextTest {

	@TempDir
	File dir;

	@Test
	void extractsHomeEntriesOfJar() throws Exception {
		// The jar holds a "home/" folder entry and one page inside it, which is enough to check
		// that the prefix is dropped on extraction.
		File jar = new File(dir, "web.jar");
		try(JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
			jos.putNextEntry(new JarEntry("home/"));
			jos.putNextEntry(new JarEntry("home/welcome_en.html"));
			jos.write("<p>$CONTEXTS</p>".getBytes("UTF-8"));
		}
		File out = new File(dir, "out");
		// The target must end with "/". The page is expected directly under out, without the
		// "home/" prefix.
		assertTrue(TestHttp.server("ext", null, null, false).extractWebPath(jar.getPath(), out.getPath() + "/"));
		assertArrayEquals("<p>$CONTEXTS</p>".getBytes("UTF-8"), Files.readAllBytes(new File(out, "welcome_en.html").toPath()));
	}

	@Test
	void servesWelcomeAndFilesOfWebHomeOnly() throws Exception {
		File home = new File(dir, "home");
		new File(home, "css").mkdirs();
		Files.write(new File(home, "index.html").toPath(), "<h1>index</h1>".getBytes("UTF-8"));
		Files.write(new File(home, "css/site.css").toPath(), "body{}".getBytes("UTF-8"));
		// x lies outside the web home. It is used to check that "/../x" cannot reach it.
		Files.write(new File(dir, "x").toPath(), "outside".getBytes("UTF-8"));
		// A file with no extension must still be served.
		Files.write(new File(home, "LICENSE").toPath(), "no type".getBytes("UTF-8"));
		// The welcome page "index.html" answers requests for "/".
		ChaosHttpServer server = TestHttp.server("web", home.getPath(), "index.html", false);
		assertTrue(server.start());
		assertEquals("<h1>index</h1>", TestHttp.get(TestHttp.url(server, "/"))[1]);
		assertEquals("body{}", TestHttp.get(TestHttp.url(server, "/css/site.css"))[1]);
		assertEquals("no type", TestHttp.get(TestHttp.url(server, "/LICENSE"))[1]);
		// A path that climbs out of the web home must give 404, not the content of the outside
		// file.
		assertEquals(404, TestHttp.get(TestHttp.url(server, "/../x"))[0]);
		assertEquals(404, TestHttp.get(TestHttp.url(server, "/missing.html"))[0]);
		server.stop();
	}

	@Test
	void withoutWebHomeListsRegisteredContexts() throws Exception {
		// With no web home, "/" is expected to list each context as a link.
		ChaosHttpServer server = TestHttp.server("list", null, null, false);
		TestHttp.handler(server, "listed", null, "GET", "/listed", null, null, null, "ok");
		assertTrue(server.start());
		Object[] reply = TestHttp.get(TestHttp.url(server, "/"));
		assertEquals(200, reply[0]);
		assertTrue(((String) reply[1]).contains(">/listed</a>"), (String) reply[1]);
		server.stop();
	}
}

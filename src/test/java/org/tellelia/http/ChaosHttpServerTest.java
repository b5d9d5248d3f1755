package org.tellelia.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChaosHttpServerTest {

	@Test
	void mainServesTestContextBehindBasicAuth() throws Exception {
		// main is expected to serve /test behind basic auth on port 8000, so this test needs that
		// port to be free.
		ChaosHttpServer.main(new String[0]);
		Object[] denied = TestHttp.get("http://127.0.0.1:8000/test");
		assertEquals(401, denied[0]);
		Object[] allowed = TestHttp.request("GET", "http://127.0.0.1:8000/test", "admin:9292", null, null);
		assertEquals(200, allowed[0]);
		assertEquals("Hello ETL!!!", allowed[1]);
	}

	@Test
	void monitorRecordsFiguresInChosenUnits() throws Exception {
		ChaosHttpServer server = TestHttp.server("mon", null, null, true);
		// From the assertions below, the argument order is time, size, quantity, percent: CPU_TIME
		// in MS, HEAP_MAX in GB, TRANSACTION_TOTAL_COUNT in QTY and CPU_LOAD in PCT.
		server.setUnit("MS", "GB", "QTY", "PCT");
		assertTrue(server.start());
		Map<String, Object> monitor = null;
		// The monitor map is filled by a separate task, so the loop polls up to 50 times 100 ms,
		// about 5 s, before reading it.
		for(int i = 0; i < 50 && monitor == null; i++) {
			Thread.sleep(100);
			monitor = server.getMonitorMap();
		}
		String heapMax = (String) monitor.get("HEAP_MAX");
		String physical = (String) monitor.get("PHYSICAL_TOTAL");
		// Each figure is a string made of a number, a space and the unit, for example "3.5 GB".
		assertTrue(heapMax.endsWith(" GB") && Float.parseFloat(heapMax.split(" ")[0]) > 0, heapMax);
		assertTrue(physical.endsWith(" GB") && Float.parseFloat(physical.split(" ")[0]) > 0, physical);
		assertTrue(((String) monitor.get("CPU_TIME")).endsWith(" MS"));
		assertTrue(((String) monitor.get("TRANSACTION_TOTAL_COUNT")).endsWith(" QTY"));
		assertTrue(((String) monitor.get("CPU_LOAD")).endsWith(" PCT"));
		server.stop();
	}

	@Test
	void stopEndsTheServer() throws Exception {
		ChaosHttpServer server = TestHttp.server("stop", null, null, false);
		assertTrue(server.start(10));
		assertEquals(200, TestHttp.get(TestHttp.url(server, "/"))[0]);
		assertTrue(server.isAlive());
		assertTrue(server.stop());
		// Shutdown is not immediate, so the loop waits up to about 5 s for isAlive to turn false.
		for(int i = 0; i < 50 && server.isAlive(); i++) {
			Thread.sleep(100);
		}
		assertFalse(server.isAlive());
		while(server.getMonitorMap() != null);
		// Once the map is null, it must stay null 1.5 s later, which shows the monitor task has
		// ended.
		Thread.sleep(1500);
		assertNull(server.getMonitorMap());
		// Built with the full constructor and settings that differ from TestHttp.server. It must
		// still start and stop, both returning true.
		ChaosHttpServer withoutLogs = new ChaosHttpServer("nolog", "127.0.0.1", 0, 100, null, null, 1, 1, 10, 10, new HashMap<>(), 1, 0, false, 3000, 64);
		assertTrue(withoutLogs.start() && withoutLogs.stop());
	}

	@Test
	void countsPerHandlerAndLogsErrorsSent() throws Exception {
		ChaosHttpServer server = TestHttp.server("count", null, null, false);
		TestHttp.handler(server, "ok", null, "GET", "/ok", null, null, null, "fine");
		// A POST-only context with a null reply. Its single GET below counts as a failure.
		TestHttp.handler(server, "nul", null, "POST", "/nul", null, null, null, null);
		assertTrue(server.start());
		TestHttp.get(TestHttp.url(server, "/ok"));
		TestHttp.get(TestHttp.url(server, "/ok"));
		// A POST to the GET-only /ok is the single failure among its three requests.
		TestHttp.request("POST", TestHttp.url(server, "/ok"), null, "application/x-www-form-urlencoded", "a=1".getBytes("UTF-8"));
		TestHttp.get(TestHttp.url(server, "/nul"));
		Map<String, Object> global = server.getGlobalMap();
		// Counters are kept per handler name as Long values. The totals below add up all handlers:
		// 4 requests, 2 successes and 2 failures.
		assertEquals(3L, global.get("ok_NB_TOTAL"));
		assertEquals(2L, global.get("ok_NB_SUCCESS"));
		assertEquals(1L, global.get("ok_NB_FAIL"));
		assertEquals(1L, global.get("nul_NB_TOTAL"));
		assertEquals(1L, global.get("nul_NB_FAIL"));
		assertEquals(4L, server.getTotalTransaction());
		assertEquals(2L, server.getSuccessTransaction());
		assertEquals(2L, server.getFailTransaction());
		// Each call to getErrorMap is expected to return the next 405 error, in the order the
		// requests were sent: /ok first, then /nul.
		for(String path : new String[] { "/ok", "/nul" }) {
			Map<String, Object> error = server.getErrorMap();
			assertEquals(path, error.get("RAW_PATH"));
			assertEquals(405, error.get("RES_CODE"));
			assertTrue(((String) error.get("RES_MSG")).contains("405 Method Not Allowed"), (String) error.get("RES_MSG"));
		}
		server.stop();
	}
}

package org.tellelia.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ChaosHttpServerTest {

	@Test
	void mainServesTestContextBehindBasicAuth() throws Exception {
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
		server.setUnit("MS", "GB", "QTY", "PCT");
		assertTrue(server.start());
		Map<String, Object> monitor = null;
		for(int i = 0; i < 50 && monitor == null; i++) {
			Thread.sleep(100);
			monitor = server.getMonitorMap();
		}
		String heapMax = (String) monitor.get("HEAP_MAX");
		String physical = (String) monitor.get("PHYSICAL_TOTAL");
		assertTrue(heapMax.endsWith(" GB") && Float.parseFloat(heapMax.split(" ")[0]) > 0, heapMax);
		assertTrue(physical.endsWith(" GB") && Float.parseFloat(physical.split(" ")[0]) > 0, physical);
		assertTrue(((String) monitor.get("CPU_TIME")).endsWith(" MS"));
		assertTrue(((String) monitor.get("TRANSACTION_TOTAL_COUNT")).endsWith(" QTY"));
		assertTrue(((String) monitor.get("CPU_LOAD")).endsWith(" PCT"));
		server.stop();
	}
}

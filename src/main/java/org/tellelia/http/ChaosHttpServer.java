/*
 * Runs an embedded JDK HttpServer whose exchanges execute on a bounded thread pool, serves static
 * files and a welcome page from a web home at "/", and mounts ChaosHttpHandler contexts with
 * optional Basic authentication. Construction binds the socket, but nothing is accepted until
 * start(), which registers the root context, starts the server and, when msgQueueSize is positive,
 * schedules this object as a periodic monitor task. The monitor task and addError each push maps
 * into their own bounded queue and drop the oldest entry when it is full. Callers drain those
 * queues with getMonitorMap and getErrorMap. Transaction counters are static, so every instance in
 * one JVM shares them.
 */
package org.tellelia.http;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

/**
 * The instance doubles as its own monitor TimerTask, so start() schedules this object directly and
 * each tick calls run().
 */
public class ChaosHttpServer extends TimerTask {
	
	/**
	 * All transaction count is over total transaction.
	 * Set total transaction count.
	 */	
	public static long totalTransaction = 0L;
	
	/**
	 * Holds the value of totalTransaction at the previous monitor tick; run() subtracts it to get
	 * the rate for the last window and then moves it forward.
	 */
	public static long tempTransaction = 0L;
	
	/**
	 * Success count is over total success transaction.
	 * Set success transaction count.
	 */
	public static long successTransaction = 0L;
	
	/**
	 * Fail count is over total fail transaction.
	 * Set fail transaction count.
	 */
	public static long failTransaction = 0L;
	
	/**
	 * start() sets this to the moment the server started; it is reported as START_DATE and by
	 * getStartDate.
	 */
	public static long startMillis = 0L;
	
	/**
	 * start() also sets this to the start time; it is reported as LAST_TIME and by getLastDate.
	 */
	public static long lastMillis = 0L;
	
	/**
	 * Static and overwritten by every constructor call, so the last constructed server's
	 * errLogLimitChar applies to all instances.
	 */
	public static int ERROR_LOG_CHAR_LIMIT = 1000;
	
	/**
	 * File-system path of the jar or class folder this class was loaded from; URI.getPath decodes
	 * escapes, so "%20" becomes a space. extractWebPath reads web resources from it.
	 */
	public static final String JAR_PATH = URI.create(ChaosHttpServer.class.getProtectionDomain().getCodeSource().getLocation().toString()).getPath();
	
	/**
	 * Directory the root context serves files from; it is static, so the last setRootContext call
	 * decides it for all instances.
	 */
	public static String webHome = "./";
	
	/**
	 * Buffer size in kilobytes passed to HttpUtils.sendResponse; each constructor call overwrites
	 * it.
	 */
	public static int ioBuffKb = 512;
	
	String uniqueName;
	
	String bindAddress;
	
	int port;
	
	int backLog;
	
	String webHomePath;
	
	String welcomeHtml;
	
	int threadCoreSize;
	
	int threadMaxSize;
	
	int threadIdleDelay;
	
	int waitingQueueSize;
	
	int monitorProbeSec;
	
	int msgQueueSize;
	
	/**
	 * run() converts its probes into these units, and appends the unit name when addUnit is set;
	 * setUnit may replace them.
	 */
	MonitorMgmt.UNIT timeUnit = MonitorMgmt.UNIT.NS;
			
	MonitorMgmt.UNIT sizeUnit = MonitorMgmt.UNIT.MB;
	
	MonitorMgmt.UNIT quantityUnit = MonitorMgmt.UNIT.QTY;
	
	MonitorMgmt.UNIT percentUnit = MonitorMgmt.UNIT.PCT;
	
	/**
	 * Runs every exchange: it keeps threadCoreSize threads, queues up to waitingQueueSize tasks,
	 * and only grows toward threadMaxSize once the queue is full, after which ThreadPoolExecutor
	 * rejects further tasks.
	 */
	ThreadPoolExecutor executor;
	
	HttpServer server;
	
	/**
	 * Holds handlers registered through createContext; the root context is never added, and
	 * isExistContext and the transaction totals look only at this list.
	 */
	List<ChaosHttpHandler> handlerList = new ArrayList<>();
	
	Map<String, Object> globalMap;
	
	LinkedBlockingQueue<Runnable> waitingQueue;
	
	/**
	 * Both queues get at least one slot even when msgQueueSize is zero or negative, but in that
	 * case nothing is stored, because every offer loop first checks msgQueueSize > 0.
	 */
	ArrayBlockingQueue<Map<String, Object>> errorList;
	
	ArrayBlockingQueue<Map<String, Object>> monitorList;
	
	Timer monitorTimer;
	
	/**
	 * When true, each monitor value becomes a string with its unit appended, for example "12.5
	 * MB", instead of the bare number.
	 */
	boolean addUnit;
	
	/**
	 * Whether web resources were extracted from the jar into the web home.
	 */
	boolean isWebResource;

	/**
	 * @param port
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public ChaosHttpServer(String uniqueName, String bindAddress, int port, int backLog, String webHomePath, String welcomeHtml,
					 int threadCoreSize, int threadMaxSize, int threadIdleDelay, int waitingQueueSize, Map<String, Object> globalMap, 
					 int monitorProbeSec, int msgQueueSize, boolean addUnit, int errLogLimitChar, int ioBuffKb) throws UnknownHostException, IOException {
		this.uniqueName = uniqueName;
		this.bindAddress = bindAddress;
		this.port = port;
		this.backLog = backLog;
		this.webHomePath = webHomePath;
		this.welcomeHtml = welcomeHtml;
		this.threadCoreSize = threadCoreSize;
		this.threadMaxSize = threadMaxSize;
		this.threadIdleDelay = threadIdleDelay;
		this.waitingQueueSize = waitingQueueSize;
		this.monitorProbeSec = monitorProbeSec;
		this.msgQueueSize = msgQueueSize;
		this.addUnit = addUnit;
		ChaosHttpServer.ioBuffKb = ioBuffKb;
		ERROR_LOG_CHAR_LIMIT = errLogLimitChar;
		this.globalMap = globalMap;
		this.waitingQueue = new LinkedBlockingQueue<>(waitingQueueSize);
		this.errorList = new ArrayBlockingQueue<>(Math.max(1, this.msgQueueSize));
		this.monitorList = new ArrayBlockingQueue<>(Math.max(1, this.msgQueueSize));
		// Idle threads above the core size end after threadIdleDelay seconds.
		this.executor = new ThreadPoolExecutor(threadCoreSize, threadMaxSize, threadIdleDelay, TimeUnit.SECONDS, this.waitingQueue);
		if(this.bindAddress.equalsIgnoreCase("localhost")) {
			this.bindAddress = InetAddress.getLoopbackAddress().getHostAddress();
		}
		// HttpServer.create binds the socket here, so a port already in use fails the constructor
		// with an IOException rather than failing start().
		this.server = HttpServer.create(new InetSocketAddress(this.bindAddress, this.port), this.backLog);
		this.server.setExecutor(this.executor);	
	}	
	
	/*
	 * (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {		
		try {
			Map<String, Object> monitorMap = new HashMap<>();
			monitorMap.put("START_DATE", new Date(startMillis));
			monitorMap.put("LAST_TIME", new Date(lastMillis));
			// Gives the rate over the last window rounded to two decimals: 235 new transactions
			// with monitorProbeSec 30 gives 7.8333, times 100 rounds to 783, so 7.83.
			// totalTransaction is only as current as the last getTotalTransaction call.
			double tranPerSec = Math.round((((double) totalTransaction - tempTransaction) / this.monitorProbeSec) * 100d) / 100d;
	        monitorMap.put("TRANSACTION_PER_SEC", !this.addUnit ? tranPerSec : tranPerSec+" "+this.quantityUnit.toString());
			monitorMap.put("TRANSACTION_TOTAL_COUNT", !this.addUnit ? totalTransaction : totalTransaction+" "+this.quantityUnit.toString());
			monitorMap.put("TRANSACTION_SUCCESS_COUNT", !this.addUnit ? successTransaction : successTransaction+" "+this.quantityUnit.toString());
			monitorMap.put("TRANSACTION_FAIL_COUNT", !this.addUnit ? failTransaction : failTransaction+" "+this.quantityUnit.toString());
			monitorMap.put("THREAD_ACTIVE_COUNT", !this.addUnit ? executor.getActiveCount() : executor.getActiveCount()+" "+this.quantityUnit.toString());
			monitorMap.put("THREAD_QUEUE_COUNT", !this.addUnit ? executor.getQueue().size() : executor.getQueue().size()+" "+this.quantityUnit.toString());
			monitorMap.put("TOTAL_TASK_COUNT", !this.addUnit ? executor.getTaskCount() : executor.getTaskCount()+" "+this.quantityUnit.toString());
			float procHeapUsed = MonitorMgmt.getProcessHeapUsed(this.sizeUnit);
			monitorMap.put("HEAP_USED", !this.addUnit ? procHeapUsed : procHeapUsed+" "+this.sizeUnit.toString());
			float procHeapInit = MonitorMgmt.getProcessHeapInit(this.sizeUnit);
			monitorMap.put("HEAP_INIT", !this.addUnit ? procHeapInit : procHeapInit+" "+this.sizeUnit.toString());
			float procHeapCommit = MonitorMgmt.getProcessHeapCommitted(this.sizeUnit);
			monitorMap.put("HEAP_COMMITTED", !this.addUnit ? procHeapCommit : procHeapCommit+" "+this.sizeUnit.toString());
			float procHeapMax = MonitorMgmt.getProcessHeapMax(this.sizeUnit);
			monitorMap.put("HEAP_MAX", !this.addUnit ? procHeapMax : procHeapMax+" "+this.sizeUnit.toString());
			float totalMem = MonitorMgmt.getTotalPhysicalMemorySize(this.sizeUnit);
			monitorMap.put("PHYSICAL_TOTAL", !this.addUnit ? totalMem : totalMem+" "+this.sizeUnit.toString());
			float freeMem = MonitorMgmt.getFreePhysicalMemorySize(this.sizeUnit);
			monitorMap.put("PHYSICAL_FREE", !this.addUnit ? freeMem : freeMem+" "+this.sizeUnit.toString());	
			double procCpuTime = MonitorMgmt.getProcessCpuTime(this.timeUnit);
			monitorMap.put("CPU_TIME", !this.addUnit ? procCpuTime : procCpuTime+" "+this.timeUnit.toString());
			double procCpuLoad = MonitorMgmt.getProcessCpuLoad(this.percentUnit);
			monitorMap.put("CPU_LOAD", !this.addUnit ? procCpuLoad : procCpuLoad+" "+this.percentUnit.toString());
			double sysCpuLoad = MonitorMgmt.getSystemCpuLoad(this.percentUnit);
			monitorMap.put("SYSTEM_TOTAL_CPU_LOAD", !this.addUnit ? sysCpuLoad : sysCpuLoad+" "+this.percentUnit.toString());			
			
			monitorMap.put("DATE", new Date());
			// Keeps the newest snapshots: when the queue is full, the oldest entry is polled off
			// and the offer is retried until it fits.
			while(this.msgQueueSize > 0 && !this.monitorList.offer(monitorMap)) {
				this.monitorList.poll();
			}
			// The baseline advances only after a complete snapshot, so if an earlier step throws,
			// the next tick's rate spans two windows.
			tempTransaction = totalTransaction;
		} catch (Exception e) {
			// Exceptions are printed, not rethrown, because an exception escaping run() would end
			// the Timer thread and stop all later ticks.
			e.printStackTrace();
		}
	}
	
	/**
	 * @param time
	 * @param size
	 * @param qty
	 * @param per
	 */
	public void setUnit(String time, String size, String qty, String per) {
		// Each unit name is compared case-insensitively against the four arguments. The else-if
		// chain gives a unit at most one role, tried in the order time, size, quantity, percent.
		// Arguments matching no unit leave that setting unchanged.
		for(MonitorMgmt.UNIT unit : MonitorMgmt.UNIT.values()) {
			if(unit.toString().equalsIgnoreCase(time)) {
				this.timeUnit = unit;
			} else if(unit.toString().equalsIgnoreCase(size)) {
				this.sizeUnit = unit;
			} else if(unit.toString().equalsIgnoreCase(qty)) {
				this.quantityUnit = unit;
			} else if(unit.toString().equalsIgnoreCase(per)) {
				this.percentUnit = unit;
			}
		}
	}

	/**
	 * main start
	 * @throws InterruptedException 
	 */
	public boolean start() throws InterruptedException {
		return start(0L);
	}
	
	/**
	 * main start
	 */
	public boolean start(long delay) {
		// Returns false instead of throwing on any failure, including an interrupted delay or an
		// error while setting up the root context.
		try {
			//delay for server start. default : 0
			Thread.sleep(delay);
			// The root context must be set up after any createContext calls, because it is skipped
			// when a handler already claims "/".
			setRootContext();
			System.out.println("########################################################################################################################");
			System.out.println("START HTTP SERVER...  Bind address : "+this.bindAddress+":"+this.port+"  THREAD POOL CORE : "+this.threadCoreSize+"  THREAD POOL MAX : "+this.threadMaxSize+"  WAIT QUEUE : "+this.waitingQueueSize);
			System.out.println("########################################################################################################################");
			System.out.println("## Web Home: "+webHome+"   Welcome page: "+this.welcomeHtml);
			System.out.println("########################################################################################################################");
			System.out.println("##                                                                                                    Dev by Alex Moran.");
			System.out.println("########################################################################################################################");
			this.server.start();
			startMillis = System.currentTimeMillis();
			lastMillis = System.currentTimeMillis();
			//schedule monitor task
			if(this.msgQueueSize > 0) {
				// The timer is a daemon, so it does not keep the JVM alive. The first tick runs at
				// once, then every monitorProbeSec seconds, with the multiplication done in long.
				monitorTimer = new Timer(true);
				monitorTimer.schedule(this, 0, this.monitorProbeSec * 1000L);
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * main stop
	 */
	public boolean stop() {
		return stop(0);
	}
	
	/**
	 * 
	 * main stop
	 * @param seconds
	 */
	public boolean stop(int seconds) {
		try {
			// Waits up to the given seconds for open exchanges before closing the listener. The
			// executor shutdown that follows still runs queued tasks but accepts no new ones.
			this.server.stop(seconds);
			this.executor.shutdown();
			if(this.monitorTimer != null) this.monitorTimer.cancel();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @return
	 */
	public boolean isAlive() {
		// Stays true until the executor has shut down and drained, so it is also true for a server
		// that was never started.
		return !this.executor.isTerminated();
	}
	
	/**
	 * Registers the default root context, which serves files from the web home.
	 */
	public void setRootContext() throws FileNotFoundException {
		// With no configured web home, the current directory is used and the jar's "home/" entries
		// are extracted into it. isWebResource records whether extraction completed; it enables
		// the favicon and the localized welcome page.
		if(this.webHomePath == null) {
			webHome = "./";
			this.isWebResource = extractWebPath(JAR_PATH, webHome);
		} else {
			webHome = this.webHomePath;
		}
		// Skipped when a registered handler already owns "/", which leaves that handler to answer
		// the root path.
		if(!isExistContext("/")) {
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchg) {		
					int resCode = 200;
					Object resMsg = "Hello ETL!!!";
					String method =  exchg.getRequestMethod();
					String reqPath = exchg.getRequestURI().getPath();							
					String homePath = webHome;
					if(reqPath != null) {
						homePath = HttpUtils.mergePath(homePath, reqPath);
					}
					// Only GET is handled; the finally block that sends the response sits inside
					// this branch.
					if(method.equalsIgnoreCase("GET")) {
						try {
							if(ChaosHttpServer.this.isWebResource && reqPath.equalsIgnoreCase("/favicon.ico")) {
								resCode = 200;
								resMsg = getFavicon(homePath);
							} else {	
								// A path that does not start with "/" throws CODE_400_0, and the
								// catch block turns that message into status 400.
								if(!reqPath.startsWith("/")) {
									throw new Exception("CODE_400_0", new RuntimeException(exchg.getRequestURI().toString()));
								}	
								if(reqPath.equals("/")) {
									String ctx = handlerList.stream().map(h-> "<a href='http://"+bindAddress+":"+port+h.getContext()+"'>"+h.getContext()+"</a><br>").collect(Collectors.joining());
									if(ChaosHttpServer.this.welcomeHtml == null) {
										if(ChaosHttpServer.this.isWebResource) {
											// Picks the page by the JVM default language, so "en"
											// gives welcome_en.html; if that file is missing, the
											// FileNotFoundException is answered with 500.
											String path = homePath +"/welcome_"+Locale.getDefault().getLanguage()+".html";
											try(BufferedReader br =  new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
												resCode = 200;
												resMsg = br.lines().collect(Collectors.joining()).replace("$CONTEXTS", ctx);
											}
										} else {
											resCode = 200;
											resMsg = (
				"<html lang=\"en\">\r\n" + 
				" <head>\r\n" + 
				"  <meta charset=\"UTF-8\">\r\n" + 
				"  <meta name=\"Author\" content=\"Alex Moran\">\r\n" + 
				"  <meta name=\"Keywords\" content=\"Http Component\">\r\n" + 
				"  <meta name=\"Description\" content=\"Http Component\">\r\n" + 
				"  <title>Welcome</title>\r\n" + 
				" </head>\r\n" + 
				" <body>\r\n" + 
				"\t<h1>Welcome ETL!!!</h1>\r\n" + 
				"<pre>\r\n" + 
				" This is Http server job welcome page.\r\n" + 
				"Now you see this page is not set root welcom Html page on server. \r\n" + 
				"\r\n" + 
				"* Registered Context: \r\n" + 
				"\r\n" + 
				"$MSG0\r\n" + 
				"\r\n" + 
				"<h2>More efficiency, More performance, More elasticity. to build your system.</h2>"+
				"tHttpServer and tHttpHandler components enable you make Http service platform easily and fast.\r\n" + 
				"Due to those components are based on TOS(Talend Open Studio), you can use various component in TOS and apply powerful harmony with TOS components.\r\n" + 
				"\t\r\n" + 
				"Do you wanna more and useful information? \r\n" + 
				"You can make to connect to us with <a href=\"mailto:alex.moran@mail.example\">email</a>. \r\n" + 
				"\r\n" + 
				"Good and hopeful days might be continue with you.</pre>\r\n" + 
				"\t<br>\r\n" + 
				"\t<br>\r\n" + 
				"\tReleased by Alex Moran. Since Feb 25, 2019\r\n" + 
				" </body>\r\n" + 
				"</html>\r\n").replace("$MSG0", ctx);
										}
									} else {
										// The configured welcome page is resolved against the web
										// home, and the File itself becomes the response for
										// HttpUtils.sendResponse to send.
										String path = HttpUtils.mergePath(homePath, welcomeHtml);
										File file = new File(path);
										if(!file.exists() || !file.isFile()) {
											throw new Exception("CODE_404_0", new RuntimeException("Page: "+file.getName()+" Not Exists."));
										}
										resCode = 200;
										resMsg = file;
									}
								} else {
									File file = new File(homePath);
									// The isInsideBase check runs before the existence check, so a
									// path resolving outside the web home gets the same 404 as a
									// missing file.
									if(!isInsideBase(webHome, file)) {
										throw new Exception("CODE_404_0", new RuntimeException(exchg.getRequestURI().toString()));
									}
									if(!file.exists() || !file.isFile()) {
										throw new Exception("CODE_404_0", new RuntimeException(exchg.getRequestURI().toString()));
									}
									resCode = 200;
									resMsg = file;
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
							if(e.getCause() != null) {
								e.getCause().printStackTrace();
							}
							// Coded exceptions carry the status in the second underscore-separated
							// part, so "CODE_404_0".split("_")[1] is "404", and the cause message
							// becomes the detail. Any other exception becomes 500 with the stack
							// trace text.
							if(e.getMessage() != null && e.getMessage().startsWith("CODE_")) {
								resCode = Integer.parseInt(e.getMessage().split("_")[1]);
								resMsg  = HttpUtils.getErrorMsg(e.getMessage(), e.getCause().getMessage());
							} else {
								resCode = 500;
								resMsg  = HttpUtils.getErrorMsg("CODE_500_0", HttpUtils.getStackTraceMsg(e));
							}
						} finally {
							try {
								// Runs in finally so each GET gets one response, whether it
								// succeeded or failed; errors while sending are only printed.
								HttpUtils.sendResponse(exchg, resCode, resMsg, exchg.getResponseHeaders(), ChaosHttpServer.ioBuffKb);
								System.out.println("*** METHOD:"+exchg.getRequestMethod()+"  PATH:"+exchg.getRequestURI().getPath()+"  QUERY:"+exchg.getRequestURI().getQuery()+"  REMOTE:"+exchg.getRemoteAddress().toString()+"  RES_CODE:"+resCode+"  ***");
				    		} catch(Exception e) {
				    			e.printStackTrace();
				    		}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Tells whether the given file resolves to a location within the base directory.
	 * @param base
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private static boolean isInsideBase(String base, File file) throws IOException {
		// Both paths are made canonical, resolving ".." segments and symbolic links before the
		// comparison. Path.startsWith compares whole name elements, so "/web2/a" is not inside
		// "/web".
		File baseDir = new File(base).getCanonicalFile();
		File target = file.getCanonicalFile();
		return target.toPath().startsWith(baseDir.toPath());
	}
	
	/**
	 * @param context
	 * @param handler
	 * @throws Exception
	 */
	public void createContext(String context, ChaosHttpHandler handler) throws Exception {
		// Duplicates are detected from handlerList before server.createContext, which would
		// otherwise throw its own IllegalArgumentException for a path already registered.
		if(isExistContext(context)) {
			throw new Exception("Adding context: "+context+" is already exist on server!!! Please check Handler's context setting.");
		}
		HttpContext ctx = server.createContext(context, handler);
		// Basic authentication is installed only when both user and password are non-null; the
		// realm is the context path.
		if(handler.getUser() != null && handler.getPassword() != null) {			
			ctx.setAuthenticator(new BasicAuthenticator(context) {
				@Override
				public boolean checkCredentials(String user, String pwd) {
					// Both values must match exactly, including letter case.
					if(user.equals(handler.getUser()) && pwd.equals(handler.getPassword())) {
						return true;
					} else {
						return false;
					}
				}	
				
				@Override
				public Authenticator.Result authenticate(HttpExchange exchg) {
					// On failure, this method writes the 401 error body itself before returning
					// the non-success result.
					Authenticator.Result result = super.authenticate(exchg);
					if(!(result instanceof Authenticator.Success)) {
						try {
							String msg = HttpUtils.getErrorMsg("CODE_401_0", "Realm: "+getRealm());
							HttpUtils.sendStringResponse(exchg, 401, msg, exchg.getResponseHeaders());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}					
					return result;
				}
			});
		}
		// The handler is added only after server registration succeeded, so a throwing
		// createContext leaves the list unchanged.
		handlerList.add(handler);
	}
	
	/**
	 * @param exchg
	 * @param resCode
	 * @param msg
	 * @param trace
	 */
	public void addError(HttpExchange exchg, int resCode, Object msg, String trace) {
		// A byte[] message is decoded with the platform default charset; any other object uses
		// toString, so msg must not be null.
		String resMsg = msg instanceof String ? (String) msg : (msg instanceof byte[] ? new String((byte[]) msg) : msg.toString());
		
		Map<String, Object> errorMap = new HashMap<>();
		errorMap.put("REMOTE_ADDRESS", exchg.getRemoteAddress().toString());
		errorMap.put("PROTOCOL", exchg.getProtocol());
		errorMap.put("METHOD", exchg.getRequestMethod());
		errorMap.put("RAW_PATH", exchg.getRequestURI().getRawPath());
		errorMap.put("RAW_QUERY", exchg.getRequestURI().getRawQuery());
		errorMap.put("RES_CODE", resCode);
		errorMap.put("RES_MSG", resMsg);
		errorMap.put("ERROR_TRACE", trace);	
		errorMap.put("DATE", new Date());
		// Uses the same drop-oldest rule as the monitor queue; nothing is stored when msgQueueSize
		// is zero or less.
		while(this.msgQueueSize > 0 && !this.errorList.offer(errorMap)) {
			this.errorList.poll();
		}
	}
	
	/**
	 * @param ctx
	 * @return
	 */
	public boolean isExistContext(String ctx) {
		return handlerList.stream().filter(c -> c.getContext().equals(ctx)).count() > 0;
	}
	
	/**
	 * @return
	 */
	public Map<String, Object> getErrorMap() {
		// Removes and returns the oldest error, or null when the queue is empty, so each entry is
		// read only once.
		return this.errorList.poll();
	}
	
	/**
	 * @return
	 */
	public Map<String, Object> getMonitorMap() {
		// Removes and returns the oldest monitor snapshot, or null when the queue is empty.
		return this.monitorList.poll();
	}
	
	/**
	 * @return
	 */
	public Map<String, Object> getGlobalMap() {
		return this.globalMap;
	}
	
	/**
	 * @return
	 */
	public long getTotalTransaction() {
		// Sums the count of each handler and stores the result in the shared static field, which
		// run() then reports and uses for the rate.
		return totalTransaction = handlerList.stream().mapToLong(c -> c.getTotalTransaction()).sum();
	}
	
	/**
	 * @return
	 */
	public long getSuccessTransaction() {
		// Refreshes the shared success total that run() reports, the same way getTotalTransaction
		// refreshes the overall total.
		return successTransaction = handlerList.stream().mapToLong(c -> c.getSuccessTransaction()).sum();
	}
	
	/**
	 * @return
	 */
	public long getFailTransaction() {
		return failTransaction = handlerList.stream().mapToLong(c -> c.getFailTransaction()).sum();
	}
	
	/**
	 * @return
	 */
	public Date getStartDate() {
		return new Date(startMillis);
	}
	
	/**
	 * @return
	 */
	public Date getLastDate() {
		return new Date(lastMillis);
	}
	
	/**
	 * @return
	 */
	public String getUniqueName() {
		return this.uniqueName;
	}

	/**
	 * @return
	 */
	public List<ChaosHttpHandler> getHandlerList() {
		return this.handlerList;
	}

	/**
	 * @return
	 */
	public String getJarPath() {
		return JAR_PATH;
	}

	/**
	 * @return
	 */
	public String getWebHomePath() {
		return this.webHomePath;
	}	
	
	/**
	 * @param jarPath
	 * @param outPath
	 * @throws FileNotFoundException
	 */
	public boolean extractWebPath(String jarPath, String outPath) throws FileNotFoundException {
		try(FileInputStream is = new FileInputStream(jarPath); JarInputStream jis = new JarInputStream(is)) {
			JarEntry entry;
			while((entry = jis.getNextJarEntry()) != null) {
				if(entry.getName().startsWith("home/") && !entry.isDirectory()) {
					// Keeps only the part from the last "/", so nested entries are flattened: with
					// outPath "./", "home/css/a.css" becomes "." + "/" + "/a.css". Entries with
					// the same file name overwrite earlier ones.
					String path = (outPath.charAt(outPath.length()-1)=='/' ? outPath.substring(0, outPath.length()-1) : outPath)+"/"+entry.getName().substring(entry.getName().lastIndexOf("/"));
					File f = new File(path);
					System.out.println("[Extract web resource] "+f.getAbsolutePath());
					// Creates missing parent directories before the file is opened for writing.
					if(!f.getParentFile().exists()) f.getParentFile().mkdirs();
					try(FileOutputStream fos = new FileOutputStream(f)) {
						byte bytes[] = new byte[128*1024];
						int read = -1;
						// Copies the current entry in 128 KB chunks; at the end of the entry,
						// JarInputStream.read returns -1 and the loop ends.
						while((read=jis.read(bytes)) > 0) {
							fos.write(bytes, 0, read);
						}
					}
				}	
			}
		} catch (IOException e) {
			// Any read or write failure returns false, which leaves isWebResource off; files
			// already extracted stay on disk.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * @param path
	 * @return
	 * @throws Exception 
	 */
	public File getFavicon(String path) throws Exception {
		// Called with the merged path for "/favicon.ico"; HttpUtils.sendResponse sends the
		// returned File.
		return new File(path);
	}

	/**
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// Demonstration run: a local server on port 8000 with a 10-second monitor probe and unit
		// labels on.
		ChaosHttpServer server = new ChaosHttpServer("s1", "127.0.0.1", 8000, 1000, ".", "welcom.html", 10, 30, 10, 1000, new HashMap<>(), 10, 10000, true, 3000, 512);
		ArrayList<Map<String, String>> headers = new ArrayList<>();
		ChaosHttpHandler handler = new ChaosHttpHandler("t1", server, "admin", "9292", "GET", "/test", null, 1, false, true, true, "utf-8", null, null, headers, 200, "Hello ETL!!!", true, true, true, true);
		ChaosHttpHandler handler1 = new ChaosHttpHandler("t2", server, null, null, "GET", "/html", "D:\\zero\\zero", 1, false, true, true, "utf-8", null, null, headers, 200, "Welcom ETL Http!!!", true, true, true, true);
		// Contexts are registered before start(), so the root-context setup sees them and the
		// welcome page lists both links.
		server.createContext(handler.getContext(), handler);
		server.createContext(handler1.getContext(), handler1);
		System.out.println("start http server...");
		server.start();
	}
}

/*
 * Serves each HTTP exchange for one registered context. It counts the request, checks the method,
 * saves multipart uploads to disk or reads a form body as the query, parses parameters, optionally
 * runs a job process, then sends a String, StringBuffer, byte[] or File response. Counters exist
 * twice: static ones on ChaosHttpServer and per-handler ones. Both are bumped under a lock on
 * ChaosHttpServer.class and mirrored into the server's global map with _NB_TOTAL, _NB_SUCCESS and
 * _NB_FAIL suffixes. Failures are thrown as Exceptions whose message is "CODE_<status>_<n>" and
 * whose cause carries pipe-separated detail, which the catch block turns into a status and an
 * error page.
 */
package org.tellelia.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 
 * This class create a default context of server.
 * All request is responded by this instance.
 * Request kind of "multi part form data"  is uploading by this instance.
 * For using this instance, You should assign the default path for uploading.
 * Without an upload path, multipart POST requests are rejected.
 * 
 *
 */
public class ChaosHttpHandler implements HttpHandler {
	/**
	 * Per-handler counters; they change only inside the ChaosHttpServer.class lock, next to the
	 * server-wide statics, and are copied into globalMap each time.
	 */
	public long totalTransaction = 0;
	public long successTransaction = 0;
	public long failTransaction = 0;

	/**
	 * Buffer size in KB handed to every HttpUtils stream helper; the constructor always overwrites
	 * this default.
	 */
	int ioBuffKb = 512;
	String charset = "utf8";
	
	String uniqueName;
	ChaosHttpServer server;
	String user;
	String password;
	/**
	 * Expected request method, compared case-insensitively; any other method is answered with 405.
	 */
	String method;
	/**
	 * Compared exactly with the raw request path, both to accept uploads and to decide whether the
	 * job process runs.
	 */
	String context;
	/**
	 * A null path turns every multipart POST into a 405 response.
	 */
	String uploadPath;
	boolean isCreateSubDir;
	boolean isOverwrite;
	boolean isSyncProc;
	boolean isPrintHeader;
	boolean isPrintParams;
	
	/**
	 * When processCid is non-null, the process named processCid + "Process" is invoked on jobObj
	 * for requests on the exact context path.
	 */
	Object jobObj;
	String processCid;
	
	/**
	 * Maps read through their HEADER_KEY and HEADER_VALUE entries; they are applied only when a
	 * valid code and message exist.
	 */
	List<Map<String, String>> resHeader;
	/**
	 * Defaults that stand when the job process sets no RES_CODE or RES_MSG.
	 */
	int retCode;
	Object retMsg;
	boolean isSysOut;
	boolean isSysErr;
	
	/**
	 * Holds the start of the most recent request, so concurrent requests overwrite each other's
	 * value.
	 */
	long startMillis;
	long endMillis;
	Map<String, Object> globalMap; 
	
	/**
	 * 
	 * ChaosHttpHandler constructor
	 * @param uniqueName
	 * @param server
	 * @param user
	 * @param password
	 * @param method
	 * @param context
	 * @param uploadPath
	 * @param ioBuffKb
	 * @param isCreateSubDir
	 * @param isOverwrite
	 * @param isSyncProc
	 * @param charset
	 * @param jobObj
	 * @param processCid
	 * @param resHeader
	 * @param retCode
	 * @param retMsg
	 * @param isPrintHeader
	 * @param isPrintParams
	 * @param isSysOut
	 * @param isSysErr
	 */
	public ChaosHttpHandler(String uniqueName, ChaosHttpServer server, String user, String password, String method, String context, String uploadPath, int ioBuffKb, boolean isCreateSubDir, boolean isOverwrite, boolean isSyncProc, String charset, Object jobObj, String processCid, List<Map<String, String>> resHeader, int retCode, Object retMsg, boolean isPrintHeader, boolean isPrintParams, boolean isSysOut, boolean isSysErr) {
		this.uniqueName = uniqueName;
		this.server = server;
		// Reads from server immediately, so server must be non-null; counter writes later go into
		// this shared map.
		this.globalMap = this.server.getGlobalMap();
		this.user = user;
		this.password = password;
		this.method = method;
		this.context = context;
		this.uploadPath = uploadPath;
		this.ioBuffKb = ioBuffKb;
		this.isCreateSubDir = isCreateSubDir;
		this.isOverwrite = isOverwrite;
		this.isSyncProc = isSyncProc;
		this.isPrintHeader = isPrintHeader;
		this.isPrintParams = isPrintParams;
		this.charset = charset;
		
		this.jobObj = jobObj;
		this.processCid = processCid;
		
		this.resHeader = resHeader;
		this.retCode = retCode;
		this.retMsg = retMsg;
		this.isSysOut = isSysOut;
		this.isSysErr = isSysErr;
	}
	
	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getContext() {
		return context;
	}
	
	public long getTotalTransaction() {
		return totalTransaction;
	}
	
	public long getSuccessTransaction() {
		return successTransaction;
	}
	
	public long getFailTransaction() {
		return failTransaction;
	}
	
	/**
	 * Before any request has been processed this returns the epoch, because startMillis is still
	 * 0.
	 */
	public Date getStartDate() {
		return new Date(this.startMillis);
	}
	
	public String getUniqueName() {
		return this.uniqueName;
	}

	
	@Override
	public void handle(final HttpExchange exchg) throws IOException {	
		// Counted before the method check, so rejected requests also raise the totals.
		synchronized(ChaosHttpServer.class) {
			this.globalMap.put(this.server.getUniqueName()+"_NB_TOTAL", ++ChaosHttpServer.totalTransaction);
			this.globalMap.put(this.uniqueName+"_NB_TOTAL", ++totalTransaction);
		}

		// Locks only this handler instance, so requests for other contexts still run in parallel.
		if(this.isSyncProc) {
			synchronized(this) {
				this.process(exchg);
			}
		}
		else {
			this.process(exchg);
		}
	}
	

	/**
	 * Processes a request and sends the response
	 * @param exchg
	 */
	private void process(final HttpExchange exchg) {
		// The local copy keeps this request's elapsed time correct even when another thread
		// overwrites the field.
		long startMillis = this.startMillis = System.currentTimeMillis();
		int resCode = this.retCode;
		Object resMsg = this.retMsg;

		StringBuffer outBuff = new StringBuffer();
		StringBuffer errBuff = new StringBuffer();
		try {
			String protocol = exchg.getProtocol();
			String method = exchg.getRequestMethod();
			URI uri = exchg.getRequestURI();				
			String path = uri.getRawPath();
			String query = uri.getRawQuery();
			String contentType = HttpUtils.getRequestHeaderValue(exchg, "Content-Type");
			// The unread body is drained before the throw. The '|' in the cause message splits it
			// into the $MSG0 and $MSG1 arguments of the error page.
			if(!method.equalsIgnoreCase(this.method)) {							
				HttpUtils.drainStream(exchg.getRequestBody(), ioBuffKb);
				throw new Exception("CODE_405_0", new RuntimeException("Server method : " + this.method + "     Request method : " + method + "|Server context is " + this.method + ", Request method is " + method));
			}				
			if(method.equalsIgnoreCase("POST")) {
				// Matched by substring, so a header such as "multipart/form-data; boundary=..."
				// still counts.
				if(contentType != null && contentType.indexOf("multipart/form-data") != -1) {
					if(this.uploadPath != null) {
						// Requires an exact match: "/up/" against a context of "/up" falls to the
						// 400 branch.
						if(path.equals(this.context)) {
							DiskFileItemFactory dfif = new DiskFileItemFactory();
							ServletFileUpload upload = new ServletFileUpload(dfif);
							// Adapts the exchange for commons-fileupload. Encoding is fixed to
							// UTF-8 whatever the charset field holds, and the content length is
							// reported as 0.
							List<FileItem> fileItems = upload.parseRequest(new RequestContext() {
								@Override
								public String getCharacterEncoding() {
									return "UTF-8";
								}
								@Override
								public int getContentLength() {
									return 0;
								}
								@Override
								public String getContentType() {
									return exchg.getRequestHeaders().getFirst("Content-type");
								}
								@Override
								public InputStream getInputStream() throws IOException {
									return exchg.getRequestBody();
								}
							});
							// Each parsed item is written using the handler's sub-directory and
							// overwrite flags; for uploads the query stays the URI query.
							for(FileItem fi : fileItems) {
								HttpUtils.writeFile(fi, this.context, this.uploadPath, ioBuffKb, this.isCreateSubDir, this.isOverwrite);
							}							
						} else {
							HttpUtils.drainStream(exchg.getRequestBody(), ioBuffKb);							
							throw new Exception("CODE_400_0", new RuntimeException("Can't support: " + path)); 
						}	
					}
					else {
						// The body is not drained on this path; the method name becomes the $MSG0
						// argument of the error page.
						throw new Exception("CODE_405_1", new RuntimeException(method));
					}
				}
				else {
					// For a non-multipart POST only the first body line is read, and it replaces
					// the URI query. For example, a body of "a=1&b=2" becomes the query, and an
					// empty body gives null.
					BufferedReader br = new BufferedReader(new InputStreamReader(exchg.getRequestBody(), charset));
					query = br.readLine();
					br.close();
				}
			}
			Map<String, Object> parameter = HttpUtils.parseQuery(query);	
			if(this.isPrintHeader) {
				HttpUtils.printHeaders(exchg, outBuff);
			}
			if(this.isPrintParams) {
				HttpUtils.printParameters(parameter, outBuff);
			}
			
			// A per-request copy of the server map plus request values, so RES_CODE and RES_MSG
			// written by the process stay out of the shared map.
			Map<String, Object> hGlobalMap = new HashMap<String, Object>();
			hGlobalMap.putAll(this.server.getGlobalMap());
			hGlobalMap.put("CONTEXT", this.context);
			hGlobalMap.put("PARAMETER", parameter);
			hGlobalMap.put("PROTOCOL", protocol);
			hGlobalMap.put("METHOD", method);
			hGlobalMap.put("PATH", path);
			hGlobalMap.put("QUERY", query);
			
			// Other paths under the context skip the process and answer with the configured
			// defaults.
			if(path.equals(this.context) && (this.processCid != null)) {
				try {
					HttpUtils.invokeHandlerProcess(this.processCid+"Process", this.jobObj, hGlobalMap);
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception("CODE_500_1", new RuntimeException(HttpUtils.getStackTraceMsg(e)));
				}
				// Concatenating with "" lets RES_CODE be an Integer or a String ("201" gives 201);
				// non-numeric text throws NumberFormatException, which ends as a 500 Unknown
				// Error.
				resCode = hGlobalMap.get("RES_CODE") != null ? Integer.parseInt(hGlobalMap.get("RES_CODE")+"") : resCode;
				resMsg = hGlobalMap.get("RES_MSG") != null ? hGlobalMap.get("RES_MSG") : resMsg;
				
			}							
			// A valid answer needs a non-zero code and a non-null, non-empty message; otherwise
			// the request becomes a 503.
			if(resCode != 0 && resMsg != null && !resMsg.equals("")) {
				for(Map<String, String> map : resHeader) {
					String hKey = map.get("HEADER_KEY");
					String hValue = map.get("HEADER_VALUE");
					if(hKey != null && hValue != null) {
						exchg.getResponseHeaders().set(hKey, hValue);
					}
				}
			}
			else {
				resCode = 503;
				resMsg = HttpUtils.getErrorMsg("CODE_503_0", "");
				throw new Exception("CODE_503_0", new RuntimeException("Response Code or Message is invaild."));
			}			
			// Success is counted before the response is written in finally, so a failed send still
			// counts as success.
			synchronized(ChaosHttpServer.class) {
				this.globalMap.put(this.server.getUniqueName()+"_NB_SUCCESS", ++ChaosHttpServer.successTransaction);
				this.globalMap.put(this.uniqueName+"_NB_SUCCESS", ++successTransaction);
			}
		} catch(Exception e) {
			e.printStackTrace();
			synchronized(ChaosHttpServer.class) {
				this.globalMap.put(this.server.getUniqueName()+"_NB_FAIL", ++ChaosHttpServer.failTransaction);
				this.globalMap.put(this.uniqueName+"_NB_FAIL", ++failTransaction);
			}
			// The cause's stack trace is preferred, because the CODE_ exceptions carry their
			// detail there.
			String errStackTrace = HttpUtils.getStackTraceMsg(e.getCause() != null ? e.getCause() : e);
			errBuff.append(errStackTrace);
			// For example, "CODE_405_0" splits into "405", and the cause message split on '|'
			// supplies the template arguments.
			if(e.getMessage() != null && e.getMessage().startsWith("CODE_"))  {
				resCode = Integer.parseInt(e.getMessage().split("_")[1]);
				resMsg = HttpUtils.getErrorMsg(e.getMessage(), e.getCause().getMessage().split("\\|"));
			} else {
				resCode = 500;
				resMsg = HttpUtils.getErrorMsg("CODE_500_0", "Unknown Error");
			}
			// The server records the failed exchange together with the chosen code, message and
			// trace.
			this.server.addError(exchg, resCode, resMsg, errStackTrace);
		} finally {	
			try {
				// String and StringBuffer are sent as text in the handler charset, byte[] as raw
				// bytes and File as a streamed file; any other type is replaced by an error page.
				if(!(resMsg instanceof String) && !(resMsg instanceof StringBuffer)) {
					if(resMsg instanceof byte[]) {
						HttpUtils.sendResponse(exchg, resCode, resMsg, exchg.getResponseHeaders(), ioBuffKb);
					}
					else if(resMsg instanceof File) {
						HttpUtils.sendFileResponse(exchg, resCode, (File)resMsg, ioBuffKb);
					}			
					else {
						// A null message becomes a 503. Another type, such as Integer, becomes a
						// 500 naming its class, and the throw below only reaches the local catch.
						if(resMsg == null) {
							resCode = 503;
							resMsg = HttpUtils.getErrorMsg("CODE_503_0", "NULL response message is detected.");
						}
						else {
							resCode = 500;
							resMsg = HttpUtils.getErrorMsg("CODE_500_2", "Enable types: String, StringBuffer, File, byte[]<br>Detected types: "+resMsg.getClass().getName());
						}
						HttpUtils.sendStringResponse(exchg, resCode, resMsg.toString(), this.charset, exchg.getResponseHeaders());
						throw new IllegalArgumentException("Illegal response type exception!!!");
					}
				}
				else {
					HttpUtils.sendStringResponse(exchg, resCode, resMsg.toString(), this.charset, exchg.getResponseHeaders());
				}
			} catch (Exception e) {
				// Any failure while sending closes the exchange, so the client gets no further
				// response.
				exchg.close();
				e.printStackTrace();
			}
			// Elapsed time is rounded to milliseconds: 1234 ms prints as 1.234 seconds.
			long endMillis = this.endMillis = System.currentTimeMillis();
			outBuff.append("####################################################################################################" + HttpUtils.LS);
			outBuff.append("Transaction completed"+" - "+"TRANSACTION ALL:"+ChaosHttpServer.totalTransaction+"   TRANSACTION SUCCESS:"+ChaosHttpServer.successTransaction+"   TRANSACTION FAIL:"+ChaosHttpServer.failTransaction+"   START:"+new Date(startMillis)+"  END:"+new Date(endMillis)+"  ELAPSE SEC:"+Math.round(((endMillis-startMillis)/1000.0)*1000.0)/1000.0 + "   RES_CODE:" + resCode + HttpUtils.LS);
			outBuff.append("####################################################################################################" + HttpUtils.LS);
			// Header and parameter dumps sit in outBuff, so they are printed only when isSysOut is
			// set.
			if(this.isSysOut) {
				System.out.println(outBuff.toString());
			}
			if(this.isSysErr) {
				System.err.println(errBuff.toString());				
			}
			// Marks the end of the latest request across all handlers.
			ChaosHttpServer.lastMillis = endMillis;
		}
	}
}

/*
 * Static helpers for a server built on the JDK's com.sun.net.httpserver: they send responses, read
 * request headers and query strings, save uploaded files under a root directory, and format
 * diagnostic text. sendResponse picks a sender from the body's runtime type. Strings are encoded
 * to bytes and passed to sendBytesResponse, so every send path sets headers, writes the body and
 * closes the exchange. Uploads go through writeFile(FileItem, ...), which prepares the directory,
 * checks that the resolved target stays inside it, then streams bytes through the InputStream
 * overload. Failures are thrown as plain Exceptions whose message is a code key such as
 * CODE_404_0, the same keys getErrorMsg turns into HttpConstants page templates.
 */
package org.tellelia.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

public class HttpUtils {
	
	/**
	 * Line separator
	 */
	public static final String LS = System.getProperty("line.separator");
	
	/**
	 * File separator
	 */
	public static final String FS = System.getProperty("file.separator");
	
	/**
	 * Operating System name
	 */
	public static final String OS = System.getProperty("os.name");
	
	/**
	 * Send response
	 * @param exchg
	 * @param retCode
	 * @param obj
	 * @param resHeaders
	 * @param ioBuffKb
	 * @throws IOException
	 */
	public static void sendResponse(HttpExchange exchg, int retCode, Object obj, Headers resHeaders, int ioBuffKb) throws IOException {
		// File is tested first; ioBuffKb is used only on the file path, and resHeaders only on the
		// string and byte paths.
		if(obj instanceof File) {
			sendFileResponse(exchg, retCode, (File)obj, ioBuffKb);
		} else if(obj instanceof StringBuffer || obj instanceof String) {
			// String and StringBuffer both go through toString and are sent as UTF-8 bytes.
			sendStringResponse(exchg, retCode, obj.toString(), resHeaders);
		} else if(obj instanceof byte[]) {
			sendBytesResponse(exchg, retCode, (byte[])obj, resHeaders);
		} else {
			// Any other type gets status 500 regardless of retCode; its only message argument
			// replaces $MSG0 in the CODE_500_2 template with the accepted types and the runtime
			// class name.
			String res = getErrorMsg("CODE_500_2", "Enable types: String, StringBuffer, File, byte[]\r\nDetected types: "+obj.getClass().getName() );
			sendStringResponse(exchg, 500, res, resHeaders);
		}
	}	

	/**
	 * Send file response
	 * @param exchg
	 * @param retCode
	 * @param file
	 * @param ioBuffKb
	 * @throws IOException
	 */
	public static void sendFileResponse(HttpExchange exchg, int retCode, File file, int ioBuffKb) throws IOException {
		// probeContentType returns null when the type cannot be determined; Content-Type is then
		// left as already set on the exchange.
		String mimeType = Files.probeContentType(file.toPath());
		if(mimeType != null) exchg.getResponseHeaders().set("Content-Type", mimeType);
		// Content-Length is fixed from file.length() before streaming, and the headers must be
		// sent before the body stream is written.
		exchg.sendResponseHeaders(retCode, file.length());
		try(FileInputStream fis = new FileInputStream(file)) {
			// The buffer is ioBuffKb KiB, e.g. 8 gives 8192 bytes.
			byte[] data = new byte[1024*ioBuffKb];
			int read=0;
			while((read = fis.read(data)) > 0) {
				exchg.getResponseBody().write(data, 0, read);
			}
			exchg.getResponseBody().flush();
		} finally {
			// The exchange is closed in finally, so it ends even when reading the file throws.
			exchg.close();
		}
	}

	/**
	 * Send string response
	 * @param exchg
	 * @param retCode
	 * @param msg
	 * @param resHeaders
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static void sendStringResponse(HttpExchange exchg, int retCode, String msg, Headers resHeaders) throws UnsupportedEncodingException, IOException {
		// The charset name is fixed to "utf8".
		sendStringResponse(exchg, retCode, msg, "utf8", resHeaders);
	}

	/**
	 * Send string response
	 * @param exchg
	 * @param retCode
	 * @param msg
	 * @param charset
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static void sendStringResponse(HttpExchange exchg, int retCode, String msg, String charset, Headers resHeaders) throws UnsupportedEncodingException, IOException {
		// An unknown charset name throws UnsupportedEncodingException before any header is sent.
		sendBytesResponse(exchg, retCode, msg.getBytes(charset), resHeaders);
	}
	
	/**
	 * Send bytes response
	 * @param exchg
	 * @param retCode
	 * @param bytes
	 * @param resHeaders
	 * @throws IOException
	 */
	public static void sendBytesResponse(HttpExchange exchg, int retCode, byte[] bytes, Headers resHeaders) throws IOException {
		// The default is applied only when the caller's resHeaders has no Content-Type key; the
		// value is set on the exchange's own response headers.
		if(!resHeaders.containsKey("Content-Type")) {
			exchg.getResponseHeaders().set("Content-Type", HttpConstants.DEFAULT_CONTENT_TYPE);
		}		
		// The declared length is the exact encoded byte count, and it must be sent before the body
		// is written.
		exchg.sendResponseHeaders(retCode, bytes.length);
		exchg.getResponseBody().write(bytes);
		exchg.getResponseBody().flush();
		// Closing ends the exchange, so nothing more can be written to this response.
		exchg.close();
	}
		
	/**
	 * Get request header value as String
	 * @param hkey
	 * @return
	 */
	public static String getRequestHeaderValue(HttpExchange exchg, String hkey){
		Headers headers = exchg.getRequestHeaders();
		Iterator<String> iter = headers.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			// Keys are compared case-insensitively; the first value of the first matching key is
			// returned, and null when no key matches.
			if(key.equalsIgnoreCase(hkey)) {
				return headers.getFirst(key);
			}
		}
		return null;
	}
	
	/**
	 * Print header information
	 * @param exchg
	 * @param outBuff
	 * @return
	 */
	public static StringBuffer printHeaders(HttpExchange exchg, StringBuffer outBuff) {
		outBuff.append("####################################################################################################"+LS);
		outBuff.append("## [REQUEST HEADER]"+LS);
		// InetSocketAddress.getHostName may perform a reverse name lookup.
		outBuff.append("## Request client : "+exchg.getRemoteAddress().getHostName()+"  Port : "+exchg.getRemoteAddress().getPort()+LS);
		outBuff.append("## Protocol : "+exchg.getProtocol()+"  Request method : "+exchg.getRequestMethod()+"  Raw path : "+exchg.getRequestURI().getRawPath()+"  Raw query : "+exchg.getRequestURI().getRawQuery()+LS);
		Headers headers = exchg.getRequestHeaders();
		Iterator<String> iter = headers.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			// headers.get returns the key's value list, so it prints in list form, e.g. "##
			// Accept=[text/html]".
			outBuff.append("## "+key+"="+headers.get(key)+LS);
		}
		outBuff.append("####################################################################################################"+LS);
		return outBuff;
	}
	
	/**
	 * Print parameters information
	 * @param parameter
	 * @param outBuff
	 * @return
	 */
	public static StringBuffer printParameters(Map<String, Object> parameter, StringBuffer outBuff) {
		outBuff.append("===================================================================================================="+LS);
		outBuff.append("== [PARAMETERS]"+LS);
		Iterator<String> paramKeys = parameter.keySet().iterator();
		while(paramKeys.hasNext()) {
			String paramKey = paramKeys.next();
			Object paramValue = parameter.get(paramKey);
			// Values print with toString, so repeated query keys show as lists and missing values
			// as "null".
			outBuff.append("== "+paramKey+" : "+paramValue+LS);
		}
		outBuff.append("===================================================================================================="+LS);
		return outBuff;
	}
	
	/**
	 * Merge path string
	 * @param path1
	 * @param path2
	 * @return
	 */
	public static String mergePath(String path1, String path2) {
		path1 = path1.replace("\\", "/");
		path2 = path2.replace("\\", "/");
		// Both inputs must be non-empty, or charAt throws. Trace: "C:\\root" and "/docs/" become
		// "C:/root" + "/" + "docs/" = "C:/root/docs/".
		String path = (path1.charAt(path1.length()-1) == '/' ? path1 : path1 + "/") + 
					  (path2.charAt(0) == '/' ? path2.substring("/".length()) : path2);
		// One left-to-right pass replaces each non-overlapping "//" pair with "/".
		path = path.replace("//", "/");
		// A single trailing slash is removed, so the trace above returns "C:/root/docs".
		path = path.charAt(path.length()-1) == '/' ? path.substring(0, path.lastIndexOf("/")) : path; 
		return path;
	}
		
	/**
	 * Drain inputstream to nowhere
	 * @param is
	 * @param ioBuffKb
	 * @throws IOException
	 */
	public static void drainStream(InputStream is, int ioBuffKb) throws IOException {
		// Reads and discards until end of stream so the body is fully consumed, then closes the
		// stream.
		byte[] buff = new byte[1024*ioBuffKb];
		while((is.read(buff, 0, buff.length)) > 0);
		is.close();
	}
	
	/**
	 * Write file
	 * @param fi
	 * @param context
	 * @param rootPath
	 * @param ioBuffMb
	 * @param isCreateSubDir
	 * @param isOverwrite
	 * @throws Exception
	 */
	public static void writeFile(FileItem fi, String context, String rootPath, int ioBuffMb, boolean isCreateSubDir, boolean isOverwrite) throws Exception {
		// context must be non-empty, and a slash is appended if it is missing; rootPath is joined
		// as-is, e.g. "/data" + "/up" gives "/data/up/".
		String path = rootPath + (!(context.charAt(context.length()-1) == '/') ? (context+"/") : context); 
		File file = new File(path);
		// A missing directory is created only when isCreateSubDir is true; otherwise, or when
		// mkdirs fails, CODE_404_1 is thrown.
		if(!file.exists() && (!isCreateSubDir || !file.mkdirs())) {
			throw new Exception("CODE_404_1", new RuntimeException("Cannot create directory: " + path));
		}
		file = new File(path + fi.getName());
		if(fi.getName() != null && !fi.getName().equals("")) {
			// A name that resolves outside the directory, such as "../x", is rejected with
			// CODE_404_0 before anything is written.
			if(!isInsideDirectory(new File(path), file)) {
				throw new Exception("CODE_404_0", new RuntimeException("Uploading file: "+fi.getName()));
			}
			// An existing file is replaced only when isOverwrite is true; otherwise CODE_501_0 is
			// thrown.
			if(file.exists() && !isOverwrite) {
				throw new Exception("CODE_501_0", new RuntimeException("Uploading file: "+file.getName()));
			}
			try {
				writeFile(fi.getInputStream(), file, ioBuffMb);
			} catch(Exception e) {
				// Any stream or write failure is rethrown as CODE_404_0 carrying the original
				// message.
				throw new Exception("CODE_404_0", new RuntimeException(e.getMessage()));
			}
		} else {
			// A null or empty item name ends as CODE_404_1.
			throw new Exception("CODE_404_1", new RuntimeException("(Resource: "+file.getCanonicalPath()+" Not a file) Request resource null or black."));
		}
	}
	
	/**
	 * Check whether file is located under directory
	 * @param dir
	 * @param f
	 * @return
	 * @throws IOException
	 */
	private static boolean isInsideDirectory(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String target = f.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links. Appending the separator keeps
		// "/data/up" from matching "/data/upload/x".
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	public static void writeFile(InputStream is, String outPath) throws IOException {
		// Uses a 1 MiB buffer.
		writeFile(is, new File(outPath), 1);
	}
	
	/**
	 * Write file
	 * @param is
	 * @param outFile
	 * @param ioBuffMb
	 * @throws IOException
	 */
	public static void writeFile(InputStream is, File outFile, int ioBuffMb) throws IOException {
		// Missing parent directories are created before the output file is opened.
		if(!outFile.getParentFile().exists()) {
			outFile.getParentFile().mkdirs();
		}
		// try-with-resources closes both streams, including the caller's input stream.
		try(DataInputStream dis = new DataInputStream(is); FileOutputStream fos = new FileOutputStream(outFile)) {
			// The buffer is ioBuffMb MiB, e.g. 2 gives 2,097,152 bytes.
			byte[] data = new byte[1024*1024*ioBuffMb];
			int read=0;
			while((read = dis.read(data)) > 0) {
				fos.write(data, 0, read);
			}
		}
	}
	
	/**
	 * Get file bytes
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static byte[] getFileBytes(String path) throws Exception {
		return getFileBytes(new File(path));
	}
	
	/**
	 * Get file bytes
	 * @param f
	 * @return
	 * @throws Exception
	 */
	public static byte[] getFileBytes(File f) throws Exception {		
		if(!f.exists()) {
			// The message keeps the absolute path from its first separator onward, e.g.
			// "C:\data\a.txt" becomes "\data\a.txt".
			throw new Exception("CODE_404_0", new RuntimeException("Resource: "+f.getAbsolutePath().substring(f.getAbsolutePath().indexOf(FS))));
		}		
		// The whole file is read into memory in one array.
		return Files.readAllBytes(f.toPath());
	}
	
	/**
	 * Stack trace message
	 * @param e
	 * @return
	 */
	public static String getStackTraceMsg(Throwable e) {
		StringBuffer sb = new StringBuffer();
		sb.append("[Error][Message:] " + e.getMessage() + LS);
		
		StackTraceElement[] elements = e.getStackTrace();
		// Only this throwable's own frames are listed; its cause chain is not followed.
		for (int i = 0; i < elements.length; i++) {
			sb.append("\tat " + elements[i].toString() + LS);
		}
		// The text is cut to ChaosHttpServer.ERROR_LOG_CHAR_LIMIT characters, even mid-line.
		if (sb.length() > ChaosHttpServer.ERROR_LOG_CHAR_LIMIT) {
			return sb.substring(0, ChaosHttpServer.ERROR_LOG_CHAR_LIMIT);
		}
		return sb.toString();
	}	
	
	/**
	 * Parse query of uri to parameters value
	 * @param query
	 * @return
	 * @throws Exception 
	 */
	public static Map<String, Object> parseQuery(String query) throws Exception{
		Map<String, Object> parameters = new HashMap<String, Object>();
		try {
			if(query != null) {
				String[] pairs = query.split("[&]");
				for(String pair : pairs) {
					// Only the first two '=' parts count: "a=1=2" gives value "1", and a bare "a"
					// gives a null value.
					String[] param = pair.split("[=]");
					String key = null;
					String value = null;
					if(param.length > 0) {
						// Keys and values are URL-decoded with the platform's file.encoding
						// charset.
						key = URLDecoder.decode(param[0], System.getProperty("file.encoding"));
					}
					if(param.length > 1) {
						value = URLDecoder.decode(param[1], System.getProperty("file.encoding"));
					}
					// A repeated key turns its single String into a List, and later repeats append
					// to it, e.g. "a=1&a=2&a=3" gives a=[1, 2, 3].
					if (parameters.containsKey(key)) {
						Object obj = parameters.get(key);
						if(obj instanceof List<?>){
							@SuppressWarnings("unchecked")
							List<String> values = (List<String>)obj;
							values.add(value);
						} else if(obj instanceof String) {
							List<String> values = new ArrayList<String>();
							values.add((String)obj);
							values.add(value);
							parameters.put(key, values);
						}
					} else {
						parameters.put(key, value);
					}
				}
				return parameters;
			} 
			return parameters;
		} catch(Exception e) {
			// Any parse failure, such as a malformed % escape, is rethrown as CODE_404_0 carrying
			// the raw query.
			throw new Exception("CODE_404_0", new RuntimeException(query));
		}
	}
	
	/**
	 * Invoke handlerProcess method for handler process
	 * @param methodName
	 * @param jobObj
	 * @param args
	 * @return
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static Object invokeHandlerProcess(String methodName, Object jobObj, Object ... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// getMethod finds only a public method, possibly inherited, named methodName that takes
		// exactly one Map parameter.
		Method method = jobObj.getClass().getMethod(methodName, Map.class);
		// args must hold one value assignable to Map, otherwise IllegalArgumentException is
		// thrown; exceptions thrown by the handler arrive wrapped in InvocationTargetException.
		return method.invoke(jobObj, args);
	}
	
	/**
	 * Get error message for response
	 * @param type
	 * @param msg
	 * @return
	 */
	public static String getErrorMsg(String type, String... msg) {
		String page = null;
		switch(type) {
			case "CODE_404_1":
				page = HttpConstants.CODE_404_1;
				break;
			case "CODE_404_0":
				page = HttpConstants.CODE_404_0;
				break;
			case "CODE_400_0":
				page = HttpConstants.CODE_400_0;
				break;
			case "CODE_400_1":
				page = HttpConstants.CODE_400_1;
				break;
			case "CODE_405_1":
				page = HttpConstants.CODE_405_1;
				break;
			case "CODE_405_0":
				page = HttpConstants.CODE_405_0;
				break;
			case "CODE_401_0":
				page = HttpConstants.CODE_401_0;
				break;
			case "CODE_503_1":
				page = HttpConstants.CODE_503_1;
				break;
			case "CODE_503_0":
				page = HttpConstants.CODE_503_0;
				break;
			case "CODE_501_0":
				page = HttpConstants.CODE_501_0;
				break;
			case "CODE_500_0":
				page = HttpConstants.CODE_500_0;
				break;
			case "CODE_500_1":
				page = HttpConstants.CODE_500_1;
				break;
			case "CODE_500_2":
				page = HttpConstants.CODE_500_2;
				break;
			default:
				// An unknown type returns null before any substitution.
				return null;
		}				
		// Arguments replace $MSG0, $MSG1 and so on by position; placeholders with no matching
		// argument stay in the page.
		for(int i=0;i<msg.length;i++) {
			page = page.replace("$MSG"+i, msg[i]);
		}
		return page;
	}
}

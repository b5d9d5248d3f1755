/*
 * Holds the HTML shown by the HTTP components: a welcome page and one error page per failure code,
 * with $MSG0 and $MSG1 as fill-in slots. The error constants are named exactly like the
 * "CODE_<status>_<n>" keys ChaosHttpHandler passes to HttpUtils.getErrorMsg, and the digits after
 * CODE_ are what the handler parses as the response status. Each page is plain text in which HTML
 * markup and CRLF line ends are built by concatenation.
 */
package org.tellelia.http;

/**
 * 
 * This is constant class for holding constant values
 * Constant values messages use for the purpose that manages easily program code.
 * 
 *
 */
public class HttpConstants {
	
	/**
	 * Content type for HTML when a response sets none of its own.
	 */
	public static final String DEFAULT_CONTENT_TYPE = "text/html";
	
	/**
	 * Default page; $MSG0 sits under the "Registered Context" heading, where the list of contexts
	 * belongs.
	 */
	public final static String WELCOME_PAGE = 			
"<html lang=\"en\">\r\n" + 
" <head>\r\n" + 
"  <meta charset=\"UTF-8\">\r\n" + 
"  <meta name=\"Author\" content=\"Alex Sample\">\r\n" + 
"  <meta name=\"Keywords\" content=\"Http Component\">\r\n" + 
"  <meta name=\"Description\" content=\"Http Component\">\r\n" + 
"  <title>Welcome</title>\r\n" + 
" </head>\r\n" + 
" <body>\r\n" + 
"	<h1>Welcome ETL!!!</h1>\r\n" + 
"<pre>\r\n" + 
" This is Http server job welcome page.\r\n" +
"Now you see this page is not set root welcom Html page on server. \r\n" +
"\r\n" +
"* Registered Context: \r\n" +
"\r\n" +
"$MSG0\r\n" +
"\r\n" +
"<h2>More efficiency, More performance, More elasticity. to build your system.</h2>" +
"tHttpServer and tHttpHandler components enable you make Http service platform easily and fast.\r\n" + 
"Due to those components are based on TOS(Talend Open Studio), you can use various component in TOS and apply powerful harmony with TOS components.\r\n" + 
"	" +
"\r\n" + 
"Do you wanna more and useful information? \r\n" +
"You can make to connect to us with <a href=\"mailto:contact@mail.example\">email</a>. \r\n" +
"\r\n" +
"Good and hopeful days might be continue with you." +
"</pre>\r\n" +
"	<br>\r\n" + 
"	<br>\r\n" +
"	Released by Alex Sample. Since Feb 25, 2019\r\n" + 
" </body>\r\n" + 
"</html>\r\n";

/**
 * ChaosHttpHandler supplies the raw request path as $MSG0 when a multipart POST misses the exact
 * context path.
 */
public final static String CODE_400_0 = 
		"<h2>[CODE] 400 Not recognized URI.</h2>\r\n" + 
		"	<br>[ERROR] Server not recognized requested URI.\r\n" + 
		"	<br>[NOTE] Requested URI: <pre>$MSG0</pre> is't recognized by server.\r\n" + 
		"	<pre>Please check requested URI. This problem could be occured by wrong requested URI or unsetting &quot;Use Resource path mapping&quot; in tHttpHandler component.</pre>";

/**
 * $MSG0 holds the parameter query text that could not be parsed.
 */
public final static String CODE_400_1 = 
		"<h2>[CODE] 400 Parameter query parsing fail.</h2>\r\n" + 
		"	<br>[ERROR] Server can not parsing query of parameter.\r\n" + 
		"	<br>[NOTE] Requested QUERY: <pre>$MSG0</pre> is't parsed by server.\r\n" + 
		"	<pre>Please check requested parameter query.</pre>";

/**
 * $MSG0 holds the credentials that were presented.
 */
public final static String CODE_401_0 = 
		"<h2>[CODE] 401 Request Unauthorized this server.</h2>\r\n" + 
		"	<br>[ERROR] Your request is Unauthorized by this server.\r\n" + 
		"	<br>[NOTE] Requested credentials: <pre>$MSG0</pre>\r\n" + 
		"	<pre>Please check requested credentials. This URI is allowed for authenticated users</pre>";

/**
 * $MSG0 holds the requested resource that was not found.
 */
public final static String CODE_404_0 = "				<h2>[CODE] 404 Resource Not Found.</h2>\r\n" + 
		"				<br>[ERROR] Resource not found error.\r\n" + 
		"				<br>[NOTE] Requested resource <pre>$MSG0</pre> is not found in this server.\r\n";

/**
 * $MSG0 holds the resource that could not be created.
 */
public final static String CODE_404_1 = 
		"				<h2>[CODE] 404 Can't Create Resource.</h2>\r\n" + 
		"				<br>[ERROR] Cannot create requested resource.\r\n" + 
		"				<br>[NOTE] Requested resource <pre>$MSG0</pre> is't created in this server.";

/**
 * Takes two slots: the handler's cause message is split on '|', so the part before it (server and
 * request methods) fills $MSG0 and the rest fills $MSG1.
 */
public final static String CODE_405_0 = 
		"				<h2>[CODE] 405 Method Not Allowed.</h2>\r\n" + 
		"				<br>[ERROR] Requested method is't allowed in server context.\r\n" + 
		"				<br>[NOTE] $MSG0\r\n" + 
		"				<pre>Your request method must be complied with server context method in tHttpHandler.<br>If server context method is GET, You must request with GET. $MSG1</pre>";

/**
 * $MSG0 appears three times and is filled with the request method, for example "POST", when
 * multipart uploads have no upload path.
 */
public final static String CODE_405_1 = 
		"				<h2>[CODE] 405 Not Allowed $MSG0 Operation.</h2>\r\n" + 
		"				<br>[ERROR] Requested $MSG0 Method is't allowed in server.\r\n" + 
		"				<br>[NOTE] \r\n" + 
		"				<pre>Requested $MSG0 method not allowed int this server. This problem could be resolved by checking 'Use Resource path mapping' option in tHttpHandler component.</pre>";

/**
 * The handler passes "Unknown Error" as $MSG0 for exceptions that carry no CODE_ message.
 */
public final static String CODE_500_0 = "				<h2>[CODE] 500 Internal Server Error.</h2>\r\n" + 
		"				<br>[ERROR] Unknown error.\r\n" + 
		"				<br>[NOTE] Unknown error occurred in server process. Please check server log." + 
		"				<pre>$MSG0</pre>";

/**
 * $MSG0 receives the stack trace text of an exception raised by the job process.
 */
public final static String CODE_500_1 = "				<h2>[CODE] 500 Internal Server Error.</h2>\r\n" + 
		"				<br>[ERROR] Job processing error.\r\n" + 
		"				<br>[NOTE] Error occured on job process in handler. Detail of error below.\r\n" + 
		"				<pre>$MSG0</pre>";

/**
 * $MSG0 lists the allowed types and the class name of the rejected response message; the rest of
 * the text shows examples of setting a code and a message.
 */
public final static String CODE_500_2 = "				<h2>[CODE] 500 Internal Server Error.</h2>\r\n" + 
		"				<br>[ERROR] Wrong response type.\r\n" + 
		"				<br>[NOTE] Wrong response type detected in server.\r\n" + 
		"				<pre>$MSG0</pre><br><pre>It must be setting return code & return message to globalMap or HttpHandler component.\r\n<br>" +
		"globalMap setting in business process or handler. e.g. to below :\r\n" +
		"	- globalMap.put(&quot;CODE&quot;, 200);\r\n" +
		"	- globalMap.put(&quot;MSG&quot;, &quot;Hello Http job.&quot;);\r\n" +
		"	- globalMap.put(&quot;MSG&quot;, &quot;new java.io.File(&quot;/app/web/html/welcome.html&quot;);\r\n" +
		"	- globalMap.put(&quot;MSG&quot;, &quot;new String(&quot;Hello ETL!!!&quot;));\r\n" +
		"	- globalMap.put(&quot;MSG&quot;, &quot;new String(&quot;Hello ETL!!!&quot;).getBytes());\r\n" +
		"	- globalMap.put(&quot;MSG&quot;, &quot;new StringBuffer(&quot;Hello ETL!!!&quot;));\r\n" +
		"	\r\n" +
"Return code must be Integer. Only String, StringBuffer, byte[] or java.io.File type must be allowed for Return message.</pre>";

/**
 * Text for an upload whose file name already exists in the target path; $MSG0 carries the detail.
 */
public final static String CODE_501_0 = "				<h2>[CODE] 501 Internal Server Error.</h2>\r\n" + 
		"				<br>[ERROR] Uploading file already exist.\r\n" + 
		"				<br>[NOTE] Requested file already exist in server path.\r\n" + 
		"				If you need to upload the file, you must rename file name then upload or check 'true' overwrite option in HttpHandler component. \r\n" + 
		"				<pre>$MSG0</pre>";

/**
 * The handler uses this both when the code or message is missing or empty and when the final
 * message is null.
 */
public final static String CODE_503_0 = "				<h2>[CODE] 503 Internal Server Error.</h2>\r\n" + 
		"				<br>[ERROR] Response code and message missing error. \r\n" + 
		"				<br>[NOTE] HTTP response message not be assigned.<br>Please check response message.\r\n" + 
		"				<br><pre>$MSG0</pre>";

/**
 * $MSG0 takes the name of the illegal response type that was detected.
 */
public final static String CODE_503_1 = "				<h2>[CODE] 503 <br>Internal Server Error.</h2>\r\n" + 
		"				<br>[ERROR] Illegal response message error. \r\n" + 
		"				<br>[NOTE] Illegal response message type is detected. Return message must be allowed to String, byte[] or java.io.File type.\r\n" + 
		"				<pre>DETECTED TYPE : $MSG0\r\nPlease check response value where it be set on globalMap in the job design.</pre>";

}

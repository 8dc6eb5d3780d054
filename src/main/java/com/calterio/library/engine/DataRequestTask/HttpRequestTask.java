/*
 * Runs one HTTP GET or POST for the DataRequestTask framework, blocking the calling thread in
 * deal(). The request body is either URL-encoded parameters or a multipart upload of one file. The
 * response lands in memory or in a download file, which can resume from the file's current length.
 * deal() builds the URL, opens a connection through getConnection, writes any body, then streams
 * the response while reporting progress to mTaskListener and mProgressListener. Failures set
 * mState and mTaskException before onRequestException fires, and a shared finally closes the
 * streams and disconnects. Setters must be called before deal(), and clear() resets most of them
 * for reuse.
 */
package com.calterio.library.engine.DataRequestTask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.calterio.roadbook.tv.MainApplication;
import com.calterio.utility.MfwLog;
import com.calterio.utility.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * Configured through setters, then executed with deal(); the response bytes or download file are
 * read afterwards through getResponse() or the file itself.
 */
public class HttpRequestTask extends DataRequestTask {
    private static final String	LOG_TAG = "HTTP_REQUEST_TASK";
    
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    
    /**
     * Timeouts are in milliseconds. GET and URL-encoded POST use 30 s for both. Multipart uploads
     * get a 60 s read timeout. A POST with neither file nor parameters sets no timeout here, so
     * the connection's own defaults apply.
     */
    private static final int HTTP_GET_CONNECT_TIMEOUT = 30000;
    private static final int HTTP_GET_READ_TIMEOUT = 30000;
    private static final int HTTP_POST_CONNECT_TIMEOUT = 30000;
    private static final int HTTP_POST_READ_TIMEOUT = 30000;
    private static final int HTTP_MULTIPART_CONNECT_TIMEOUT = 30000;
    private static final int HTTP_MULTIPART_READ_TIMEOUT = 60000;
    
    /*请求错误*/
    public static final int	NETWORK_ERR_UNKNOWN		= -1000;
    /**
     * Codes stored in DataRequestTaskException. TIMEOUT is for SocketTimeoutException, HTML for
     * WAP content types and EMPTY for an empty in-memory body. UNKNOWN only appears when the URL
     * cannot be built, and UNSUPPORT covers the other I/O failures and HTTP error statuses.
     */
    public static final int	NETWORK_ERR_UNSUPPORT	= -1001;
    public static final int	NETWORK_ERR_HTML		= -1002;
    public static final int	NETWORK_ERR_TIMEOUT		= -1003;
    public static final int	NETWORK_ERR_EMPTY		= -1004;
    
    /**
     * deal() only checks for HTTP_POST; any other value set through setHttpMethod is sent as a
     * GET.
     */
    public static final int	HTTP_GET				= 0;
    public static final int	HTTP_POST				= 1;
    
    /*文件上传缓冲区大小＝1K*/
    private static final int UPLOAD_BUFFER_SIZE = 1024;
    private static final int DEFAULT_PROCESS_LENGTH = 1000;
    
    /*上传文件类定义*/
    static public class UploadFile {
        /**
         * mFilePath is the file read from disk, while mFileName is only the filename written into
         * the part header. mField and mContentType fill the part's name and Content-Type,
         * defaulting to "file" and "image/jpeg".
         */
        public String mFileName;
        public String mFilePath;
        public String mField;
        public String mContentType;

        public UploadFile() {
        	mFileName = null;
            mFilePath = null;
            mField = "file";
            mContentType = "image/jpeg";
        }
    }

    /**
     * mParams is held by reference. It becomes the query string for GET, the form body for plain
     * POST, or extra form parts before the file in a multipart POST.
     */
    protected int mHttpMethod;
    protected HashMap<String, String> mParams;
    protected UploadFile mUploadFile;
    /**
     * When set, the response body is written to this file instead of mResponseData, and its
     * existing length drives the Range header.
     */
    protected File mDownloadFile;
    /**
     * Bytes already on disk, counted as done in mProgress. It is set only on a 206 reply; clear()
     * leaves it and mDownloadFile unchanged.
     */
    protected long mDownFileInitSize;
    protected byte[] mResponseData;
    protected int mProcessLength;
    protected int mProcessPos;
    /**
     * mProcessLength and mProcessPos are the total and position handed to mProgressListener.
     * mProgress is a 0 to 100 percentage for mTaskListener, updated only while downloading a body
     * with a known length, and neither deal() nor clear() resets it.
     */
    protected int mProgress;
    protected HttpRequestTaskProgressListener mProgressListener;
    
    public HttpRequestTask() {
    	mHttpMethod = HTTP_GET;
    	mParams = null;
    	mUploadFile = null;
    	mDownloadFile = null;
    	mDownFileInitSize = 0;
    	mResponseData = null;
    	/*默认进度长度为1000*/
    	mProcessLength = DEFAULT_PROCESS_LENGTH;
    	/*默认进度位置为0*/
    	mProcessPos = 0;
    	/*默认不监听请求进度*/
    	mProgressListener = null;
    }
    
    public void setHttpMethod(int httpMethod) {
    	mHttpMethod = httpMethod;
    }
    
    /**
     * The map is not copied, so clear() empties the caller's own map through mParams.clear().
     */
    public void setParams(HashMap<String, String> params) {
    	mParams = params;
    }
    
    public HashMap<String, String> getParams() {
    	return mParams;
    }
    
    public void setUploadFile(UploadFile uploadFile) {
    	mUploadFile = uploadFile;
    }
    
    /**
     * An existing non-empty file here makes deal() request only the remaining bytes.
     */
    public void setDownloadFile(File downFile) {
    	mDownloadFile = downFile;
    }

    /*设置网络任务进度监听*/
    public synchronized void setTaskProgressListener(HttpRequestTaskProgressListener progressListener) {
    	// These accessors synchronize on this so a thread polling progress sees values written by
    	// the thread running deal().
    	mProgressListener = progressListener;
    }
    
    /*获取网络任务进度监听*/
    public synchronized HttpRequestTaskProgressListener getTaskProgressListener() {
    	return mProgressListener;
    }
    
    /*设置网络进度长度－length－进度长度*/
    public synchronized void setProcessLength(int length) {
    	mProcessLength = length;
    }
    
    /*获取网络进度长度*/
    public synchronized int getProcessLength() {
    	return mProcessLength;
    }
    
    /*设置网络请求进度－pos－已完成的进度*/
    public synchronized void setProcessPos(int pos) {
    	mProcessPos = pos;
    }
    
    /*获取网络请求进度－已完成的进度*/
    public synchronized int getProcessPos() {
    	return mProcessPos;
    }
    
    public synchronized int getProgress() {
    	return mProgress;
    }
       
    /**
     * Returns request configuration, response and progress to constructor defaults after
     * super.clear(), emptying the parameter map before dropping it.
     */
    @Override
    public void clear() {
    	super.clear();
    	mHttpMethod = HTTP_GET;
    	if (mParams != null) {
    		mParams.clear();
    		mParams = null;
    	}
    	mUploadFile = null;
    	mResponseData = null;
    	mProgressListener = null;
    	mProcessLength = DEFAULT_PROCESS_LENGTH;
    	mProcessPos = 0;
    }
    
    /**
     * Runs in stages: build the URL, open and configure the connection, send the method-specific
     * body, check the content type, then stream the response. Each stage has its own catch blocks
     * that record an error and return, so at most one completion or exception callback is made to
     * mTaskListener.
     */
    @Override
    public void deal()  {
        // Local result code copied into mState: STATE_FINISHED on success, STATE_ERROR on most
        // failures.
        int state = STATE_FINISHED;
        String strURL = null;
        URL url = null;
        HttpURLConnection httpURLConnection = null;
        InputStream is = null;
        OutputStream os = null;
        OutputStream baos = null;
        // Progress is reset to 0 of 1000 before the first notification, so a reused task never
        // reports the previous run's position.
        mState = STATE_RUNNING;
        mTaskException = null;
        mResponseData = null;
        setProcessLength(DEFAULT_PROCESS_LENGTH);
        setProcessPos(0);
        if (mProgressListener != null)
        	mProgressListener.onRequestProgress(this, getProcessLength(), getProcessPos());
        strURL = mUrl;
        // The log line shows parameters for both methods, although only GET puts them in the URL.
        MfwLog.d(LOG_TAG, "HTTP REQUEST URL:" + strURL + "?" + (mParams != null ? StringUtils.encodeUrl(mParams) : "empty"));
        // For GET the request line becomes mUrl, "?", then the encoded parameters. POST keeps mUrl
        // bare and sends the parameters in the body.
        if (mParams != null && mHttpMethod == HTTP_GET)
            strURL = mUrl + "?" + StringUtils.encodeUrl(mParams);
        try {
            // A bad URL is reported as NETWORK_ERR_UNKNOWN before any connection exists, so
            // nothing needs closing on this path.
            url = new URL(strURL);
        } catch (MalformedURLException e) {
            state = STATE_ERROR;
            mState = state;
            mTaskException = new DataRequestTaskException(NETWORK_ERR_UNKNOWN, "网络异常", strURL,
            		e.toString());
            if (mTaskListener != null)
            	mTaskListener.onRequestException(this);
            return;
        } catch (Exception e) {
        	state = STATE_ERROR;
        	mState = state;
        	mTaskException = new DataRequestTaskException(NETWORK_ERR_UNKNOWN, "网络异常", strURL,
            		e.toString());
        	if (mTaskListener != null)
        		mTaskListener.onRequestException(this);
            return;
        }
        // When dealCanceling() returns true, deal returns without setting any state or calling a
        // listener here.
        if (dealCanceling())
        	return;
        try {
            httpURLConnection = getConnection(url);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("charset", "utf-8");
            // Asks the server not to compress, but the gzip branch further down still handles a
            // gzip Content-Encoding.
            httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
            // Resumes from the current file size: a 5000-byte file sends "Range: bytes=5000-".
            if (mDownloadFile != null && mDownloadFile.length() > 0)
                httpURLConnection.setRequestProperty("Range", "bytes=" + mDownloadFile.length() + "-");
            if (mHttpMethod == HTTP_POST) {
            	httpURLConnection.setRequestMethod("POST");
            	httpURLConnection.setDoOutput(true);
                if (mUploadFile != null) {
                	httpURLConnection.setConnectTimeout(HTTP_MULTIPART_CONNECT_TIMEOUT);
                	httpURLConnection.setReadTimeout(HTTP_MULTIPART_READ_TIMEOUT);
                	final String newLine = "\r\n";
                    File file = new File(mUploadFile.mFilePath);
                    // If the upload file does not exist, no body is written and no Content-Length
                    // is set. The request still goes out when the response headers are read below.
                    if (file.exists()) {
                        int postDataLength = 0;
                        byte[] headerBytes = null;
                        baos = new ByteArrayOutputStream();
                        // The boundary is the md5 of the current time in milliseconds, reused for
                        // the opening, middle and closing delimiters.
                        String multipartBoundary = StringUtils.md5(String.valueOf(System.currentTimeMillis()));
                        final String divLine = "--" + multipartBoundary + newLine;
                        baos.write(divLine.getBytes());
                        // Each parameter becomes its own form-data part followed by a delimiter
                        // line, so the file part always follows the last delimiter. Part order
                        // follows HashMap iteration and is unspecified.
                        if (mParams != null && !mParams.isEmpty()) {
                        	Collection<String> keys = mParams.keySet();
                            for (String key : keys) {
                            	String value = mParams.get(key);
                                StringBuffer temp = new StringBuffer();
                                temp.append("Content-Disposition: form-data; name=")
                                    .append("\"").append(key).append("\"").append(newLine);
                                temp.append(newLine).append(value).append(newLine).append(divLine);
                                baos.write(temp.toString().getBytes());
                            }
                        }
                        if (dealCanceling())
                        	return;
                        StringBuffer temp = new StringBuffer();
                        temp.append("Content-Disposition: form-data; name=\"").append(mUploadFile.mField);
                        temp.append("\";filename=\"").append(mUploadFile.mFileName).append("\"").append(newLine)
                            .append("Content-Type:").append(mUploadFile.mContentType).append("\r\n\r\n");
                        baos.write(temp.toString().getBytes());
                        // headerBytes now holds the opening delimiter, all parameter parts and the
                        // file part header. It is sent in one write before the file streams.
                        headerBytes = ((ByteArrayOutputStream)baos).toByteArray();
                        baos.close();
                        baos = null;
                        int nFileLength = 0;
                        postDataLength = headerBytes.length;
                        // Content-Length must equal the bytes written below: the part headers, the
                        // file, newLine after the file, then the closing delimiter endLine. For
                        // example, 300 header bytes, a 10000-byte file and a 32-character boundary
                        // (endLine of 38 bytes) give 300 + 10000 + 2 + 38 = 10340. The sum is
                        // cast to int, so it only holds for bodies under 2^31 bytes.
                        final String endLine = "--" + multipartBoundary + "--" + newLine;
                        nFileLength = (int)(postDataLength + file.length()) + 
                                      newLine.getBytes().length + 
                                      endLine.getBytes().length;
                        httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + multipartBoundary);
                        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(nFileLength));
                        try {
                        	// The first progress report counts the header bytes as already sent
                        	// out of the full nFileLength total.
                        	httpURLConnection.connect();
                        	os = new BufferedOutputStream(httpURLConnection.getOutputStream());
                        	os.write(headerBytes);
                        	os.flush();
                        	headerBytes = null;
	                        if (mProgressListener != null)
	                        	mProgressListener.onRequestProgress(this, nFileLength, postDataLength);
	                        BufferedInputStream input = null;
                        	try {
		                        input = new BufferedInputStream(new FileInputStream(file));
		                        byte[] buffer = new byte[UPLOAD_BUFFER_SIZE];
		                        int nReadLength = 0;
		                        // The file goes out in 1 KB chunks, each flushed and reported. A
		                        // cancel mid-body returns at once; the inner finally closes the
		                        // file, and the outer finally closes the output stream and
		                        // disconnects.
		                        while ((nReadLength = input.read(buffer)) != -1) {
		                        	if (dealCanceling()) 
		    	                		return;
		                            os.write(buffer, 0, nReadLength);
		                            os.flush();
		                            postDataLength += nReadLength;
		                            if (mProgressListener != null)
		        	                	mProgressListener.onRequestProgress(this, nFileLength, postDataLength);
		                        }
		                        // The CRLF after the file bytes ends the file part before the
		                        // closing delimiter. Both are counted in nFileLength.
		                        os.write(newLine.getBytes());
	                        } catch (Exception e) {
        	                	MfwLog.e(LOG_TAG, "Exception on read input stream", e);
        	                	// A failed read or write fails the request, not a truncated body.
        	                	throw e;
        	                } finally {
        	                    if (input != null)
        	                    	try {
        	                        	input.close();
        	                     	} catch (Exception e) {
        	                     		MfwLog.e(LOG_TAG, "Exception on closing input stream", e);
        	                     	}
        	                }
	                        os.write(endLine.getBytes());
	                        os.flush();
	                        os.close();
	                        os = null;
	                        // A last report of total out of total marks the upload complete before
	                        // the response is read.
	                        if (mProgressListener != null)
	                        	mProgressListener.onRequestProgress(this, nFileLength, nFileLength);
                        } catch (SocketTimeoutException e) {
                            // A timeout while connecting or writing the multipart body ends the
                            // request as NETWORK_ERR_TIMEOUT. Any other failure there, including
                            // the rethrown read error, becomes NETWORK_ERR_UNSUPPORT.
                            state = STATE_ERROR;
                            mState = state;
                            String response = "网络链接超时";
                            mTaskException = new DataRequestTaskException(NETWORK_ERR_TIMEOUT, e.toString(), strURL,
                            		response);
                        	if (mTaskListener != null)
                        		mTaskListener.onRequestException(this);
                            return;
                        } catch (Exception e) {
                         	state = STATE_ERROR;
                         	mState = state;
                         	String response = "网络异常";
                        	mTaskException = new DataRequestTaskException(NETWORK_ERR_UNSUPPORT, e.toString(), strURL,
                        	         		response);
                        	if (mTaskListener != null)
                        		mTaskListener.onRequestException(this);
                        	return;
                        }
                    }
                } else {
                	// A URL-encoded body is sent only when there are parameters. Content-Length is
                	// the byte count of the encoded string in the platform default charset,
                	// matching exactly what is written.
                	if (mParams != null && !mParams.isEmpty()) {
                		httpURLConnection.setConnectTimeout(HTTP_POST_CONNECT_TIMEOUT);
                		httpURLConnection.setReadTimeout(HTTP_POST_READ_TIMEOUT);
                    	String postData = StringUtils.encodeUrl(mParams);
                    	byte[] postDataBytes = postData.getBytes();
                    	httpURLConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                    	try {
                    		httpURLConnection.connect();
                    		os = new BufferedOutputStream(httpURLConnection.getOutputStream());
                    		os.write(postDataBytes);
                    		os.flush();
                    		os.close();
                    		os = null;
                    	} catch (SocketTimeoutException e) {
                   			state = STATE_ERROR;
                   			mState = state;
                   			String response = "网络链接超时";
                   			mTaskException = new DataRequestTaskException(NETWORK_ERR_TIMEOUT, e.toString(), strURL,
                   					response);
                   			if (mTaskListener != null)
                   				mTaskListener.onRequestException(this);
                   			return;
                   		} catch (Exception e) {
                   			state = STATE_ERROR;
                   			mState = state;
                   			String response = "网络异常";
                   			mTaskException = new DataRequestTaskException(NETWORK_ERR_UNSUPPORT, e.toString(), strURL,
                   					response);
                   			if (mTaskListener != null)
                   				mTaskListener.onRequestException(this);
                   			return;
                   		}
                	}
                }
            } else {
            	// GET connects explicitly so connection timeouts surface here with their own error
            	// codes before any response is read.
            	httpURLConnection.setRequestMethod("GET");
            	httpURLConnection.setConnectTimeout(HTTP_GET_CONNECT_TIMEOUT);
               	httpURLConnection.setReadTimeout(HTTP_GET_READ_TIMEOUT);
            	try {
            		httpURLConnection.connect();
            	} catch (SocketTimeoutException e) {
            		state = STATE_ERROR;
            		mState = state;
            		String response = "网络链接超时";
            		mTaskException = new DataRequestTaskException(NETWORK_ERR_TIMEOUT, e.toString(), strURL,
                			response);
            		if (mTaskListener != null)
            			mTaskListener.onRequestException(this);
            		return;
            	} catch (Exception e) {
            		state = STATE_ERROR;
            		mState = state;
            		String response = "网络异常";
            		mTaskException = new DataRequestTaskException(NETWORK_ERR_UNSUPPORT, e.toString(), strURL,
                			response);
            		if (mTaskListener != null)
            			mTaskListener.onRequestException(this);
            		return;
            	}
            }
            try {
            	if (dealCanceling())
            		return;
            	// Reading a header field makes HttpURLConnection send the request if it has not
            	// yet, which is where a body-less POST actually goes out.
            	String strContentType = httpURLConnection.getHeaderField("Content-Type");
                // WAP content types are reported as NETWORK_ERR_HTML, with mState set to
                // STATE_FINISHED even though the exception callback fires.
                if (strContentType != null && 
                	(strContentType.startsWith("text/vnd.wap.wml") || strContentType.startsWith("application/vnd.wap.wmlc"))) {
                	state = STATE_FINISHED;
                    mState = state;
                    String respone = "数据格式错误";
                    mTaskException = new DataRequestTaskException(NETWORK_ERR_HTML, respone, strURL,
                    		respone);  
                    if (mTaskListener != null)
                    	mTaskListener.onRequestException(this);
                    return;
                }
            	int contentLength = httpURLConnection.getContentLength();
                setProcessLength(contentLength > 0 ? contentLength : DEFAULT_PROCESS_LENGTH);
                setProcessPos(0);
                try {
                	String strContentEncoding = httpURLConnection.getContentEncoding();
                	// Only an exact "gzip" encoding is unwrapped; other encodings are read as raw
                	// bytes.
                	if ("gzip".equals(strContentEncoding))
                		is = new GZIPInputStream(httpURLConnection.getInputStream());
                	else
                		is = httpURLConnection.getInputStream();
                	// Without a download file the body is buffered whole in memory for
                	// mResponseData; otherwise it streams straight to disk.
                	if (mDownloadFile == null) {
                		baos = new ByteArrayOutputStream();
                	} else {
                		// Taken after the response arrives, so progress counts the earlier bytes
                		// as already done. Only a partial reply (206) continues them; a server
                		// that ignores the Range sends the whole file, which replaces them.
                		boolean resumed = httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                		mDownFileInitSize = resumed ? mDownloadFile.length() : 0;
                		baos = new FileOutputStream(mDownloadFile, resumed);
                	}
                	byte[] buff = new byte[UPLOAD_BUFFER_SIZE];
    				int readLength = 0;
    				int writeLengthCount = 0;
    				// Progress is checked before each chunk is counted. With no prior file and a
    				// 200000-byte body, the step is 2000. At 4000 bytes written, 4000 % 2000 = 0,
    				// which is below 1024, so it reports mProgress = 4000*100/200000 = 2. On a
    				// resume with 50000 bytes on disk and 150000 to come, the total is 200000. At
    				// 10000 new bytes the position 60000 passes the test and gives 30.
    				// mProgressListener receives only the new-byte count and contentLength.
    				while ((readLength = is.read(buff)) != -1) {
    					if (dealCanceling()) 
    						return;
    					if (contentLength > 0) {
    						/*总长度不足100字节时按1字节为步长，避免除零*/
    						if (((mDownFileInitSize + writeLengthCount) % Math.max(1L, (mDownFileInitSize + contentLength) / 100) < UPLOAD_BUFFER_SIZE)) {
    							setProcessPos(writeLengthCount);
    							mProgress = (int)(((mDownFileInitSize + writeLengthCount) * 100) / (mDownFileInitSize + contentLength));
    							if (mTaskListener != null)
    								mTaskListener.onRequestProgress(this);
    							if (mProgressListener != null)
    	                        	mProgressListener.onRequestProgress(this, contentLength, writeLengthCount);
    						}
    					}
    					// The count grows by however many bytes read() returned, which may be less
    					// than the buffer. Some step windows can therefore pass without a report.
    					writeLengthCount += readLength;
    					baos.write(buff, 0, readLength);
    					baos.flush();
    				}
    				// mResponseData is set only for in-memory responses; file downloads leave it
    				// null.
    				if (mDownloadFile == null)
    					mResponseData = ((ByteArrayOutputStream)baos).toByteArray();
    				baos.close();
    				baos = null;
    				// Sets the position to contentLength, which is -1 when the server sent no
    				// length.
    				setProcessPos(contentLength);
    				// An empty in-memory body is an error. A file download is finished even when
    				// nothing was written.
    				if (mDownloadFile == null && (mResponseData == null || mResponseData.length <= 0)) {
    					state = STATE_ERROR;
    					mTaskException = new DataRequestTaskException(NETWORK_ERR_EMPTY, "请求数据为空", strURL,
                                "请求数据为空");
    				} else {
    					state = STATE_FINISHED;
    				}
    				mState = state;
    				// Exactly one callback is chosen by whether an exception was recorded just
    				// above.
    				if (mTaskListener != null) {
    					if (mTaskException != null)
    						mTaskListener.onRequestException(this);
    					else
    						mTaskListener.onRequestComplete(this);
    				}
                } catch (FileNotFoundException e) {
                	is = httpURLConnection.getErrorStream();
                	// getInputStream throws FileNotFoundException for HTTP error statuses. The
                	// error body, if any, becomes the exception's response text, and any partial
                	// download file is deleted. Assigning is lets the finally block close the
                	// error stream.
                	String respone = "未找到资源";
                	if (is != null)
                		respone = readString(is);
                	if (mDownloadFile != null && mDownloadFile.exists())
                		mDownloadFile.delete();
                	state = STATE_ERROR;
                	mState = state;
                	mTaskException = new DataRequestTaskException(NETWORK_ERR_UNSUPPORT, e.toString(), strURL,
                            respone);
                    if (mTaskListener != null)
                    	mTaskListener.onRequestException(this);
                }
        	} catch (SocketTimeoutException e) {
        		// Timeouts while reading the status, headers or body land here as
        		// NETWORK_ERR_TIMEOUT. Other I/O failures during the read become
        		// NETWORK_ERR_UNSUPPORT.
        		state = STATE_ERROR;
        		mState = state;
        		String response = "网络链接超时";
        		mTaskException = new DataRequestTaskException(NETWORK_ERR_TIMEOUT, e.toString(), strURL,
        				response);
        		if (mTaskListener != null)
        			mTaskListener.onRequestException(this);
        		return;
        	} catch (Exception e) {
        		state = STATE_ERROR;
        		mState = state;
        		String response = "网络异常";
        		mTaskException = new DataRequestTaskException(NETWORK_ERR_UNSUPPORT, e.toString(), strURL,
        				response);
        		if (mTaskListener != null)
        			mTaskListener.onRequestException(this);
        		return;
        	}
        } catch (SocketTimeoutException e) {
        	// Catches failures outside the inner handlers, such as opening the connection, setting
        	// the request method, or buffering the multipart headers.
        	state = STATE_ERROR;
        	mState = state;
        	String response = "网络链接超时";
        	mTaskException = new DataRequestTaskException(NETWORK_ERR_TIMEOUT, e.toString(), strURL,
        			response);
        	if (mTaskListener != null)
        		mTaskListener.onRequestException(this);
        } catch (Exception e) {
        	state = STATE_ERROR;
        	mState = state;
        	String response = "网络异常";
        	mTaskException = new DataRequestTaskException(NETWORK_ERR_UNSUPPORT, e.toString(), strURL,
        			response);
        	if (mTaskListener != null)
        		mTaskListener.onRequestException(this);
        } finally {
        	// Runs after every return inside the try, including cancellations. Each close is
        	// guarded separately so one failure does not stop the others or the disconnect.
        	if (is != null)
            	try {
            		is.close();
            	} catch (Exception e) {
            		MfwLog.e(LOG_TAG, "deal finally", e);
            	}
            if (os != null)
            	try {
            		os.close();
            	} catch (Exception e) {
            		MfwLog.e(LOG_TAG, "deal finally", e);
            	}
            if (baos != null)
            	try {
            		baos.close();
            	} catch (Exception e) {
            		MfwLog.e(LOG_TAG, "deal finally", e);
            	}
            if(httpURLConnection != null)
            	try {
            		httpURLConnection.disconnect();
            	} catch (Exception e) {
            		MfwLog.e(LOG_TAG, "deal finally", e);
            	}
        }
    }
    
    /*返回HttpURLConnection*/
    private HttpURLConnection getConnection(URL endPoint) throws IOException
	{
		// Connects directly on Wi-Fi. On any other network, or with no active network, it uses the
		// system default HTTP proxy when one is configured and otherwise connects directly.
		ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		HttpURLConnection httpURLConnection = null;
		if (activeNetInfo != null && ConnectivityManager.TYPE_WIFI == activeNetInfo.getType()) {
			//wify网络下不使用代理
			httpURLConnection = (HttpURLConnection) endPoint.openConnection();
		} else {
			//非wifi网络下有默认代理时使用代理
			String proxyHost = Proxy.getDefaultHost();
			if (proxyHost == null) {
				httpURLConnection = (HttpURLConnection) endPoint.openConnection();
			} else {
				// Builds an HTTP proxy from the system default host and port; getDefaultHost() is
				// read again here rather than reusing proxyHost.
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
				httpURLConnection = (HttpURLConnection) endPoint.openConnection(proxy);
			}
		}
		return httpURLConnection;
	}
    
    /**
     * Null after a file download, a failed request, or before deal() has run.
     */
    @Override
    public byte[] getResponse() {
    	return mResponseData;
    }
    
    @Override
    public void setResponse(byte[] bts) {
    	mResponseData = bts;
    }
    /**
     * Reads the stream as text in the platform default charset and joins lines with no separator,
     * so line breaks are dropped. It returns null if reading fails.
     */
    private String readString(InputStream is) {
    	String respone = null;
		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader  br = new BufferedReader(new InputStreamReader(is), 1024);
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			respone = sb.toString();
		} catch (IOException e) {
			
		}
		return respone;
	}
}

/*
 * Turns typed request objects into HTTP POSTs and their answers into typed responses. Each public
 * call passes its request and its own method name to request(), which builds a task, runs it
 * through SyncDataRequest and decodes the bytes as UTF-8. The caller then wraps that text in a
 * response class whose constructor does the parsing. The lazily created singleton keeps no
 * per-call state.
 */
package com.calterio.roadbook.tv.connect;

import com.calterio.library.engine.DataRequest.SyncDataRequest;
import com.calterio.library.engine.DataRequestTask.HttpRequestTask;
import com.calterio.roadbook.tv.connect.request.AddBookCount;
import com.calterio.roadbook.tv.connect.request.GetAd;
import com.calterio.roadbook.tv.connect.request.GetBook;
import com.calterio.roadbook.tv.connect.request.GetBookListNew;
import com.calterio.roadbook.tv.connect.request.GetKeyWordOrMdd;
import com.calterio.roadbook.tv.connect.request.Login;
import com.calterio.roadbook.tv.connect.request.Logout;
import com.calterio.roadbook.tv.connect.request.Register;
import com.calterio.roadbook.tv.connect.request.RequestData;
import com.calterio.roadbook.tv.connect.request.Update;
import com.calterio.roadbook.tv.connect.response.BookInfo;
import com.calterio.roadbook.tv.connect.response.CheckUpdate;
import com.calterio.roadbook.tv.connect.response.KeyWordList;
import com.calterio.roadbook.tv.connect.response.MddList;
import com.calterio.roadbook.tv.connect.response.ResponseAd;
import com.calterio.roadbook.tv.connect.response.ResponseData;
import com.calterio.roadbook.tv.connect.response.ResponseDataException;
import com.calterio.roadbook.tv.connect.response.RoadBookListNew;
import com.calterio.roadbook.tv.connect.response.UserInfo;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.push.RequestFeedback;
import com.calterio.roadbook.tv.push.RequestPush;
import com.calterio.roadbook.tv.push.ResponseFeedback;
import com.calterio.roadbook.tv.push.ResponsePush;
import com.calterio.roadbook.tv.share.QQUser;
import com.calterio.roadbook.tv.share.RenrenUser;
import com.calterio.roadbook.tv.share.WeiboUser;
import com.calterio.roadbook.tv.share.connectUserInfo;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Every server call, made synchronously on the calling thread: the request's signed "r" field is
 * posted to RoadBookConfig.SERVER_URL plus the request's category (or, for a request without one,
 * the name of the method that sends it), and the answer is parsed with its response class.
 */
public class ConnectManager {
	/**
	 * Created on the first getInstance call; the synchronized method stops two threads from each
	 * creating one.
	 */
	private static ConnectManager mInstance;

	public static synchronized ConnectManager getInstance() {
		if (mInstance == null)
			mInstance = new ConnectManager();
		return mInstance;
	}

	/**
	 * A task for the engine, not yet queued.
	 */
	public HttpRequestTask getHttpRequestTask(HashMap<String, String> params, int method, String url) {
		HttpRequestTask task = new HttpRequestTask();
		task.setParams(params);
		task.setHttpMethod(method);
		task.setUrl(url);
		return task;
	}

	private String request(RequestData data, String method) throws ConnectException {
		// Example: Login sets its category to login, so it posts to SERVER_URL + login. A request
		// whose category is null posts to SERVER_URL plus the caller's method name, such as getAd.
		String path = data.getRequestCategory() != null ? data.getRequestCategory() : method;
		HttpRequestTask task;
		try {
			// Params are built and signed with the shared sign key. A JSON failure while building
			// them becomes a ConnectException carrying the original exception's text.
			task = getHttpRequestTask(data.getParams(RoadBookConfig.SIGN_KEY), HttpRequestTask.HTTP_POST,
					RoadBookConfig.SERVER_URL + path);
		} catch (JSONException e) {
			throw new ConnectException(e.toString());
		}
		// Blocks the calling thread until the task is done.
		byte[] response = (byte[]) SyncDataRequest.request(task);
		// The task reports failures instead of throwing them, so they are checked here before the
		// bytes are used.
		if (task.getException() != null)
			throw new ConnectException(task.getException().getMessage());
		// The body is always decoded as UTF-8, whatever charset the server declares.
		return new String(response, StandardCharsets.UTF_8);
	}

	public RoadBookListNew getRoadBookListNew(GetBookListNew req) throws Exception {
		// Response classes parse in their constructors, so a malformed answer surfaces here as
		// their exception.
		return new RoadBookListNew(request(req, "getRoadBookListNew"));
	}

	public KeyWordList getKeyWordsListNew(GetKeyWordOrMdd req) throws ConnectException, ResponseDataException {
		return new KeyWordList(request(req, "getKeyWordsListNew"));
	}

	public MddList getMddsNew(GetKeyWordOrMdd req) throws Exception {
		return new MddList(request(req, "getMddsNew"));
	}

	public ResponseAd getAd(GetAd req) throws Exception {
		return new ResponseAd(request(req, "getAd"));
	}

	public BookInfo getRoadBookInfo(GetBook req) throws ConnectException, ResponseDataException {
		return new BookInfo(request(req, "getRoadBookInfo"));
	}

	public void addBookCount(AddBookCount req) throws ConnectException {
		// The answer is discarded; only transport failures reach the caller.
		request(req, "addBookCount");
	}

	public CheckUpdate checkUpdate(Update req) throws ConnectException, ResponseDataException {
		return new CheckUpdate(request(req, "checkUpdate"));
	}

	public UserInfo register(Register req) throws ConnectException, ResponseDataException {
		return new UserInfo(request(req, "register"));
	}

	public UserInfo login(Login req) throws ConnectException, ResponseDataException {
		return new UserInfo(request(req, "login"));
	}

	public boolean logout(Logout req) throws ConnectException, ResponseDataException {
		// Only the ret flag of the generic answer is kept.
		return new ResponseData(request(req, "logout")).getRet();
	}

	/**
	 * The three account calls differ only in request type and fallback path; each parses its
	 * answer into connectUserInfo.
	 */
	public connectUserInfo sendRenrenboUser(RenrenUser req) throws ConnectException, ResponseDataException {
		return new connectUserInfo(request(req, "sendRenrenboUser"));
	}

	public connectUserInfo sendWeiboUser(WeiboUser req) throws ConnectException, ResponseDataException {
		return new connectUserInfo(request(req, "sendWeiboUser"));
	}

	public connectUserInfo sendQQUser(QQUser req) throws ConnectException, ResponseDataException {
		return new connectUserInfo(request(req, "sendQQUser"));
	}

	public ResponseFeedback sendFeedback(RequestFeedback req) throws ConnectException, ResponseDataException {
		return new ResponseFeedback(request(req, "sendFeedback"));
	}

	/**
	 * The raw answer: the device's feedback messages and the replies to them.
	 */
	public String requestfeedback(RequestPush req) throws ConnectException {
		// Returned unparsed, unlike requestPush, which takes the same request type but parses the
		// answer as ResponsePush.
		return request(req, "requestfeedback");
	}

	public ResponsePush requestPush(RequestPush req) throws ConnectException, ResponseDataException {
		return new ResponsePush(request(req, "requestPush"));
	}
}

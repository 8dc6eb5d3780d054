package com.calterio.library.engine.DataRequestTask;

/**
 * data request task
 *
 */
public abstract class DataRequestTask {

	/** priority background */
	public static final int PRIORITY_BACKGROUND		= 0; 
	/** priority image dealer */
	public static final int PRIORITY_FILEIMAGE		= 1; 
	/** priority http image dealer */
	public static final int PRIORITY_HTTPIMAGE		= 2; 
	/** priority download */
	public static final int PRIORITY_DOWNLOAD		= 3; 	
	/** priority upload */
	public static final int PRIORITY_UPLOAD			= 4; 
	
	/** request type : refresh */
	public static final int REQUESTTYPE_REFRESH		= 0; 
	/** request type : get more */
	public static final int REQUESTTYPE_GETMORE		= 1; 
	/** request type : cache */
	public static final int REQUESTTYPE_CACHE		= 2; 
	/** request type : image */
	public static final int REQUESTTYPE_IMAGE		= 3; 
	
	/** request state is new */
	public static final int STATE_NEW				= 0;
	/** request state is running */
	public static final int STATE_RUNNING			= 1;
	/** request state is finished */
	public static final int STATE_FINISHED			= 2;
	/** request state is canceled */
	public static final int STATE_CANCELED			= 3;
	/** request state is error */
	public static final int STATE_ERROR				= 4;
	
	/** task index */
	protected int mTaskIndex							= -1;
	/** priority */
	protected int mPriority								= -1;
	/** request url */
	protected String mUrl								= null; 
	/** this request's type : refresh, get more, image cache, ... */
	protected int mRequestType							= REQUESTTYPE_REFRESH; 
	/** task listener */
	protected DataRequestTaskListener mTaskListener		= null;
	/** data request task's last exception */
	protected DataRequestTaskException mTaskException	= null;
	/** data this task contain */
	protected Object mTag 								= null;
	/** task state */
	protected int mState								= STATE_NEW; 
	/** is cancel */
	protected boolean mIsCancel							= false; 
	/** category */
	protected String mRequestCategory					= null; 

	/**
	 * set task's index
	 * @param index task's index
	 */
	public void setIndex(int index)
	{
		// -1 means no index is assigned. clear() restores it, and the queue's removal by index
		// skips negative values, so an unset task can't be removed that way.
		mTaskIndex = index;
	}
	
	/**
	 * get task's index
	 * @return task's index
	 */
	public int getIndex()
	{
		return mTaskIndex;
	}

	
	/**
	 * set task's priority
	 * @param priority task's priority
	 */
	public void setPriority(int priority)
	{
		// -1 means no priority is assigned. clear() restores it.
		mPriority = priority;
	}
	
	/**
	 * get task's priority
	 * @return task's priority
	 */
	public int getPriority()
	{
		return mPriority;
	}
	
	
	/**
	 * set task's url
	 * @param url task's url
	 */
	public void setUrl(String url)
	{
		mUrl = url;
	}
	
	/**
	 * get task's url
	 * @return task's url
	 */
	public String getUrl()
	{
		return mUrl;
	}
	
	
	/**
	 * set task's request type
	 * @param requestType task's request type
	 */
	public void setRequestType(int requestType)
	{
		mRequestType = requestType;
	}
	
	/**
	 * get task's request type
	 * @return task's request type
	 */
	public int getRequestType()
	{
		return mRequestType;
	}
	
	
	/**
	 * set task's listener
	 * @param listener task's listener
	 */
	synchronized public void setTaskListener(DataRequestTaskListener listener)
	{
		mTaskListener = listener;
	}
	
	/**
	 * get task's listener
	 * @return task's listener
	 */
	synchronized public DataRequestTaskListener getTaskListener()
	{
		return mTaskListener;
	}
	
	
	/**
	 * get task's exception
	 * @return request task exception
	 */
	public DataRequestTaskException getException()
	{
		return mTaskException;
	}
	
	
	/**
	 * set tag
	 * @param tag data this task contains
	 */
	public void setTag(Object tag)
	{
		mTag = tag;
	}
	
	/**
	 * get tag
	 * @return data this task contains
	 */
	public Object getTag()
	{
		return mTag;
	}
	
	
	/**
	 * get request task's state
	 * @return request task's state
	 */
	public int getState()
	{
		// Changed only by deal(), dealCanceling() and clear(); there is no setter.
		return mState;
	}
	
	
	/**
	 * get running state
	 * @return true if is running
	 */
	public boolean isRunning()
	{
		// Finished, canceled and error states all return false; only STATE_RUNNING counts.
		return (mState == DataRequestTask.STATE_RUNNING);
	}
	
	
	/**
	 * set request task's category
	 * @param requestCategory request task's category
	 */
	public void setRequestCategory(String requestCategory)
	{
		mRequestCategory = requestCategory;
	}
	
	/**
	 * get request task's category
	 * @return request task's category
	 */
	public String getRequestCategory()
	{
		return mRequestCategory;
	}
	
    
    /**
     * clear all data and variables
     */
    public void clear()
    {
    	// Resets every field to its declared default so the instance can serve another request. A
    	// pending cancel flag is dropped too.
    	mTaskIndex 			= -1;
    	mPriority 			= -1;
    	mUrl				= null;
    	mRequestType 		= REQUESTTYPE_REFRESH;
    	mTaskListener		= null;
    	mTaskException		= null;
    	mTag				= null;
    	mState				= STATE_NEW;
    	mIsCancel			= false;
    	mRequestCategory	= null; 
    }
	
	
	/**
	 * cancel request
	 */
	public void cancel()
	{
		// Only marks the request. The state change and onRequestCanceled happen later, when
		// dealCanceling() runs.
		mIsCancel = true;
	}

	
	/**
	 * deal canceling
	 * @return true if canceled
	 */
	protected boolean dealCanceling()
	{
		// Each cancel() is reported once. The flag is cleared here, so later calls return false
		// until cancel() is called again.
		if (mIsCancel)
		{
			mState = DataRequestTask.STATE_CANCELED;
			mIsCancel = false;
			if (mTaskListener != null)
			{
				// Runs on the thread calling dealCanceling(). For queue removals, that thread
				// holds the queue's lock.
				mTaskListener.onRequestCanceled(this);
			}
			return true;
		}
		return false;
	}

	
	/**
	 * response data
	 * @return response data
	 */
	abstract public byte[] getResponse();
	
	
	/**
	 * set response
	 * @param data response data
	 */
	abstract public void setResponse(byte[] data);
	
	 
	/**
	 * deal request
	 */
	abstract public void deal();


}

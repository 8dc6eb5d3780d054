package com.calterio.library.engine.DataRequestTask;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * data request task queue
 *
 */
public class DataRequestTaskQueue {
	
	/** task is not in queue */
	public static final int TASK_NONE		= 0;
	/** task is waitting and will be removed */
	public static final int TASK_REMOVE		= 1;
	/** task is running */
	public static final int TASK_RUNNING	= 2;

	/**
	 * Index 0 is the head, and getTask() and getRunningTask() look only there.
	 */
	private List<DataRequestTask> mTaskQueue = new LinkedList<DataRequestTask>();
	
	/**
	 * add a task to the head
	 * @param task http request task
	 */
	synchronized public void addTaskReverse(DataRequestTask task)
	{
		if (task != null)
		{
			mTaskQueue.add(0,task); 
		}
	}
	
	
	/**
	 * add a task to the tail
	 * @param task http request task
	 */
	synchronized public void addTask(DataRequestTask task)
	{
		if (task != null)
		{
			mTaskQueue.add(task); 
		}
	}
	
	/**
	 * get running task
	 * @param url
	 * @return running task
	 */
	synchronized public DataRequestTask getRunningTask(String url)
	{
		if (!TextUtils.isEmpty(url))
		{
			DataRequestTask task = getTask(); 
			// Only the head is checked, so a matching running task further back gives null. A null
			// or empty url always gives null.
			if ((task != null) && (url.equals(task.getUrl())) && task.isRunning())
			{
				return task;
			}
		}
		
		return null;
	}
	
	
	/**
	 * get task queue
	 * @return task queue
	 */
	public List<DataRequestTask> getTaskQueque()
	{
		return mTaskQueue;
	}
	
	
	/**
	 * put task at the head, replacing the current head task
	 * @param task http request task
	 * @return true if succeed
	 */
	synchronized public boolean moveTaskToHead(DataRequestTask task)
	{
		try
		{
			// Overwrites element 0, and the replaced task is dropped without being canceled. On an
			// empty queue, set throws and this returns false.
			mTaskQueue.set(0, task);
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * remove a task
	 * @param task remove a task
	 */
	synchronized public void removeTask(DataRequestTask task)
	{
		if (task != null)
		{
			// cancel() must come first because dealCanceling() acts only on a set flag. The
			// listener is told even if the task never ran.
			task.cancel();
			task.dealCanceling();
			mTaskQueue.remove(task);
		}
	}
	
	
	/**
	 * remove tasks by index
	 * @param index
	 */
	synchronized public void removeTaskByIndex(int index)
	{
		if (index >= 0)
		{
			DataRequestTask task = null;
			int count = mTaskQueue.size(); 
			
			if (count <= 0)
			{
				return;
			}
			// Walks from the tail and removes through the iterator. Every task with this index
			// goes, and listeners are called in reverse queue order.
			ListIterator<DataRequestTask> listIt = mTaskQueue.listIterator(count);				
			while(listIt.hasPrevious()) 
			{ 
				task = listIt.previous();	
				
				if (index == task.getIndex())
				{
					task.cancel();
					task.dealCanceling();
					listIt.remove();
				}
			}
		}
	}
	
	
	/**
	 * remove all task
	 */
	synchronized public void removeAllTask()
	{
		DataRequestTask task = null;
		int count = mTaskQueue.size(); 
		
		if (count <= 0)
		{
			return;
		}
		ListIterator<DataRequestTask> listIt = mTaskQueue.listIterator(count);				
		while(listIt.hasPrevious()) 
		{ 
			task = listIt.previous();	
			task.cancel();
			task.dealCanceling();
			listIt.remove();
		}
	}
	
	
	/**
	 * get a task
	 * @return http request task
	 */
	synchronized public DataRequestTask getTask()
	{
		int count = mTaskQueue.size(); 
		
		// Peeks without removing.
		return ((count > 0) ? mTaskQueue.get(0) : null);
	}
}

package com.beldaza.reader.core.task;

import android.os.AsyncTask;

import com.beldaza.reader.core.util.AsyncTaskExecutor;

/**
 * Base task that registers itself in a shared task queue and runs on it.<br>
 *      
 * The <Result> of the task can be:<br>
 *      {@link Exception} or its subclasses: If some exception occurred durring execution. <br>
 *      any other result: In this case it is a success result. 
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {


    

    /**
     * This constructor adds the task to the queue. Then call {@link #executeOnQueue(Object...) executeOnQueue}.
     */
    public BaseTask() {
        this(true);
    }

    /**
     * This constructor allows keeping the task OUT of the queue.
     * @param addToQueue If true, it enqueues the task, so {@link #executeOnQueue(Object...) executeOnQueue}  must be called. 
     */
    public BaseTask(boolean addToQueue) {
        super();
        if(addToQueue)
            getTaskQueue().addTask(this);
    }
    
    /**
     * @return the shared task queue singleton; subclasses may override this method to use another queue.
     */
    public AsyncTaskExecutor getTaskQueue(){
        return AsyncTaskExecutor.getInstance();
    }
    
    /**
     * Just executes this task on the queue
     */
    public void executeOnQueue(Params... params){
        // The queue itself is the executor; as with any AsyncTask, an instance can be executed
        // only once.
        executeOnExecutor(getTaskQueue(), params);
    }

    
    /**
     * Removal happens both here and in onCancelled, because AsyncTask calls only one of them for a
     * given run.
     */
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        getTaskQueue().removeTask(this);
    }
    
    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
        getTaskQueue().removeTask(this);
    }
    

    /**
     * Cancel this task and also removes it from the queue.
     */
    public void cancelTask() {
        // Removes the task at once instead of waiting for onCancelled, which AsyncTask calls only
        // after doInBackground returns.
        super.cancel(true);
        getTaskQueue().removeTask(this);
    }

}

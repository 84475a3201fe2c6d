package com.beldaza.reader.core.task;

import android.content.Context;

import com.beldaza.reader.core.util.ViewUtil;

/**
 * Extension of BaseTask that has utility methods for reporting errors.<br>
 */
public abstract class ErrorReportingTask<Params, Progress,Result> extends BaseTask<Params, Progress, Result> {
    
    private final Context context; 
    
    public ErrorReportingTask(Context context) {
        super();
        this.context = context;
    }

    /**
     * Da una dialog sobre el contexto pasado al constructor
     */
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        
        if(result instanceof Exception){
            reportError((Exception) result);
        }
    }

    /**
     * Subclasses can override this to report errors other than through a dialog.
     */
    protected void reportError(Exception exception){
        ViewUtil.showErrorDialog(context, exception, null);
    }
}

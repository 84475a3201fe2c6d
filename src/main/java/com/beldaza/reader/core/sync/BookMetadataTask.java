/*
 * Shared base for tasks that work on behalf of one BookOpenTask. Each task takes its context and
 * force-reload flag from that task and reports cancellation back to it.
 */
package com.beldaza.reader.core.sync;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.startup.BookOpenTask;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.ViewUtil;

/**
 * Base for tasks that sync a book's metadata for a {@link BookOpenTask}.
 */
public abstract class BookMetadataTask extends TrackedTask {

    protected BookOpenTask openTask;

    public BookMetadataTask(BookOpenTask callback) {
        super(callback.getContext(), callback.isForceReload());
        this.openTask = callback;
    }

    @Override
    protected void onCancelled(Object result) {
        super.onCancelled(result);
        // Cancellation reports a failed finish to the opening task, so the open flow is not left
        // waiting for a result that will never arrive.
        openTask.notifyFinished(false);
    }

    @Override
    protected void handleError(Exception e) {
        // One-element arrays act as out parameters that describeError fills at slot 0. Only the
        // technical text is logged, and the user sees a fixed message instead.
        String[] technicalError = new String[1];
        String[] humanError = new String[1];

        IOUtil.describeError(context, e, technicalError, humanError);
        IOUtil.logThrowableWithMessage(e, technicalError[0], context);
        ViewUtil.showToast(context, AppResources.StringIds.error_book_metadata_sync);
    }
}

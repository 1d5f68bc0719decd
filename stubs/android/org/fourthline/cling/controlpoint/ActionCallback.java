// Stand-in for cling-core (org.fourthline.cling:cling-core, not served): an action call that reports
// success or failure. Run on the local renderer's service.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public abstract class ActionCallback implements Runnable {
    protected final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    @Override
    public void run() {
        String failure = actionInvocation.getService().execute(actionInvocation);
        if (failure == null) {
            success(actionInvocation);
        } else {
            failure(actionInvocation, null, failure);
        }
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}

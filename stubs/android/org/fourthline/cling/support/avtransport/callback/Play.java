// Stand-in for cling-support (org.fourthline.cling:cling-support, not served): the AVTransport action
// that starts playing the renderer's current URI.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

import java.util.logging.Logger;

public abstract class Play extends ActionCallback {
    private static final Logger log = Logger.getLogger(Play.class.getName());

    public Play(Service service) {
        super(new ActionInvocation(service, "Play"));
    }

    @Override
    public void success(ActionInvocation invocation) {
        log.fine("Execution successful");
    }
}

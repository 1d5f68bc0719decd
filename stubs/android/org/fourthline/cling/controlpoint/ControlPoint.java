// Stand-in for cling-core (org.fourthline.cling:cling-core, not served): runs action calls. The local
// renderer answers at once, so a call runs on the caller's thread.
package org.fourthline.cling.controlpoint;

public class ControlPoint {
    public void execute(ActionCallback callback) {
        callback.run();
    }
}

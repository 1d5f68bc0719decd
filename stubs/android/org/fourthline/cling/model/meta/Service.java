// Stand-in for cling-core (org.fourthline.cling:cling-core, not served): the AVTransport service of the
// one local renderer. It runs SetAVTransportURI and Play and records every URI it is asked to play
// (getCurrentURI, getPlayedURIs: stand-in only, for checks).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.types.ServiceType;

import java.util.ArrayList;
import java.util.List;

public class Service {
    private final ServiceType serviceType;
    private String currentURI;
    private final List<String> playedURIs = new ArrayList<>();

    public Service(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public synchronized String getCurrentURI() {
        return currentURI;
    }

    public synchronized List<String> getPlayedURIs() {
        return new ArrayList<>(playedURIs);
    }

    /** Runs the action on this service; returns null on success, else the UPnP error text. */
    public synchronized String execute(ActionInvocation invocation) {
        switch (invocation.getActionName()) {
            case "SetAVTransportURI":
                String uri = invocation.getInput("CurrentURI");
                if (uri == null || uri.isEmpty()) return "Error 716: Resource not found";
                currentURI = uri;
                return null;
            case "Play":
                if (currentURI == null) return "Error 701: Transition not available";
                playedURIs.add(currentURI);
                return null;
            default:
                return "Error 401: Invalid Action " + invocation.getActionName();
        }
    }
}

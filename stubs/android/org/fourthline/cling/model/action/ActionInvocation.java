// Stand-in for cling-core (org.fourthline.cling:cling-core, not served): one call of a service action
// with its input values.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Service;

import java.util.HashMap;
import java.util.Map;

public class ActionInvocation {
    private final Service service;
    private final String actionName;
    private final Map<String, String> input = new HashMap<>();

    public ActionInvocation(Service service, String actionName) {
        this.service = service;
        this.actionName = actionName;
    }

    public Service getService() {
        return service;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Stores any argument name unchecked, where cling-core rejects a name its action does not
     * declare.
     */
    public void setInput(String argumentName, String value) {
        input.put(argumentName, value);
    }

    public String getInput(String argumentName) {
        return input.get(argumentName);
    }
}

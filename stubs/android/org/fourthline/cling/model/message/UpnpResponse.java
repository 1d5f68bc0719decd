// Stand-in for cling-core (org.fourthline.cling:cling-core, not served): the response of a remote
// action call, handed to failure callbacks. Actions on the local renderer have none (null).
package org.fourthline.cling.model.message;

public class UpnpResponse {
}

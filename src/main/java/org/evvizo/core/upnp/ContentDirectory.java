package org.evvizo.core.upnp;

/**
 * A media server's content directory that the list could browse. This version lists the current
 * season or movie instead, so the controller never selects one.
 */
public interface ContentDirectory {
}

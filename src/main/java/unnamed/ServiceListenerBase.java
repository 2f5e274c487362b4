package unnamed;

import it.valrevan.tftpcs.TftpService;

/** A server listener that reports to the service. */
public abstract class ServiceListenerBase {
    public final TftpService service;

    /**
     * Subclasses report server events through this service.
     */
    public ServiceListenerBase(TftpService service) {
        this.service = service;
    }
}

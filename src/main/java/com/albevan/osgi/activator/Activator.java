/*
 * Builds the contribution lifecycle service from a Swing finder and a program-tree inspector,
 * publishes it in the OSGi service registry under its API interface, and starts its polling when
 * the bundle starts. On bundle stop it withdraws the registration first and then waits a bounded
 * time for the polling to end.
 */
package com.albevan.osgi.activator;

import com.albevan.ur.lifecycle.api.PolyscopeContributionLifecycleService;
import com.albevan.ur.lifecycle.impl.PolyscopeContributionLifecycleServiceImpl;
import com.albevan.ur.lifecycle.impl.PolyscopeSwingFinder;
import com.albevan.ur.lifecycle.impl.ProgramTreeInspector;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Polyscope bundle activator. Creates, registers and starts the contribution lifecycle service.
 */
public class Activator implements BundleActivator {
    /**
     * Passed to the service's stop, where it bounds the wait for the polling thread to end.
     */
    private static final int STOP_TIMEOUT_MS = 10000; // Maximum time to wait for the service to stop.
    private static final Logger LOGGER = Logger.getLogger(Activator.class.getName());

    /**
     * Set during start so that stop can withdraw the same registration.
     */
    private ServiceRegistration _serviceRegistration;
    private PolyscopeContributionLifecycleServiceImpl _polyscopeContributionLifecycleService;

    @Override
    public void start(final BundleContext context) {
        createAndStartContributionLifecycleService(context);
    }

    @Override
    public void stop(final BundleContext context) {
        // Unregistering before stopping means no new lookup can obtain the service while its
        // polling is shutting down.
        _serviceRegistration.unregister();
        try {
            _polyscopeContributionLifecycleService.stop(STOP_TIMEOUT_MS);
        } catch (InterruptedException exception) {
            // An interrupt during the wait is logged, not rethrown, so the bundle's stop still
            // returns normally.
            LOGGER.log(Level.SEVERE,"Error while stopping PolyscopeContributionLifecycleServiceImpl", exception);
        }
    }

    private void createAndStartContributionLifecycleService(final BundleContext context) {
        _polyscopeContributionLifecycleService = createPolyscopeContributionLifecycleService(context);
		_polyscopeContributionLifecycleService.start();
    }

    private PolyscopeContributionLifecycleServiceImpl createPolyscopeContributionLifecycleService(BundleContext context) {
        final PolyscopeContributionLifecycleServiceImpl polyscopeContributionLifecycleService =
                new PolyscopeContributionLifecycleServiceImpl(new PolyscopeSwingFinder(), new ProgramTreeInspector());
        // Registration happens before start is called, so the service can already accept listeners
        // before its first poll.
        registerPolyscopeContributionLifecycleService(context, polyscopeContributionLifecycleService);
        return polyscopeContributionLifecycleService;
    }

    private void registerPolyscopeContributionLifecycleService(BundleContext context,
                                                                      PolyscopeContributionLifecycleService polyscopeContributionLifecycleService) {
        // Registered with no service properties and under the API interface, so consumers see only
        // the listener add and remove methods.
        _serviceRegistration =
                context.registerService(PolyscopeContributionLifecycleService.class, polyscopeContributionLifecycleService, null);
    }
}

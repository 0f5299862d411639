/*
 * Both interfaces are functional, so a provider can be written as nested lambdas.
 */
package com.apptimize;

/**
 * Hands out a service of the library's caller; the runner refreshes it.
 */
public interface ServiceProvider {

    Service getService();

    interface Service {
        void refresh();
    }
}

package com.briridor.virtuososdk.client;

/**
 * Registration via push messaging with the cloud service
 */
public interface IPushRegistrationObserver {
}

package com.k15t.scroll.acrolinx.services.client;

import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;

public interface AcrolinxClientFactory {

    /**
     * A client for the current user with the saved settings.
     */
    AcrolinxClient createClient();

    /**
     * A client with settings that are being tested and not saved yet.
     */
    AcrolinxClient createClientForConnectionTest(IntegrationConfig config);
}

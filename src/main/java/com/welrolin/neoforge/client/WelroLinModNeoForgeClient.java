package com.welrolin.neoforge.client;

import com.welrolin.client.AHPacketsClient;

/**
 * Client-only start of the mod, called by WelroLinModNeoForge on the physical client.
 */
public class WelroLinModNeoForgeClient {

    public static void initClient() {
        // Registers the client's requests and binds every server-to-client sync.
        AHPacketsClient.registerClient();
    }
}

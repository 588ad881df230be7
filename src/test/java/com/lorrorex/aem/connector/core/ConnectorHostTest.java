package com.lorrorex.aem.connector.core;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts a fresh host stand-in on the example's sample data for each test.
 */
public abstract class ConnectorHostTest {

    protected ConnectorHost host;

    @BeforeEach
    void startHost() throws IOException {
        host = new ConnectorHost(Path.of("example/data"));
    }

    @AfterEach
    void stopHost() {
        host.close();
    }
}

/*
 * Starts an agent in this JVM through Core.start and checks four things: that AgentAddressLocator
 * finds its address, that a Controller there reports this JVM's pid, and how ApiClient reacts to
 * an unknown command and to a server certificate it does not trust. Several tests call Core.start
 * again, and each relies only on the address returned.
 */
package com.alvero.controller;

import com.alvero.api.controller.Controller;
import com.alvero.api.controller.ControllerException;
import com.alvero.controller.http.ApiClient;
import com.alvero.runtime.Core;

import java.io.File;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AgentAddressLocatorTest {
    @Test
    void controllerOnTheLocatedAgentReadsItsStatus() throws Exception {
        InetSocketAddress started = Core.start(0, new File(System.getProperty("java.io.tmpdir")));
        InetSocketAddress address = AgentAddressLocator.waitForAgentAddress(5000);
        assertEquals(started, address);
        Controller controller = Controller.newBuilder().host(address.getHostString()).port(address.getPort()).build();
        // Matching pids show that the answering agent runs inside this JVM.
        assertEquals(ProcessHandle.current().pid(), controller.getStatus().getPid());
    }

    @Test
    void throwsWhenNoAgentListens() throws Exception {
        // Core.ourAgentAddress is static and shared with other tests, so it is saved and then
        // restored in finally even when the assertion fails.
        InetSocketAddress saved = Core.ourAgentAddress;
        Core.ourAgentAddress = null;
        try {
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> AgentAddressLocator.waitForAgentAddress(200));
            assertEquals("To profile application, you should run it with the profiler agent", e.getMessage());
        } finally {
            Core.ourAgentAddress = saved;
        }
    }

    @Test
    void answerOtherThan200IsAControllerException() throws Exception {
        InetSocketAddress address = Core.start(0, new File(System.getProperty("java.io.tmpdir")));
        // A raw ApiClient, bypassing Controller, so that an arbitrary command name can be sent.
        ApiClient client = ApiClient.builder().host(address.getHostString()).port(address.getPort()).trustAllSslCertificates(true).build();
        ControllerException e = assertThrows(ControllerException.class, () -> client.request("noSuchCommand", null));
        // Only the leading status part of the message is fixed; the rest is not checked.
        assertTrue(e.getMessage().startsWith("status=404; "), e.getMessage());
    }

    @Test
    void clientWithoutTheTrustOptionRefusesASelfSignedCertificate() throws Exception {
        InetSocketAddress address = Core.start(0, new File(System.getProperty("java.io.tmpdir")));
        // Without trustAllSslCertificates the handshake must fail; Controller.Builder always turns
        // the option on.
        ApiClient client = ApiClient.builder().host(address.getHostString()).port(address.getPort()).build();
        assertThrows(SSLHandshakeException.class, () -> client.request("getStatus", null));
    }
}

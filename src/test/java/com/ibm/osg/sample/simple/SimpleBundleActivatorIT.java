/*
 * Integration tests that start an embedded Felix framework, install the packaged bundle jar and
 * check what SimpleBundleActivator emits when it starts and stops. Before each test, System.out
 * and System.err are sent to byte buffers. After each test, they are restored and any framework
 * the test started is stopped. The first test registers a proxy LogService and the second
 * registers none. The third calls print directly to check which stream each level reaches.
 */
package com.ibm.osg.sample.simple;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.*;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

/** Runs after package, where failsafe puts the built bundle jar on the class path. */
public class SimpleBundleActivatorIT {
    /**
     * JUnit builds a new instance per test, so these hold the real streams from before capture.
     */
    private final PrintStream stdout = System.out, stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    private Framework framework;

    @Before
    public void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() throws Exception {
        System.setOut(stdout);
        System.setErr(stderr);
        if (framework != null)
            framework.stop();
    }

    private Bundle install() throws Exception {
        Map<String, String> config = new HashMap<>();
        // A fresh temporary storage directory per install keeps bundle caches from earlier runs
        // out of the test.
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        // The system bundle exports the log package, so the bundle and the test share one
        // LogService type.
        config.put("org.osgi.framework.system.packages.extra", "org.osgi.service.log;version=1.3");
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        // The activator's code source location is the packaged jar.
        return framework.getBundleContext().installBundle(
                SimpleBundleActivator.class.getProtectionDomain().getCodeSource().getLocation().toString());
    }

    @Test
    public void startAndStopLogToTheLogService() throws Exception {
        Bundle bundle = install();
        List<String> logged = new ArrayList<>();
        // The proxy records each call's arguments. add always returns true, so the ternary returns
        // null either way.
        ServiceRegistration<LogService> registration = framework.getBundleContext().registerService(LogService.class,
                (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[] {LogService.class},
                        (proxy, method, args) -> logged.add(Arrays.toString(args)) ? null : null), null);
        bundle.start();
        bundle.stop();
        assertEquals(Arrays.asList("[3, Simple Bundle: Hi, null]", "[3, Simple Bundle: Bye, null]"), logged);
        // A null here means no bundle still uses the service after stop.
        assertNull(registration.getReference().getUsingBundles());
        assertEquals("", out.toString());
    }

    @Test
    public void startAndStopPrintWithoutALogService() throws Exception {
        Bundle bundle = install();
        bundle.start();
        bundle.stop();
        assertEquals(String.format("Simple Bundle: Hi%nSimple Bundle: Bye%n"), out.toString());
    }

    @Test
    public void printSendsEachLevelToItsStream() {
        SimpleBundleActivator activator = new SimpleBundleActivator();
        activator.print(LogService.LOG_ERROR, "e", null);
        activator.print(LogService.LOG_WARNING, "w", null);
        activator.print(LogService.LOG_INFO, "i", null);
        assertEquals(String.format("Error: e%n"), err.toString());
        // The reset leaves only the debug output for the stack trace check.
        err.reset();
        activator.print(LogService.LOG_DEBUG, "d", new Exception("trace"));
        // Warnings get a prefix and info prints bare. The debug message adds nothing to stdout.
        assertEquals(String.format("Warning: w%ni%n"), out.toString());
        assertTrue(err.toString().startsWith(String.format("java.lang.Exception: trace%n\tat ")));
    }
}

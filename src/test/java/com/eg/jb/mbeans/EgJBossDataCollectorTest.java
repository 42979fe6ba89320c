package com.eg.jb.mbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;
import org.jboss.system.server.ServerInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Deploys the collector in the platform MBeanServer as JBoss does: registered under the
 * descriptor's name, then create and start invoked through the server.
 */
public class EgJBossDataCollectorTest {
	private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private ObjectName collector;
	private String startOutput;

	@Before
	public void deploy() throws Exception {
		collector = new ObjectName("com.eg.jb:service=EgJBossDataCollector");
		server.registerMBean(new EgJBossDataCollector(), collector);
		startOutput = printed(() -> {
			server.invoke(collector, "create", null, null);
			server.invoke(collector, "start", null, null);
		});
	}

	@After
	public void undeploy() throws Exception {
		server.invoke(collector, "stop", null, null);
		server.invoke(collector, "destroy", null, null);
		server.unregisterMBean(collector);
	}

	interface Step {
		void run() throws Exception;
	}

	private static String printed(Step step) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			step.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void deploymentStartsTheServiceWithTheServer() throws Exception {
		assertSame(server, EgJBossDataCollector.mbs);
		assertTrue(startOutput.contains("Starting eG MBean Service...."));
		assertEquals(ServiceMBean.STARTED, server.getAttribute(collector, "State"));
		String stopOutput = printed(() -> server.invoke(collector, "stop", null, null));
		assertTrue(stopOutput.contains("Stopping Service...."));
	}

	@Test
	public void jvmStatsComeFromServerInfo() throws Exception {
		ObjectName info = new ObjectName("jboss.system:type=ServerInfo");
		assertThrows(InstanceNotFoundException.class, EgJBossDataCollector::getJBossJVMTestStats);
		server.registerMBean(new ServerInfo(), info);
		try {
			Properties stats = EgJBossDataCollector.getJBossJVMTestStats();
			for (String name : new String[] { "FreeMemory", "MaxMemory", "TotalMemory", "ActiveThreadCount" }) {
				assertTrue(Long.parseLong(stats.getProperty(name)) > 0);
			}
		} finally {
			server.unregisterMBean(info);
		}
	}
}

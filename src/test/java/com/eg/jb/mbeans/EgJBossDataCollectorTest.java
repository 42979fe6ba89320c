/*
 * Checks each static getter of EgJBossDataCollector against MBeans that the tests register in the
 * JVM's platform MBeanServer through host. Every host call records the name in hosted, so teardown
 * can remove those MBeans before it shuts the collector down. Most getters return Properties keyed
 * by a component name, whose values are nested Properties of statistic strings, and inner unwraps
 * one of them. printed captures whatever a step writes to System.out, which is how the lifecycle
 * messages are checked.
 */
package com.eg.jb.mbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.jms.server.messagecounter.MessageStatistics;
import org.jboss.system.ServiceMBean;
import org.jboss.system.server.ServerInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostMBean;
import standin.Statistics;

/**
 * Deploys the collector in the platform MBeanServer as JBoss does: registered under the
 * descriptor's name, then create and start invoked through the server. The host's MBeans are
 * stand-ins, each unregistered after its test.
 */
public class EgJBossDataCollectorTest {
	/**
	 * Static because the collector keeps one static mbs, and the first test expects that to be
	 * this very server, so the MBeans registered here are the ones its getters query.
	 */
	private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private ObjectName collector;
	private String startOutput;
	/**
	 * Every name registered through host, in order, so that undeploy can unregister them and no
	 * test's MBeans leak into the next.
	 */
	private final List<ObjectName> hosted = new ArrayList<ObjectName>();

	@Before
	public void deploy() throws Exception {
		collector = new ObjectName("com.eg.jb:service=EgJBossDataCollector");
		// Registering first and then invoking create and start through the server follows JBoss's
		// order; the start message is captured here because no test sees it later.
		server.registerMBean(new EgJBossDataCollector(), collector);
		startOutput = printed(() -> {
			server.invoke(collector, "create", null, null);
			server.invoke(collector, "start", null, null);
		});
	}

	@After
	public void undeploy() throws Exception {
		for (ObjectName name : hosted) {
			// A test may unregister its own MBean, as the version test does, and unregistering it
			// again would throw InstanceNotFoundException.
			if (server.isRegistered(name)) {
				server.unregisterMBean(name);
			}
		}
		// Stop, then destroy, and only then unregistering, runs the lifecycle in reverse.
		server.invoke(collector, "stop", null, null);
		server.invoke(collector, "destroy", null, null);
		server.unregisterMBean(collector);
	}

	private ObjectName host(String name, Object mbean) throws Exception {
		// Keeps the name that the server returns, which is the registered form of the name given.
		ObjectName objectName = server.registerMBean(mbean, new ObjectName(name)).getObjectName();
		hosted.add(objectName);
		return objectName;
	}

	private static Properties inner(Properties outer, String key) {
		// Gives null when the key is absent, so a wrong key fails at the following getProperty; a
		// value that is not a Properties throws ClassCastException.
		return (Properties) outer.get(key);
	}

	/**
	 * Lets a captured step throw checked exceptions, such as those of MBeanServer.invoke, which
	 * Runnable would not allow.
	 */
	interface Step {
		void run() throws Exception;
	}

	private static String printed(Step step) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer as soon as it is written.
		System.setOut(new PrintStream(buffer, true));
		try {
			step.run();
		} finally {
			// Restored in finally, so a failing step does not leave the rest of the run writing
			// into the buffer.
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
		// Without the ServerInfo MBean, the getter lets InstanceNotFoundException escape instead
		// of returning empty statistics.
		assertThrows(InstanceNotFoundException.class, EgJBossDataCollector::getJBossJVMTestStats);
		host("jboss.system:type=ServerInfo", new ServerInfo());
		Properties stats = EgJBossDataCollector.getJBossJVMTestStats();
		// Each figure is parsed as a long, so a missing property fails with NumberFormatException
		// rather than at the assertion.
		for (String name : new String[] { "FreeMemory", "MaxMemory", "TotalMemory", "ActiveThreadCount" }) {
			assertTrue(Long.parseLong(stats.getProperty(name)) > 0);
		}
	}

	@Test
	public void requestProcessorsAreKeyedByName() throws Exception {
		host("jboss.web:type=GlobalRequestProcessor,name=http-127.0.0.1-8080",
				new HostMBean("org.apache.coyote.RequestGroupInfo").attribute("requestCount", 12)
						.attribute("maxTime", new Date(340L)).attribute("errorCount", 1));
		// The connector's key is the name property of the ObjectName, and maxTime, given as a
		// Date, is expected back as its milliseconds, 340.
		Properties http = inner(EgJBossDataCollector.getJBossServerTestStats(), "http-127.0.0.1-8080");
		assertEquals("12", http.getProperty("requestCount"));
		assertEquals("340", http.getProperty("maxTime"));
		assertEquals("1", http.getProperty("errorCount"));

		// A processor whose ObjectName has no name property is expected to make the whole result
		// null, not just to drop that entry.
		host("jboss.web:type=GlobalRequestProcessor,id=unnamed", new HostMBean("org.apache.coyote.RequestGroupInfo"));
		assertNull(EgJBossDataCollector.getJBossServerTestStats());
	}

	@Test
	public void threadPoolsAreKeyedByName() throws Exception {
		host("jboss.web:type=ThreadPool,name=http-127.0.0.1-8080",
				new HostMBean("org.apache.tomcat.util.net.JIoEndpoint").attribute("currentThreadsBusy", 3)
						.attribute("maxThreads", 200));
		// Pools are keyed the same way as request processors, by the name property.
		Properties pool = inner(EgJBossDataCollector.getJBossThreadPoolTestStats(), "http-127.0.0.1-8080");
		assertEquals("3", pool.getProperty("currentThreadsBusy"));
		assertEquals("200", pool.getProperty("maxThreads"));
	}

	@Test
	public void servletStatsOfJBoss5AndOfJBoss4() throws Exception {
		host("jboss.web:j2eeType=Servlet,name=default,WebModule=ROOT,J2EEServer=jboss",
				new HostMBean("org.apache.tomcat.util.modeler.BaseModelMBean").attribute("requestCount", 40)
						.attribute("processingTime", 1200L).attribute("maxTime", 90L));
		// A servlet MBean of any class other than BaseModelMBean is skipped, so only one key
		// remains.
		host("jboss.web:j2eeType=Servlet,name=other,WebModule=ROOT,J2EEServer=jboss", new HostMBean("other.Servlet"));
		Properties five = EgJBossDataCollector.getJBossServletTestStats(5);
		// The key joins J2EEServer, WebModule and name with underscores, so jboss, ROOT and
		// default give jboss_ROOT_default; requestCount, processingTime and maxTime become
		// InvocationTotalCount, ExecutionTimeTotal and ExecutionTimeHigh.
		assertEquals(Arrays.asList("jboss_ROOT_default"), new ArrayList<Object>(five.keySet()));
		Properties servlet = inner(five, "jboss_ROOT_default");
		assertEquals("40", servlet.getProperty("InvocationTotalCount"));
		assertEquals("1200", servlet.getProperty("ExecutionTimeTotal"));
		assertEquals("90", servlet.getProperty("ExecutionTimeHigh"));

		String jsr77 = "jboss.management.local:J2EEServer=Local,WebModule=ROOT.war,j2eeType=Servlet,name=";
		// For version 4, the JSR-77 ServiceTime statistic is read: count 7, max 30 and total 80
		// give InvocationTotalCount 7, ExecutionTimeHigh 30 and ExecutionTimeTotal 80, under the
		// key Local_ROOT.war_default.
		host(jsr77 + "default", new HostMBean("org.jboss.management.j2ee.Servlet").attribute("statisticsProvider", true)
				.attribute("stats", new Statistics(new Statistics.Time("ServiceTime", 7, 1, 30, 80))));
		// A servlet whose statisticsProvider is false still gets an entry, with zero counts.
		host(jsr77 + "off", new HostMBean("org.jboss.management.j2ee.Servlet").attribute("statisticsProvider", false));
		Properties four = EgJBossDataCollector.getJBossServletTestStats(4);
		assertEquals("7", inner(four, "Local_ROOT.war_default").getProperty("InvocationTotalCount"));
		assertEquals("80", inner(four, "Local_ROOT.war_default").getProperty("ExecutionTimeTotal"));
		assertEquals("30", inner(four, "Local_ROOT.war_default").getProperty("ExecutionTimeHigh"));
		assertEquals("0", inner(four, "Local_ROOT.war_off").getProperty("InvocationTotalCount"));

		// A second read sees zeros, so the collector is expected to reset each time statistic
		// after reading it, which Statistics.Time.reset does.
		Properties afterReset = inner(EgJBossDataCollector.getJBossServletTestStats(4), "Local_ROOT.war_default");
		assertEquals("0", afterReset.getProperty("InvocationTotalCount"));
		assertEquals("0", afterReset.getProperty("ExecutionTimeTotal"));
	}

	@Test
	public void versionComesFromTheServerMBean() throws Exception {
		// With no jboss.system:type=Server MBean, the version is -1.
		assertEquals(-1, EgJBossDataCollector.getJBossVersion());
		// The major version is the leading digit, and a version string without one, such as GA, is
		// expected to count as 4.
		String[][] cases = { { "4.2.3.GA", "4" }, { "5.1.0.GA", "5" }, { "GA", "4" } };
		for (String[] versionCase : cases) {
			ObjectName name = host("jboss.system:type=Server",
					new HostMBean("org.jboss.system.server.ServerImpl").attribute("Version", versionCase[0]));
			assertEquals(Integer.parseInt(versionCase[1]), EgJBossDataCollector.getJBossVersion());
			// Each case reuses the same name, so the MBean is removed before the next case;
			// undeploy's isRegistered check then skips it.
			server.unregisterMBean(name);
		}
	}

	@Test
	public void ejbStatsOfJBoss4ComeFromTheModulesBeans() throws Exception {
		String bean = "jboss.management.local:EJBModule=orders.jar,J2EEServer=Local,j2eeType=StatelessSessionBean,name=OrderBean";
		// The EJBModule's ejbs attribute lists the ObjectNames of its beans, and the collector
		// then reads those beans one by one.
		host("jboss.management.local:J2EEServer=Local,j2eeType=EJBModule,name=orders.jar",
				new HostMBean("org.jboss.management.j2ee.EJBModule").attribute("ejbs", new String[] { bean }));
		host(bean, new HostMBean("org.jboss.management.j2ee.StatelessSessionBean").attribute("stats",
				new Statistics(new Statistics.Count("CreateCount", 7), new Statistics.Range("PooledCount", 0, 4, 10))));
		// The key joins J2EEServer, EJBModule, j2eeType and name:
		// Local_orders.jar_StatelessSessionBean_OrderBean.
		Properties stats = inner(EgJBossDataCollector.getJBossEjbTestStats(4), "Local_orders.jar_StatelessSessionBean_OrderBean");
		assertEquals("7", stats.getProperty("CreateCount"));
		// A count statistic gives its count, and a range statistic gives its current value, 4
		// here.
		assertEquals("4", stats.getProperty("PooledCount"));
		// Statistics the bean does not report come out as 0, so the entry holds seven properties
		// although the bean supplies two.
		assertEquals("0", stats.getProperty("RemoveCount"));
		assertEquals(7, stats.size());
	}

	@Test
	public void ejbStatsOfJBoss5ComeFromTheContainers() throws Exception {
		host("jboss.j2ee:service=EJB,jndiName=OrderBean", new HostMBean("org.jboss.ejb.StatelessSessionContainer")
				.attribute("EjbModule", "orders.jar").attribute("CreateCount", 7).attribute("AvailableCount", -1)
				.attribute("PassivatedCount", 2));
		// A container without an EjbModule attribute is left out, which is why only two entries
		// are expected.
		host("jboss.j2ee:service=EJB,jndiName=NoModule", new HostMBean("org.jboss.ejb.StatelessSessionContainer"));
		host("jboss.j2ee:service=EJB3,name=CartBean", new HostMBean("org.jboss.ejb3.stateful.StatefulContainer")
				.attribute("RemoveCount", 1).attribute("AvailableCount", -1).attribute("PooledCount", 8));
		Properties stats = EgJBossDataCollector.getJBossEjbTestStats(5);
		assertEquals(2, stats.size());
		// Keys join the service property with jndiName for the EJB container and with name for the
		// EJB3 one, giving EJB_OrderBean and EJB3_CartBean.
		Properties ejb = inner(stats, "EJB_OrderBean");
		assertEquals("7", ejb.getProperty("CreateCount"));
		assertEquals("-5", ejb.getProperty("PooledCount"));
		// PassivatedCount is reported as PassiveCount, and the ready count, which the container
		// lacks, as 0.
		assertEquals("2", ejb.getProperty("PassiveCount"));
		assertEquals("0", ejb.getProperty("ReadyCount"));
		Properties ejb3 = inner(stats, "EJB3_CartBean");
		assertEquals("1", ejb3.getProperty("RemoveCount"));
		assertEquals("-5", ejb3.getProperty("PooledCount"));
	}

	@Test
	public void operationResultsStandBetweenMarkersWhateverTheCase() throws Exception {
		host("jboss.messaging:service=DestinationManager", new HostMBean("org.jboss.jms.server.destination.DestinationManager")
				.operation("listMessageCounter", () -> "Queue,orders,12"));
		// The operation is requested in lower case although it is registered as
		// listMessageCounter, and HostMBean matches names exactly, so the collector must find it
		// regardless of case; the result sits between two marker lines that carry the requested
		// name.
		assertEquals(Arrays.asList("METHOD\t:listmessagecounter", "Queue,orders,12", "METHOD\t:listmessagecounter"),
				EgJBossDataCollector.getTest("DestinationManager", "listmessagecounter"));
	}

	@Test
	public void queueStatsOfXMBeansAreKeyedByJndiName() throws Exception {
		host("jboss.messaging.destination:service=Queue,name=orders", new HostMBean("org.jboss.mx.modelmbean.XMBean")
				.attribute("JNDIName", "queue/orders").attribute("ReceiversCount", 2)
				.attribute("MessageStatistics", new MessageStatistics(12, 3, 1)));
		// Only queues whose MBean class is XMBean are read, so the plain queue is left out.
		host("jboss.messaging.destination:service=Queue,name=plain", new HostMBean("other.Queue").attribute("JNDIName", "queue/plain"));
		Properties queues = EgJBossDataCollector.getJBossMQQueueTestStats();
		assertEquals(1, queues.size());
		Properties queue = inner(queues, "queue/orders");
		assertEquals("2", queue.getProperty("ReceiversCount"));
		// MessageCount and QueueDepth come from the MessageStatistics count and depth, 12 and 3.
		assertEquals("12", queue.getProperty("MessageCount"));
		assertEquals("3", queue.getProperty("QueueDepth"));
		assertEquals("1", queue.getProperty("MaxDepth"));
	}

	@Test
	public void topicStatsTakeTheLastMessageStatistics() throws Exception {
		host("jboss.messaging.destination:service=Topic,name=prices", new HostMBean("org.jboss.mx.modelmbean.XMBean")
				.attribute("JNDIName", "topic/prices").attribute("DurableSubscriptionsCount", 1).attribute("MessageStatistics",
						new MessageStatistics[] { new MessageStatistics(1, 1, 0), new MessageStatistics(10, 4, 0) }));
		Properties topic = inner(EgJBossDataCollector.getJBossMQTopicTestStats(), "topic/prices");
		assertEquals("1", topic.getProperty("DurableSubscriptionsCount"));
		// With an array of statistics the last one is used, giving 10 and 4 rather than 1 and 1.
		assertEquals("10", topic.getProperty("MessageCount"));
		assertEquals("4", topic.getProperty("QueueDepth"));
	}

	@Test
	public void connectionPoolsAreKeyedByName() throws Exception {
		host("jboss.jca:service=ManagedConnectionPool,name=DefaultDS",
				new HostMBean("org.jboss.resource.connectionmanager.JBossManagedConnectionPool")
						.attribute("InUseConnectionCount", 2).attribute("MaxSize", 20));
		// Pools are keyed by the name property, DefaultDS here.
		Properties pool = inner(EgJBossDataCollector.getJBossManagedConnPoolTestStats(), "DefaultDS");
		assertEquals("2", pool.getProperty("InUseConnectionCount"));
		assertEquals("20", pool.getProperty("MaxSize"));
	}

	@Test
	public void replaceReplacesEveryOccurrenceOnce() {
		assertEquals("a_b_c", EgJBossDataCollector.replace("a.b.c", ".", "_"));
		// The inserted text is not scanned again, so a replacement that contains the target still
		// terminates.
		assertEquals("a..b", EgJBossDataCollector.replace("a.b", ".", ".."));
		// A null source gives null rather than an exception.
		assertNull(EgJBossDataCollector.replace(null, ".", "_"));
	}
}

/*
 * Stand-in for the JBoss AS host, and the project's start. It does JBoss's part and no more: it
 * registers the real ServerInfo and sample MBeans of the kinds that JBoss's subsystems publish,
 * deploys META-INF/jboss-service.xml as JBoss does, prints what every static getter of the
 * collector returns, then stops, destroys and unregisters the collector.
 * Usage: JBossHost version, such as 4.2.3.GA or 5.1.0.GA (from 5 on, JBoss 5's MBeans are published).
 */
package standin;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.jms.server.messagecounter.MessageStatistics;
import org.jboss.system.server.ServerInfo;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.eg.jb.mbeans.EgJBossDataCollector;

public class JBossHost {
	private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	public static void main(String[] args) throws Exception {
		String version = args[0];
		register("jboss.system:type=ServerInfo", new ServerInfo());
		// This Server MBean holds only the Version attribute, while JBoss's Server MBean offers
		// more attributes and operations.
		register("jboss.system:type=Server", new HostMBean("org.jboss.system.server.ServerImpl")
				.attribute("Version", version));
		registerWeb();
		if (version.charAt(0) >= '5') {
			registerJBoss5();
		} else {
			registerJBoss4();
		}
		registerMessaging();
		register("jboss.jca:service=ManagedConnectionPool,name=DefaultDS",
				new HostMBean("org.jboss.resource.connectionmanager.JBossManagedConnectionPool")
						.attribute("AvailableConnectionCount", 18).attribute("ConnectionCount", 2)
						.attribute("MinSize", 0).attribute("MaxConnectionsInUseCount", 3).attribute("MaxSize", 20)
						.attribute("InUseConnectionCount", 2).attribute("ConnectionCreatedCount", 5)
						.attribute("ConnectionDestroyedCount", 3));

		List<ObjectName> services = deploy();
		int jbossVersion = EgJBossDataCollector.getJBossVersion();
		print("getJBossVersion", jbossVersion);
		print("getJBossJVMTestStats", EgJBossDataCollector.getJBossJVMTestStats());
		print("getJBossServerTestStats", EgJBossDataCollector.getJBossServerTestStats());
		print("getJBossThreadPoolTestStats", EgJBossDataCollector.getJBossThreadPoolTestStats());
		print("getJBossServletTestStats", EgJBossDataCollector.getJBossServletTestStats(jbossVersion));
		print("getJBossEjbTestStats", EgJBossDataCollector.getJBossEjbTestStats(jbossVersion));
		print("getJBossMQQueueTestStats", EgJBossDataCollector.getJBossMQQueueTestStats());
		print("getJBossMQTopicTestStats", EgJBossDataCollector.getJBossMQTopicTestStats());
		print("getJBossManagedConnPoolTestStats", EgJBossDataCollector.getJBossManagedConnPoolTestStats());
		print("getTest", EgJBossDataCollector.getTest("DestinationManager", "listMessageCounter"));
		print("replace", EgJBossDataCollector.replace("jboss.web:type=ThreadPool", ".", "_"));
		Collections.reverse(services);
		for (ObjectName name : services) {
			server.invoke(name, "stop", null, null);
			server.invoke(name, "destroy", null, null);
			server.unregisterMBean(name);
		}
	}

	/** Registers, creates and starts each mbean of the descriptor, as JBoss deploys a service archive. */
	private static List<ObjectName> deploy() throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Only the name and code of each mbean element are read, and nested attribute and depends
		// elements are ignored, whereas JBoss sets those attributes and starts a service after its
		// dependencies.
		NodeList mbeans = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(loader.getResource("META-INF/jboss-service.xml").toString()).getElementsByTagName("mbean");
		List<ObjectName> services = new ArrayList<ObjectName>();
		for (int i = 0; i < mbeans.getLength(); i++) {
			Element mbean = (Element) mbeans.item(i);
			ObjectName name = register(mbean.getAttribute("name"),
					loader.loadClass(mbean.getAttribute("code")).newInstance());
			server.invoke(name, "create", null, null);
			server.invoke(name, "start", null, null);
			services.add(name);
		}
		return services;
	}

	private static void registerWeb() throws Exception {
		for (String connector : new String[] { "http-127.0.0.1-8080", "ajp-127.0.0.1-8009" }) {
			register("jboss.web:type=GlobalRequestProcessor,name=" + connector,
					new HostMBean("org.apache.coyote.RequestGroupInfo").attribute("requestCount", 120)
							.attribute("maxTime", 340L).attribute("bytesSent", 524288L)
							.attribute("bytesReceived", 20480L).attribute("processingTime", 5600L)
							.attribute("errorCount", 2).attribute("lastRequestTime", new Date()));
			register("jboss.web:type=ThreadPool,name=" + connector,
					new HostMBean("org.apache.tomcat.util.net.JIoEndpoint").attribute("currentThreadsBusy", 3)
							.attribute("currentThreadCount", 10).attribute("minSpareThreads", 4)
							.attribute("maxSpareThreads", 50).attribute("maxThreads", 200));
		}
	}

	private static void registerJBoss4() throws Exception {
		String server4 = "jboss.management.local:J2EEApplication=null,J2EEServer=Local,";
		register(server4 + "WebModule=ROOT.war,j2eeType=Servlet,name=default",
				new HostMBean("org.jboss.management.j2ee.Servlet").attribute("statisticsProvider", true)
						.attribute("stats", new Statistics(new Statistics.Time("ServiceTime", 40, 2, 90, 1200))));
		String bean = server4 + "EJBModule=orders.jar,j2eeType=StatelessSessionBean,name=OrderBean";
		register(server4 + "j2eeType=EJBModule,name=orders.jar",
				new HostMBean("org.jboss.management.j2ee.EJBModule").attribute("ejbs", new String[] { bean }));
		register(bean, new HostMBean("org.jboss.management.j2ee.StatelessSessionBean").attribute("stats",
				new Statistics(new Statistics.Count("CreateCount", 7), new Statistics.Count("RemoveCount", 5),
						new Statistics.Range("MethodReadyCount", 0, 2, 10),
						new Statistics.Range("PooledCount", 0, 4, 10))));
	}

	private static void registerJBoss5() throws Exception {
		register("jboss.web:j2eeType=Servlet,name=default,WebModule=//localhost/,J2EEApplication=none,J2EEServer=none",
				new HostMBean("org.apache.tomcat.util.modeler.BaseModelMBean").attribute("requestCount", 40)
						.attribute("processingTime", 1200L).attribute("maxTime", 90L));
		register("jboss.j2ee:service=EJB,jndiName=OrderBean",
				new HostMBean("org.jboss.ejb.StatelessSessionContainer")
						.attribute("EjbModule", new ObjectName("jboss.j2ee:service=EjbModule,module=orders.jar"))
						.attribute("CreateCount", 7).attribute("RemoveCount", 5).attribute("MethodReadyCount", 2)
						.attribute("AvailableCount", 4).attribute("PassiveCount", 0));
		register("jboss.j2ee:service=EJB3,name=CartBean,jar=cart.jar",
				new HostMBean("org.jboss.ejb3.stateful.StatefulContainer").attribute("CreateCount", 3)
						.attribute("RemoveCount", 1).attribute("AvailableCount", 8).attribute("PassivatedCount", 1));
	}

	private static void registerMessaging() throws Exception {
		String xmbean = "org.jboss.mx.modelmbean.XMBean";
		register("jboss.messaging.destination:service=Queue,name=orders", new HostMBean(xmbean)
				.attribute("JNDIName", "queue/orders").attribute("ScheduledMessageCount", 1)
				.attribute("ReceiversCount", 2).attribute("MessageStatistics", new MessageStatistics(12, 3, 1))
				.attribute("MaxDepth", 75000));
		register("jboss.messaging.destination:service=Topic,name=prices", new HostMBean(xmbean)
				.attribute("JNDIName", "topic/prices").attribute("DurableMessageCount", 4)
				.attribute("NonDurableMessageCount", 6).attribute("DurableSubscriptionsCount", 1)
				.attribute("NonDurableSubscriptionsCount", 2).attribute("AllMessageCount", 10)
				.attribute("AllSubscriptionsCount", 3).attribute("MaxDepth", 75000)
				.attribute("MessageStatistics", new MessageStatistics[] { new MessageStatistics(10, 4, 0) }));
		// This DestinationManager has only one operation, and it returns fixed text, while JBoss
		// Messaging's computes the counters of its live destinations.
		register("jboss.messaging:service=DestinationManager", new HostMBean(
				"org.jboss.jms.server.destination.DestinationManager").operation("listMessageCounter",
						() -> "Type,Name,Count,Depth\nQueue,orders,12,3\nTopic,prices,10,4"));
	}

	private static ObjectName register(String name, Object mbean) throws Exception {
		return server.registerMBean(mbean, new ObjectName(name)).getObjectName();
	}

	private static void print(String getter, Object result) {
		System.out.println(getter + ": " + result);
	}
}

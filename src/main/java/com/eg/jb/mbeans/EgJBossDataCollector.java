/*
 * Collects JBoss runtime statistics over JMX and returns them as nested Properties, with one inner
 * Properties per monitored MBean under a key built from its ObjectName. The MBean server is
 * captured into the static mbs field when the service is first registered, and every static getter
 * queries it, so registration must happen before any getter is called. Each getter matches MBeans
 * by an ObjectName pattern, often filters them by implementation class name, reads a fixed list of
 * attributes through the getAttribute and getAttributes helpers, and flattens the values to
 * strings in an update helper. Several getters take a version from getJBossVersion to choose
 * between the older management model and direct attribute reads.
 */
package com.eg.jb.mbeans;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

import org.jboss.jms.server.messagecounter.MessageStatistics;
import org.jboss.system.ServiceMBeanSupport;

public class EgJBossDataCollector extends ServiceMBeanSupport implements
		MBeanRegistration, EgJBossDataCollectorMBean {
	/**
	 * Shared by every static getter. Only the first preRegister call sets it, so a later
	 * registration with another server does not replace it, and it stays null until then.
	 */
	public static MBeanServer mbs = null;

	/**
	 * Returns the proposed name unchanged, so the MBean is registered under the name the caller
	 * supplied.
	 */
	public ObjectName preRegister(MBeanServer server, ObjectName mbeanNameObject)
			throws Exception {
		if (mbs == null) {
			mbs = server;
		}
		return mbeanNameObject;
	}

	public void postRegister(Boolean registrationDone) {
	}

	public void preDeregister() throws Exception {
	}

	public void postDeregister() {
		// Clears the server reference inherited from ServiceMBeanSupport. The static mbs is left
		// as it was, so the static getters still point at the captured server.
		this.server = null;
	}

	public void startService() throws Exception {
		System.out.println("Starting eG MBean Service....");
	}

	public void stopService() {
		System.out.println("Stopping Service....");
	}

	/**
	 * Reads four attributes of the server-info MBean in one getAttributes call and returns them as
	 * a flat Properties. Unlike the other getters, it lets JMX exceptions reach the caller instead
	 * of returning null.
	 */
	public static Properties getJBossJVMTestStats()
			throws InstanceNotFoundException, MBeanException,
			ReflectionException, AttributeNotFoundException,
			MalformedObjectNameException {
		Properties props = new Properties();
		String[] attrNames = { "FreeMemory", "MaxMemory", "TotalMemory",
				"ActiveThreadCount" };
		ObjectName jvmObjName = new ObjectName("jboss.system:type=ServerInfo");
		AttributeList attrList = getAttributes(jvmObjName, attrNames);
		updateProps(props, attrList);
		return props;
	}

	/**
	 * Outer values are Properties objects stored with put, so callers must read them with get,
	 * because getProperty returns null for non-String values. Any failure, including a null mbs,
	 * is printed and gives a null result rather than a partial one.
	 */
	public static Properties getJBossServerTestStats() {
		try {
			// The pattern matches every domain, so each connector's request processor is found.
			// The name key property becomes the outer key, so when two MBeans share a name only
			// the last one is kept.
			ObjectName objectName = new ObjectName(
					"*:type=GlobalRequestProcessor,*");
			Set s = mbs.queryMBeans(objectName, null);
			Properties props = new Properties();
			String[] attrNames = { "requestCount", "maxTime", "bytesSent",
					"bytesReceived", "processingTime", "errorCount" };

			Iterator it = s.iterator();
			while (it.hasNext()) {
				Properties innerProperties = new Properties();
				ObjectInstance oi = (ObjectInstance) it.next();
				ObjectName object = oi.getObjectName();
				String objectKey = object.getKeyProperty("name");
				// getAttributes returns only the attributes it could read, so a missing attribute
				// is absent from the inner Properties rather than zero.
				AttributeList attrList = getAttributes(object, attrNames);
				updateProps(innerProperties, attrList);
				props.put(objectKey, innerProperties);
			}
			return props;
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same flow as the request-processor getter, for thread-pool MBeans, keyed by the name
	 * property and returning null on any failure.
	 */
	public static Properties getJBossThreadPoolTestStats() {
		try {
			ObjectName objectName = new ObjectName("*:type=ThreadPool,*");
			Set s = mbs.queryMBeans(objectName, null);
			Properties props = new Properties();
			String[] attrNames = { "currentThreadsBusy", "currentThreadCount",
					"minSpareThreads", "maxSpareThreads", "maxThreads" };

			Iterator it = s.iterator();
			while (it.hasNext()) {
				Properties innerProperties = new Properties();
				ObjectInstance oi = (ObjectInstance) it.next();
				ObjectName object = oi.getObjectName();
				String objectKey = object.getKeyProperty("name");
				AttributeList attrList = getAttributes(object, attrNames);
				updateProps(innerProperties, attrList);
				props.put(objectKey, innerProperties);
			}
			return props;
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Unlike the other multi-MBean getters, a failure after the Properties is created is printed
	 * and whatever was collected so far is returned, so the result is never null.
	 */
	public static Properties getJBossServletTestStats(int version)
			throws Exception {
		Properties props = new Properties();
		try {
			// Version 5 and above reads the Tomcat counters straight off the servlet MBeans. Older
			// versions go through the management model's Stats object.
			if (version >= 5)
			{
				ObjectName j2eeType = new ObjectName(
						"jboss.web:j2eeType=Servlet,*");
				Set mm = mbs.queryMBeans(j2eeType, null);
				Iterator iterator = mm.iterator();

				while (iterator.hasNext()) {
					Properties innerProperties = new Properties();
					ObjectInstance oi = (ObjectInstance) iterator.next();
					ObjectName oname = oi.getObjectName();
					String cname = oi.getClassName();
					// Only Tomcat model MBeans carry these attributes, so other classes that match
					// the same pattern are skipped.
					if (cname.equals("org.apache.tomcat.util.modeler.BaseModelMBean")) {
						// The casts expect requestCount to be an Integer and both times to be a
						// Long. A different type throws ClassCastException, which ends the whole
						// loop through the outer catch.
						Integer requestCount = (Integer) getAttribute(oname,
								"requestCount");
						Long processingTime = (Long) getAttribute(oname,
								"processingTime");
						Long maxTime = (Long) getAttribute(oname, "maxTime");
						String j2eeServer = oname.getKeyProperty("J2EEServer");
						String webModule = oname.getKeyProperty("WebModule");
						String servletName = oname.getKeyProperty("name");
						// For J2EEServer=none, WebModule=//localhost/app and name=default, the key
						// is none_//localhost/app_default. A missing key property adds the text
						// null.
						String statsKey = j2eeServer + "_" + webModule + "_" + servletName;
						innerProperties.setProperty("InvocationTotalCount",
								requestCount.toString());
						innerProperties.setProperty("ExecutionTimeTotal",
								processingTime.toString());
						innerProperties.setProperty("ExecutionTimeHigh",
								maxTime.toString());
						props.put(statsKey, innerProperties);
					}
				}
			} else {
				ObjectName j2eeType = new ObjectName("*:j2eeType=Servlet,*");
				Set mm = mbs.queryMBeans(j2eeType, null);
				Iterator iterator = mm.iterator();

				while (iterator.hasNext()) {
					Properties innerProperties = new Properties();
					ObjectInstance oi = (ObjectInstance) iterator.next();
					String cname = oi.getClassName();
					if (cname.equals("org.jboss.management.j2ee.Servlet")) {
						ObjectName oname = oi.getObjectName();
						String j2eeServer = oname.getKeyProperty("J2EEServer");
						String webModule = oname.getKeyProperty("WebModule");
						String servletName = oname.getKeyProperty("name");
						String statsKey = j2eeServer + "_" + webModule + "_" + servletName;
						// Zeros are written first, so a servlet whose statistics are off, or whose
						// Stats has no TimeStatistic, still reports all three keys.
						innerProperties.setProperty("InvocationTotalCount", "0");
						innerProperties.setProperty("ExecutionTimeTotal", "0");
						innerProperties.setProperty("ExecutionTimeHigh", "0");

						// The three-argument getAttribute retries with a lower-cased first letter,
						// so either StatisticsProvider or statisticsProvider is found.
						Boolean enabled = (Boolean) getAttribute(oname,
								"StatisticsProvider", true);
						if (enabled.booleanValue()) {
							Stats stats = (Stats) getAttribute(oname, "Stats",
									true);
							updateServletStats(innerProperties, stats);
						}
						props.put(statsKey, innerProperties);
					}
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return props;
	}

	/**
	 * Each TimeStatistic found writes the same three keys, so when there are several, the last one
	 * in getStatisticNames order wins.
	 */
	private static void updateServletStats(Properties props, Stats stats) {
		String[] statsKeys = stats.getStatisticNames();

		for (int i = 0; i < statsKeys.length; i++) {
			Statistic s = stats.getStatistic(statsKeys[i]);

			if ((s instanceof TimeStatistic)) {
				TimeStatistic ts = (TimeStatistic) s;
				props.setProperty("InvocationTotalCount",
						String.valueOf(ts.getCount()));
				props.setProperty("ExecutionTimeHigh",
						String.valueOf(ts.getMaxTime()));
				props.setProperty("ExecutionTimeTotal",
						String.valueOf(ts.getTotalTime()));
				try {
					// Looks up a public no-argument reset method by reflection and calls it after
					// the values are copied. If the object has no such method, the exception is
					// printed and the copied values are kept.
					ts.getClass().getMethod("reset", (Class[]) null)
							.invoke(ts, null);
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns 5 or 4 from the first digit of the server Version attribute. It returns 4 when the
	 * query or a read fails, and -1 when no server MBean matches or every matching version is
	 * empty. With several matches, the last one processed decides.
	 */
	public static int getJBossVersion() {
		ObjectName objExp;
		String version;
		int jb_version = -1;
		try
        {
			objExp = new ObjectName("jboss.system:type=Server,*");
            for (ObjectInstance obj_inst : mbs.queryMBeans(objExp, null)) {
			    ObjectName objName = obj_inst.getObjectName();

			    try {
            		version = (String) getAttribute(objName, "Version");

				    if (version != null && version.length() > 0) {
					    // Only the first character is parsed: "5.1.0" gives 5 and so 5, while
					    // "4.2.3" gives 4. A non-digit throws NumberFormatException, which the
					    // inner catch turns into 4.
					    int ver = Integer.parseInt(version.substring(0, 1));
					    if (ver >= 5) {
						    jb_version = 5;
					    } else
						    jb_version = 4;
				    }
			    } catch (Exception e) {
				    jb_version = 4;
			    }
            }
		} catch (Exception e) {
			jb_version = 4;
		}

		return jb_version;

	}

	/**
	 * Returns null when the pattern cannot be built or any step of the newer path fails, which
	 * discards partial results. Failures on the older path also end in null through the outer
	 * catch.
	 */
	public static Properties getJBossEjbTestStats(int version) throws Exception {

		try {
			Properties props = new Properties();
			// Older servers expose EJBs through the management model's EJBModule MBeans, whose
			// Ejbs attribute lists the beans to read Stats from.
			if (version < 5) {
				ObjectName j2eeType = new ObjectName("*:j2eeType=EJBModule,*");
				Set mm = mbs.queryMBeans(j2eeType, null);
				Iterator iterator = mm.iterator();

				while (iterator.hasNext()) {
					ObjectInstance oi = (ObjectInstance) iterator.next();
					String cname = oi.getClassName();

					if (cname.equals("org.jboss.management.j2ee.EJBModule")) {
						ObjectName oname = oi.getObjectName();
						// The enhanced lookup turns a String[] of names into ObjectName[], and
						// this cast relies on that when the attribute comes back as strings.
						ObjectName[] beans = (ObjectName[]) getAttribute(oname,
								"Ejbs", true);
						updateEJBDetails(props, beans);
					}
				}

				return props;
			}

			ObjectName j2eeType = new ObjectName("*:service=EJB,*");
			Set mm = mbs.queryMBeans(j2eeType, null);
			try {
				String[] attrNames = { "CreateCount", "RemoveCount",
						"MessageCount", "MethodReadyCount", "ReadyCount",
						"PooledCount", "PassiveCount" };

				Iterator iterator = mm.iterator();
				while (iterator.hasNext()) {
					ObjectInstance oi = (ObjectInstance) iterator.next();
					ObjectName oname = oi.getObjectName();

					// A bean is reported only when its EjbModule attribute can be read and is
					// non-null. Any exception there just leaves the bean unreported.
					boolean isReported = false;

					Properties p = new Properties();
					try {
						Object ejbModule = getAttribute(oname, "EjbModule");
						if (ejbModule != null)
							isReported = true;
					} catch (Exception e) {
					}

					if (isReported) {
						String service = oname.getKeyProperty("service");
						String jndiName = oname.getKeyProperty("jndiName");
						// Keyed as service_jndiName, for example EJB_MyBean for service=EJB and
						// jndiName=MyBean.
						String statsKey = service + "_" + jndiName;

                        MBeanAttributeInfo[] mMBeanAttributeInfoArr = mbs.getMBeanInfo(oname).getAttributes();
						boolean isAvailCount = false;
						boolean isPassivatedCount = false;

						for (int i = 0; i < mMBeanAttributeInfoArr.length; i++) {
							String sAttrName = mMBeanAttributeInfoArr[i]
									.getName();

							// When the MBean exposes AvailableCount and
							// PassivatedCount, they are read in place of
							// PooledCount and PassiveCount
							if (sAttrName.equals("AvailableCount"))
								isAvailCount = true;
							else if (sAttrName.equals("PassivatedCount"))
								isPassivatedCount = true;

						}

						for (int i = 0; i < attrNames.length; i++) {
							String sReplaceWithAttrName = attrNames[i];
							String attribute_name = attrNames[i];

							// Indexes 5 and 6 are PooledCount and PassiveCount in attrNames, so
							// reordering that array would substitute the wrong attributes. The
							// output key stays the original name either way.
							if (isAvailCount == true && i == 5) {
								sReplaceWithAttrName = "AvailableCount";
							} else if (isPassivatedCount == true && i == 6) {
								sReplaceWithAttrName = "PassivatedCount";
							}

							try {
								Object statistic = getAttribute(oname,
										sReplaceWithAttrName);

								if (statistic != null) {

									// An AvailableCount of -1 is reported
									// as -5
									if (isAvailCount == true && i == 5
											&& statistic.toString().equals("-1")) {
										statistic = "-5";
									}

									p.setProperty(attribute_name, statistic
											.toString());
								} else
									p.setProperty(attribute_name, "0");

							} catch (Exception e) {
								// A failed read writes 0 under the original name, so every
								// reported bean has all seven keys.
								p.setProperty(attrNames[i], "0");
							}
						}
						props.put(statsKey, p);
					}

				}

				// EJB3 beans are keyed by their name property
				ObjectName jbossEjb3Type = new ObjectName("*:service=EJB3,*");

				// EJB3 results go into the same props, so an EJB3 key equal to an EJB key replaces
				// the earlier entry.
				mm = mbs.queryMBeans(jbossEjb3Type, null);

				Iterator it = mm.iterator();
				while (it.hasNext()) {
					ObjectInstance oi = (ObjectInstance) it.next();
					ObjectName oname = oi.getObjectName();

					boolean isReported = false;

					Properties p = new Properties();
					try {
						String name = oname.getKeyProperty("name");
						// An EJB3 MBean without a non-empty name key is skipped. Otherwise
						// service_name becomes its key.
						if (name != null && name.length() > 0)
							isReported = true;
					} catch (Exception e) {
					}

					if (isReported) {
						String service = oname.getKeyProperty("service");
						String name = oname.getKeyProperty("name");
						String statsKey = service + "_" + name;

                        MBeanAttributeInfo[] mMBeanAttributeInfoArr = mbs.getMBeanInfo(oname).getAttributes();
						boolean isAvailCount = false;
						boolean isPassivatedCount = false;

						for (int i = 0; i < mMBeanAttributeInfoArr.length; i++) {
							String sAttrName = mMBeanAttributeInfoArr[i]
									.getName();

							// When the MBean exposes AvailableCount and
							// PassivatedCount, they are read in place of
							// PooledCount and PassiveCount
							if (sAttrName.equals("AvailableCount"))
								isAvailCount = true;
							else if (sAttrName.equals("PassivatedCount"))
								isPassivatedCount = true;

						}

						for (int i = 0; i < attrNames.length; i++) {
							String sReplaceWithAttrName = attrNames[i];
							String attribute_name = attrNames[i];

							if (isAvailCount == true && i == 5) {
								sReplaceWithAttrName = "AvailableCount";
							} else if (isPassivatedCount == true && i == 6) {
								sReplaceWithAttrName = "PassivatedCount";
							}

							try {
								Object statistic = getAttribute(oname,
										sReplaceWithAttrName);
								if (statistic != null) {

									// An AvailableCount of -1 is reported
									// as -5
									if (isAvailCount == true && i == 5
											&& statistic.toString().equals("-1")) {
										statistic = "-5";
									}

									p.setProperty(attribute_name,
											statistic.toString());
								} else
									p.setProperty(attribute_name, "0");
							} catch (Exception e) {
								p.setProperty(attrNames[i], "0");
							}
						}
						props.put(statsKey, p);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return props;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each bean is keyed J2EEServer_EJBModule_j2eeType_name. An exception while reading one bean's
	 * Stats propagates and stops the remaining beans.
	 */
	private static void updateEJBDetails(Properties props, ObjectName[] beans)
			throws Exception {
		for (int i = 0; i < beans.length; i++) {
			ObjectName oname = beans[i];
			Properties p = new Properties();

			String j2eeServer = oname.getKeyProperty("J2EEServer");
			String j2eeType = oname.getKeyProperty("j2eeType");
			String name = oname.getKeyProperty("name");
			String ejbModule = oname.getKeyProperty("EJBModule");

			String statsKey = j2eeServer + "_" + ejbModule + "_" + j2eeType + "_" + name;

			Stats stats = (Stats) getAttribute(oname, "Stats", true);
			updateEJBStats(p, stats);
			props.put(statsKey, p);
		}
	}

	private static void updateEJBStats(Properties props, Stats stats)
			throws Exception {
		// Zero defaults guarantee all seven keys even when the Stats object lacks some statistics.
		props.setProperty("CreateCount", "0");
		props.setProperty("RemoveCount", "0");
		props.setProperty("MessageCount", "0");
		props.setProperty("MethodReadyCount", "0");
		props.setProperty("ReadyCount", "0");
		props.setProperty("PooledCount", "0");
		props.setProperty("PassiveCount", "0");

		String[] statsKeys = stats.getStatisticNames();

		for (int i = 0; i < statsKeys.length; i++) {
			Statistic s = stats.getStatistic(statsKeys[i]);
			String name = s.getName();

			// TimeStatistic entries add nothing. Counts come from CountStatistic and current
			// values from RangeStatistic, and only for the seven expected names.
			if ((s instanceof TimeStatistic)) {
			} else if ((s instanceof CountStatistic)) {
				CountStatistic cs = (CountStatistic) s;
				if ((name.equals("CreateCount")) || (name.equals("RemoveCount"))
						|| (name.equals("MessageCount")))
					props.setProperty(name, String.valueOf(cs.getCount()));
			} else if ((s instanceof RangeStatistic)) {
				RangeStatistic rs = (RangeStatistic) s;
				if ((name.equals("MethodReadyCount"))
						|| (name.equals("ReadyCount"))
						|| (name.equals("PooledCount"))
						|| (name.equals("PassiveCount")))
					props.setProperty(s.getName(),
							String.valueOf(rs.getCurrent()));

			}
		}
	}

	/**
	 * Plain lookup: the attribute name must match exactly, and JMX exceptions go to the caller.
	 */
	private static Object getAttribute(ObjectName oname, String attribute_name)
			throws InstanceNotFoundException, MBeanException,
			ReflectionException, AttributeNotFoundException {
		return mbs.getAttribute(oname, attribute_name);
	}

	/**
	 * Falls back once to a lower-cased first letter when the exact name is not found, and a second
	 * miss throws to the caller. The ifEnhanced flag is never read.
	 */
	private static Object getAttribute(ObjectName oname, String attribute_name,
			boolean ifEnhanced) throws InstanceNotFoundException,
			MBeanException, ReflectionException, AttributeNotFoundException,
			MalformedObjectNameException {
		try {
			return mbs.getAttribute(oname, attribute_name);
		} catch (javax.management.AttributeNotFoundException e) {
			// Retry with the first letter lower-cased
			char[] nameChars = attribute_name.toCharArray();
			// Adds 32 to the first character's code, which turns an upper-case ASCII letter into
			// lower case: 'E' (69) becomes 'e' (101), so Ejbs becomes ejbs.
			nameChars[0] = (char) ((byte) nameChars[0] + 32);
			String firstLowerCase = String.valueOf(nameChars);

			Object obj = mbs.getAttribute(oname, firstLowerCase);

			// Only a String[] result is converted. Any other value, including null, is returned as
			// read.
			if (!(obj instanceof String[]))
				return obj;

			try {
				String[] name_arr = (String[]) obj;
				ObjectName[] objname_arr = new ObjectName[name_arr.length];
				for (int i = 0; i < name_arr.length; i++) {
					objname_arr[i] = new ObjectName(name_arr[i]);
				}
				return objname_arr;
			} catch (Exception e2) {
				// If any element is not a valid ObjectName, the original String[] is returned
				// instead of a partial array.
				return obj;
			}
		}
	}

	private static AttributeList getAttributes(ObjectName oname,
			String[] attrNames) throws InstanceNotFoundException,
			MBeanException, ReflectionException {
		return mbs.getAttributes(oname, attrNames);
	}

	/**
	 * Dates become milliseconds since the epoch, so new Date(1000) is stored as "1000". Every
	 * other value is stored through toString.
	 */
	private static void updateProps(Properties props, AttributeList attrList)
			throws InstanceNotFoundException, MBeanException,
			ReflectionException {
		for (int j = 0; j < attrList.size(); j++) {
			Attribute attr = (Attribute) attrList.get(j);
			String attName = attr.getName();
			Object att = attr.getValue();
			if ((att instanceof Date))
				props.setProperty(attName, String.valueOf(((Date) att)
						.getTime()));
			else
				props.setProperty(attName, att.toString());
		}
	}

	/**
	 * Returns a list framed by two "METHOD\t:" marker lines, with the String result of each
	 * matching operation between them. It returns null when the pattern is malformed or any call
	 * fails.
	 */
	public static ArrayList getTest(String service, String method) {
		try {
			// service is inserted into the pattern unescaped, so a value containing commas or
			// other key-property characters changes which MBeans match or makes the name
			// malformed.
			ObjectName objectName = new ObjectName("*:service=" + service + ",*");
			Set s = mbs.queryMBeans(objectName, null);
			ArrayList<String> data = new ArrayList<String>();
			data.add("METHOD\t:" + method);

			for (ObjectInstance oi : (Set<ObjectInstance>) s) {
				ObjectName object = oi.getObjectName();
				MBeanInfo mbinfo = mbs.getMBeanInfo(object);
				MBeanAttributeInfo[] mbattrinfo = mbinfo.getAttributes();
				MBeanOperationInfo[] mbopinfo = mbinfo.getOperations();
				String[] mbattrinfonames = new String[mbattrinfo.length];
				for (int j = 0; j < mbattrinfo.length; j++) {
					mbattrinfonames[j] = mbattrinfo[j].getName();
				}
				AttributeList attrList = mbs.getAttributes(object,
						mbattrinfonames);
				if (attrList != null)
					for (Attribute a : (Iterable<Attribute>) (Iterable) attrList) {
						a.getName();
					}

				for (int j = 0; j < mbopinfo.length; j++) {
					// The operation name is matched ignoring case and invoked under the name it
					// matched. It takes no arguments, and its result must be a String.
					if (mbopinfo[j].getName().equalsIgnoreCase(method)) {
						String op = (String) mbs.invoke(object, mbopinfo[j].getName(), null,
								null);
						// Results from every matching MBean are added in query order, and a null
						// result is added as a null entry.
						data.add(op);
					}
				}

			}
			data.add("METHOD\t:" + method);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Only XMBean-based queue MBeans are read. Each is stored under its JNDIName by
	 * updateJBossMQProps, and a failure returns null.
	 */
	public static Properties getJBossMQQueueTestStats() throws Exception {

		String[] attrNames = { "JNDIName", "ScheduledMessageCount",
				"ReceiversCount", "MessageStatistics", "MaxDepth" };
		try {
			ObjectName objectName = new ObjectName("*:service=Queue,*");
			Set s = mbs.queryMBeans(objectName, null);
			Properties props = new Properties();

			Iterator it = s.iterator();
			while (it.hasNext()) {
				ObjectInstance oi = (ObjectInstance) it.next();
				String cname = oi.getClassName();
				if (cname.equals("org.jboss.mx.modelmbean.XMBean")) {
					ObjectName oname = oi.getObjectName();
					AttributeList attrList = getAttributes(oname, attrNames);
					updateJBossMQProps(props, attrList);
				}
			}
			return props;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds one inner Properties for a single queue MBean and stores it under its JNDIName value,
	 * or under the empty string when that attribute was not returned.
	 */
	private static void updateJBossMQProps(Properties props,
			AttributeList attrList) throws InstanceNotFoundException,
			MBeanException, ReflectionException {
		Properties p = new Properties();
		String indexKey = "";
		for (int j = 0; j < attrList.size(); j++) {
			Attribute attr = (Attribute) attrList.get(j);
			String attName = attr.getName();
			Object att = attr.getValue();
			if (attName.equals("JNDIName")) {
				indexKey = att.toString();
			} else if ((att instanceof Date))
				p.setProperty(attName, String.valueOf(((Date) att).getTime()));
			else if ((att instanceof MessageStatistics[])) {
				// For an array, each element overwrites the same two keys, so the last element's
				// count and depth are kept.
				MessageStatistics[] qmStats = (MessageStatistics[]) att;
				if (qmStats == null)
					continue;
				for (int k = 0; k < qmStats.length; k++) {
					p.setProperty("MessageCount", new StringBuffer().append("")
							.append(qmStats[k].getCount()).toString());
					p.setProperty("QueueDepth", new StringBuffer().append("")
							.append(qmStats[k].getDepth()).toString());
				}
			} else if ((att instanceof MessageStatistics)) {
				MessageStatistics qmStats = (MessageStatistics) att;
				if (qmStats == null)
					continue;
				p.setProperty("MessageCount", new StringBuffer().append("")
						.append(qmStats.getCount()).toString());
				p.setProperty("QueueDepth", new StringBuffer().append("")
						.append(qmStats.getDepth()).toString());
				// MaxDepth here comes from the depth delta and shares its key with the MaxDepth
				// attribute, so whichever comes later in attrList is the value kept.
				p.setProperty("MaxDepth", new StringBuffer().append("")
						.append(qmStats.getDepthDelta()).toString());
			} else {
				p.setProperty(attName, att.toString());
			}
		}
		props.put(indexKey, p);
	}

	/**
	 * Same flow as the queue getter, for topics, with its own attribute list and
	 * updateJBossMQTopicProps.
	 */
	public static Properties getJBossMQTopicTestStats() throws Exception {
		String[] attrNames = { "DurableMessageCount", "NonDurableMessageCount",
				"NonDurableSubscriptionsCount", "DurableSubscriptionsCount",
				"JNDIName", "AllMessageCount", "MessageStatistics",
				"MaxDepth", "AllSubscriptionsCount" };
		try {
			ObjectName objectName = new ObjectName("*:service=Topic,*");
			Set s = mbs.queryMBeans(objectName, null);
			Properties props = new Properties();
			Iterator it = s.iterator();
			while (it.hasNext()) {
				ObjectInstance oi = (ObjectInstance) it.next();
				String cname = oi.getClassName();
				if (cname.equals("org.jboss.mx.modelmbean.XMBean")) {
					ObjectName oname = oi.getObjectName();
					AttributeList attrList = getAttributes(oname, attrNames);
					updateJBossMQTopicProps(props, attrList);
				}
			}
			return props;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same flattening as updateJBossMQProps, except that a single MessageStatistics sets only
	 * MessageCount and QueueDepth, so MaxDepth comes from the attribute alone.
	 */
	private static void updateJBossMQTopicProps(Properties props,
			AttributeList attrList) throws InstanceNotFoundException,
			MBeanException, ReflectionException {
		Properties p = new Properties();
		String indexKey = "";
		for (int j = 0; j < attrList.size(); j++) {
			Attribute attr = (Attribute) attrList.get(j);
			String attName = attr.getName();
			Object att = attr.getValue();
			if (attName.equals("JNDIName")) {
				indexKey = att.toString();
			} else if ((att instanceof Date))
				p.setProperty(attName, String.valueOf(((Date) att).getTime()));
			else if ((att instanceof MessageStatistics[])) {
				MessageStatistics[] qmStats = (MessageStatistics[]) att;
				if (qmStats == null)
					continue;
				for (int k = 0; k < qmStats.length; k++) {
					p.setProperty("MessageCount", new StringBuffer().append("")
							.append(qmStats[k].getCount()).toString());
					p.setProperty("QueueDepth", new StringBuffer().append("")
							.append(qmStats[k].getDepth()).toString());
				}
			} else if ((att instanceof MessageStatistics)) {
				MessageStatistics qmStats = (MessageStatistics) att;
				if (qmStats == null)
					continue;
				p.setProperty("MessageCount", new StringBuffer().append("")
						.append(qmStats.getCount()).toString());
				p.setProperty("QueueDepth", new StringBuffer().append("")
						.append(qmStats.getDepth()).toString());
			} else {
				p.setProperty(attName, att.toString());
			}
		}
		props.put(indexKey, p);
	}

	/**
	 * Reads only connection-pool MBeans of the JBoss pool class, each stored under its name key
	 * property. A failure returns null.
	 */
	public static Properties getJBossManagedConnPoolTestStats() throws Exception {
		String[] attrNames = { "AvailableConnectionCount", "ConnectionCount",
				"MinSize", "MaxConnectionsInUseCount", "MaxSize",
				"InUseConnectionCount", "ConnectionCreatedCount",
				"ConnectionDestroyedCount" };
		try {
			ObjectName objectName = new ObjectName(
					"*:service=ManagedConnectionPool,*");
			Set s = mbs.queryMBeans(objectName, null);
			Properties props = new Properties();

			Iterator it = s.iterator();
			while (it.hasNext()) {
				ObjectInstance oi = (ObjectInstance) it.next();
				String cname = oi.getClassName();
				if (cname
						.equals("org.jboss.resource.connectionmanager.JBossManagedConnectionPool")) {
					ObjectName oname = oi.getObjectName();
					String name_prop = oname.getKeyProperty("name");
					AttributeList attrList = getAttributes(oname, attrNames);
					updateJBossManagedConnPoolProps(props, attrList, name_prop);
				}
			}
			return props;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Flattens one pool's attributes, converting Dates to epoch milliseconds, and stores them
	 * under name_prop.
	 */
	private static void updateJBossManagedConnPoolProps(Properties props,
			AttributeList attrList, String name_prop)
			throws InstanceNotFoundException, MBeanException,
			ReflectionException {
		Properties p = new Properties();
		for (int j = 0; j < attrList.size(); j++) {
			Attribute attr = (Attribute) attrList.get(j);
			String attName = attr.getName();
			Object att = attr.getValue();
			if ((att instanceof Date))
				p.setProperty(attName, String.valueOf(((Date) att).getTime()));
			else {
				p.setProperty(attName, att.toString());
			}
		}
		props.put(name_prop, p);
	}

	/**
	 * Replaces every non-overlapping occurrence from left to right, so replace("a.b.c", ".", "_")
	 * gives "a_b_c". Null text returns null, and text without a match is returned unchanged.
	 */
	public static String replace(String text, String searchString,
			String replacementString) {
		if (text == null) {
			return text;
		}
		int i = 0;
		if ((i = text.indexOf(searchString)) > -1) {
			StringBuffer buf = new StringBuffer();

			while ((i = text.indexOf(searchString)) > -1) {
				buf.append(text.substring(0, i)).append(replacementString);
				// Each pass drops the text up to and past the match, so matches inside the
				// replacement are never scanned again.
				text = text.substring(i + searchString.length(), text.length());
			}

			// Appends whatever follows the last match; for "a.b.c" that is "c".
			if (text.length() > 0)
				buf.append(text);
			return buf.toString();
		}
		return text;
	}
}

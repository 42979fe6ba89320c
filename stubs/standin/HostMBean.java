/*
 * Stand-in for an MBean that a JBoss subsystem registers: named attribute values in the order they
 * were added, the Java class name that JBoss reports for it, and operations without arguments that
 * return a String.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

public class HostMBean implements DynamicMBean {
	private final String className;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private final Map<String, Supplier<String>> operations = new LinkedHashMap<String, Supplier<String>>();

	public HostMBean(String className) {
		this.className = className;
	}

	public HostMBean attribute(String name, Object value) {
		attributes.put(name, value);
		return this;
	}

	public HostMBean operation(String name, Supplier<String> result) {
		operations.put(name, result);
		return this;
	}

	public Object getAttribute(String name) throws AttributeNotFoundException {
		if (!attributes.containsKey(name)) {
			throw new AttributeNotFoundException(name);
		}
		return attributes.get(name);
	}

	/** The attributes are read-only, as JBoss's statistics are. */
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute.getName() + " is read-only");
	}

	public AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		for (String name : names) {
			if (attributes.containsKey(name)) {
				list.add(new Attribute(name, attributes.get(name)));
			}
		}
		return list;
	}

	public AttributeList setAttributes(AttributeList list) {
		return new AttributeList();
	}

	/**
	 * The params and signature are ignored, and an operation is found by its name alone, so unlike
	 * MBeans whose operations take arguments, overloads and argument values make no difference
	 * here.
	 */
	public Object invoke(String name, Object[] params, String[] signature) throws ReflectionException {
		Supplier<String> operation = operations.get(name);
		if (operation == null) {
			throw new ReflectionException(new NoSuchMethodException(name), name);
		}
		return operation.get();
	}

	public MBeanInfo getMBeanInfo() {
		List<MBeanAttributeInfo> attributeInfo = new ArrayList<MBeanAttributeInfo>();
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			String type = entry.getValue() == null ? Object.class.getName() : entry.getValue().getClass().getName();
			attributeInfo.add(new MBeanAttributeInfo(entry.getKey(), type, entry.getKey(), true, false, false));
		}
		List<MBeanOperationInfo> operationInfo = new ArrayList<MBeanOperationInfo>();
		for (String name : operations.keySet()) {
			operationInfo.add(new MBeanOperationInfo(name, name, new MBeanParameterInfo[0],
					String.class.getName(), MBeanOperationInfo.INFO));
		}
		// The class name given to the constructor is reported as the MBean's class, so the
		// collector sees the JBoss class name rather than HostMBean.
		return new MBeanInfo(className, className, attributeInfo.toArray(new MBeanAttributeInfo[0]), null,
				operationInfo.toArray(new MBeanOperationInfo[0]), null);
	}
}

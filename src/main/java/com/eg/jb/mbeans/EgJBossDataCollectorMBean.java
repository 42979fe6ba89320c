package com.eg.jb.mbeans;

import org.jboss.system.ServiceMBean;

/**
 * The standard MBean interface of the collector. It adds nothing to ServiceMBean: JBoss finds the
 * create, start, stop and destroy operations there, and the collector's getters are static.
 */
public interface EgJBossDataCollectorMBean extends ServiceMBean {
}

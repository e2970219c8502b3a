/*
 * Stand-in for the app's backend (server_host and menu-assets.example): the server's state (users,
 * results, receipts, book read flags, settings and the records tests read), one per JVM.
 */
package appserver;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The whole state is held in JDK types (maps, lists, strings) in one map that is registered in the
 * platform MBean server. So every copy of these classes in the JVM (Robolectric loads test-side
 * classes once per sandbox class loader) sees the same server, the same users and the same records.
 * Every read or write of the state synchronizes on that map.
 */
final class State {

    /** Exposes the state map through JMX, so that other class loaders can fetch it. */
    public interface HolderMBean {
        /** @return the state map */
        Map<String, Object> getState();
    }

    /** The registered holder. */
    public static final class Holder implements HolderMBean {
        private final Map<String, Object> state;

        Holder(Map<String, Object> state) {
            this.state = state;
        }

        @Override
        public Map<String, Object> getState() {
            return state;
        }
    }

    private static final String OBJECT_NAME = "appserver:type=State";

    private static volatile Map<String, Object> global;

    private State() {
    }

    /** The JVM-wide state map (created on first use). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> global() {
        Map<String, Object> g = global;
        if (g != null) {
            return g;
        }
        synchronized (State.class) {
            if (global != null) {
                return global;
            }
            try {
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                ObjectName name = new ObjectName(OBJECT_NAME);
                Map<String, Object> fresh = new ConcurrentHashMap<>();
                init(fresh);
                try {
                    mbs.registerMBean(new StandardMBean(new Holder(fresh), HolderMBean.class), name);
                    global = fresh;
                } catch (InstanceAlreadyExistsException e) {
                    global = (Map<String, Object>) mbs.getAttribute(name, "State");
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot set up the server state", e);
            }
            return global;
        }
    }

    /** Fills an empty state. */
    private static void init(Map<String, Object> g) {
        g.put("users", new LinkedHashMap<String, Object>());
        g.put("results", new LinkedHashMap<String, Object>());
        g.put("resultOwners", new LinkedHashMap<String, Object>());
        g.put("receipts", new ArrayList<Object>());
        g.put("bookReads", new LinkedHashMap<String, Object>());
        g.put("restoredRows", new LinkedHashMap<String, Object>());
        g.put("clicks", new ArrayList<Object>());
        g.put("events", new ArrayList<Object>());
        g.put("deviceTokens", new ArrayList<Object>());
        g.put("push", new ArrayList<Object>());
        g.put("pushDevices", new LinkedHashMap<String, Object>());
        g.put("requests", new ArrayList<Object>());
    }

    /** Clears users, results, records and the settings set by code. A running server keeps running. */
    static void clear() {
        Map<String, Object> g = global();
        synchronized (g) {
            Map<String, Object> running = new HashMap<>();
            for (String key : new String[] {"server", "address", "pool"}) {
                if (g.get(key) != null) {
                    running.put(key, g.get(key));
                }
            }
            g.clear();
            init(g);
            g.putAll(running);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(String key) {
        return (Map<String, Object>) global().get(key);
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(String key) {
        return (List<Object>) global().get(key);
    }
}

/*
 * Device harness. Stands in for: the running-services bookkeeping of Android's system server
 * (ActivityManagerService's ActiveServices), which Robolectric leaves out.
 * - An intent is resolved like on a phone: its component if it names one, else the package
 *   manager's match for its action among the manifest's service intent-filters.
 * - One instance per service class: created (Robolectric.buildService(..).create()) on the first
 *   start or BIND_AUTO_CREATE bind, then reused.
 * - Callbacks run on the main thread, posted to the main looper (as a phone delivers them later):
 *   onStartCommand(intent, 0, startId), onBind once per instance (its binder handed to every
 *   connection's onServiceConnected, onNullBinding when it is null), onUnbind when the last
 *   connection leaves, onRebind when a client comes back after onUnbind returned true.
 * - A service is destroyed (onDestroy, then forgotten) when it is stopped (stopService, stopSelf)
 *   and no connection is bound, or when its last connection leaves and it was never started or
 *   already stopped.
 */
package com.briderix.tingshubao.device;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

public final class Services {

    /** One running service. */
    private static final class Record {
        final ComponentName name;
        final Service service;
        boolean started;
        IBinder binder;
        boolean binderKnown;
        boolean rebind;
        final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();

        Record(ComponentName name, Service service) {
            this.name = name;
            this.service = service;
        }
    }

    /** A connection of bindService, until unbindService. */
    private static final class Binding {
        final ComponentName name;
        final Intent intent;
        final int flags;

        Binding(ComponentName name, Intent intent, int flags) {
            this.name = name;
            this.intent = intent;
            this.flags = flags;
        }
    }

    private static final Map<ComponentName, Record> running =
            new LinkedHashMap<ComponentName, Record>();
    private static final Map<ServiceConnection, Binding> bindings =
            new HashMap<ServiceConnection, Binding>();
    private static int lastStartId;

    private Services() {
    }

    /** The running instance of a service class, or null. */
    public static synchronized <T extends Service> T get(Class<T> cls) {
        for (Record r : running.values()) {
            if (r.service.getClass() == cls) {
                return cls.cast(r.service);
            }
        }
        return null;
    }

    /** Forgets every service and connection without calling them (a new test's device). */
    public static synchronized void reset() {
        running.clear();
        bindings.clear();
        lastStartId = 0;
    }

    /** Destroys every running service now (onDestroy) and forgets all connections. */
    public static void destroyAll() {
        List<Record> all;
        synchronized (Services.class) {
            all = new ArrayList<Record>(running.values());
            running.clear();
            bindings.clear();
        }
        for (Record r : all) {
            r.service.onDestroy();
        }
    }

    /** The component an intent starts, or null when nothing in the manifest matches. */
    public static ComponentName resolve(Context context, Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    static ComponentName start(Context context, Intent service) {
        final ComponentName name = resolve(context, service);
        if (name == null) {
            System.err.println("[device] startService: no service for " + service);
            return null;
        }
        final Intent delivered = new Intent(service).setComponent(name);
        post(new Runnable() {
            @Override
            public void run() {
                Record r = create(name, delivered);
                r.started = true;
                int startId;
                synchronized (Services.class) {
                    startId = ++lastStartId;
                }
                r.service.onStartCommand(delivered, 0, startId);
            }
        });
        return name;
    }

    static boolean stop(Context context, Intent service) {
        ComponentName name = resolve(context, service);
        if (name == null) {
            return false;
        }
        final Record r;
        synchronized (Services.class) {
            r = running.get(name);
        }
        if (r == null || !r.started) {
            return false;
        }
        return stopLater(r);
    }

    static boolean stopSelf(Service service) {
        final Record r;
        synchronized (Services.class) {
            r = running.get(new ComponentName(service, service.getClass()));
        }
        if (r == null || r.service != service) {
            return false;
        }
        return stopLater(r);
    }

    /** Marks the service stopped on the main thread; destroyed there unless still bound. */
    private static boolean stopLater(final Record r) {
        post(new Runnable() {
            @Override
            public void run() {
                r.started = false;
                destroyIfUnused(r);
            }
        });
        return true;
    }

    static boolean bind(Context context, Intent service, final ServiceConnection conn,
            int flags) {
        final ComponentName name = resolve(context, service);
        if (name == null) {
            System.err.println("[device] bindService: no service for " + service);
            return false;
        }
        final Binding b = new Binding(name, new Intent(service).setComponent(name), flags);
        synchronized (Services.class) {
            bindings.put(conn, b);
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (Services.class) {
                    if (bindings.get(conn) != b) {
                        return; // unbound before it connected
                    }
                }
                Record r;
                synchronized (Services.class) {
                    r = running.get(name);
                }
                if (r == null) {
                    if ((b.flags & Context.BIND_AUTO_CREATE) == 0) {
                        return; // a phone connects once the service is started; not needed here
                    }
                    r = create(name, b.intent);
                }
                if (!r.binderKnown) {
                    r.binder = r.service.onBind(b.intent);
                    r.binderKnown = true;
                } else if (r.connections.isEmpty() && r.rebind) {
                    r.rebind = false;
                    r.service.onRebind(b.intent);
                }
                r.connections.add(conn);
                if (r.binder != null) {
                    conn.onServiceConnected(name, r.binder);
                } else {
                    conn.onNullBinding(name);
                }
            }
        });
        return true;
    }

    static void unbind(final ServiceConnection conn) {
        final Binding b;
        synchronized (Services.class) {
            b = bindings.remove(conn);
        }
        if (b == null) {
            throw new IllegalArgumentException("Service not registered: " + conn);
        }
        post(new Runnable() {
            @Override
            public void run() {
                Record r;
                synchronized (Services.class) {
                    r = running.get(b.name);
                }
                if (r == null || !r.connections.remove(conn)) {
                    return;
                }
                if (r.connections.isEmpty()) {
                    r.rebind = r.service.onUnbind(b.intent);
                    destroyIfUnused(r);
                }
            }
        });
    }

    private static Record create(ComponentName name, Intent intent) {
        synchronized (Services.class) {
            Record r = running.get(name);
            if (r != null) {
                return r;
            }
        }
        Class<? extends Service> cls;
        try {
            cls = Class.forName(name.getClassName(), true, Services.class.getClassLoader())
                    .asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No class for service " + name, e);
        }
        // Known before onCreate, and onCreate called here, not through the controller's create():
        // that one idles the main looper afterwards, which would run the next queued service call
        // (a start after a bind) inside this one and make a second instance.
        Service service = Robolectric.buildService(cls, intent).get();
        Record r = new Record(name, service);
        synchronized (Services.class) {
            running.put(name, r);
        }
        service.onCreate();
        return r;
    }

    private static void destroyIfUnused(Record r) {
        if (r.started || !r.connections.isEmpty()) {
            return;
        }
        synchronized (Services.class) {
            if (running.get(r.name) != r) {
                return;
            }
            running.remove(r.name);
        }
        r.service.onDestroy();
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}

/*
 * Runs the Modbus side of the program in one of three modes: master (a client that polls or reads
 * and writes registers), slave (a service answering requests from the registers) or monitor (both,
 * joined by a ModbusMonitor). Start, stop, mode changes and live setting updates all run on one
 * control thread, so they never overlap and the UI thread is not blocked. Each run creates a fresh
 * cached pool, which carries the poll loop, the slave service and single read/write tasks. The
 * pool exists before the mode starts and is shut down after the mode stops. State listeners get a
 * snapshot of the running and stopped flags and of the mode's master and slave flags after each
 * change.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.io.Connection;
import uk.co.norrotec.modbus.AsciiPacketType;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.modbus.ModbusMonitor;
import uk.co.norrotec.modbus.ModbusService;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.PacketType;
import uk.co.norrotec.modbus.RtuPacketType;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.ThreadPool;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * Encapsulates the Modbus backend - the major part of the functionality of this
 * program.
 */
public class Backend {
    /**
     * Keys into modeMap; when the backend is built master-only, only the master constant has an
     * entry.
     */
    public enum Mode {
        master, slave, monitor
    }

    /**
     * Together with isStopped this gives four states: stopped (false, true), starting (false,
     * false), running (true, false) and stopping (false, false); the asserts in the tasks keep
     * both from being true at once.
     */
    private volatile boolean isRunning = false;
    private boolean isStopped = true;

    /**
     * Receives every snapshot built by reportState.
     */
    private BackendState.Source listeners = new BackendState.Source();

    /**
     * The new listener is sent the current state at once, so it does not have to wait for the next
     * change to learn it.
     */
    public synchronized void
        addStateListener(final BackendState.Listener listener) {
        listeners.addListener(listener);
        listener.stateChanged(new BackendState(isRunning, isStopped, mode
            .isMaster(), mode.isSlave()));
    }

    public synchronized void removeStateListener(BackendState.Listener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Builds the snapshot from the two flags and from the current mode's isMaster and isSlave
     * answers.
     */
    private void reportState() {
        listeners.reportState(new BackendState(isRunning, isStopped, mode
            .isMaster(), mode.isSlave()));
    }

    private final Frontend frontend;
    private final Settings settings;
    /**
     * Used by the slave and monitor modes, which start the service on this interface;
     * slaveInterfaceSettings is instead opened by the client in the master and monitor modes.
     */
    private final InterfaceSettings masterInterfaceSettings;
    private final InterfaceSettings slaveInterfaceSettings;

    /**
     * Either tracer may be null; each is read only when a mode starts, so a new tracer takes
     * effect on the next start.
     */
    private Tracer masterTracer;
    private Tracer slaveTracer;

    private Thread.UncaughtExceptionHandler exceptionHandler;

    private EnumMap<Mode, BackendMode> modeMap;

    /**
     * Replaced only by the setMode task on the control thread, and only while stopped.
     */
    private BackendMode mode;

    /**
     * Single thread that serialises StartTask, StopTask, mode changes and every settings-listener
     * update.
     */
    private final ExecutorService controlExecutor;
    /**
     * Created by StartTask for each run and set to null when the run ends; volatile because UI
     * callers read it in execute and doPoll.
     */
    private volatile ExecutorService poolExecutor;
    /**
     * These live objects are null whenever no mode is using them; listener tasks and UI calls
     * check for null before use.
     */
    private volatile ModbusClient client;
    private volatile ModbusSlave slave;
    private volatile ModbusService service;
    private volatile PacketType masterPacketType;
    private volatile PacketType slavePacketType;

    /**
     * Last response time shown, so updateResponseTime posts a message only when the value changes.
     */
    private volatile long lastResponseTime = 0;

    public Backend(Frontend frontend, Settings settings, boolean masterOnly,
        Thread.UncaughtExceptionHandler exceptionHandler) {

        this.frontend = frontend;
        this.settings = settings;
        this.exceptionHandler = exceptionHandler;

        masterTracer = null;
        slaveTracer = null;

        this.masterInterfaceSettings = settings.getMasterInterface();
        this.slaveInterfaceSettings = settings.getSlaveInterface();

        // The hook closes both interfaces on JVM exit; addShutdownHook throws
        // IllegalStateException once shutdown has begun and SecurityException if it is refused,
        // and both are ignored so construction goes on.
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    slaveInterfaceSettings.getInterface().close();

                    // The master interface settings are checked for null here, but the slave
                    // interface settings are not.
                    if (masterInterfaceSettings != null)
                        masterInterfaceSettings.getInterface().close();
                }
            }, "Backend-Shutdown"));
        } catch (IllegalStateException e) {
        } catch (SecurityException e) {
        }

        controlExecutor =
            ThreadPool.createSingle("Backend-Control", exceptionHandler);
        poolExecutor = null;
        client = null;
        slave = null;
        service = null;
        masterPacketType = null;
        slavePacketType = null;

        modeMap = new EnumMap<Mode, BackendMode>(Mode.class);
        modeMap.put(Mode.master, new MasterMode());

        // Without the slave and monitor entries, setMode can only select master.
        if (!masterOnly) {
            modeMap.put(Mode.slave, new SlaveMode());
            modeMap.put(Mode.monitor, new MonitorMode());
        }

        // Starts in master mode and in the stopped state, and reports that state before any
        // listener is added.
        mode = modeMap.get(Mode.master);
        reportState();

        {
            // Each block below listens for a general setting; the listener re-posts the work to
            // the control thread so it cannot race a start or stop, and applies the new value only
            // to objects that exist at that moment. When an object is null, the value is read from
            // settings at the next setup instead.
            final Variable slaveId = settings.getGeneral().getSlaveId();
            slaveId.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    controlExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (slave != null)
                                slave.setSlaveId((Integer) slaveId.getValue());
                        }
                    });
                }
            });
        }

        {
            // A max PDU change reaches the slave and both live packet types, because framing and
            // the slave both depend on it.
            final Variable maxPdu = settings.getGeneral().getMaxPdu();
            maxPdu.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    controlExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            int maxPduValue = (Integer) maxPdu.getValue();
                            if (slave != null)
                                slave.setMaxPdu(maxPduValue);
                            if (masterPacketType != null)
                                masterPacketType.setMaxPdu(maxPduValue);
                            if (slavePacketType != null)
                                slavePacketType.setMaxPdu(maxPduValue);
                        }
                    });
                }
            });
        }

        {
            final Variable enforceCountLimits =
                settings.getGeneral().getEnforceCountLimits();
            enforceCountLimits.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    controlExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (slave != null)
                                slave.setEnforceCountLimits((Boolean) enforceCountLimits
                                    .getValue());
                        }
                    });
                }
            });
        }

        {
            final Variable strictChecking =
                settings.getGeneral().getStrictChecking();
            strictChecking.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    controlExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (slave != null)
                                slave.setStrictChecking((Boolean) strictChecking
                                    .getValue());
                        }
                    });
                }
            });
        }

        {
            // As with max PDU, the slave and both packet types get the new value.
            final Variable allowLongMessages =
                settings.getGeneral().getAllowLongMessages();
            allowLongMessages.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    controlExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean allowLongMessagesValue =
                                (Boolean) allowLongMessages.getValue();
                            if (slave != null)
                                slave.setAllowLongMessages(allowLongMessagesValue);
                            if (masterPacketType != null)
                                masterPacketType
                                    .setAllowLongMessages(allowLongMessagesValue);
                            if (slavePacketType != null)
                                slavePacketType
                                    .setAllowLongMessages(allowLongMessagesValue);
                        }
                    });
                }
            });
        }

        {
            // Retries and reply timeout concern only the client, so only it is updated.
            final Variable retries = settings.getGeneral().getRetries();
            retries.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    controlExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (client != null)
                                client.setRetries((Integer) retries.getValue());
                        }
                    });
                }
            });
        }

        {
            final Variable replyTimeout =
                settings.getGeneral().getReplyTimeout();
            replyTimeout.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    controlExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (client != null)
                                client.setTimeout((Integer) replyTimeout
                                    .getValue());
                        }
                    });
                }
            });
        }

        {
            // The response-delay setting can be absent, in which case no listener is added.
            final Variable responseDelay =
                settings.getGeneral().getResponseDelay();
            if (responseDelay != null)
                responseDelay.addValueListener(new ValueListener() {
                    @Override
                    public void valueChanged(ValueEvent event) {
                        controlExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (service != null)
                                    service.setResponseDelay((Integer) responseDelay
                                        .getValue());
                            }
                        });
                    }
                });
        }

    }

    /**
     * Takes effect only when a mode next starts and passes the tracer to a new client.
     */
    public void setMasterTracer(Tracer masterTracer) {
        this.masterTracer = masterTracer;
    }

    public void setSlaveTracer(Tracer slaveTracer) {
        this.slaveTracer = slaveTracer;
    }

    // real work for the start and stop methods is done in separate (single)
    // threads to avoid blocking the UI
    private class StartTask implements Runnable {
        @Override
        public void run() {
            // Because this task runs on the single control thread, it never sees the transitional
            // state left over from a StopTask.
            assert !isRunning || !isStopped;

            // A second start while starting or running is ignored.
            if (!isStopped)
                return;

            try {
                isStopped = false;
                reportState();

                // The pool must exist before mode.start, because master mode submits its poll loop
                // to it and the slave modes hand it to startSlave.
                poolExecutor =
                    ThreadPool.createCached("Backend-Pool", exceptionHandler);

                mode.start();
                isRunning = true;
                reportState();
            } catch (IOException e) {
                mode.stop();
                poolExecutor.shutdownNow();
                poolExecutor = null;
                isStopped = true;
                reportState();

                controlExecutor.execute(new StopTask());

                frontend.getStatusBar().showException(e);
            }

            assert isRunning || isStopped;
        }
    }

    private class StopTask implements Runnable {
        @Override
        public void run() {
            try {
                assert !isRunning || !isStopped;

                // A stop while already stopped does nothing; stop requests are queued behind any
                // pending start, so they see its finished state.
                if (!isRunning)
                    return;

                // Running is cleared first, so execute and doPoll refuse new work while the mode
                // is torn down.
                isRunning = false;
                reportState();

                // Closing the mode's interfaces comes before pool shutdown; shutdownNow then
                // interrupts pool threads, and this thread waits up to 10 seconds for them.
                mode.stop();

                poolExecutor.shutdownNow();
                poolExecutor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (SecurityException e) {
            } catch (InterruptedException e) {
            } finally {
                // Runs even when the wait is interrupted, so the backend always ends in the
                // stopped state.
                poolExecutor = null;
                isStopped = true;
                reportState();
            }

            assert isRunning || isStopped;
        }
    }

    /**
     * Returns at once; the start is queued on the control thread.
     */
    public void start() {
        controlExecutor.execute(new StartTask());
    }

    public void stop() {
        controlExecutor.execute(new StopTask());
    }

    /**
     * The lookup runs on the caller's thread; the change is applied only if the backend is stopped
     * when the task runs, and is otherwise dropped.
     */
    public void setMode(Mode mode) {
        final BackendMode newMode = modeMap.get(mode);

        controlExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isStopped) {
                    Backend.this.mode = newMode;
                    reportState();
                }
            }
        });
    }

    /**
     * Maps the interface's packet-type name ("tcp", "rtu" or "ascii") to a new framing object,
     * throws IllegalStateException for any other name, and seeds it with the current general
     * limits and the interface's EOM timeout.
     */
    private PacketType getPacketType(InterfaceSettings settings) {
        String packetType = settings.getPacketType();

        PacketType type;

        if (packetType.equals("tcp"))
            type = new TcpPacketType();
        else if (packetType.equals("rtu"))
            type = new RtuPacketType();
        else if (packetType.equals("ascii"))
            type = new AsciiPacketType();
        else
            throw new IllegalStateException("Bad packet type: " + packetType);

        // The parameter hides the field, so the field is reached through this.
        GeneralSettings general = this.settings.getGeneral();
        type.setMaxPdu((Integer) general.getMaxPdu().getValue());
        type.setAllowLongMessages((Boolean) general
            .getAllowLongMessages()
            .getValue());
        type.setEomTimeout(settings.getEomTimeout());

        return type;
    }

    /**
     * The packet type is built before the connection opens, and the client is assigned only after
     * open succeeds; if open throws, client stays null and the failed start is rolled back.
     */
    private void setupClient() throws IOException {
        GeneralSettings general = settings.getGeneral();

        Interface slaveInterface = slaveInterfaceSettings.getInterface();
        masterPacketType = getPacketType(slaveInterfaceSettings);
        Connection connection = slaveInterface.open(frontend.getStatusBar());
        client =
            new ModbusClient(connection, masterPacketType, masterTracer,
                slaveInterfaceSettings.getAlwaysRespond(), frontend
                    .getStatusBar());
        client.setRetries((Integer) general.getRetries().getValue());
        client.setTimeout((Integer) general.getReplyTimeout().getValue());

    }

    /**
     * Builds a fresh slave over the shared register model and copies all current general settings
     * into it; the flag makes it a monitor slave when true.
     */
    private void setupSlave(boolean monitor) {
        slavePacketType = getPacketType(masterInterfaceSettings);
        slave = new ModbusSlave(settings.getRegisters(), 1, monitor);
        slave.setPacketType(slavePacketType);

        GeneralSettings general = settings.getGeneral();
        slave.setSlaveId((Integer) general.getSlaveId().getValue());
        slave.setMaxPdu((Integer) general.getMaxPdu().getValue());
        slave.setEnforceCountLimits((Boolean) general
            .getEnforceCountLimits()
            .getValue());
        slave.setStrictChecking((Boolean) general
            .getStrictChecking()
            .getValue());
        slave
            .setAllowLongMessages((Boolean) general
                .getAllowLongMessages()
                .getValue());
    }

    /**
     * Null when no client-side mode is running, so callers must check.
     */
    public ModbusClient getClient() {
        return client;
    }

    /**
     * Strategy for one mode: start may throw IOException to abort the run, stop undoes start, and
     * the two flags feed the state snapshots.
     */
    private interface BackendMode {
        void start() throws IOException;

        void stop();

        boolean isMaster();

        boolean isSlave();
    }

    private class MasterMode implements BackendMode {
        @Override
        public boolean isMaster() {
            return true;
        }

        @Override
        public boolean isSlave() {
            return false;
        }

        @Override
        public void start() throws IOException {
            // An empty prefix leaves master-only traces unmarked.
            if (masterTracer != null)
                masterTracer.setPrefix("");

            setupClient();

            // The poll loop is set up only when a poll setting exists; it runs on the pool until
            // interrupted.
            if (settings.getGeneral().getPoll() != null) {
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        GeneralSettings general = settings.getGeneral();
                        Variable poll = general.getPoll();
                        try {
                            // While polling is enabled, each pass is followed by the pass delay (0
                            // means the next pass begins at once); while disabled, the loop
                            // rechecks every 200 ms.
                            while (!Thread.interrupted()) {
                                if ((Boolean) poll.getValue()) {
                                    // A pass returns false only when it stopped early on an error;
                                    // that ends the loop, and the loop then stops the backend.
                                    if (!poll())
                                        break;
                                    int passDelay =
                                        (Integer) general
                                            .getPassDelay()
                                            .getValue();

                                    if (passDelay != 0)
                                        Thread.sleep(passDelay);
                                } else {
                                    Thread.sleep(200);
                                }
                            }
                        } catch (IOException e) {
                            frontend.getStatusBar().showException(e);
                        } catch (InterruptedException e) {
                        }

                        // Every exit from the loop queues a stop, whether from a pass error, an
                        // IOException, the interrupt sent by shutdownNow, or a closed client; when
                        // a stop is already under way, the queued one finds isRunning false and
                        // returns.
                        Backend.this.stop();
                    }
                });
            }
        }

        @Override
        public void stop() {
            // Closes the interface the client used and drops the objects, so listener tasks skip
            // them.
            slaveInterfaceSettings.getInterface().close();
            client = null;
            masterPacketType = null;
        }
    }

    /**
     * Forwards every report to the status bar; warnings also raise the slave's communication error
     * count.
     */
    private class SlaveReporter implements Reporter {
        private final ModbusSlave slave;
        private final StatusBar statusBar;

        private SlaveReporter(ModbusSlave slave) {
            this.slave = slave;
            statusBar = frontend.getStatusBar();
        }

        @Override
        public void warning(String message, String actionMessage) {
            slave.incrementCommErrorCount();
            statusBar.warning(message, actionMessage);
        }

        @Override
        public void fatal(String message) {
            statusBar.fatal(message);
        }

        @Override
        public void fatal(String message, Throwable exception) {
            statusBar.fatal(message, exception);
        }

        @Override
        public void error(String message, String actionMessage) {
            statusBar.error(message, actionMessage);
        }

        @Override
        public void info(String message, String actionMessage) {
            statusBar.info(message, actionMessage);
        }

        @Override
        public void debug(String message) {
            statusBar.debug(message);
        }

        @Override
        public void debug(String message, Throwable throwable) {
            statusBar.debug(message, throwable);
        }

        @Override
        public void trace(String message) {
            statusBar.trace(message);
        }

        @Override
        public void clear() {
            statusBar.clear();
        }
    }

    private class SlaveMode implements BackendMode {
        @Override
        public boolean isMaster() {
            return false;
        }

        @Override
        public boolean isSlave() {
            return true;
        }

        @Override
        public void start() throws IOException {
            if (slaveTracer != null)
                slaveTracer.setPrefix("");

            // Not a monitor, so the slave answers from the register model itself.
            setupSlave(false);

            slave.setDeviceId(settings.getDeviceId().getDeviceId());
            slave.setCmd17Data(settings.getDeviceId().getCmd17Data());

            Interface masterInterface = masterInterfaceSettings.getInterface();
            service =
                new ModbusService(slave, slavePacketType, slaveTracer,
                    masterInterfaceSettings.getAlwaysRespond(),
                    new SlaveReporter(slave));

            service.setResponseDelay((Integer) settings
                .getGeneral()
                .getResponseDelay()
                .getValue());

            // The service runs on the interface with this run's pool executor.
            masterInterface.startSlave(poolExecutor, service, frontend
                .getStatusBar());
        }

        @Override
        public void stop() {
            // Only the interface facing the master was opened by this mode, so only it is closed.
            masterInterfaceSettings.getInterface().close();
            slave = null;
            service = null;
            slavePacketType = null;
        }
    }

    private class MonitorMode implements BackendMode {
        @Override
        public boolean isMaster() {
            return true;
        }

        @Override
        public boolean isSlave() {
            return true;
        }

        @Override
        public void start() throws IOException {
            // The prefixes S and M tell apart the two trace streams that monitor mode produces.
            if (masterTracer != null)
                masterTracer.setPrefix("S");
            if (slaveTracer != null)
                slaveTracer.setPrefix("M");

            // Both sides are built; the monitor joins the client and the slave, and the service
            // answers through the monitor, while errors are still counted on the slave.
            setupSlave(true);
            setupClient();

            ModbusMonitor monitor = new ModbusMonitor(client, slave);

            GeneralSettings general = settings.getGeneral();

            Interface masterInterface = masterInterfaceSettings.getInterface();
            service =
                new ModbusService(monitor, slavePacketType, slaveTracer,
                    masterInterfaceSettings.getAlwaysRespond(),
                    new SlaveReporter(slave));

            service.setResponseDelay((Integer) settings
                .getGeneral()
                .getResponseDelay()
                .getValue());

            masterInterface.startSlave(poolExecutor, service, frontend
                .getStatusBar());
        }

        @Override
        public void stop() {
            // Closes both interfaces and clears every live object, since monitor mode set all of
            // them up.
            slaveInterfaceSettings.getInterface().close();
            masterInterfaceSettings.getInterface().close();
            client = null;
            slave = null;
            service = null;
            masterPacketType = null;
            slavePacketType = null;
        }
    }

    /**
     * run executes on a pool thread; done or exceptionOccurred is then called on the Swing event
     * thread.
     */
    public interface Task {
        public void run() throws InterruptedException, IOException,
            ModbusException, ValueException;

        public void done();

        public void exceptionOccurred(Exception e);
    }

    /**
     * Silently ignored unless running; an InterruptedException in the task ends it with neither
     * callback called.
     */
    public void execute(final Task task) {
        if (!isRunning)
            return;

        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            task.done();
                        }
                    });
                } catch (final InterruptedException e) {
                } catch (final Exception e) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            task.exceptionOccurred(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs one poll pass on the pool; an IOException is shown and the backend stopped, and the
     * pass result is not used.
     */
    public void doPoll() {
        if (!isRunning)
            return;

        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    poll();
                } catch (final IOException e) {
                    frontend.getStatusBar().showException(e);
                    stop();
                } catch (final InterruptedException e) {
                }
            }
        });
    }

    /**
     * Below 1000 µs the value is shown as whole microseconds (850 gives "850µS"); otherwise as
     * milliseconds to two places (1234 gives "1.23mS"), with the decimal separator taken from the
     * default locale.
     */
    public static String responseTimeToString(long micros) {
        if (micros < 1000)
            return micros + "\u00B5S";

        return String.format("%.2fmS", micros / 1000.0);
    }

    public void updateResponseTime() {
        // The volatile field is copied once, so a stop between the null check and the call cannot
        // leave a null in use.
        ModbusClient client = this.client;
        if (client == null)
            return;

        long responseTime = client.getResponseTime();

        if (responseTime != lastResponseTime) {
            frontend.getStatusBar().showMessage(
                "Response time: " + responseTimeToString(responseTime));
            lastResponseTime = responseTime;
        }
    }

    /**
     * The client is captured on the calling thread and reused in done; settings are read when the
     * task runs, so the latest values apply.
     */
    public void read(final int address) {
        StatusBar statusBar = frontend.getStatusBar();
        final ModbusClient client = getClient();

        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }

        statusBar.clear();
        statusBar.showMessage("Reading register " + address + " ...");

        execute(new Task() {
            @Override
            public void run() throws InterruptedException, IOException,
                ModbusException, ValueException {
                GeneralSettings general = settings.getGeneral();

                int slaveId = (Integer) general.getSlaveId().getValue();
                int maxPdu = (Integer) general.getMaxPdu().getValue();
                boolean enforceCountLimits =
                    (Boolean) general.getEnforceCountLimits().getValue();
                boolean strictChecking =
                    (Boolean) general.getStrictChecking().getValue();
                boolean allowLongMessages =
                    (Boolean) general.getAllowLongMessages().getValue();

                Registers registers = settings.getRegisters();
                ModbusMaster master =
                    new ModbusMaster(registers, client, slaveId, maxPdu,
                        enforceCountLimits, strictChecking, allowLongMessages);
                // Reads a single register at the given address.
                master.read(address, 1);
            }

            @Override
            public void done() {
                long responseTime = client.getResponseTime();
                statusBar.showMessage("OK - response time "
                    + responseTimeToString(responseTime));
            }

            @Override
            public void exceptionOccurred(Exception e) {
                // Any IOException also stops the backend; Modbus and value errors are only shown.
                showException(e);
                if (e instanceof IOException)
                    stop();
            }
        });
    }

    /**
     * Same flow as read, but writes one register at the address.
     */
    public void write(final int address) {
        StatusBar statusBar = frontend.getStatusBar();
        final ModbusClient client = getClient();

        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            return;
        }

        statusBar.clear();
        statusBar.showMessage("Writing register " + address + " ...");

        execute(new Task() {
            @Override
            public void run() throws InterruptedException, IOException,
                ModbusException, ValueException {
                GeneralSettings general = settings.getGeneral();

                int slaveId = (Integer) general.getSlaveId().getValue();
                int maxPdu = (Integer) general.getMaxPdu().getValue();
                boolean enforceCountLimits =
                    (Boolean) general.getEnforceCountLimits().getValue();
                boolean strictChecking =
                    (Boolean) general.getStrictChecking().getValue();
                boolean allowLongMessages =
                    (Boolean) general.getAllowLongMessages().getValue();

                Registers registers = settings.getRegisters();
                ModbusMaster master =
                    new ModbusMaster(registers, client, slaveId, maxPdu,
                        enforceCountLimits, strictChecking, allowLongMessages);

                // Writes a single register at the given address.
                master.write(address, 1);
            }

            @Override
            public void done() {
                long responseTime = client.getResponseTime();
                statusBar.showMessage("OK - response time "
                    + responseTimeToString(responseTime));
            }

            @Override
            public void exceptionOccurred(Exception e) {
                showException(e);
                if (e instanceof IOException)
                    stop();
            }
        });
    }

    // Performs a poll pass. Returns false on error.
    // Throws InterruptedException if interrupted.
    // Does not catch IOException.
    // Reports errors via status bar.
    // Called from background task rather than event handler.
    private boolean poll() throws InterruptedException, IOException {
        StatusBar statusBar = frontend.getStatusBar();
        ModbusClient client = this.client;

        // A closed client is turned into InterruptedException, which makes the poll loop exit.
        if (client == null) {
            statusBar.showError("I100", "Connection closed");
            throw new InterruptedException();
        }

        GeneralSettings general = settings.getGeneral();

        int slaveId = (Integer) general.getSlaveId().getValue();
        int maxPdu = (Integer) general.getMaxPdu().getValue();
        boolean enforceCountLimits =
            (Boolean) general.getEnforceCountLimits().getValue();
        boolean strictChecking =
            (Boolean) general.getStrictChecking().getValue();
        boolean allowLongMessages =
            (Boolean) general.getAllowLongMessages().getValue();

        ModbusModel registers = settings.getRegisters();
        ModbusMaster master =
            new ModbusMaster(registers, client, slaveId, maxPdu,
                enforceCountLimits, strictChecking, allowLongMessages);

        boolean result = true;

        // index moves by count after each request, so a group covers that many address entries:
        // with addresses [10, 11, 12, 20] and a group of 3 at 10, the next request starts at 20.
        int[] addresses = registers.getAddresses();
        for (int index = 0; index < addresses.length;) {
            if (Thread.interrupted())
                throw new InterruptedException();

            int address = addresses[index];
            // With single-value mode on, each address is requested on its own; otherwise getGroup
            // sizes the group from the PDU and count limits.
            int count =
                ((Boolean) general.getSingleValue().getValue())
                    ? 1
                    : registers.getGroup(address, maxPdu, enforceCountLimits,
                        allowLongMessages);
            boolean isWrite = false;

            try {
                isWrite = registers.writable(address);
                if (isWrite)
                    master.write(address, count);
                else
                    master.read(address, count);
            } catch (ModbusException e) {
                String message = e.getMessage();

                // For a non-response exception with error code 11, the explanation text replaces
                // the message.
                if (!e.isResponse() && e.getErrorCode() == 11)
                    message = e.getExplanation();

                String operation = isWrite ? "Write" : "Read";
                String text = operation + " register " + address;

                if (count > 1)
                    text = text + " (" + count + " values)";

                String fullMessage = text + "\n" + message;
                statusBar.showError(
                    e.getHelpId(),
                    fullMessage,
                    statusBar.getClearAction());
                result = false;

                // With continue-polling off, any Modbus error ends the pass.
                if (!(Boolean) general.getContinuePolling().getValue())
                    break;

                // Non-response errors end the pass unless their code is 11; response errors and
                // code 11 move on to the next group.
                if (!e.isResponse() && e.getErrorCode() != 11)
                    break;
            } catch (ValueException e) {
                // A ValueException is treated as impossible here and becomes an AssertionError,
                // which is thrown whether or not assertions are enabled.
                throw new AssertionError(e);
            }

            result = true;
            index += count;
            // Read for each request, so a change takes effect within the pass; 0 sends the next
            // request at once.
            int requestDelay = (Integer) general.getRequestDelay().getValue();

            if (requestDelay != 0)
                Thread.sleep(requestDelay);
        }

        // Shows the latest response time once per pass, not once per request.
        updateResponseTime();
        return result;
    }

    /**
     * Applies the same code-11 rule as poll and shows the explanation with its help id; every
     * other exception takes the generic path.
     */
    private void showException(Throwable e) {
        StatusBar statusBar = frontend.getStatusBar();

        if (e instanceof ModbusException) {
            ModbusException e1 = (ModbusException) e;
            if (!e1.isResponse() && e1.getErrorCode() == 11) {
                statusBar.error(e1.getHelpId(), e1.getExplanation());
                return;
            }
        }

        statusBar.showException(e);
    }
}

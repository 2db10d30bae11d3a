/*
 * Checks Modbus RTU end to end over a pseudo-terminal pair: socat links two ptys as the files A
 * and B in a temporary folder, a ModbusService for slave 1 runs on B in a pooled thread, and the
 * test writes and reads holding registers from A through RegisterModel.assertReadWrite. Teardown
 * closes the master, stops the service thread, then ends socat.
 */
package uk.co.norrotec.io;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusService;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.RegisterModel;
import uk.co.norrotec.modbus.RtuPacketType;

/**
 * Runs RTU over a pair of linked pseudo-terminals made by socat, which stands in for two serial
 * ports joined by a cable.
 */
public class SerialConnectionTest {
    @Rule
    public TemporaryFolder        folder   = new TemporaryFolder ();

    private final ExecutorService executor = Executors.newCachedThreadPool ();
    private Process               socat;
    private SerialConnection      master;
    private SerialConnection      slave;

    @After
    public void tearDown () throws Exception
    {
        if  (master != null)
            master.close ();
        // shutdownNow interrupts the thread running the slave's ServiceTask, and the wait lets it
        // end before socat is destroyed.
        executor.shutdownNow ();
        executor.awaitTermination (5, TimeUnit.SECONDS);
        if  (socat != null)
            socat.destroy ();
    }

    @Test
    public void masterReadsAndWritesHoldingRegistersOverRtu () throws Exception
    {
        File a = new File (folder.getRoot (), "A");
        File b = new File (folder.getRoot (), "B");
        // raw,echo=0 stops the ptys altering or echoing bytes, and the -d -d output goes to
        // socat.log in the same folder.
        socat = new ProcessBuilder ("socat", "-d", "-d",
                "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream (true)
                .redirectOutput (new File (folder.getRoot (), "socat.log"))
                .start ();
        // socat makes the links after start returns, so this polls up to 100 times at 50 ms, about
        // 5 s in all.
        for (int i = 0; i < 100 && ! (a.exists () && b.exists ()); i++)
            Thread.sleep (50);
        assertTrue ("socat made no pseudo-terminals", a.exists () && b.exists ());

        RegisterModel slaveModel = new RegisterModel ();
        slave = new SerialConnection (b.getPath ());
        slave.open (null);
        slave.setSerialPortParams (19200, 8, 1, "even");
        executor.execute (new ServiceTask (slave,
                new ModbusService (new ModbusSlave (slaveModel, 1),
                        new RtuPacketType (), null, false, null),
                null));

        master = new SerialConnection (a.getPath ());
        master.open (null);
        // Must match the slave's settings above: 19200 baud, 8 data bits, 1 stop bit, even parity.
        master.setSerialPortParams (19200, 8, 1, "even");
        master.setRtsControl ("high");
        RegisterModel.assertReadWrite (
                new ModbusClient (master, new RtuPacketType (), null, false, null),
                slaveModel);
    }
}

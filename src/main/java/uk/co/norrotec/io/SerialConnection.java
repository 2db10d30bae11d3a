package uk.co.norrotec.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Reporter;

/**
 * A serial port, through the jSerialComm library. The port is used without the library's own read
 * timeouts, which are whole tenths of a second on some systems; reads poll for data instead, so
 * short end-of-message gaps are seen as set.
 */
public class SerialConnection implements Connection {
    private final String portName;

    private volatile SerialPort port;
    // Set by the library's event thread on a parity or framing error, and cleared by the read
    // that reports it.
    private volatile String     lineError;
    private final Object        lock                    = new Object ();

    public SerialConnection (
            String            portName)
    {
        this.portName = portName;
        port = null;
    }

    /**
     * Tells whether the serial library and its native part can be loaded. It never throws.
     */
    public static boolean isAvailable ()
    {
        try {
            SerialPort.getVersion ();
            return true;
          } catch (Throwable exception) {
            return false;
          }
    }

    public static String[] getPortNames ()
    {
        SerialPort[] ports = SerialPort.getCommPorts ();
        String[] names = new String [ports.length];
        for (int i = 0; i < ports.length; i++)
            names [i] = ports [i].getSystemPortName ();
        return names;
    }

    /**
     * Sets or clears the DOS hidden attribute of a file on Windows; elsewhere it does nothing.
     */
    public static void setHidden (
            String            path,
            boolean           hidden) throws IOException
    {
        if  (System.getProperty ("os.name", "").toLowerCase ().startsWith ("windows"))
            Files.setAttribute (Paths.get (path), "dos:hidden", hidden);
    }

    @Override
    public void open (
            Reporter reporter) throws IOException
    {
        synchronized (lock)
          {
            if  (port != null)
                port.closePort ();
            port = null;
            SerialPort newPort;
            // A path such as a link to a pseudo-terminal is taken as given; a bare name is looked
            // up among the system's ports.
            try {
                newPort = SerialPort.getCommPort (portName);
              } catch (RuntimeException exception) {
                throw new HIOException (null, "No such serial port: " + portName);
              }
            // A pseudo-terminal stands in for a serial line when the program is tried out. It
            // takes no line settings, and the library fails on it once parity or data bits differ
            // from its defaults, so it is used as it is.
            if  (new File (portName).getCanonicalPath ().startsWith ("/dev/pts/"))
                newPort.disablePortConfiguration ();
            if  (! newPort.openPort ())
                throw new HIOException (null, "Can't open serial port " + portName);
            newPort.setComPortTimeouts (SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
            lineError = null;
            newPort.addDataListener (new SerialPortDataListener () {
                    @Override
                    public int getListeningEvents ()
                    {
                        return SerialPort.LISTENING_EVENT_PARITY_ERROR
                                | SerialPort.LISTENING_EVENT_FRAMING_ERROR;
                    }

                    @Override
                    public void serialEvent (SerialPortEvent event)
                    {
                        if  (event.getEventType () == SerialPort.LISTENING_EVENT_PARITY_ERROR)
                            lineError = "Parity error";
                        else
                            lineError = "Framing error";
                    }
                });
            port = newPort;
          }
        if  (reporter != null)
            reporter.info (null, "Opened serial port " + portName);
    }

    /**
     * @param parity "none", "odd" or "even"
     */
    public void setSerialPortParams (
            int               speed,
            int               dataBits,
            int               stopBits,
            String            parity) throws HIOException
    {
        SerialPort serialPort = port;
        if  (serialPort == null)
            throw new HIOException ("I100", "Connection closed");
        int parityCode = parity.equals ("odd") ? SerialPort.ODD_PARITY
                : parity.equals ("even") ? SerialPort.EVEN_PARITY : SerialPort.NO_PARITY;
        int stopCode = stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
        if  (! serialPort.setComPortParameters (speed, dataBits, stopCode, parityCode))
            throw new HIOException (null, "Can't set speed " + speed + ", " + dataBits
                    + " data bits, " + stopBits + " stop bits, parity " + parity
                    + " on serial port " + portName);
    }

    /**
     * @param rts "high" (RTS held on), "flow" (RTS/CTS handshaking) or "rs485" (RTS on while
     *            sending, for an RS485 converter)
     */
    public void setRtsControl (
            String            rts) throws HIOException
    {
        SerialPort serialPort = port;
        if  (serialPort == null)
            throw new HIOException ("I100", "Connection closed");
        boolean done;
        if  (rts.equals ("flow"))
            done = serialPort.setRs485ModeParameters (false, true, 0, 0)
                    && serialPort.setFlowControl (SerialPort.FLOW_CONTROL_RTS_ENABLED
                            | SerialPort.FLOW_CONTROL_CTS_ENABLED);
        else if  (rts.equals ("rs485"))
            done = serialPort.setFlowControl (SerialPort.FLOW_CONTROL_DISABLED)
                    && serialPort.setRs485ModeParameters (true, true, 0, 0);
        else
            // The library raises RTS when it opens a port and leaves it so without flow control.
            done = serialPort.setRs485ModeParameters (false, true, 0, 0)
                    && serialPort.setFlowControl (SerialPort.FLOW_CONTROL_DISABLED);
        if  (! done)
            throw new HIOException (null, "Can't set RTS control '" + rts
                    + "' on serial port " + portName);
    }

    @Override
    public boolean isOpen ()
    {
        return port != null;
    }

    /**
     * Blocking makes no difference here: a serial line has no packets to keep apart, so every
     * read waits up to the timeout.
     */
    @Override
    public int read (
            byte[]            buffer,
            int               offset,
            int               length,
            int               timeout,
            boolean           blocking) throws IOException, InterruptedException
    {
        Event.checkIsNotEventDispatchThread ();
        if  (length == 0)
            return 0;

        long start = System.nanoTime ();
        while (true)
          {
            synchronized (lock)
              {
                if  (port == null)
                    throw new HEOFException ("I100", "Connection closed");
                String error = lineError;
                if  (error != null)
                  {
                    lineError = null;
                    throw new RecoverableIOException (null, error);
                  }
                int available = port.bytesAvailable ();
                int done = 0;
                if  (available > 0)
                    done = port.readBytes (buffer, Math.min (available, length), offset);
                // The device has gone, for example a USB adapter pulled out or the other end of a
                // pseudo-terminal closed.
                if  (available < 0 || done < 0)
                    throw new HEOFException ("I100", "Connection closed");
                if  (done > 0)
                    return done;
              }
            if  (System.nanoTime () - start >= timeout * 1000000L)
                throw new HInterruptedIOException ("I120", "Timed out");
            // Sleeping outside the lock lets writers and close in, and notices interrupts.
            Thread.sleep (1);
          }
    }

    @Override
    public void write (byte[] buffer, int offset, int length)
            throws IOException
    {
        Event.checkIsNotEventDispatchThread ();
        synchronized (lock)
          {
            if  (port == null)
                throw new HEOFException ("I100", "Connection closed");
            if  (port.writeBytes (buffer, length, offset) != length)
                throw new HEOFException ("I100", "Connection closed");
          }
    }

    @Override
    public void drain ()
    {}

    @Override
    public void flush ()
    {}

    @Override
    public byte[] discardInput ()
    {
        Event.checkIsNotEventDispatchThread ();
        synchronized (lock)
          {
            if  (port == null)
                return null;
            int available = port.bytesAvailable ();
            if  (available <= 0)
                return null;
            byte[] buffer = new byte [available];
            int done = port.readBytes (buffer, available, 0);
            if  (done <= 0)
                return null;
            if  (done < available)
                return Arrays.copyOf (buffer, done);
            return buffer;
          }
    }

    @Override
    public void close ()
    {
        Event.checkIsNotEventDispatchThread ();
        synchronized (lock)
          {
            if  (port != null)
              {
                // Close is best effort; the connection is marked closed anyway.
                port.removeDataListener ();
                port.closePort ();
                port = null;
              }
          }
    }
}

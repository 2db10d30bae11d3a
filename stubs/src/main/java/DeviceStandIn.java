/*
 * A stand-in Modbus slave device for trying the program on a machine that has no real device. The
 * protocol work is done by the j2mod library. It serves one slave with 1000 each of coils,
 * discrete inputs, holding registers and input registers, keeps whatever a master writes, and
 * runs until stopped with Ctrl-C. TCP and UDP listen on the loopback address only.
 *
 * Usage:
 *   tcp   PORT
 *   udp   PORT
 *   rtu   DEVICE [SPEED [PARITY]]
 *   ascii DEVICE [SPEED [PARITY]]
 * with the option -slave=ID (default 1). Serial lines default to 19200 baud, even parity, 8 data
 * bits and 1 stop bit, as the program does; a pseudo-terminal made by socat is opened without
 * parity. Starting values: holding register n holds n, input register n holds 1000 + n, and
 * even-numbered coils and discrete inputs are on.
 */

import java.io.File;
import java.net.InetAddress;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

public class DeviceStandIn {
    private static final int SIZE = 1000;

    public static void main(String[] args) throws Exception {
        int slaveId = 1;
        int first = 0;
        if (args.length > 0 && args[0].startsWith("-slave=")) {
            slaveId = Integer.parseInt(args[0].substring(7));
            first = 1;
        }
        if (args.length < first + 2) {
            System.err.println("Usage: [-slave=ID] tcp PORT | udp PORT"
                + " | rtu DEVICE [SPEED [PARITY]] | ascii DEVICE [SPEED [PARITY]]");
            System.exit(2);
        }
        String transport = args[first];
        String where = args[first + 1];

        SimpleProcessImage image = new SimpleProcessImage(slaveId);
        for (int n = 0; n < SIZE; n++) {
            image.addDigitalOut(new SimpleDigitalOut(n % 2 == 0));
            image.addDigitalIn(new SimpleDigitalIn(n % 2 == 0));
            image.addRegister(new SimpleRegister(n));
            image.addInputRegister(new SimpleInputRegister(1000 + n));
        }

        InetAddress loopback = InetAddress.getLoopbackAddress();
        ModbusSlave slave;
        switch (transport) {
        case "tcp":
            slave = ModbusSlaveFactory.createTCPSlave(loopback, Integer.parseInt(where), 5, false);
            break;
        case "udp":
            slave = ModbusSlaveFactory.createUDPSlave(loopback, Integer.parseInt(where));
            break;
        case "rtu":
        case "ascii":
            SerialParameters params = new SerialParameters();
            params.setPortName(where);
            params.setEncoding(transport);
            params.setBaudRate(args.length > first + 2 ? Integer.parseInt(args[first + 2]) : 19200);
            String parity = args.length > first + 3 ? args[first + 3] : "even";
            // A pseudo-terminal carries no parity, and once the library has asked one for parity
            // it cannot open it again; so it is always opened without.
            if (new File(where).getCanonicalPath().startsWith("/dev/pts/"))
                parity = "none";
            params.setParity(parity);
            params.setDatabits(8);
            params.setStopbits(1);
            slave = ModbusSlaveFactory.createSerialSlave(params);
            break;
        default:
            System.err.println("Unknown transport: " + transport);
            System.exit(2);
            return;
        }
        slave.addProcessImage(slaveId, image);
        slave.open();
        System.out.println("Modbus " + transport + " slave " + slaveId + " on "
            + (transport.equals("tcp") || transport.equals("udp")
                ? loopback.getHostAddress() + " port " + where : where)
            + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}

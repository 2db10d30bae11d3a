/*
 * Holds one mask-write-register request for a slave register, together with the result the command
 * list expects from it. send builds a ModbusMaster from the current settings, runs the request
 * through the given client and records the outcome as the actual result. save writes the fields as
 * XML elements, and XmlLoader reads them back in that order, building a Command22 only when the
 * enclosing element ends. Because the masks are written and parsed in the command's radix, the
 * radix element must precede them in the file.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command22 implements Command<CommandResult> {

    public static final String typeName =
        "22 Mask Write Register";
    public static final String tag = "cmd_22";

    private final String name;
    private final int slaveId;
    private final int address;
    private final int andMask;
    private final int orMask;
    private final int radix;
    /**
     * Replaced on each send with what the slave really did, and compared against expectedResult by
     * callers that check outcomes.
     */
    private CommandResult actualResult;
    private final CommandResult expectedResult;

    Command22(String name, int slaveId, int address, int andMask,
        int orMask, int radix, ModbusException exception) {

        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.andMask = andMask;
        this.orMask = orMask;
        this.radix = radix;
        expectedResult = CommandResult.create(exception);
        // Until send runs, the actual result is the expected one, so a command that has never been
        // sent reads as matching.
        actualResult = expectedResult;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getAddress() {
        return address;
    }

    public int getAndMask() {
        return andMask;
    }

    public int getOrMask() {
        return orMask;
    }

    public int getRadix() {
        return radix;
    }

    @Override
    public CommandResult getActualResult() {
        return actualResult;
    }

    @Override
    public CommandResult getExpectedResult() {
        return expectedResult;
    }

    /**
     * Both results take part in equality, so two commands with the same settings stop being equal
     * once a send gives one of them a different actual result.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj.getClass() != getClass())
            return false;
        Command22 cmd = (Command22) obj;
        if (!cmd.name.equals(name))
            return false;
        if (cmd.slaveId != slaveId)
            return false;
        if (cmd.address != address)
            return false;
        if (cmd.andMask != andMask)
            return false;
        if (cmd.orMask != orMask)
            return false;
        if (cmd.radix != radix)
            return false;
        if (!cmd.expectedResult.equals(expectedResult))
            return false;
        if (!cmd.actualResult.equals(actualResult))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The results are left out of the hash, so equal commands still hash alike however their
        // results differ.
        int hash = 3;

        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + address;
        hash = 29 * hash + andMask;
        hash = 29 * hash + orMask;
        hash = 29 * hash + radix;
        return hash;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getTag() {
        return tag;
    }

    /**
     * Only a ModbusException is turned into a result; an InterruptedException, IOException or
     * ValueException propagates and leaves actualResult as it was before the call.
     */
    @Override
    public void send(ModbusClient client, Settings settings) throws
        InterruptedException, IOException, ValueException {

        try {
            // The model only gives the master the register's address and its 16-bit size; the
            // masks are passed to the master directly.
            BigValueFlags bigValue =
                settings.getBigValue().getValue();
            CommandRegisterModbusModel model =
                new CommandRegisterModbusModel(bigValue, Numeric.Type.int16,
                    address, Numeric.Type.int16.createZeroArray(1));

            // These general settings control how the master checks request sizes and replies, so
            // the same command can behave differently under other settings.
            GeneralSettings m = settings.getGeneral();
            int maxPdu = m.getMaxPdu().getValue();
            boolean enforceCountLimits =
                m.getEnforceCountLimits().getValue();
            boolean strictChecking =
                m.getStrictChecking().getValue();
            boolean allowLongMessages =
                m.getAllowLongMessages().getValue();

            ModbusMaster master =
                new ModbusMaster(model, client, slaveId,
                    maxPdu, enforceCountLimits, strictChecking,
                    allowLongMessages);
            // A ModbusException here, such as an error reply or no valid reply after the client's
            // retries, skips the success line and is recorded by the catch below.
            master.maskWriteRegister(address, andMask, orMask);
            actualResult = CommandResult.NO_ERROR;
        } catch (ModbusException exception) {
            actualResult = CommandResult.create(exception);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        // The radix is saved before the masks, because the loader parses them in the radix already
        // read.
        saver.saveValue("radix",
            RadixSelector.convertRadix(radix));
        // Masks are written in the command's radix rather than always in decimal, so the file
        // shows them as the user entered them.
        saver.saveValue("andmask", andMask, radix);
        saver.saveValue("ormask", orMask, radix);
        saver.saveValue("result", expectedResult);
    }

    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver) {
        return new XmlLoader(receiver);
    }

    /**
     * The loader class for XML command files.
     */
    private static class XmlLoader extends Xml.AbstractLoader {

        /**
         * Each field starts at a default and is overwritten as its child element is parsed, so the
         * last occurrence of a repeated element wins.
         */
        private final Xml.Receiver<Command> receiver;
        private String name;
        private int slaveId;
        private int address;
        private int andMask;
        private int orMask;
        private int radix;
        private ModbusException exception;

        /**
         * These defaults are used for any element missing from the file: slave 1, address 0,
         * masks that leave the register unchanged, decimal.
         */
        XmlLoader(Xml.Receiver<Command> receiver) {

            this.receiver = receiver;
            name = "";
            slaveId = 1;
            address = 0;
            andMask = 0xffff;
            orMask = 0;
            radix = 10;
            exception = null;
        }

        @Override
        public Xml.Loader startChild(String name) {
            if (name.equals("name")) {
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value)
                            throws ValueException {

                            // An empty name is rejected at once, because end relies on an empty
                            // name meaning no name element was given.
                            if (value.equals(""))
                                throw new ValueException("Name missing");
                            XmlLoader.this.name = value;
                        }
                    }
                ); // new Xml.StringLoader
            } // if name.equals("name")
            if (name.equals("slaveid")) {
                // Slave ids from 0 to 255 are accepted, so 0 loads like any other id.
                return new Xml.IntegerLoader(0, 255,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.slaveId = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("slaveid")
            if (name.equals("address")) {
                // Addresses cover the full 16-bit range, 0 to 65535.
                return new Xml.IntegerLoader(0, 65535,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.address = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("address")
            if (name.equals("radix")) {
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value)
                            throws ValueException {
                            // convertRadix gives a negative number for a name it does not know,
                            // and that case is rejected; the field is assigned first, so it holds
                            // the negative value when the exception leaves.
                            radix =
                                RadixSelector.convertRadix(value);
                            if (radix < 0)
                                throw new ValueException("Unrecognized radix: " + value);
                        }
                    }
                ); // new Xml.StringLoader
            } // if name.equals("radix")
            // The masks are parsed with the radix read so far, so <radix> must come before them.
            if (name.equals("andmask")) {
                // Masks are bounded to 16 bits, the width of one register, in whichever radix
                // applies.
                return new Xml.IntegerLoader(0, 0xffff, radix,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.andMask = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("andmask")
            if (name.equals("ormask")) {
                return new Xml.IntegerLoader(0, 0xffff, radix,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.orMask = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("ormask")
            // The result element carries no value of its own; only an exception child inside it is
            // read, and its absence keeps exception null.
            if (name.equals("result")) {
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String name) {
                        if (name.equals("exception"))
                            return CommandResult.getExceptionLoader(
                                new Xml.Receiver<ModbusException>() {
                                    @Override
                                    public void receive(ModbusException value) {
                                        XmlLoader.this.exception = value;
                                    }
                                }
                            );
                        // Children of result other than exception get no loader.
                        return null;
                    }
                }; // new Xml.AbstractLoader
            } // if name.equals("result")
            // Any other child of the command element gets no loader either.
            return null;
        } // startChild()

        /**
         * Only the name is required; the other fields fall back to their constructor defaults. A
         * missing exception gives a no-error expected result.
         */
        @Override
        public void end(String data) throws ValueException {
            // Text placed directly inside the command element, outside any child, is refused.
            if (!data.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");

            // Built only here, after every child has been read, so the command sees the final
            // values of all fields together.
            Command22 command =
                new Command22(name, slaveId, address, andMask, orMask,
                    radix, exception);
            receiver.receive(command);
        } // end()
    } // XmlLoader
}

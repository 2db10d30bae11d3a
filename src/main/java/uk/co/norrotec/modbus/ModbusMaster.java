package uk.co.norrotec.modbus;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.ValueException;

/**
 * A ModbusMaster is used to send request messages to a slave. Each message is
 * sent as a {@code ModbusRequest} to a {@code ModbusClient}. Incoming messages
 * are received as {@code ModbusResponse} objects.
 * <P>
 * Each type of Modbus request has its own method. In general, a request takes
 * several arguments, such as the address and quantity of data to operate on.
 * Data read from the slave is stored in the associated {@link ModbusModel}.
 * <P>
 * Modbus exceptions and internal transport errors cause
 * {@code ModbusExceptions} to be thrown. If any values are out of range, or if
 * any values can't be stored in or retrieved from the associated
 * {@link ModbusModel}, a {@code ValueException} is thrown.
 * <P>
 * The {@code ModbusMaster} doesn't enforce any timeouts on request messages
 * sent to the {@code ModbusClient}. See the documentation for the particular
 * client implementation for information on timeouts and retry counts.
 *
 * @see ModbusModel
 * @see ModbusClient
 */
public class ModbusMaster {

  private final ModbusModel model;
  private final ModbusClient client;
  private final int slaveId;
  private final int maxPdu;
  private final boolean enforceCountLimits;
  private final boolean strictChecking;
  private final boolean allowLongMessages;

  /**
   * Construct a ModbusMaster.
   *
   * @param model               The ModbusModel to be used.
   * @param client              The ModbusClient to be used.
   * @param slaveId             The slave ID to be used when sending requests. If
   *                            this is 0, then broadcasting will be used, and
   *                            operations which return data will throw a
   *                            ValueException.
   * @param maxPdu              The maximum size PDU to be used (e.g. 253 bytes
   *                            for Modbus RTU).
   * @param enforceCountLimits  If true, enforce count limits
   * @param strictChecking      If true, perform strict checking of response
   * @param allowLongMessages   If true, allow longer-than-standard messages
   */
  public ModbusMaster(
    ModbusModel model,
    ModbusClient client,
    int slaveId,
    int maxPdu,
    boolean enforceCountLimits,
    boolean strictChecking,
    boolean allowLongMessages) {
    this.model = model;
    this.client = client;
    this.slaveId = slaveId;
    this.maxPdu = maxPdu;
    this.enforceCountLimits = enforceCountLimits;
    this.strictChecking = strictChecking;
    this.allowLongMessages = allowLongMessages;
  }

  /**
   * Construct a ModbusMaster with the following defaults: maximum PDU is 253
   * bytes, count limits are enforced, strict checking is done, non-standard
   * messages are not permitted.
   *
   * @param model    The ModbusModel to be used.
   * @param client   The ModbusClient to be used.
   * @param slaveId  The slave ID to be used when sending requests. If this is 0,
   *                 then broadcasting will be used, and operations which return
   *                 data will throw a ValueException.
   * @see ModbusMaster(ModbusModel, ModbusClient, int, int, boolean, boolean, boolean)
   */
  public ModbusMaster(ModbusModel model, ModbusClient client, int slaveId) {
    // The defaults are a 253-byte PDU, count limits enforced, strict checking, and no long
    // messages.
    this(model, client, slaveId, 253, true, true, false);
  }

  public int getSlaveId() {
    return slaveId;
  }

  /**
   * Make sure read requests aren't being broadcast.
   *
   * @throws ValueException reads can't be broadcast
   */
  private void cantBroadcast() throws ValueException {
    // Slave ID 0 means broadcast. Slaves don't reply to broadcasts, so a read would get no data.
    if (slaveId == 0) {
      throw new ValueException("Can't broadcast a read request");
    }
  }

  /**
   * Read values from the slave and store them in the model.
   *
   * @param address  The address to start reading from.
   * @param quantity The quantity of values to read.
   * @throws ValueException       Invalid address or quantity
   * @throws ModbusException      Modbus exception code or transport error
   * @throws InterruptedException Request interrupted before response received
   * @throws IOException          Transport failure while sending request
   */
  public void read(int address, int quantity)
    throws ValueException, ModbusException, InterruptedException, IOException {
    // The broadcast check runs first, so a broadcast read fails before the address is looked up.
    cantBroadcast();
    // We need to branch on the address map type,
    // and that will determine the request code to be used.
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getAddressSpace(address);
    // An address outside every range is rejected before anything is sent.
    if (map == null)
      throw new ValueException(
        "M010",
        "Address " + address + " is not in any address range");
    // Branches compare by identity, so getAddressSpace must return the same Map instances as these
    // getters.
    if (map == amap.getHoldingRegisterMap()) {
      readHoldingRegisters(address, quantity);
    } else
      if (map == amap.getInputRegisterMap()) {
        readInputRegisters(address, quantity);
      } else
        if (map == amap.getCoilMap()) {
          /* The Modbus count is the number of bits. If values are wider than
           * a single bit, scale the count to the number of bits needed. Note
           * that valueSize is in bytes! */
          int valueSize = model.getCoilValueSize();
          // valueSize 0 means one bit per value. Otherwise each value needs valueSize * 8 bits.
          // For example, 3 values of 2 bytes give 48 coils.
          readCoils(address, valueSize == 0 ? quantity : quantity * valueSize * 8);
        } else
          if (map == amap.getDiscreteInputMap()) {
            /* The Modbus count is the number of bits. If values are wider
             * than a single bit, scale the count to the number of bits
             * needed. Note that valueSize is in bytes! */
            int valueSize = model.getDiscreteInputValueSize();
            // Same scaling as coils. For example, 5 values of 1 byte request 40 discrete inputs.
            readDiscreteInputs(address, valueSize == 0 ? quantity : quantity * valueSize * 8);
          }
  }

  /**
   * Write values from the model to holding registers or coils of the slave.
   *
   * @param address  The address to start writing to.
   * @param quantity The quantity to write.
   * @throws ModbusException
   * @throws InterruptedException
   * @throws ValueException
   * @throws IOException
   */
  public void write(int address, int quantity)
    throws ValueException, ModbusException, InterruptedException, IOException {
    // We need to branch on the address map type,
    // and that will determine the request code to be used.
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getAddressSpace(address);
    if (map == null)
      throw new ValueException(
        "M010",
        "Address " + address + " is not in any address range");
    if (map == amap.getHoldingRegisterMap()) {
      writeMultipleRegisters(address, quantity);
    } else
      if (map == amap.getCoilMap()) {
        /* The Modbus count is the number of bits. If values are wider than
         * a single bit, scale the count to the number of bits needed. Note
         * that valueSize is in bytes! */
        int valueSize = model.getCoilValueSize();
        writeCoils(address, valueSize == 0 ? quantity : quantity * valueSize * 8);
      } else
        if (map == amap.getInputRegisterMap()) {
          throw new ValueException("Writing to Input Register not allowed");
        } else
          if (map == amap.getDiscreteInputMap()) {
            // Input registers and discrete inputs are read-only in Modbus.
            throw new ValueException("Writing to Discrete Input not allowed");
          }
  }

  /**
   * Check the size of the data returned in the response. If long messages are
   * allowed, only the header size is checked and all the data after the header
   * is accepted. Otherwise, if strictChecking is set, it will check for an
   * exact match. If not set, it requires at least the message to be as long as
   * expected.
   *
   * @param response   The Modbus response
   * @param headerSize The expected header size
   * @param dataSize   the expected amount of data after the header
   * @return the amount of returned data
   * @throws ModbusException the response was the wrong size
   */
  private int checkSize(ModbusResponse response, int headerSize, int dataSize)
    throws ModbusException {
    if (allowLongMessages) {
      // Accept whatever data follows the header.
      response.checkMinSize(headerSize);
      // With long messages every byte after the header counts as data, whatever the byte-count
      // field says.
      return response.size() - headerSize;
    }
    /* If using standard messages and checking strictly, insist on the exact
     * size expected. Otherwise, just check for at least the expected size. */
    if (strictChecking)
      response.checkSize(headerSize + dataSize);
    else
      response.checkMinSize(headerSize + dataSize);
    // This returns the expected size rather than the real one, so trailing bytes accepted by
    // checkMinSize are ignored by callers.
    return dataSize;
  }

  /**
   * Read holding registers from the device. The data is stored in the internal
   * ModbusModel's holding register map. The program can get the data via the
   * ModbusModel maps, using the model-level methods such as getInt(),
   * getString() etc.
   *
   * @param address  The starting address.
   * @param quantity The quantity of values.
   * @throws ValueException       Can't broadcast read request
   * @throws ValueException       Invalid address or quantity
   * @throws ModbusException      Modbus exception code or transport error
   * @throws InterruptedException Request interrupted before response received
   * @throws IOException          Transport failure while sending request
   */
  public void readHoldingRegisters(int address, int quantity)
    throws ValueException, ModbusException, InterruptedException, IOException {
    cantBroadcast();
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getHoldingRegisterMap();
    int byteCount = model.getTotalBytes(address, quantity, map);
    // The response carries the byte count in a single byte, so anything over 255 needs long
    // messages.
    if ((!allowLongMessages) && (byteCount > 255))
      throw new ValueException(
        "M102",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response byte count ("
          + byteCount
          + ")"
          + " would not fit in a byte");
    // A response PDU is the function code, one byte-count byte and the data, hence + 2. With the
    // default 253, at most 251 data bytes fit.
    if ((byteCount + 2) > maxPdu)
      throw new ValueException(
        "M103",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response would exceed max PDU size ("
          + maxPdu
          + " bytes)");
    // 250 bytes is 125 registers of 2 bytes each, the standard read limit.
    if ((enforceCountLimits) && (byteCount > 250))
      throw new ValueException(
        "M104",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response would exceed count limit (125 * 2 bytes)");
    int count = model.getCount(address, quantity, map);
    // The register count goes into a 2-byte request field.
    if (count > 65535)
      throw new ValueException(
        "M114",
        "Invalid read count (" + count + ")" + " - will not fit in 16 bits");
    int regAddress = model.toHoldingRegister(address);
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(regAddress);
    builder.addInt(count);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        3,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    // This runs before byte 0 and the data are read, so getData(1, byteCount) stays in range even
    // when long messages skip the exact-size check.
    response.checkMinSize(1 + byteCount);
    // Without long messages, the slave's own byte count (byte 0) is the expected data size. The
    // return value is that count, so M101 compares the declared count. With long messages, the
    // return value is the actual number of bytes after the header.
    int responseCount = checkSize(response, 1, response.getByte(0));
    if ((strictChecking) && (responseCount != byteCount))
      Modbus.dataError(
        "M101",
        "Wrong byte count in response: " + responseCount + " when expecting " + byteCount);
    // Only the byteCount bytes that were asked for are unpacked. In non-strict mode any extra
    // trailing bytes are dropped.
    byte[] data = response.getData(1, byteCount);
    // Store the data
    model.unpack(data, address, quantity, map, strictChecking);
  }

  /**
   * Read input registers from the device. The data is stored in the internal
   * ModbusModel's input register map. The program can get the data via the
   * ModbusModel maps, using the model-level methods such as getInt(),
   * getString() etc.
   *
   * @param address  The starting address.
   * @param quantity The quantity of values.
   * @throws ValueException       Can't broadcast read request
   * @throws ValueException       Invalid address or quantity
   * @throws ModbusException      Modbus exception code or transport error
   * @throws InterruptedException Request interrupted before response received
   * @throws IOException          Transport failure while sending request
   */
  public void readInputRegisters(int address, int quantity)
    throws ValueException, ModbusException, InterruptedException, IOException {
    cantBroadcast();
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getInputRegisterMap();
    int byteCount = model.getTotalBytes(address, quantity, map);
    // These limits match readHoldingRegisters. Only the function code and address conversion
    // differ.
    if ((!allowLongMessages) && (byteCount > 255))
      throw new ValueException(
        "M102",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response byte count ("
          + byteCount
          + ")"
          + " would not fit in a byte");
    if ((byteCount + 2) > maxPdu)
      throw new ValueException(
        "M103",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response would exceed max PDU size ("
          + maxPdu
          + " bytes)");
    if ((enforceCountLimits) && (byteCount > 250))
      throw new ValueException(
        "M104",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response would exceed count limit (125 * 2 bytes)");
    int count = model.getCount(address, quantity, map);
    if (count > 65535)
      throw new ValueException(
        "M114",
        "Invalid read count (" + count + ")" + " - will not fit in 16 bits");
    int regAddress = model.toInputRegister(address);
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(regAddress);
    builder.addInt(count);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        4,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    response.checkMinSize(1 + byteCount);
    int responseCount = checkSize(response, 1, response.getByte(0));
    if ((strictChecking) && (responseCount != byteCount))
      Modbus.dataError(
        "M101",
        "Wrong byte count in response: " + responseCount + " when expecting " + byteCount);
    byte[] data = response.getData(1, byteCount);
    // Store the data
    model.unpack(data, address, quantity, map, strictChecking);
  }

  /**
   * Write holding registers. This method sends data values stored in the
   * ModbusModel to the slave.
   *
   * @param address  The starting address.
   * @param quantity The quantity of values.
   * @throws ModbusException
   * @throws InterruptedException
   * @throws ValueException
   * @throws IOException
   */
  public void writeMultipleRegisters(int address, int quantity)
    throws ValueException, ModbusException, InterruptedException, IOException {
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getHoldingRegisterMap();
    // The count and the packed data both come from the model. Every limit check below runs before
    // the request is sent.
    int count = model.getCount(address, quantity, map);
    int regAddress = model.toHoldingRegister(address);
    byte[] data =
      model.pack(address, quantity, map, true);
    if ((!allowLongMessages) && (data.length > 255))
      throw new ValueException(
        "M105",
        "Invalid write count ("
          + quantity
          + ")"
          + " - byte count ("
          + data.length
          + ")"
          + " would not fit in a byte");
    // A request PDU is the function code, a 2-byte address, a 2-byte count, one byte-count byte
    // and the data, hence + 6.
    if ((data.length + 6) > maxPdu)
      throw new ValueException(
        "M106",
        "Invalid write count ("
          + quantity
          + ")"
          + " - request would exceed max PDU size ("
          + maxPdu
          + " bytes)");
    // 246 bytes is 123 registers of 2 bytes each, the standard write limit.
    if ((enforceCountLimits)
      && (data.length > 246))
      throw new ValueException(
        "M107",
        "Invalid write count ("
          + quantity
          + ")"
          + " - request would exceed count limit (123 * 2 bytes)");
    if (count > 65535)
      throw new ValueException(
        "M115",
        "Invalid write count (" + count + ")" + " - will not fit in 16 bits");
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(regAddress);
    builder.addInt(count);
    // A byte count over 255 can't fit in the field, so 0 is sent. This is reachable only with long
    // messages, because the earlier check rejects it otherwise.
    builder.addByte((data.length > 255) ? 0 : data.length);
    builder.addData(data);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        16,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    // Function 16 replies with only the starting address and register count, 2 bytes each.
    if (strictChecking) {
      response.checkSize(4);
      if (response.getInt(0) != regAddress)
        Modbus.dataError(
          "M109",
          "Wrong address in response: "
            + response.getInt(0)
            + " instead of "
            + regAddress);
      if (response.getInt(2) != count)
        Modbus.dataError(
          "M110",
          "Wrong count in response: "
            + response.getInt(2)
            + " instead of "
            + count);
    }
  }

  /**
   * Write a single holding register. This method sends a value stored in the
   * ModbusModel to the slave.
   *
   * @param address  The starting address.
   * @throws ModbusException
   * @throws InterruptedException
   * @throws IOException
   */
  public void writeSingleRegister(int address) throws ModbusException, InterruptedException, IOException {
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getHoldingRegisterMap();
    int regAddress = model.toHoldingRegister(address);
    // Exactly one model value is packed. Its bytes follow the address directly, with no count
    // field.
    byte[] data = model.pack(address, 1, map, true);
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(regAddress);
    builder.addData(data);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        6,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    if (strictChecking) {
      // Function 6 echoes the request, so in strict mode the response must match the request's
      // size and data byte for byte.
      response.checkSize(request.size());
      if (response.getInt(0) != regAddress)
        Modbus.dataError(
          "M109",
          "Wrong address in response: "
            + response.getInt(0)
            + " instead of "
            + regAddress);
      if (!Arrays.equals(request.getData(), response.getData()))
        Modbus.dataError("M111", "Wrong value in response");
    }
  }

  /**
   * Sends function 22, mask write register, for one holding register. There is no broadcast check,
   * because the operation returns no data to the model.
   */
  public void maskWriteRegister(int address, long andMask, long orMask)
    throws ModbusException, InterruptedException, IOException {
    int regAddress = model.toHoldingRegister(address);
    int size = model.getValueSize(address);
    // The buffer holds two values of size bytes each. The AND mask goes at offset 0 and the OR
    // mask at offset size.
    byte[] mask = new byte[size * 2];
    model.packValue(size, andMask, mask, 0, 0);
    model.packValue(size, orMask, mask, size, 0);
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(regAddress);
    builder.addData(mask);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        22,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    if (strictChecking) {
      response.checkSize(request.size());
      if (response.getInt(0) != regAddress)
        Modbus.dataError(
          "M109",
          "Wrong address in response: "
            + response.getInt(0)
            + " instead of "
            + regAddress);
      // Function 22 echoes the address and both masks, so the whole request data must come back
      // unchanged.
      if (!Arrays.equals(request.getData(), response.getData()))
        Modbus.dataError("M112", "Wrong masks in response");
    }
  }

  /**
   * Read coils from the device. The data is stored in the internal
   * ModbusModel's coil map. The program can get the data via the ModbusModel
   * maps, using the model-level methods such as getInt(), getString() etc.
   *
   * @param address  The starting address.
   * @param quantity The number of coils (bits) to read.
   * @throws ValueException
   * @throws ModbusException
   * @throws InterruptedException
   * @throws IOException
   */
  public void readCoils(int address, int quantity)
    throws ValueException, ModbusException, InterruptedException, IOException {
    cantBroadcast();
    int valueSize = model.getCoilValueSize();
    // Bits are packed 8 per byte, rounding up. For example, 10 coils need 2 bytes.
    int byteCount = (quantity + 7) / 8;
    if ((!allowLongMessages) && (byteCount > 255))
      throw new ValueException(
        "M102",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response byte count ("
          + byteCount
          + ")"
          + " would not fit in a byte");
    if ((byteCount + 2) > maxPdu)
      throw new ValueException(
        "M103",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response would exceed max PDU size ("
          + maxPdu
          + " bytes)");
    // 2000 is the standard maximum number of coils per read.
    if ((enforceCountLimits) && (quantity > 2000))
      throw new ValueException(
        "M108",
        "Count (" + quantity + ") exceeds count limit (2000)");
    if (quantity > 65535)
      throw new ValueException(
        "M114",
        "Invalid read count (" + quantity + ")" + " - will not fit in 16 bits");
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getCoilMap();
    // scale is the number of bits per model value. valueCount rounds the bit count up to whole
    // values. For example, valueSize 2 and quantity 40 give scale 16 and valueCount 3.
    int scale = (valueSize == 0) ? 1 : (valueSize * 8);
    int ioAddress = model.toCoil(new ModelAddress(address, 0));
    int valueCount = (quantity + scale - 1) / scale;
    // readCount is computed but not used for the request, which sends quantity bits.
    int readCount = (valueSize == 0) ? ((valueCount + 7) / 8) : (valueCount * valueSize);
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(ioAddress);
    builder.addInt(quantity);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        1,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    // The data size returned is not used. Exactly byteCount bytes are taken below, and the
    // declared count is checked against byteCount only in strict mode.
    checkSize(response, 1, byteCount);
    if ((strictChecking) && (response.getByte(0) != byteCount))
      Modbus.dataError(
        "M101",
        "Wrong byte count in response: "
          + response.getByte(0)
          + " when expecting "
          + byteCount);
    byte[] data = response.getData(1, byteCount);
    // The bit reversal and byte swap act on the raw wire bytes before unpacking, so the model sees
    // its own ordering. writeCoils and writeCoil apply the same flags before sending.
    if (model.bitReverseCoils()) {
      Bytes.reverseBits(data);
    }
    if (model.byteSwapCoils()) {
      Bytes.byteSwap(data);
    }
    // The model is unpacked by value count, not by bit count.
    model.unpack(data, address, valueCount, map, strictChecking);
  }

  /**
   * Read discrete inputs from the device. The data is stored in the internal
   * ModbusModel's discrete input map. The program can get the data via the
   * ModbusModel maps, using the model-level methods such as getInt(),
   * getString() etc.
   *
   * @param address  The starting address.
   * @param quantity The number of discrete inputs (bits) to read.
   * @throws ValueException
   * @throws ModbusException
   * @throws InterruptedException
   * @throws IOException
   */
  public void readDiscreteInputs(int address, int quantity)
    throws ValueException, ModbusException, InterruptedException, IOException {
    cantBroadcast();
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getDiscreteInputMap();
    int valueSize = model.getDiscreteInputValueSize();
    int byteCount = (quantity + 7) / 8;
    if ((!allowLongMessages) && (byteCount > 255))
      throw new ValueException(
        "M102",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response byte count ("
          + byteCount
          + ")"
          + " would not fit in a byte");
    if ((byteCount + 2) > maxPdu)
      throw new ValueException(
        "M103",
        "Invalid read count ("
          + quantity
          + ")"
          + " - response would exceed max PDU size ("
          + maxPdu
          + " bytes)");
    if ((enforceCountLimits) && (quantity > 2000))
      throw new ValueException(
        "M108",
        "Count ("
          + quantity
          + ") exceeds count limit (2000)");
    if (quantity > 65535)
      throw new ValueException(
        "M114",
        "Invalid read count (" + quantity + ")" + " - will not fit in 16 bits");
    int scale = (valueSize == 0) ? 1 : (valueSize * 8);
    int ioAddress = model.toDiscreteInput(new ModelAddress(address, 0));
    // Same rounding as readCoils. quantity bits become ceil(quantity / scale) model values.
    int valueCount = (quantity + scale - 1) / scale;
    int readCount = (valueSize == 0) ? ((valueCount + 7) / 8) : (valueCount * valueSize);
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(ioAddress);
    builder.addInt(quantity);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        2,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    checkSize(response, 1, byteCount);
    if ((strictChecking) && (response.getByte(0) != byteCount))
      Modbus.dataError(
        "M101",
        "Wrong byte count in response: "
          + response.getByte(0)
          + " when expecting "
          + byteCount);
    byte[] data = response.getData(1, byteCount);
    if (model.bitReverseDiscreteInputs()) {
      Bytes.reverseBits(data);
    }
    if (model.byteSwapDiscreteInputs()) {
      Bytes.byteSwap(data);
    }
    model.unpack(data, address, valueCount, map, strictChecking);
  }

  /**
   * Write coils. This method sends data values stored in the ModbusModel to the
   * slave.
   *
   * @param address  The starting address.
   * @param quantity The number of coils (bits) to write.
   * @throws ModbusException
   * @throws InterruptedException
   * @throws ValueException
   * @throws IOException
   */
  public void writeCoils(int address, int quantity)
    throws ValueException, ModbusException, InterruptedException, IOException {
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getCoilMap();
    int valueSize = model.getCoilValueSize();
    int byteCount = (quantity + 7) / 8;
    int scale = (valueSize == 0) ? 1 : (valueSize * 8);
    int ioAddress = model.toCoil(new ModelAddress(address, 0));
    int valueCount = (quantity + scale - 1) / scale;
    // writeCount is used only by the assertion below.
    int writeCount = (valueSize == 0) ? ((valueCount + 7) / 8) : (valueCount * valueSize);
    byte[] data =
      model.pack(address, valueCount, map, true);
    // These asserts run only with assertions enabled. They hold when quantity is a whole number of
    // values. For example, valueSize 2 and quantity 32 give byteCount 4, valueCount 2 and
    // writeCount 4. write() always passes quantity as quantity * valueSize * 8, so it meets this.
    assert data.length == byteCount;
    assert data.length == writeCount;
    if ((!allowLongMessages) && (byteCount > 255))
      throw new ValueException(
        "M105",
        "Invalid write count ("
          + quantity
          + ")"
          + " - byte count ("
          + data.length
          + ")"
          + " would not fit in a byte");
    if ((byteCount + 6) > maxPdu)
      throw new ValueException(
        "M106",
        "Invalid write count ("
          + quantity
          + ")"
          + " - request would exceed max PDU size ("
          + maxPdu
          + " bytes)");
    // 1968 coils is 246 bytes * 8, the standard write limit.
    if ((enforceCountLimits) && (quantity > 1968))
      throw new ValueException(
        "M108",
        "Count (" + quantity + ") exceeds count limit (1968)");
    if (quantity > 65535)
      throw new ValueException(
        "M115",
        "Invalid write count (" + quantity + ")" + " - will not fit in 16 bits");
    // The ordering flags are applied only after all size checks pass, just before the bytes go
    // into the request.
    if (model.bitReverseCoils()) {
      Bytes.reverseBits(data);
    }
    if (model.byteSwapCoils()) {
      Bytes.byteSwap(data);
    }
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(ioAddress);
    builder.addInt(quantity);
    // Same rule as for registers: 0 stands in when the byte count can't fit in one byte.
    builder.addByte((byteCount > 255) ? 0 : byteCount);
    builder.addData(data);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        15,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    if (strictChecking) {
      // The reply is a 4-byte header with no data. With long messages only a minimum size is
      // checked.
      checkSize(response, 4, 0);
      if (response.getInt(0) != ioAddress)
        Modbus.dataError(
          "M109",
          "Wrong address in response: "
            + response.getInt(0)
            + " instead of "
            + ioAddress);
      if (response.getInt(2) != quantity)
        Modbus.dataError(
          "M110",
          "Wrong count in response: " + response.getInt(2) + " instead of " + quantity);
    }
  }

  /**
   * Write a single coil. This method sends data stored in the ModbusModel to
   * the slave.
   *
   * @param address  The address of the coil.
   * @throws ModbusException
   * @throws InterruptedException
   * @throws IOException
   */
  public void writeCoil(int address) throws ModbusException, InterruptedException, IOException {
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getCoilMap();
    int valueSize = model.getCoilValueSize();
    int valueBits = (valueSize == 0) ? 1 : (valueSize * 8);
    int valueBytes = (valueSize == 0) ? 1 : valueSize;
    int ioAddress = model.toCoil(new ModelAddress(address, 0));
    byte[] data = model.pack(address, 1, map, true);
    // A bit-wide coil map packs one value into one byte.
    assert data.length == valueBytes;
    if (model.bitReverseCoils())
      Bytes.reverseBits(data);
    if (model.byteSwapCoils())
      Bytes.byteSwap(data);
    // 0xFF00 switches the coil on, 0 switches it off
    int value = (data[0] & 1) != 0 ? 0xFF00 : 0;
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(ioAddress);
    builder.addInt(value);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        5,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    if (strictChecking) {
      checkSize(response, 4, 0);
      if (response.getInt(0) != ioAddress)
        Modbus.dataError(
          "M109",
          "Wrong address in response: "
            + response.getInt(0)
            + " instead of "
            + ioAddress);
      // Function 5 echoes the value written, either 0xFF00 or 0.
      if (response.getInt(2) != value)
        Modbus.dataError(
          "M111",
          "Wrong value in response: " + response.getInt(2) + " instead of " + value);
    }
  }

  /**
   * Read and write holding registers. The data read is stored in the internal
   * ModbusModel's holding register map. The program can get the data via the
   * ModbusModel maps, using the model-level methods such as getInt(),
   * getString() etc.
   *
   * @param readAddress    The starting address of the values to be read.
   * @param readQuantity   The quantity of values to be read.
   * @param writeAddress   The starting address of the values to be written.
   * @param writeQuantity  The quantity of values to be written.
   * @throws ValueException
   * @throws ModbusException
   * @throws InterruptedException
   * @throws IOException
   */
  public void readWriteRegisters(
    int readAddress,
    int readQuantity,
    int writeAddress,
    int writeQuantity)
    throws ValueException, ModbusException, InterruptedException, IOException {
    cantBroadcast();
    AddressMap amap = model.getAddressMap();
    AddressMap.Map map = amap.getHoldingRegisterMap();
    // The counts and register addresses are taken before packing, so the request fields and the
    // data come from the same model state.
    int readCount = model.getCount(readAddress, readQuantity, map);
    int readRegAddress = model.toHoldingRegister(readAddress);
    int writeCount = model.getCount(writeAddress, writeQuantity, map);
    int writeRegAddress = model.toHoldingRegister(writeAddress);
    byte[] data =
      model.pack(writeAddress, writeQuantity, map, true);
    if ((!allowLongMessages) && (data.length > 255))
      throw new ValueException(
        "M105",
        "Invalid write count ("
          + writeQuantity
          + ")"
          + " - request byte count ("
          + data.length
          + ")"
          + " would not fit in a byte");
    // A function 23 request has the function code, four 2-byte fields and one byte-count byte
    // before the data, hence + 10.
    if ((data.length + 10) > maxPdu)
      throw new ValueException(
        "M106",
        "Invalid write count ("
          + writeQuantity
          + ")"
          + " - request would exceed max PDU size ("
          + maxPdu
          + "bytes)");
    // 242 bytes is 121 registers of 2 bytes each, the write limit for function 23.
    if ((enforceCountLimits)
      && (data.length > 242))
      throw new ValueException(
        "M107",
        "Invalid write count ("
          + writeQuantity
          + ")"
          + " - request would exceed count limit (121 * 2 bytes)");
    if (writeCount > 65535)
      throw new ValueException(
        "M115",
        "Invalid write count ("
          + writeCount
          + ")"
          + " - will not fit in 16 bits");
    // The read side is checked after the write side. All checks finish before anything is sent.
    int byteCount = model.getTotalBytes(readAddress, readQuantity, map);
    if ((!allowLongMessages) && (byteCount > 255))
      throw new ValueException(
        "M102",
        "Invalid read count ("
          + readQuantity
          + ")"
          + " - response byte count ("
          + byteCount
          + ")"
          + " would not fit in a byte");
    if ((byteCount + 2) > maxPdu)
      throw new ValueException(
        "M103",
        "Invalid read count ("
          + readQuantity
          + ")"
          + " - response would exceed max PDU size ("
          + maxPdu
          + " bytes)");
    if ((enforceCountLimits)
      && (byteCount > 250))
      throw new ValueException(
        "M104",
        "Invalid read count ("
          + readQuantity
          + ")"
          + " - request would exceed count limit (125 * 2 bytes)");
    if (readCount > 65535)
      throw new ValueException(
        "M114",
        "Invalid read count ("
          + readCount
          + ")"
          + " - will not fit in 16 bits");
    MessageBuilder builder = new MessageBuilder();
    builder.addInt(readRegAddress);
    builder.addInt(readCount);
    builder.addInt(writeRegAddress);
    builder.addInt(writeCount);
    // When the data is longer than 255 bytes, 0 is put in the byte-count field, as in
    // writeMultipleRegisters.
    builder.addByte((data.length > 0xFF) ? 0 : data.length);
    builder.addData(data);
    ModbusRequest request =
      new ModbusRequest(
        slaveId,
        23,
        client.genTransId(),
        builder.getData());
    ModbusResponse response = client.handleRequest(request);
    // Function 23 replies like a plain register read: a byte count followed by the read data.
    response.checkMinSize(1 + byteCount);
    int responseCount = checkSize(response, 1, response.getByte(0));
    if ((strictChecking) && (responseCount != byteCount))
      Modbus.dataError(
        "M101",
        "Wrong byte count in response: " + responseCount + " when expecting " + byteCount);
    // The data variable is reused for the received bytes. The written bytes are no longer needed.
    data = response.getData(1, byteCount);
    // Store the data
    model.unpack(data, readAddress, readQuantity, map, strictChecking);
  }
}

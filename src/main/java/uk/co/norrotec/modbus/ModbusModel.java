package uk.co.norrotec.modbus;

import java.util.LinkedList;
import java.util.List;

import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.ValueException;

/**
 *    Abstract base class for representing a Modbus model, i.e. the data the
 *  model holds.
 */

public abstract class ModbusModel
   {
   //  Field


   /**
    *  Flags for 8-16-32 bit values.
    */
   private BigValueFlags   bigValueFlags;


   /**
    *  The address map.
    */
   private AddressMap      map;


   /**
    *  The trace object.
    */
   private Tracer          tracer;


   //  Constructor


   /**
    *    Create a model.
    *
    *  @param      bigValueFlags
    *                The flags for deciding how to store 8, 16, 32 and 64 bit
    *                values. If this is <b>null</b>, the default value of
    *                a new {@link BigValueFlags} object is used.
    *  @param      map
    *                The address map. If this is <b>null</b>, the default value
    *                of a new {@link AddressMap} object is used.
    */

   public ModbusModel (BigValueFlags bigValueFlags, AddressMap map)
      {
      // Null arguments get fresh defaults, so both fields are set after construction.
      if (bigValueFlags == null)
         bigValueFlags = new BigValueFlags ();
      if (map == null)
         map = new AddressMap ();
      this.bigValueFlags = bigValueFlags;
      this.map = map;
      // Nothing is logged until setTracer is called.
      tracer = null;
      }


   /**
    *    Create a model with a default address map.
    *
    *  @param      bigValueFlags
    *                The flags for deciding how to store 8, 16, 32 and 64 bit
    *                values. If this is <b>null</b>, the default value of
    *                a new {@link BigValueFlags} object is used.
    */

   public ModbusModel (BigValueFlags bigValueFlags)
      {
      this (bigValueFlags, null);
      }


   //  Methods


   /**
    *    Set the trace object used for logging register reads and writes.
    */

   public void setTracer (Tracer tracer)
      {
      // A null tracer turns read and write logging off.
      this.tracer = tracer;
      }


   /**
    *    Determine whether a model register is floating point or integer.
    *
    *  @param      modelAddress
    *                The address in the data model.
    *
    *  @return     The <b>boolean</b> result:
    *                <ul>
    *                  <li><b>true</b>:  register is floating point</li>
    *                  <li><b>false</b>: register is integer</li>
    *                </ul>
    *
    *  @throws     ModbusException
    *                If <i>modelAddress</i> is outside the range of
    *                addresses in the model.
    */

   public boolean isFloat (int modelAddress)
      throws ModbusException
      {
      // By default every register is integer, so pack and unpack take the long path.
      return (false);
      }


   /**
    *    A shortcut for {@link #setValue(int, double)} for integer arguments.
    */

   public void setValue (int modelAddress, long value)
      throws ModbusException
      {
      // The value goes through double, so a value beyond 2^53 in magnitude is rounded to a nearby
      // double.
      setValue (modelAddress, (double)value);
      }


   /**
    *    Set a model floating point value.
    *    The data must be valid for the register: this method is to be used
    *  after making sure, for example, that the register is writable and that
    *  the data are within range for the register type.
    *
    *  @param      modelAddress
    *                The register's address in the data model.
    *  @param      value
    *                The floating point value to be loaded.
    *
    *  @throws     ModbusException
    *                If <i>value</i> is out of range for this register.
    */

   public void setValue (int modelAddress, double value)
      throws ModbusException
      {
      // Without an override, every write fails with IllegalStateException.
      throw (new IllegalStateException ("Method setValue not implemented"));
      }


    /**
    *    A shortcut for {@link #getDoubleValue(int)} for floating point
    *  values. This method differs from {@link #getDoubleValue(int)} in one
    *  case only: when a floating point value is outside the representable
    *  range for long integers.
    *
    *  @param      modelAddress
    *                The address in the data model.
    *
    *  @return     The value, truncated to a <b>long</b> integer.
    *
    *  @throws     ModbusException
    *                If <i>modelAddress</i> is outside the range of
    *                addresses in the model.
    */

   public long getLongValue (int modelAddress)
      throws ModbusException
      {
      // The Java cast truncates toward zero, so -2.7 gives -2. NaN gives 0, and values beyond the
      // long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
      return ((long)getDoubleValue (modelAddress));
      }


    /**
    *    Get a model floating point value.
    *
    *  @param      modelAddress
    *                The address in the data model.
    *
    *  @return     The value, promoted to a <b>double</b>.
    *
    *  @throws     ModbusException
    *                If <i>modelAddress</i> is outside the range of
    *                addresses in the model.
    */

   public double getDoubleValue  (int modelAddress)
      throws ModbusException
      {
      throw (new IllegalStateException ("Method getDoubleValue not implemented"));
      }


    /**
    *    Get the data size, in bytes, of a model address.
    *
    *  @param      modelAddress
    *                The address in the data model.
    *
    *  @return     The register's data size, in bytes.
    *                A 1-bit digital/coil value will have size zero, and all
    *                the 1-bit registers occupy a single byte, with the LSB
    *                representing the first register. The next 8 bits will
    *                then use the next byte, etc.
    *
    *  @throws     ModbusException
    *                If <i>modelAddress</i> is outside the range of
    *                addresses in the model.
    */

   public abstract int getValueSize (int modelAddress)
      throws ModbusException;


    /**
    *    Get a list of all the model addresses.
    *
    *  @return     Model addresses sorted in ascending order.
    */

   public int [] getAddresses ()
      {
      throw (new IllegalStateException ("Method getAddresses not implemented"));
      }


    /**
    *    Get a list of the number of data bytes needed for each address.
    *
    *  @return     Model address sizes.
    */

   public int [] getValueSizes ()
      {
      throw (new IllegalStateException ("Method getValueSizes not implemented"));
      }


    /**
    *    Determine whether a register is writable.
    *
    *  @param      modelAddress
    *                The register's address in the data model.
    *
    *  @return     <b>true</b> if the model register may be updated,
    *              <b>false</b> if not.
    *
    *  @throws     ModbusException
    *                If <i>modelAddress</i> is out of range for this register.
    */

   public boolean writable (int modelAddress)
      throws ModbusException
      {
      // By default every register is writable.
      return (true);
      }


   /**
    *    Get the next model address.
    */

   private int nextAddress (int address, int size)
      {
      return (address + bigValueFlags.addressIncrement (size));
      }


   /**
    *    Get the next model address, using the supplied flags.
    */

   private int nextAddress (BigValueFlags bigValueFlags, int address, int size)
      {
      return (address + bigValueFlags.addressIncrement (size));
      }


   /**
    *    A {@link Stepper} is used to step through a message, allowing for
    *  variable size register data. For messages that use a single byte for
    *  a 1-bit value, successive 1-bit values share the byte.
    */

   private class Stepper
      {
      /**
       *  The model register's address.
       */
      int            address;


      /**
       *  The address space being used.
       */
      final AddressMap.Map space;


      /**
       *  The data byte number.
       */
      int            offset;


      /**
       *  The bit number for 1-bit values.
       */
      int            shift;


      /**
       *  The number of registers processed.
       */
      int            count;


      //  Constructor


      /**
       *    Create a new {@link Stepper}.
       *
       *  @param      address
       *                The starting address.
       */

      @SuppressWarnings("hiding")

      Stepper (int address, AddressMap.Map space)
         {
         this.address = address;
         this.space = space;
         // The assertion only runs with assertions enabled. getSize checks the range again and
         // reports M001.
         assert (space.inRange (address));
         offset = 0;
         shift = 0;
         count = 0;
         }


      //  Methods


      /**
       *    Get the model address.
       *
       *  @return     The current address.
       */

      int getAddress ()
         {
         return (address);
         }


      /**
       *    Find the data size, in bytes, of the current register.
       *
       *  @return     The data size, in bytes.
       *
       *  @throws     ModbusException
       *                If there is a problem with the address.
       */

      int getSize ()
         throws ModbusException
         {
         if (!space.inRange (address))
            {
            String message =
               "Message address " + space.fromModel
                                    (
                                    new ModelAddress (address, shift)
                                    ) +
               " is not in the " + space.getName () + " range";
            Modbus.addressError ("M001", message);
            }
         int valueSize;
         try
            {
            valueSize = getValueSize (address);
            }
         catch (ModbusException ex)
            {
            String message =
               "No " + space.getName () + " at model address " +
               address + " (message address " +
               space.fromModel
                  (
                  new ModelAddress (address, shift)
                  ) + ")";
            Modbus.addressError ("M013", message);
            // addressError is treated as never returning, and this throw keeps valueSize
            // definitely assigned.
            throw (new AssertionError ("Unreachable"));
            }
         /**
          *  If we're in the middle of a 1-bit value, move on down the input.
          */
         if  (
             (valueSize != 0)
             &&
             (shift != 0)
             )
            {
            // A bit run that stopped mid-byte is closed off before a multi-byte value. For
            // example, after three coils offset is 0 and shift is 3, so a following 2-byte
            // register gets shift 0 and offset 1 and starts on the next whole byte.
            shift = 0;
            ++offset;
            }
         return (valueSize);
         }


      /**
       *    Check that the current address is writable.
       *
       *  @throws     ModbusException
       *                If there is a problem with the address.
       */

      void checkWritable ()
         throws ModbusException
         {
         /**
          *  Check the register size as well, to make sure it is valid.
          */
         getSize ();
         // M002 is raised only after the address has passed the range and size checks.
         if (!writable (address))
            {
            String message =
               "Register " + address + " (message address " +
                  space.fromModel
                  (
                  new ModelAddress (address, shift)
                  ) +
               ") is not writable";
            Modbus.addressError ("M002", message);
            }
         }


      /**
       *    Get the total length, in bytes, of the data.
       *
       *  @return     The total data length.
       */

      int getTotalSize ()
         {
         // A partly filled bit byte counts as a whole byte. Ten coils leave offset 1 and shift 2,
         // giving 2 bytes.
         return (shift == 0 ? offset : offset + 1);
         }


      /**
       *    Get the number of values processed.
       *
       *  @return     The value count.
       */

      int getCount ()
         {
         // With word counting on, the count is the byte total rounded up to 16-bit words. For
         // example, 5 bytes give 3 and a single coil gives 1.
         if (bigValueFlags.getWordCount ())
            return ((getTotalSize () + 1) / 2);

         // Otherwise the count goes up by one per step, so a multi-byte register counts as one
         // value.
         return (count);
         }


      /**
       *    Move address to the next value to be processed.
       *
       *  @throws     ModbusException
       *                If there is a problem with the old or the new address.
       */

      void step ()
         throws ModbusException
         {
         /**
          *  Find the current register's data size.
          */
         int  size = getSize ();
         if (size == 0)
            {
            /**
             *  Zero size implies bitmapped values.
             */
            ++shift;
            // Eight bits fill one byte. After the eighth bit, shift returns to 0 and offset moves
            // on by one.
            if (shift == 8)
               {
               shift = 0;
               ++offset;
               }
            // Each bit value takes exactly one model address.
            ++address;
            }
         else
            {
            /**
             *  Multi-byte values.
             */
            offset += size;
            // The address step depends on the size and on the flags, so a multi-byte value may
            // cover several model addresses.
            address = nextAddress (address, size);
            }
         ++count;
         }
      }


   /**
    *    Get the number of values processed for a certain register count.
    *
    *  @param      modelAddress
    *                The starting address in the data model.
    *  @param      registerCount
    *                The number of registers to process.
    *  @param      space
    *                The address space to use.
    *
    *  @return     The value count.
    *
    *  @throws     ModbusException
    *                If there is a problem with the start or end address.
    */

   public int getCount (int modelAddress, int registerCount, AddressMap.Map space)
      throws ModbusException
      {
      // A registerCount of 0 or less takes no steps and gives 0.
      Stepper stepper = new Stepper (modelAddress, space);
      while (registerCount > 0)
         {
         stepper.step ();
         --registerCount;
         }
      return (stepper.getCount ());
      }


   /**
    *    Get the total number of data bytes for a certain register count.
    */

   public int getTotalBytes (int modelAddress, int registerCount, AddressMap.Map spaces)
      throws ModbusException
      {
      // A registerCount of 0 or less takes no steps and gives 0 bytes.
      Stepper stepper = new Stepper (modelAddress, spaces);
      while (registerCount > 0)
         {
         stepper.step ();
         --registerCount;
         }
      return (stepper.getTotalSize ());
      }


   /**
    *    Get the number of data values resulting from a given count of
    *  requested values.
    *
    *  @param      modelAddress
    *                The starting address, in the data model.
    *  @param      wantedCount
    *                The number of registers to process.
    *  @param      space
    *                The address space to use.
    *
    *  @return     The count of data values.
    *
    *  @throws     ModbusException
    *                If there is a problem with the start or end address.
    */

   public int getNumValues (int modelAddress, int wantedCount, AddressMap.Map space)
      throws ModbusException
      {
      Stepper stepper = new Stepper (modelAddress, space);
      int     numValues = 0;
      // The count never decreases, so the loop ends at or past wantedCount. A wantedCount of 0
      // takes no steps and returns 0.
      while (stepper.getCount () < wantedCount)
         {
         stepper.step ();
         ++numValues;
         }
      // An overshoot means the last value spans more than was asked for. For example, with word
      // counting, a wantedCount of 1 and a 4-byte register give a count of 2.
      if (stepper.getCount () != wantedCount)
         {
         int address = stepper.getAddress ();
         String message =
            "Transfer ends in middle of register" + " " + address +
            " (message address " + space.fromModel (new ModelAddress (address, 0)) + ")";
         Modbus.addressError ("M003", message);
         }
      return (numValues);
      }


   /**
    *    Write a floating point value to a byte buffer.
    *
    *  @param      size
    *                The size of the value, in bytes.
    *  @param      value
    *                The value to be stored.
    *  @param      bytes
    *                The byte array to be updated.
    *  @param      offset
    *                The offset in the <i>bytes</i> array of this value.
    *
    */

   void packValue (int size, double value, byte [] bytes, int offset)
      {
      byte  buffer [] = new byte [size];
      switch (size)
         {
         // A 4-byte value narrows the double to float precision. Any size other than 4 or 8 is
         // rejected.
         case 4 : Bytes.fromFloat ((float)value, buffer, 0); break;
         case 8 : Bytes.fromDouble (value, buffer, 0); break;
         default : throw (new IllegalStateException ("Bad size: " + size));
         }
      storeBytes (buffer, bytes, offset);
      }


   /**
    *    Write an integer value to a byte buffer.
    *
    *  @param      size
    *                The size of the value, in bytes.
    *  @param      value
    *                The value to be stored.
    *  @param      bytes
    *                The byte array to be updated.
    *  @param      offset
    *                The offset in the <i>bytes</i> array of this value.
    *  @param      shift
    *                The bit offset within the byte for 1-bit values
    *                (size of zero).
    *
    */

   void packValue (int size, long value, byte [] bytes, int offset, int shift)
      {
      if (size == 0)
         {
         // Only ones are ORed in. A zero bit keeps the byte's initial zero, so the target byte
         // must start cleared and each bit must be packed once.
         if (value != 0)
            bytes [offset] |= 1 << shift;
         }
      else
         {
         byte  buffer [] = new byte [size];
         switch (size)
            {
            case 1 : buffer [0] = (byte)value; break;
            case 2 : Bytes.fromShort ((short)value, buffer, 0); break;
            case 4 : Bytes.fromInt   ((int)value,   buffer, 0); break;
            case 8 : Bytes.fromLong  (value,        buffer, 0); break;
            default : throw (new IllegalStateException ("Bad size: " + size));
            }
         storeBytes (buffer, bytes, offset);
         }
      }


   /**
    *    Extract a floating point value from a byte buffer.
    *
    *  @param      size
    *                The size of the value, in bytes.
    *  @param      bytes
    *                The byte array supplying register values.
    *  @param      offset
    *                The offset in the <i>bytes</i> array of this value.
    *  @return     The double value.
    *
    */

   double unpackDoubleValue (int size, byte [] bytes, int offset)
      {
      byte  buffer [] = extractBytes (bytes, offset, size);
      switch (size)
         {
         case 4 : return (Bytes.toFloat (buffer, 0));
         case 8 : return (Bytes.toDouble (buffer, 0));
         default : throw (new IllegalStateException ("Bad size: " + size));
         }
      }


   /**
    *    Extract an integer value from a byte buffer.
    *
    *  @param      size
    *                The size of the value, in bytes.
    *  @param      bytes
    *                The byte array supplying register values.
    *  @param      offset
    *                The offset in the <i>bytes</i> array of this value.
    *  @param      shift
    *                The bit offset within the byte for 1-bit values
    *                (size of zero).
    *
    *  @return     The integer value.
    *
    */

   long unpackLongValue (int size, byte [] bytes, int offset, int shift)
      {
      if (size == 0)
         {
         // The result is 1 or 0 according to the bit at shift; neighbouring bits are ignored.
         return (((bytes [offset] & (1 << shift)) != 0) ? 1L : 0L);
         }
      byte  buffer [] = extractBytes (bytes, offset, size);
      switch (size)
         {
         // A single byte is read unsigned, so 0xFF gives 255.
         case 1 : return (buffer [0] & 0xFF);
         case 2 : return (Bytes.toShort (buffer, 0));
         case 4 : return (Bytes.toInt   (buffer, 0));
         case 8 : return (Bytes.toLong  (buffer, 0));
         default : throw (new IllegalStateException ("Bad size: " + size));
         }
      }


   /**
    *    Log a register read.
    *
    *  @param      address
    *                The model address.
    *  @param      value
    *                The register's floating point value.
    *
    */

   private void logRead (int address, double value)
      {
      if (tracer == null || !tracer.isLogReadEnabled ())
         return;

      // The line is eight spaces, R, two spaces, the address, two spaces and the value, for
      // example "        R  40  3.5".
      StringBuilder message = new StringBuilder ();
      message.append ("        ");
      message.append ('R');
      message.append ("  ");
      message.append (Integer.toString (address));
      message.append ("  ");
      message.append (Double.toString (value));

      tracer.logRead (message.toString ());
      }


   /**
    *    Log a register read.
    *
    *  @param      address
    *                The model address.
    *  @param      value
    *                The register's integer value.
    *
    */

   private void logRead (int address, long value)
      {
      if (tracer == null || !tracer.isLogReadEnabled ())
         return;

      StringBuilder message = new StringBuilder ();
      message.append ("        ");
      message.append ('R');
      message.append ("  ");
      message.append (Integer.toString (address));
      message.append ("  ");
      message.append (Long.toString (value));

      tracer.logRead (message.toString ());
      }


   /**
    *    Log a register write.
    *
    *  @param      address
    *                The model address.
    *  @param      value
    *                The register's floating point value.
    *
    */

   private void logWrite (int address, double value)
      {
      if (tracer == null || !tracer.isLogWriteEnabled ())
         return;

      StringBuilder message = new StringBuilder ();
      message.append ("        ");
      message.append ('W');
      message.append ("  ");
      message.append (Integer.toString (address));
      message.append ("  ");
      message.append (Double.toString (value));

      tracer.logWrite (message.toString ());
      }


   /**
    *    Log a register write.
    *
    *  @param      address
    *                The model address.
    *  @param      value
    *                The register's integer value.
    *
    */

   private void logWrite (int address, long value)
      {
      if (tracer == null || !tracer.isLogWriteEnabled ())
         return;

      StringBuilder message = new StringBuilder ();
      message.append ("        ");
      message.append ('W');
      message.append ("  ");
      message.append (Integer.toString (address));
      message.append ("  ");
      message.append (Long.toString (value));

      tracer.logWrite (message.toString ());
      }


   /**
    *    Pack register values into a message.
    *    Register are represented internally by different data types and sizes.
    *  This method stores register values in a message.
    *
    *  @param      modelAddress
    *                The register address.
    *  @param      registerCount
    *                The number of registers to pack.
    *  @param      space
    *                The address space to use.
    *  @param      log
    *                <b>true</b> if the register reads are to be logged,
    *                <b>false</b> if not.
    *
    */

   byte [] pack (int modelAddress, int registerCount, AddressMap.Map space, boolean log)
      throws ModbusException
      {
      // Sizing walks the whole range first, so an address error is raised before any model value
      // is read. The new array is all zero, and the packing of bits relies on that.
      byte  data [] = new byte [getTotalBytes (modelAddress, registerCount, space)];
      {
      Stepper stepper = new Stepper (modelAddress, space);
      for (int i = 0 ; i < registerCount ; ++i)
         {
         // getSize must run before offset and shift are read, because it may move offset to the
         // next whole byte after a run of bits.
         int size = stepper.getSize ();
         int address = stepper.getAddress ();
         if (isFloat (address))
            {
            double value = getDoubleValue (address);
            packValue (size, value, data, stepper.offset);
            if (log)
               logRead (address, value);
            }
         else
            {
            long value = getLongValue (address);
            packValue (size, value, data, stepper.offset, stepper.shift);
            if (log)
               logRead (address, value);
            }
         stepper.step ();
         }
      }
      return (data);
      }


   /**
    *    Unpack the value of each register from a received message.
    *    This method transfers each register value from a message buffer to a
    *  data value. If <i>strict</i> is true, the message length must be exactly
    *  correct; otherwise, there can be trailing data.
    *
    *  @param      data
    *                The message data.
    *  @param      modelAddress
    *                The register address.
    *  @param      registerCount
    *                The number of registers to unpack.
    *  @param      space
    *                The address space to use.
    *  @param      strict
    *                <b>true</b> if the message must be exactly the expected
    *                size, <b>false</b> if there may be trailing data.
    *
    *  @throws     ModbusException
    *                If there is a message error.
    *
    */

   void unpack (byte data [], int modelAddress, int registerCount, AddressMap.Map space, boolean strict)
      throws ModbusException
      {
      /**
       *  Check the buffer size, without looking at the data values, to catch
       *  message errors properly.
       */
      {
      // The first pass walks addresses and sizes only. An address or length error is then raised
      // before any setValue call, and the model is left unchanged.
      Stepper stepper = new Stepper (modelAddress, space);
      for (int i = 0 ; i < registerCount ; ++i)
         {
         stepper.getSize ();
         stepper.getAddress ();
         stepper.step ();
         }
      // Too few bytes is always an error. For example, 10 coils need 2 bytes, so a 1-byte message
      // fails with M004.
      if (stepper.getTotalSize () > data.length)
         {
         String message =
            "Not enough data in message: " + data.length +
            " bytes when expecting " + stepper.getTotalSize ();
         Modbus.dataError ("M004", message);
         }
      // Trailing bytes are allowed only when strict is false.
      if (strict && stepper.getTotalSize () < data.length)
         {
         String message =
            "Excess data in message: " + data.length +
            " bytes when expecting " + stepper.getTotalSize ();
         Modbus.dataError ("M005", message);
         }
      }

      /**
       *  Data size is OK, so unpack values.
       *  Now do the real stepping, and call the model's setValue method.
       */
      {
      // The second pass needs a fresh Stepper because offsets must restart at 0.
      Stepper stepper = new Stepper (modelAddress, space);
      for (int i = 0 ; i < registerCount ; ++i)
         {
         // As in pack, getSize comes first so offset and shift give this value's position in the
         // message.
         int size = stepper.getSize ();
         int address = stepper.getAddress ();
         if (isFloat (address))
            {
            double  value = unpackDoubleValue (size, data, stepper.offset);
            setValue (address, value);
            // Writes are logged whenever a tracer with write logging is set. Unlike pack, there is
            // no flag to turn this off.
            logWrite (address, value);
            }
         else
            {
            long    value = unpackLongValue (size, data, stepper.offset, stepper.shift);
            setValue (address, value);
            logWrite (address, value);
            }
         stepper.step ();
         }
      }
      }


   /**
    *    Extract the data for a single value, from a byte buffer.
    *
    *  @param      bytes
    *                The byte array supplying register values.
    *  @param      offset
    *                The offset in <i>bytes</i> for this register.
    *  @param      size
    *                The size of the value.
    *
    *  @return     An array of bytes, in big-endian format.
    *
    */

   private byte [] extractBytes (byte [] bytes, int offset, int size)
      {
      byte  buffer [] = new byte [size];
      switch (size)
         {
         // Values of 1 or 2 bytes are never reordered.
         case 1 :
            buffer [0] = bytes [offset + 0];
            break;

         case 2 :
            buffer [0] = bytes [offset + 0];
            buffer [1] = bytes [offset + 1];
            break;

         case 4 :
            // Little-endian here swaps 16-bit words, not bytes. Message bytes a b c d come out as
            // c d a b, and each word keeps its own byte order.
            if (bigValueFlags.getLittleEndian ())
               {
               buffer [0] = bytes [offset + 2];
               buffer [1] = bytes [offset + 3];
               buffer [2] = bytes [offset + 0];
               buffer [3] = bytes [offset + 1];
               }
            else
               {
               buffer [0] = bytes [offset + 0];
               buffer [1] = bytes [offset + 1];
               buffer [2] = bytes [offset + 2];
               buffer [3] = bytes [offset + 3];
               }
            break;

         case 8 :
            // The same word swap applies over four words: message words w0 w1 w2 w3 come out as w3
            // w2 w1 w0.
            if (bigValueFlags.getLittleEndian ())
               {
               buffer [0] = bytes [offset + 6];
               buffer [1] = bytes [offset + 7];
               buffer [2] = bytes [offset + 4];
               buffer [3] = bytes [offset + 5];
               buffer [4] = bytes [offset + 2];
               buffer [5] = bytes [offset + 3];
               buffer [6] = bytes [offset + 0];
               buffer [7] = bytes [offset + 1];
               }
            else
               {
               buffer [0] = bytes [offset + 0];
               buffer [1] = bytes [offset + 1];
               buffer [2] = bytes [offset + 2];
               buffer [3] = bytes [offset + 3];
               buffer [4] = bytes [offset + 4];
               buffer [5] = bytes [offset + 5];
               buffer [6] = bytes [offset + 6];
               buffer [7] = bytes [offset + 7];
               }
            break;

         default : throw (new IllegalStateException ("Bad size: " + size));
         }
      return (buffer);
      }


   /**
    *    Write a single data value to a byte buffer.
    *
    *  @param      buffer
    *                The byte array containing value data (big-endian).
    *  @param      bytes
    *                The byte array for storing register values.
    *  @param      offset
    *                The offset in <i>bytes</i> for this register.
    *
    */

   private void storeBytes (byte [] buffer, byte [] bytes, int offset)
      {
      switch (buffer.length)
          {
         case 1 :
            bytes [offset + 0] = buffer [0];
            break;

         case 2 :
            bytes [offset + 0] = buffer [0];
            bytes [offset + 1] = buffer [1];
            break;

         case 4 :
            // This is the inverse of extractBytes, so unpacking packed bytes gives back the same
            // buffer.
            if (bigValueFlags.getLittleEndian ())
               {
               bytes [offset + 2] = buffer [0];
               bytes [offset + 3] = buffer [1];
               bytes [offset + 0] = buffer [2];
               bytes [offset + 1] = buffer [3];
               }
            else
                {
                bytes [offset + 0] = buffer [0];
                bytes [offset + 1] = buffer [1];
                bytes [offset + 2] = buffer [2];
                bytes [offset + 3] = buffer [3];
                }
            break;

         case 8 :
            if (bigValueFlags.getLittleEndian ())
               {
               bytes [offset + 6] = buffer [0];
               bytes [offset + 7] = buffer [1];
               bytes [offset + 4] = buffer [2];
               bytes [offset + 5] = buffer [3];
               bytes [offset + 2] = buffer [4];
               bytes [offset + 3] = buffer [5];
               bytes [offset + 0] = buffer [6];
               bytes [offset + 1] = buffer [7];
               }
            else
               {
               bytes [offset + 0] = buffer [0];
               bytes [offset + 1] = buffer [1];
               bytes [offset + 2] = buffer [2];
               bytes [offset + 3] = buffer [3];
               bytes [offset + 4] = buffer [4];
               bytes [offset + 5] = buffer [5];
               bytes [offset + 6] = buffer [6];
               bytes [offset + 7] = buffer [7];
               }
            break;

         default : throw (new IllegalStateException ("Bad size: " + buffer.length));
         }
      }


   /**
    *    Check that a range of registers are all actually writable.
    *
    *  @param      modelAddress
    *                The start of the write range.
    *  @param      registerCount
    *                The number of registers to be written.
    *  @param      space
    *                The address space to use.
    *
    *  @throws     ModbusException
    *                If any register in the range is read-only.
    */

   void checkWritable (int modelAddress, int registerCount, AddressMap.Map space)
      throws ModbusException
      {
      Stepper stepper = new Stepper (modelAddress, space);
      while (registerCount > 0)
         {
         stepper.checkWritable ();
         stepper.step ();
         --registerCount;
         }
      }


   /**
    *    Determine whether a given range of registers can be encoded in a
    *  message.
    *    <p>
    *    The logic parallels that of {@link #getCount} etc.
    *  </p>
    *
    *  @param      modelAddress
    *                The address in the data model.
    *  @param      maxCount
    *                Maximum number of bytes to add.
    *  @param      capToMax
    *                If <b>true</b>, the data is limited to 246 bytes for
    *                writable registers or 250 bytes for read-only registers.
    *  @param      allowLong
    *                If <b>true</b>, result may be longer than the byte
    *                capacity of an unsigned 8-bit integer (normal
    *                Modbus). If <b>false</b>, result may be no longer than
    *                255 bytes.
    *
    *  @return     The number of registers.
    */

   public int getGroup (int modelAddress, int maxCount, boolean capToMax, boolean allowLong)
      {
      // Returns the number of registers that fit. Any ModbusException, such as an address with no
      // register, ends the group with the count reached so far.
      int   result = 0;
      try
         {
         AddressMap.Map space = map.getAddressSpace (modelAddress);
         // An address outside every space yields an empty group.
         if (space == null)
            return (result);
         Stepper stepper = new Stepper (modelAddress, space);
         // The start register's writability fixes the mode for the whole group.
         boolean writable = writable (modelAddress);
         // The budget is reduced by 6 bytes for writable ranges and by 2 for read-only ones. A
         // maxCount of 256 leaves 250 or 254.
         int maxCurrent = maxCount - (writable ? 6 : 2);
         // Without allowLong, the limit is 255 bytes whatever maxCount gives.
         if (!allowLong && maxCurrent > 255)
            maxCurrent = 255;

         // capToMax can lower the limit further. For example, read-only with a maxCount of 256
         // goes from 254 to 250.
         int   maxExtended = writable ? 246 : 250;
         if (capToMax && maxCurrent > maxExtended)
            maxCurrent = maxExtended;

         while  (
                true
                )
            {
            int   address = stepper.getAddress ();
            // A group never mixes writable with read-only registers, and never spans two address
            // spaces.
            if  (
                (writable (address) != writable)
                ||
                (map.getAddressSpace (address) != space)
                )
               return (result);
            stepper.step ();
            // The register just stepped over is counted only if the limits still hold, so the
            // register that breaks a limit is left out.
            if  (
                (stepper.getTotalSize () > maxCurrent)
                ||
                (stepper.getCount () > 65535)
                )
               return (result);
            ++result;
            }
         }
      catch (ModbusException ex)
         {
         return (result);
         }
      }


   /**
    *    Translate a holding register address.
    */

   int fromHoldingRegister (int model)
      throws ModbusException
      {
      // Only the address part of the result is returned; the bit part is dropped.
      ModelAddress msgAddress = map.getHoldingRegisterMap ().toModel (model);
      return (msgAddress.getAddress ());
      }


   /**
    *    Translate a holding register address.
    */

   int toHoldingRegister (int msg)
      {
      // Register addresses always use a bit part of 0.
      return (map.getHoldingRegisterMap ().fromModel (new ModelAddress (msg, 0)));
      }


   /**
    *    Translate an input register address.
    */

   int fromInputRegister (int model)
      throws ModbusException
      {
      ModelAddress msgAddress = map.getInputRegisterMap ().toModel (model);
      return (msgAddress.getAddress ());
      }


   /**
    *    Translate an input register address.
    */

   int toInputRegister (int msg)
      {
      return (map.getInputRegisterMap ().fromModel (new ModelAddress (msg, 0)));
      }


   /**
    *    Translate a discrete input address.
    */

   ModelAddress fromDiscreteInput (int model)
      throws ModbusException
      {
      ModelAddress msgAddress = map.getDiscreteInputMap ().toModel (model);
      return (msgAddress);
      }


   /**
    *    Translate a discrete input address.
    */

   int toDiscreteInput (ModelAddress msg)
      {
      return (map.getDiscreteInputMap ().fromModel (msg));
      }


   /**
    *    Translate a coil address.
    */

   ModelAddress fromCoil (int model)
      throws ModbusException
      {
      ModelAddress msgAddress = map.getCoilMap ().toModel (model);
      return (msgAddress);
      }


   /**
    *    Translate a coil address.
    */

   int toCoil (ModelAddress msg)
      {
      return (map.getCoilMap ().fromModel (msg));
      }


   /**
    *    Return the address of the exception status register, or -1 if none
    *  exists.
    */

   int getExceptionStatusRegister ()
      {
      return (map.getExceptionStatusRegister ());
      }


   /**
    *    Return the address of the diagnostic register, or -1 if none
    *  exists.
    */

   int getDiagnosticRegister ()
      {
      return (map.getDiagnosticRegister ());
      }


   /**
    *    Adjust the multiplier field of an address space to reflect the
    *  value size of the first model register in that space, if there is one.
    */

   @SuppressWarnings("hiding")

   private void setDiscreteMultiplier (AddressMap.Map map, int [] msgAddresses, int multiplier)
      {
      try
         {
         // The default multiplier stays when no listed address lies in this space.
         map.setMultiplier (multiplier);
         for (int i = 0 ; i < msgAddresses.length ; ++i)
            {
            int modelAddress = msgAddresses [i];
            if (map.inRange (modelAddress))
               {
               int valueSize = getValueSize (modelAddress);
               // The multiplier is bits per value: a 1-bit value gives 1 and a 2-byte value gives
               // 16. Only the first listed address in range sets it.
               map.setMultiplier (valueSize == 0 ? 1 : valueSize * 8);
               break;
               }
            }
         }
      catch (ModbusException ex)
         {
         // The addresses come from the model's own list, so a failed size lookup is not expected
         // here and is turned into an unchecked exception.
         throw (new IllegalStateException ("Unexpected " + Exceptions.getName (ex) + ": " + Exceptions.getMessage (ex)));
         }
      }


   /**
    *    Set the size of the exception status register, to reflect the
    *  model.
    */

   private void setExceptionStatusRegisterSize (AddressMap map)
      {
      try
         {
         int   modelAddress = map.getExceptionStatusRegister ();
         // A negative address means the map has no such register.
         if (modelAddress < 0)
            return;
         int   size = getValueSize (modelAddress);
         map.setExceptionStatusRegisterSize (size);
         }
      catch (ModbusException ex)
         {
         // If the model gives no size for this register, 1 byte is assumed.
         map.setExceptionStatusRegisterSize (1);
         }
      }


   /**
    *    Set the size of the diagnostic register, to reflect the model.
    */

   private void setDiagnosticRegisterSize (AddressMap map)
      {
      try
         {
         int   modelAddress = map.getDiagnosticRegister ();
         if (modelAddress < 0)
            return;
         int   size = getValueSize (modelAddress);
         map.setDiagnosticRegisterSize (size);
         }
      catch (ModbusException ex)
         {
         // If the model gives no size for this register, 2 bytes are assumed.
         map.setDiagnosticRegisterSize (2);
         }
      }


   /**
    *    Adjust the coil and discrete input multipliers and the exception
    *  status and diagnostic register sizes of an address map to reflect the
    *  model.
    */

   private void setDiscreteMultipliers (AddressMap map, int [] addresses, int multiplier)
      {
      // The multipliers and register sizes are set here, before any size check reads them back.
      setDiscreteMultiplier (map.getCoilMap (), addresses, multiplier);
      setDiscreteMultiplier (map.getDiscreteInputMap (), addresses, multiplier);
      setExceptionStatusRegisterSize (map);
      setDiagnosticRegisterSize (map);
      }


   /**
    *    Determine the size of the coil value registers.
    */

   private int getCoilValueSize (AddressMap map)
      {
      // This is the multiplier read back as bytes: 1 gives 0 (bit coils) and 16 gives 2.
      return (map.getCoilMap ().getMultiplier () / 8);
      }


   /**
    *    Get the size of the coil value registers in the current map.
    */

   public int getCoilValueSize ()
      {
      return (getCoilValueSize (map));
      }


   /**
    *    Determine the size of the discrete input value registers.
    */

   private int getDiscreteInputValueSize (AddressMap map)
      {
      return (map.getDiscreteInputMap ().getMultiplier () / 8);
      }


   /**
    *    Get the size of the discrete input value registers in the current map.
    */

   public int getDiscreteInputValueSize ()
      {
      return (getDiscreteInputValueSize (map));
      }


   /**
    *    See if the coil registers need byte swapping.
    */

   boolean byteSwapCoils ()
      throws ModbusException
      {
      // A coil value of one byte or less has no bytes to swap.
      return  (
              map.getByteSwap ()
              &&
              (getCoilValueSize () > 1)
              );
      }


   /**
    *    See if the discrete input registers need byte swapping.
    */

   boolean byteSwapDiscreteInputs ()
      throws ModbusException
      {
      return  (
              map.getByteSwap ()
              &&
              (getDiscreteInputValueSize () > 1)
              );
      }


   /**
    *    See if the discrete registers need byte swapping.
    */

   boolean getByteSwap ()
      {
      return  (
              map.getByteSwap ()
              );
      }


   /**
    *    See if the coil registers need bit reversing.
    */

   boolean bitReverseCoils ()
      throws ModbusException
      {
      // A coil value of one byte or less is never bit reversed.
      return  (
              map.getBitReverse ()
              &&
              (getCoilValueSize () > 1)
              );
      }


   /**
    *    See if the discrete input registers need bit reversing.
    */

   boolean bitReverseDiscreteInputs ()
      throws ModbusException
      {
      return  (
              map.getBitReverse ()
              &&
              (getDiscreteInputValueSize () > 1)
              );
      }


   /**
    *    See if the discrete registers need bit reversing.
    */

   boolean getBitReverse ()
      {
      return  (
              map.getBitReverse ()
              );
      }


   /**
    *    Get the big-value definitions for the model.
    *
    *  @return     The {@link BigValueFlags} object for the model.
    */

   public BigValueFlags getBigValueFlags ()
      {
      return (bigValueFlags);
      }


   /**
    *    Get the address map for the model.
    *
    *  @return     The {@link AddressMap} object for the model.
    */

   public AddressMap getAddressMap ()
      {
      return (map);
      }


   //  Class


   /**
    *    A class defining a range of model addresses.
    */

   private class Range
      {
      int            first;


      int            last;


      Range (int first, int last)
         {
         this.first = first;
         this.last = last;
         }
      }


   /**
    *    Check that all addresses are supported by the map.
    *
    *  @param      map
    *                The address map to be used.
    *  @param      addresses
    *                The list of addresses to check.
    *  @param      sizes
    *                The sizes of the values at the addresses.
    *
    *  @throws     ValueException
    *                if an address was not contained by the map.
    */

   private void checkMapped (AddressMap map, int addresses [], int sizes [])
      throws ValueException
      {
      List<Range> unmapped = new LinkedList<Range> ();
      // first and last are indices into addresses for the current run of unmapped registers; -1
      // means no run has started.
      int first = -1;
      int last = -1;
      for (int i = 0 ; i < addresses.length ; ++i)
         {
         int   address = addresses [i];

         /**
          * Exception status and diagnostic registers do not have to appear
          * in the address map.
          */

         if (map.isExceptionStatusRegister (address))
            continue;
         if (map.isDiagnosticRegister (address))
            continue;
         AddressMap.Map space = map.getAddressSpace (address);
         if (space != null)
            continue;

         if (first < 0)
            first = last = i;
         else
            {
            // A register joins the run when the previous unmapped register's span reaches it. A
            // gap, or a mapped register in between, starts a new run.
            if  (
                nextAddress (addresses [last], sizes [last])
                >=
                address
                )
               last = i;
            else
               {
               unmapped.add (new Range (addresses [first],addresses [last]));
               first = last = i;
               }
            }
         }
      if (first >= 0)
         unmapped.add (new Range (addresses [first],addresses [last]));
      if (unmapped.size () != 0)
         {
         String strAddresses = "";
         int numAddresses = 0;
         for  (
              Range range : unmapped
              )
            {
            if (numAddresses != 0)
               strAddresses = strAddresses + ", ";
            // This counts the addresses a range spans, not the registers in it: range 10-13 adds
            // 4.
            numAddresses += (range.last - range.first + 1);
            // The length test comes before appending, so the text can pass 20 characters. A range
            // counted here but cut off is left out of the text.
            if (strAddresses.length () > 20)
               {
               strAddresses = strAddresses + "...";
               break;
               }
            strAddresses = strAddresses + range.first;
            if (range.last != range.first)
               strAddresses = strAddresses + "-" + range.last;
            }
         // The plural wording and code M011 are used whenever more than one address is counted.
         if (numAddresses > 1)
            {
            throw (
                new ValueException
                    (
                    "M011",
                    "Addresses " + strAddresses + " are not in any address range"
                    )
                  );
            }
         else
            {
            throw (
                new ValueException
                    (
                    "M010",
                    "Address " + strAddresses + " is not in any address range"
                    )
                  );
            }
         }
      }


   /**
    *    Check that there are no overlapping ranges.
    *
    *  @param      bigValueFlags
    *                The flags to use.
    *  @param      addresses
    *                The list of addresses to check.
    *  @param      sizes
    *                The sizes of the values at the addresses.
    *
    *  @throws     ValueException
    *                if any values overlapped.
    */

   private void checkOverlap
                       (
                       BigValueFlags bigValueFlags,
                       int addresses [], int sizes []
                       )
      throws ValueException
      {
      // Only neighbours are compared, which relies on addresses being ascending. If the flags give
      // a 4-byte value an increment of 2, register 10 followed by 11 overlaps.
      for (int i = 0 ; i < addresses.length - 1 ; ++i)
         {
         int   address = addresses [i];
         int   size = sizes [i];
         int   nextAddress = addresses [i + 1];
         if (nextAddress (bigValueFlags, address, size) > nextAddress)
            {
            throw (new ValueException ("Registers " + address + " and " + nextAddress + " overlap"));
            }
         }
      }


   /**
    *    Check that all coil registers are the same length.
    *
    *  @param      sizes
    *                The sizes of the values at the addresses.
    *
    *  @throws     ValueException
    *                if they are not.
    */

   private void checkCoilSizes (AddressMap map, int addresses [], int sizes [])
      throws ValueException
      {
      // The expected size comes from the coil multiplier, which is taken from the first coil.
      // Every other coil must match it.
      int   coilValueSize = getCoilValueSize (map);
      for (int i = 0 ; i < addresses.length ; ++i)
         {
         int   address = addresses [i];
         int   size = sizes [i];
         if (map.isCoil (address))
            {
            if (size != coilValueSize)
               {
               /**
                * Coils cannot have mixed value sizes.
                */

               throw (new ValueException ("M006", "Inconsistent sizes for coils"));
               }
            }
         }
      }


   /**
    *    Check that all discrete input registers are the same length.
    *
    *  @param      sizes
    *                The sizes of the values at the addresses.
    *
    *  @throws     ValueException
    *                if they are not.
    */

   private void checkDiscreteInputSizes (AddressMap map, int addresses [], int sizes [])
      throws ValueException
      {
      // The expected size comes from the discrete input multiplier, which is taken from the first
      // discrete input. Every other input must match it.
      int   discreteInputValueSize = getDiscreteInputValueSize (map);
      for (int i = 0 ; i < addresses.length ; ++i)
         {
         int   address = addresses [i];
         int   size = sizes [i];
         if (map.isDiscreteInput (address))
            {
            if (size != discreteInputValueSize)
               {
               /**
                * Discrete inputs cannot have mixed value sizes.
                */

               throw (new ValueException ("M007", "Inconsistent sizes for discrete inputs"));
               }
            }
         }
      }


   /**
    *    Check that the size of the exception status register matches
    *  the size recorded in the map.
    *
    *  @param      sizes
    *                The sizes of the values at the addresses.
    *
    *  @throws     ValueException
    *                if the sizes differ.
    */

   private void checkExceptionStatusRegisterSizes
                     (
                     AddressMap map,
                     int addresses [], int sizes []
                     )
      throws ValueException
      {
      if (map.getExceptionStatusRegister () < 0)
         return;

      int   exceptionStatusRegisterSize = map.getExceptionStatusRegisterSize ();
      for (int i = 0 ; i < addresses.length ; ++i)
         {
         int   address = addresses [i];
         int   size = sizes [i];
         if (map.isExceptionStatusRegister (address))
            {
            if (size != exceptionStatusRegisterSize)
               {
               /**
                *  The model's size must match the size recorded in the map.
                */

               throw (new ValueException ("Inconsistent sizes for exception status register"));
               }
            }
         }
      }


   /**
    *    Check that the size of the diagnostic register matches
    *  the size recorded in the map.
    *
    *  @param      sizes
    *                The sizes of the values at the addresses.
    *
    *  @throws     ValueException
    *                if the sizes differ.
    */

   private void checkDiagnosticRegisterSizes
                     (
                     AddressMap map,
                     int addresses [], int sizes []
                     )
      throws ValueException
      {
      if (map.getDiagnosticRegister () < 0)
         return;

      int   diagnosticRegisterSize = map.getDiagnosticRegisterSize ();
      for (int i = 0 ; i < addresses.length ; ++i)
         {
         int   address = addresses [i];
         int   size = sizes [i];
         if (map.isDiagnosticRegister (address))
            {
            if (size != diagnosticRegisterSize)
               {
               /**
                *  The model's size must match the size recorded in the map.
                */

               throw (new ValueException ("Inconsistent sizes for diagnostic register"));
               }
            }
         }
      }


   /**
    *    Check the model for overlapping or inconsistent big-value 
    *  addresses.
    *
    *  @param      bigValueFlags
    *                The flags to be used.
    * 
    *  @throws     ValueException
    *                if there is a problem with the addresses.
    */

   public void checkBigValueFlags (BigValueFlags bigValueFlags)
      throws ValueException
      {
      int   addresses [] = getAddresses ();
      int   sizes [] = getValueSizes ();
      setDiscreteMultipliers (map, addresses, 1);
      // The flags passed in are used only for this check and are not kept; setBigValueFlags stores
      // them.
      checkOverlap (bigValueFlags, addresses, sizes);
      }


   /**
    *    Change the big value flags.
    *
    *  @param      bigValueFlags
    *                The flags to use.
    */

   public void setBigValueFlags (BigValueFlags bigValueFlags)
      {
      this.bigValueFlags = bigValueFlags;
      }


   /**
    *    Check the model for coil / discrete input consistency
    *  with respect to the supplied address map.
    *
    *  @param      map
    *                The address map to be used.
    *
    *  @throws     ValueException
    *                if there is an address problem.
    */

   public void checkAddressMap (AddressMap map)
      throws ValueException
      {
      /**
       *  Cache the addresses and sizes, for efficiency.
       */

      int   addresses [] = getAddresses ();
      int   sizes [] = getValueSizes ();

      map.check ();
      // This updates multipliers and register sizes on the map passed in; it does not only read
      // it.
      setDiscreteMultipliers (map, addresses, 1);
      checkCoilSizes (map, addresses, sizes);
      checkDiscreteInputSizes (map, addresses, sizes);
      checkExceptionStatusRegisterSizes (map, addresses, sizes);
      checkDiagnosticRegisterSizes (map, addresses, sizes);
      // This check has no overlap step, since the flags are unchanged.
      checkMapped (map, addresses, sizes);
      }


   /**
    *    Change the address map.
    *
    *  @param      map
    *                The address map to use.
    */

   public void setAddressMap (AddressMap map)
      {
      this.map = map;
      }


   /**
    *    Check the model for internal consistency.
    *
    *  @throws     ValueException
    *                if there is a problem with the addresses or
    *                sizes.
    */

   public void checkModel ()
      throws ValueException
      {
      /**
       *  Cache the addresses and sizes, for efficiency.
       */

      int   addresses [] = getAddresses ();
      int   sizes [] = getValueSizes ();

      // Order matters here. The map is checked first. setDiscreteMultipliers must run before the
      // coil, discrete input and register size checks, because they read back the values it
      // stores.
      map.check ();
      setDiscreteMultipliers (map, addresses, 1);
      checkCoilSizes (map, addresses, sizes);
      checkDiscreteInputSizes (map, addresses, sizes);
      checkExceptionStatusRegisterSizes (map, addresses, sizes);
      checkDiagnosticRegisterSizes (map, addresses, sizes);
      checkMapped (map, addresses, sizes);
      // The overlap check uses the model's current flags; checkBigValueFlags runs the same check
      // with other flags.
      checkOverlap (bigValueFlags, addresses, sizes);
      }


   /**
    *    Check that an address is valid for a given register size.
    *
    *
    *  @param      address
    *                The starting address.
    *  @param      size
    *                The size to be checked for, in bytes. A single-bit
    *                value has a size of zero.
    *
    *  @throws     ValueException
    *                if there is an problem with the address.
    */

   public void checkRegisterSize (int address, int size)
      throws ValueException
      {
      int   addresses [] = getAddresses ();
      int   sizes [] = getValueSizes ();
      // The proposed size sets the default multiplier, which is used when no existing coil or
      // discrete input is found.
      setDiscreteMultipliers (map, addresses, size == 0 ? 1 : size * 8);
      for (int i = 0 ; i < addresses.length ; ++i)
         {
         int   addr = addresses [i];
         // This finds an existing register that starts inside the span of the proposed one.
         if  (
             (address < addr)
             &&
             (nextAddress (address, size) > addr)
             )
            {
            throw (new ValueException ("Registers " + address + " and " + addr + " overlap"));
            }
         }
      if (map.isCoil (address))
         {
         // Only the first existing coil is compared, since checkModel keeps all coils the same
         // size.
         for (int i = 0 ; i < addresses.length ; ++i)
            {
            int   addr = addresses [i];
            if (map.isCoil (addr))
               {
               if (sizes [i] != size)
                  {
                  /**
                   *  Coils cannot have mixed value sizes.
                   */
                  throw (new ValueException ("M008", "Inconsistent size for coil"));
                  }
               break;
               }
            }
         }
      if (map.isDiscreteInput (address))
         {
         // Only the first existing discrete input is compared, as with coils.
         for (int i = 0 ; i < addresses.length ; ++i)
            {
            int   addr = addresses [i];
            if (map.isDiscreteInput (addr))
               {
               if (sizes [i] != size)
                  {
                  /**
                   *  Discrete inputs cannot have mixed value sizes.
                   */
                  throw (new ValueException ("M009", "Inconsistent size for discrete input register"));
                  }
               break;
               }
            }
         }
      }


   /**
    *    Check that a new register can be added to an existing address map.
    *
    *  @param      address
    *                The start address to be used for the registers.
    *  @param      size
    *                The size to be checked for, in bytes. A 1-bit
    *                value has a size of zero.
    *
    *  @throws     ValueException
    *                if there is an problem with the address.
    */

   public void checkNewRegister (int address, int size)
      throws ValueException
      {
      checkNewRegisters (address, size, 1);
      }


   /**
    *    Check that a new register can be added to an existing address map.
    *
    *  @param      address
    *                The start address to be used for the registers.
    *  @param      size
    *                The size to be checked for, in bytes. A 1-bit
    *                value has a size of zero.
    *  @param      count
    *                The number of registers.
    *
    *  @throws     ValueException
    *                if there is an problem with the address.
    */

   public void checkNewRegisters (int address, int size, int count)
      throws ValueException
      {
      int   addressIncrement = bigValueFlags.addressIncrement (size);
      // For example, address 10, count 3 and increment 2 give a lastAddress of 15, with slots at
      // 10, 12 and 14.
      int   lastAddress = address + count * addressIncrement - 1;
      // A sum past Integer.MAX_VALUE wraps negative and is caught here.
      if (lastAddress < address)
         throw (new ValueException ("Address must be in range 0 to " + Integer.MAX_VALUE));
      int   addresses [] = getAddresses ();
      int   sizes [] = getValueSizes ();
      setDiscreteMultipliers (map, addresses, size == 0 ? 1 : size * 8);
      for (int i = 0 ; i < addresses.length ; ++i)
         {
         int   addr = addresses [i];
         if  (
             (addr >= address)
             &&
             (addr <= lastAddress)
             )
            {
            // An existing register on a slot means the slot is reused. One between slots overlaps
            // the slot below it: in the example, 13 is reported against 12.
            if ((addr - address) % addressIncrement == 0)
               throw (new ValueException ("Address " + addr + " is already used"));
            throw (new ValueException ("Registers " + (addr - (addr - address) % addressIncrement) + " and " + addr + " overlap"));
            }
         }
      // The i >= 0 test stops the loop if i wraps past Integer.MAX_VALUE.
      for (int i = address ; i <= lastAddress && i >= 0 ; i += addressIncrement)
         {
         AddressMap.Map space = map.getAddressSpace (i);
         if (space == null)
            {
            throw (
                   new ValueException
                          (
                          "M010",
                          "Address " + i + " is not in any address range"
                          )
                  );
            }
         }
      // This catches an existing register that starts below the new block and reaches into it.
      for (int i = 0 ; i < addresses.length ; ++i)
         {
         int   addr = addresses [i];
         if  (
             (addr < address)
             &&
             (nextAddress (addr, sizes [i]) > address)
             )
            {
            throw (new ValueException ("M012", "Registers " + addr + " and " + address + " overlap"));
            }
         }
      // One coil slot is enough to check. All coils share one size, so the new size is compared
      // with the first existing coil only.
      for (int i = address ; i <= lastAddress && i >= 0 ; i += addressIncrement)
         {
         if (map.isCoil (i))
            {
            for (int j = 0 ; j < addresses.length ; ++j)
               {
               int   addr = addresses [j];
               if (map.isCoil (addr))
                  {
                  if (sizes [j] != size)
                     {
                     /**
                      *  Coils cannot have mixed value sizes.
                      */
                     throw (new ValueException ("M008", "Inconsistent size for coil"));
                     }
                  break;
                  }
               }
            break;
            }
         }
      // Discrete inputs follow the same rule as coils: only the first matching slot and the first
      // existing input are compared.
      for (int i = address ; i <= lastAddress && i >= 0 ; i += addressIncrement)
         {
         if (!map.isDiscreteInput (i))
            continue;

         for (int j = 0 ; j < addresses.length ; ++j)
            {
            int   addr = addresses [j];
            if (map.isDiscreteInput (addr))
               {
               if (sizes [j] != size)
                  {
                  /**
                   *  Discrete inputs cannot have mixed value sizes.
                   */
                  throw (new ValueException ("M009", "Inconsistent size for discrete input"));
                  }
               break;
               }
            }
         break;
         }
      }
   }

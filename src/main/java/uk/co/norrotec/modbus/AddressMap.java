package uk.co.norrotec.modbus;

import uk.co.norrotec.util.ValueException;

public class AddressMap implements Cloneable {
    /**
     * Maps one Modbus address space between message addresses and model addresses. Message address
     * 0 refers to base. Each model address covers multiplier message addresses, selected by shift.
     */
    public class Map implements Cloneable {
        private final String name;
        private int          base;
        private int          range;
        private int          multiplier;

        private Map (
                String            name,
                int               base,
                int               range,
                int               multiplier)
        {
            this.name = name;
            this.base = base;
            this.range = range;
            this.multiplier = multiplier;
        }

        @Override
        public Map clone ()
        {
            return new Map (name, base, range, multiplier);
        }

        /**
         * Gets starting register/coil address which address 0 in message
         * refers to.
         *
         * @return base
         */
        public int getBase ()
        {
            return base;
        }

        /**
         * Gets count of message addresses in this range.
         *
         * @return number of addresses
         */
        public int getSize ()
        {
            return range;
        }

        int getMultiplier ()
        {
            return multiplier;
        }

        String getName ()
        {
            return name;
        }

        public void setBase (
                int   base)
        {
            // Base is only checked for being non-negative; overflow of base plus size is caught
            // later by check.
            if  (base < 0)
                throw new IllegalArgumentException
                        ("Base cannot be negative");
            this.base = base;
        }

        public void setSize (
                int   range)
        {
            // 65536 is allowed because message addresses run 0..65535.
            if  (! (range >= 0 && range <= 65536))
                throw new IllegalArgumentException
                        ("Number of addresses must be "
                                + "in range 0..65536");
            this.range = range;
        }

        void setMultiplier (
                int               multiplier)
        {
            if  (! (multiplier == 1 ||
                    multiplier == 8 ||
                    multiplier == 16 ||
                    multiplier == 32 ||
                    multiplier == 64))
                throw new IllegalArgumentException
                        ("Invalid multiplier");
            this.multiplier = multiplier;
        }

        private void check () throws ValueException
        {
            // If the range is zero, the base can be anything up to
            // Integer.MAX_VALUE.
            if  (! (range == 0
                    || base + range - 1 >= base))
                throw new ValueException
                    (name + ": Base + number of addresses too big");
        }

        /**
         * Convert model address into message address.
         *
         * @param address address in terms of model
         * @return message address
         */
        int fromModel (
                ModelAddress      address)
        {
            int addr  = address.getAddress ();
            int shift = address.getShift  ();
            // Example: base 100 with multiplier 16 maps model address 102, shift 3 to message
            // address 35.
            return
                (addr - base) * multiplier + shift;
        }

        /**
         * Convert message address into model address.
         *
         * @param address address in terms of message
         * @return address in terms of model
         * @throws ModbusException if address out of range
         */
        ModelAddress toModel (
                int               address) throws ModbusException
        {
            if  (address < 0
                    || address >= range)
                Modbus.addressError
                    ("M001", "Message address " + address + " is not in the "
                            + name + " range");
            // Reverses fromModel. Example: message 35 with multiplier 16 and base 100 gives model
            // 102, shift 3.
            int shift = address % multiplier;
            int addr = address / multiplier + base;
            return new ModelAddress (addr, shift);
        }

        /**
         * Check if given register or coil address is in this range.
         *
         * @param address model register/coil address
         * @return true if in range
         */
        boolean inRange (
                int               address)
        {
            if  (address < base)
                return false;
            // Tests only the first message address that this model address covers.
            address = (address - base) * multiplier;
            return address >= 0 && address < range;
        }

        void checkInRange (
                int               address,
                int               size) throws ModbusException
        {
            assert address >= 0;
            assert size >= 0;
            // Range is at most 65536 and the asserts allow only non-negative values, so the sum
            // cannot overflow for realistic sizes.
            if  (! (address + size <= range))
              {
                // Reports the first failing address: the end of the range when the start is inside
                // it, otherwise the start itself.
                if  (address < range)
                    address = range;
                Modbus.addressError
                        ("M001", "Message address " + address
                                + " is not in the " + name + " range");
              }
        }

        @Override
        public boolean equals (
                Object            object)
        {
            if  (! (object instanceof AddressMap.Map))
                return false;
            AddressMap.Map map = (AddressMap.Map) object;
            // Name and multiplier are ignored, so maps of different spaces with equal base and
            // range compare equal.
            return base == map.base
                    && range == map.range;
        }

        @Override
        public int hashCode ()
        {
            // Equal maps always give equal hashes, because only base and range are hashed.
            return base * 65536 + range;
        }

        @Override
        public String toString ()
        {
            return "[" + base + " " + range + "]";
        }
    }

    private final Map coil;
    private final Map discreteInput;
    private final Map inputRegister;
    private final Map holdingRegister;
    private boolean     byteSwap;
    private boolean     bitReverse;
    private int         exceptionStatusRegister;
    private int         diagnosticRegister;
    private int         exceptionStatusRegisterSize;
    private int         diagnosticRegisterSize;

    /**
     * Create a new address mapping.  Coil and discrete input ranges are
     * empty, register ranges cover all 65536 addresses, and byte swapping
     * is on.
     */
    public AddressMap ()
    {
        // Coil and discrete input ranges start empty, so no address is in them until a size is
        // set.
        coil = new Map("Coil",             0, 0,                 1 );
        discreteInput =
               new Map("Discrete Input",   0, 0,                 1 );
        inputRegister =
               new Map("Input Register",   0, 65536,             1 );
        holdingRegister =
               new Map("Holding Register", 0, 65536,             1 );
        byteSwap                   = true;
        bitReverse                 = false;
        // The clone constructor leaves these fields unset, so clone must copy them separately.
        exceptionStatusRegister    = -1; // Not supported
        diagnosticRegister         = -1; // Not supported
        exceptionStatusRegisterSize = 1;
        diagnosticRegisterSize      = 2;
    }

    private AddressMap (
            Map               coil,
            Map               discreteInput,
            Map               inputRegister,
            Map               holdingRegister,
            boolean           byteSwap,
            boolean           bitReverse)
    {
        // Each map is copied, so changes to the clone's ranges do not affect the original.
        this.coil = coil.clone ();
        this.discreteInput = discreteInput.clone ();
        this.inputRegister = inputRegister.clone ();
        this.holdingRegister = holdingRegister.clone ();
        this.byteSwap = byteSwap;
        this.bitReverse = bitReverse;
    }

    @Override
    public AddressMap clone ()
    {
        AddressMap out = new AddressMap
            (coil, discreteInput, inputRegister, holdingRegister,
                    byteSwap, bitReverse);
        out.exceptionStatusRegister    = exceptionStatusRegister;
        out.exceptionStatusRegisterSize = exceptionStatusRegisterSize;
        out.diagnosticRegister         = diagnosticRegister;
        out.diagnosticRegisterSize      = diagnosticRegisterSize;
        return out;
    }

    /**
     * Get coil address mapping.
     *
     * @return address map
     */
    public Map getCoilMap ()
    {
        return coil;
    }

    /**
     * Get discrete input address mapping.
     *
     * @return address map
     */
    public Map getDiscreteInputMap ()
    {
        return discreteInput;
    }

    /**
     * Get input register address mapping.
     *
     * @return address map
     */
    public Map getInputRegisterMap ()
    {
        return inputRegister;
    }

    /**
     * Get holding register address mapping.
     *
     * @return address map
     */
    public Map getHoldingRegisterMap ()
    {
        return holdingRegister;
    }

    /**
     * Gets flag - whether to swap bytes in 2-byte values.
     *
     * @return byte swap flag.
     */
    public boolean getByteSwap ()
    {
        return byteSwap;
    }

    /**
     * Sets flag - whether to swap bytes in 2-byte values.
     *
     * @param byteSwap flag
     */
    public void setByteSwap (
            boolean           byteSwap)
    {
        this.byteSwap = byteSwap;
    }

    /**
     * Gets flag - whether to re-order bits in 1-byte values.
     *
     * @return bit swap flag.
     */
    public boolean getBitReverse ()
    {
        return bitReverse;
    }

    /**
     * Sets flag - whether to re-order bits in 1-byte values.
     *
     * @param bitReverse flag
     */
    public void setBitReverse (
            boolean           bitReverse)
    {
        this.bitReverse = bitReverse;
    }

    /**
     * Gets data address for exception status register.  < 0 means not present.
     *
     * @return exception status register address
     */
    public int getExceptionStatusRegister ()
    {
        return exceptionStatusRegister;
    }

    /**
     * Sets data address for exception status register.  A value less than
     * zero indicates the register isn't provided.
     *
     * @param exceptionStatusRegister exception status register address
     */
    public void setExceptionStatusRegister (
            int               exceptionStatusRegister)
    {
        this.exceptionStatusRegister = exceptionStatusRegister;
    }

    /**
     * Gets data address for diagnostic register.  < 0 means not present.
     *
     * @return diagnostic register address
     */
    public int getDiagnosticRegister ()
    {
        return diagnosticRegister;
    }

    /**
     * Sets data address for diagnostic register.  A value less than zero
     * indicates the register isn't provided.
     *
     * @param diagnosticRegister diagnostic register address
     */
    public void setDiagnosticRegister (
            int               diagnosticRegister)
    {
        this.diagnosticRegister = diagnosticRegister;
    }

    void setExceptionStatusRegisterSize (
            int               size)
    {
        exceptionStatusRegisterSize = size;
    }

    void setDiagnosticRegisterSize (
            int               size)
    {
        diagnosticRegisterSize = size;
    }

    int getExceptionStatusRegisterSize ()
    {
        return exceptionStatusRegisterSize;
    }

    int getDiagnosticRegisterSize ()
    {
        return diagnosticRegisterSize;
    }

    boolean isExceptionStatusRegister (
            int               address)
    {
        if  (exceptionStatusRegister < 0)
            return false;
        if  (address < exceptionStatusRegister)
            // If zero < exceptionStatusRegister <= address,
            // next expr won't be negative.
            return false;
        // A size code of 0 makes the register cover 8 addresses; any other size covers 1.
        return address - exceptionStatusRegister
                < (exceptionStatusRegisterSize == 0 ? 8 : 1);
    }

    boolean isDiagnosticRegister (
            int               address)
    {
        if  (diagnosticRegister < 0)
            return false;
        if  (address < diagnosticRegister)
            // If zero < diagnosticRegister <= address,
            // next expr won't be negative.
            return false;
        // A size code of 0 covers 16 addresses, 1 covers 2, and anything else covers 1.
        return address - diagnosticRegister
                < (diagnosticRegisterSize == 0 ? 16
                        : diagnosticRegisterSize == 1 ? 2
                        : 1);
    }

    boolean isCoil (
            int               address)
    {
        return coil.inRange (address);
    }

    boolean isDiscreteInput (
            int               address)
    {
        return discreteInput.inRange (address);
    }

    boolean isInputRegister (
            int               address)
    {
        return inputRegister.inRange (address);
    }

    boolean isHoldingRegister (
            int               address)
    {
        return holdingRegister.inRange (address);
    }

    Map getAddressSpace (
            int               address)
    {
        // Ranges may overlap; the first match wins, in this order: holding register, input
        // register, coil, discrete input.
        if  (isHoldingRegister (address))
              return holdingRegister;
        if  (isInputRegister (address))
              return inputRegister;
        if  (isCoil (address))
              return coil;
        if  (isDiscreteInput (address))
              return discreteInput;
        return null;
    }

    /**
     * Check address mapping for address wrap-round.
     *
     * @throws ValueException for address wrap-round
     */
    void check () throws ValueException
    {
        holdingRegister.check ();
        inputRegister.check ();
        coil.check ();
        discreteInput.check ();
    }

    @Override
    public boolean equals (
            Object            object)
    {
        if  (! (object instanceof AddressMap))
            return false;
        AddressMap that = (AddressMap) object;
        return this.holdingRegister.equals (that.holdingRegister)
                && this.inputRegister.equals (that.inputRegister)
                && this.coil.equals (that.coil)
                && this.discreteInput.equals (that.discreteInput)
                && this.byteSwap == that.byteSwap
                && this.bitReverse == that.bitReverse
                && this.exceptionStatusRegister == that.exceptionStatusRegister
                && this.diagnosticRegister == that.diagnosticRegister;
    }

    @Override
    public int hashCode ()
    {
        // Equal maps always hash equally, because every hashed field is also compared in equals.
        return holdingRegister.hashCode ()
                ^ inputRegister.hashCode ()
                ^ coil.hashCode ()
                ^ discreteInput.hashCode ()
                ^ (byteSwap ? 1 : 0)
                ^ (bitReverse ? 1 : 0)
                ;
    }

    @Override
    public String toString ()
    {
        return "[AddressMap "
                + holdingRegister.toString ()
                + " "
                + inputRegister.toString ()
                + " "
                + coil.toString ()
                + " "
                + discreteInput.toString ()
                + " "
                + byteSwap
                + " "
                + bitReverse
                + " "
                + exceptionStatusRegister
                + " "
                + diagnosticRegister
                + "]";
    }
}

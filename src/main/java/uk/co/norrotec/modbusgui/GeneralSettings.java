/*
 * Keeps the general Modbus settings as separate Variable objects, fills in their defaults from the
 * Product, and writes them to and reads them back from XML. The constructor decides once, from
 * product.isTester() and product.hasSlaveMode(), which optional settings exist. Missing ones stay
 * null for the object's whole life, and both save and the nested XmlLoader test for null, so those
 * settings are neither written nor accepted. The getters hand out the shared Variable instances,
 * so a change made through one is what save later writes. Loading goes through getXmlLoader, whose
 * startChild returns one loader per child element that stores the parsed value straight into the
 * matching Variable.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

/** Holder for general Modbus settings */

public class GeneralSettings implements Xml.Savable {
    /**
     * Bounds passed to the integer loader for the slaveid element; the constructor's default of 1
     * lies inside them.
     */
    public static final int MIN_SLAVE_ID = 0;
    public static final int MAX_SLAVE_ID = 255;

    /**
     * The request, response and pass delays and the reply timeout all cap at Integer.MAX_VALUE, so
     * their upper bound admits any int and only the lower bound of zero narrows them.
     */
    public static final int MIN_REQUEST_DELAY = 0;
    public static final int MAX_REQUEST_DELAY = Integer.MAX_VALUE;

    public static final int MIN_RESPONSE_DELAY = 0;
    public static final int MAX_RESPONSE_DELAY = Integer.MAX_VALUE;

    public static final int MIN_PASS_DELAY = 0;
    public static final int MAX_PASS_DELAY = Integer.MAX_VALUE;

    /**
     * Retries is the one count here with a tight upper bound, 0 to 100 when loaded, while the
     * constructor's default is 2.
     */
    public static final int MIN_RETRIES = 0;
    public static final int MAX_RETRIES = 100;

    public static final int MIN_REPLY_TIMEOUT = 0;
    public static final int MAX_REPLY_TIMEOUT = Integer.MAX_VALUE;

    /**
     * Read by the constructor to choose which optional Variables to create, and by getMode's
     * assertion.
     */
    private final Product product;
    private final Variable<Backend.Mode> mode; // null if product has no slave mode
    private final Variable<Boolean> poll; // null for TESTER product
    private final Variable<Integer> slaveId;
    private final Variable<Boolean> traceSetting;
    private final Variable<Boolean> rawTraceSetting;
    private final Variable<Boolean> logReadSetting;
    private final Variable<Boolean> logWriteSetting;
    private final Variable<Boolean> singleValue; // null for TESTER product
    private final Variable<Boolean> continuePolling; // null for TESTER
                                                     // product
    private final Variable<Integer> requestDelay;
    private final Variable<Integer> responseDelay; // null if product has no slave mode
    private final Variable<Integer> passDelay; // null for TESTER product
    private final Variable<Integer> retries;
    private final Variable<Integer> replyTimeout;
    private final Variable<Integer> maxPdu;
    private final Variable<Boolean> enforceCountLimits;
    private final Variable<Boolean> strictChecking;
    private final Variable<Boolean> allowLongMessages;
    private final Variable<Boolean> useBrowser;

    /**
     * Every Variable starts from a fixed default. For example, a tester product with slave mode
     * gets mode set to master and responseDelay set to 0, but null poll, singleValue,
     * continuePolling and passDelay.
     */
    public GeneralSettings(Product product) {
        this.product = product;

        traceSetting = new SimpleVariable<Boolean>(false);
        rawTraceSetting = new SimpleVariable<Boolean>(false);
        logReadSetting = new SimpleVariable<Boolean>(false);
        logWriteSetting = new SimpleVariable<Boolean>(false);
        slaveId = new SimpleVariable<Integer>(1);
        requestDelay = new SimpleVariable<Integer>(0);

        // The isTester test decides the four polling-related settings, and hasSlaveMode below
        // separately decides mode and responseDelay, so the two choices do not depend on each
        // other here.
        if (product.isTester()) {
            poll = null;
            singleValue = null;
            continuePolling = null;
            passDelay = null;
        } else {
            poll = new SimpleVariable<Boolean>(false);
            singleValue = new SimpleVariable<Boolean>(false);
            continuePolling = new SimpleVariable<Boolean>(false);
            // A pass delay exists only for non-tester products and starts at 500.
            passDelay = new SimpleVariable<Integer>(500);
        }
        if (product.hasSlaveMode()) {
            // A product with slave mode starts in master mode.
            mode = new SimpleVariable<Backend.Mode>(Backend.Mode.master);
            responseDelay = new SimpleVariable<Integer>(0);
        } else {
            mode = null;
            responseDelay = null;
        }
        retries = new SimpleVariable<Integer>(2);
        replyTimeout = new SimpleVariable<Integer>(1000);
        // The default of 253 lies inside the 20 to 65534 range the loader accepts for maxpdu.
        maxPdu = new SimpleVariable<Integer>(253);
        enforceCountLimits = new SimpleVariable<Boolean>(true);
        strictChecking = new SimpleVariable<Boolean>(true);
        allowLongMessages = new SimpleVariable<Boolean>(false);
        useBrowser = new SimpleVariable<Boolean>(false);
    }

    /**
     * Each getter returns the field itself, the same Variable every time, so a caller's setValue
     * changes what save writes. Getters for optional settings return null when the product lacks
     * them.
     */
    public Variable<Integer> getSlaveId() {
        return slaveId;
    }

    /**
     * The assertion only runs when assertions are enabled. Otherwise a product without slave mode
     * gets null back, as with the other optional getters.
     */
    public Variable<Backend.Mode> getMode() {
        assert product.hasSlaveMode();
        return mode;
    }

    public Variable<Boolean> getTraceSetting() {
        return traceSetting;
    }

    public Variable<Boolean> getRawTraceSetting() {
        return rawTraceSetting;
    }

    public Variable<Boolean> getLogReadSetting() {
        return logReadSetting;
    }

    public Variable<Boolean> getLogWriteSetting() {
        return logWriteSetting;
    }

    public Variable<Boolean> getSingleValue() {
        return singleValue;
    }

    public Variable<Boolean> getPoll() {
        return poll;
    }

    public Variable<Boolean> getContinuePolling() {
        return continuePolling;
    }

    public Variable<Integer> getRequestDelay() {
        return requestDelay;
    }

    public Variable<Integer> getResponseDelay() {
        return responseDelay;
    }

    public Variable<Integer> getPassDelay() {
        return passDelay;
    }

    public Variable<Integer> getRetries() {
        return retries;
    }

    public Variable<Integer> getReplyTimeout() {
        return replyTimeout;
    }

    public Variable<Integer> getMaxPdu() {
        return maxPdu;
    }

    public Variable<Boolean> getEnforceCountLimits() {
        return enforceCountLimits;
    }

    public Variable<Boolean> getStrictChecking() {
        return strictChecking;
    }

    public Variable<Boolean> getAllowLongMessages() {
        return allowLongMessages;
    }

    public Variable<Boolean> getUseBrowser() {
        return useBrowser;
    }

    /**
     * Writes one value per setting in a fixed order and skips each optional setting whose Variable
     * is null. A file saved for a tester product therefore has no poll, singlevalue,
     * continuepolling or passdelay element. Log reads and writes are always saved separately, and
     * the combined logging element that the loader accepts is never written.
     */
    public void save(Xml.Saver saver) throws IOException {
        // The mode is stored as its toString text, which the loader turns back into a constant
        // with Backend.Mode.valueOf.
        if (mode != null)
            saver.saveValue("mode", mode.getValue().toString());
        saver.saveValue("slaveid", slaveId.getValue().intValue());
        saver.saveValue("tracing", traceSetting.getValue().booleanValue());
        saver.saveValue("rawtracing", rawTraceSetting.getValue().booleanValue());
        saver.saveValue("logreads", logReadSetting.getValue().booleanValue());
        saver.saveValue("logwrites", logWriteSetting.getValue().booleanValue());
        if (poll != null)
            saver.saveValue("poll", poll.getValue().booleanValue());
        if (singleValue != null)
            saver.saveValue("singlevalue", singleValue.getValue().booleanValue());
        if (continuePolling != null)
            saver.saveValue("continuepolling", continuePolling.getValue().booleanValue());
        saver.saveValue("requestdelay", requestDelay.getValue().intValue());
        if (responseDelay != null)
            saver.saveValue("responsedelay", responseDelay.getValue().intValue());
        if (passDelay != null)
            saver.saveValue("passdelay", passDelay.getValue().intValue());
        saver.saveValue("retries", retries.getValue().intValue());
        saver.saveValue("replytimeout", replyTimeout.getValue().intValue());
        saver.saveValue("maxpdu", maxPdu.getValue().intValue());
        saver.saveValue("enforcecountlimits", enforceCountLimits.getValue().booleanValue());
        saver.saveValue("strictchecking", strictChecking.getValue().booleanValue());
        saver.saveValue("allowlongmessages", allowLongMessages.getValue().booleanValue());
        saver.saveValue("usebrowser", useBrowser.getValue().booleanValue());
    }

    /**
     * Each call returns a new XmlLoader bound to this object, so loaded values land in the same
     * Variables that the getters return.
     */
    public Xml.Loader getXmlLoader() {
        return new XmlLoader();
    }


    /**
     * Matches each child element name against the tests in order. The first match supplies a
     * loader, and an unknown name, or an optional setting this product lacks, gives null.
     */
    private class XmlLoader extends Xml.AbstractLoader {
        @Override
        public Xml.Loader startChild(String elementName) {
            // The mode element is accepted only when the product has slave mode. Its value also
            // sets poll, so a later poll element in the same input overrides what mode implied.
            // Because save writes mode before poll, a saved file reloads with its own poll value.
            if (mode != null && elementName.equals("mode")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String value) throws ValueException {
                        try {
                            // For example, master_manual gives mode master with poll false, master
                            // gives mode master with poll true, and any other constant name sets
                            // that mode with poll false.
                            if (value.equals("master_manual")) {
                                mode.setValue(Backend.Mode.master);
                                poll.setValue(false);
                            } else {
                                // An unknown name makes valueOf throw IllegalArgumentException,
                                // which is rethrown below as a ValueException with the same
                                // message.
                                mode.setValue(Backend.Mode.valueOf(value));
                                poll.setValue(value.equals("master"));
                            }
                        } catch (IllegalArgumentException e) {
                             throw new ValueException(e.getMessage());
                        }
                    }
                });
            }

            if (elementName.equals("slaveid")) {
                // The slaveid text goes to IntegerLoader with the bounds 0 and 255 from
                // MIN_SLAVE_ID and MAX_SLAVE_ID, and the receiver stores whatever value it is
                // handed.
                return new Xml.IntegerLoader(MIN_SLAVE_ID, MAX_SLAVE_ID,
                        new Xml.Receiver<Integer>() {
                            @Override
                            public void receive(Integer value) {
                                slaveId.setValue(value);
                            }
                        });
            }

            if (elementName.equals("tracing")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        traceSetting.setValue(value);
                    }
                });
            }

            if (elementName.equals("rawtracing")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        rawTraceSetting.setValue(value);
                    }
                });
            }
            
            // The logging element sets both log flags at once. A later logreads or logwrites
            // element overrides the matching flag, so logging true followed by logwrites false
            // leaves reads on and writes off.
            if (elementName.equals("logging")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        logReadSetting.setValue(value);
                        logWriteSetting.setValue(value);
                    }
                });
            }
            
            if (elementName.equals("logreads")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        logReadSetting.setValue(value);
                    }
                });
            }
            
            if (elementName.equals("logwrites")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        logWriteSetting.setValue(value);
                    }
                });
            }

            // As with every optional setting, the null test makes a poll element for a tester
            // product fall through to the final null instead of touching a missing Variable.
            if (poll != null && elementName.equals("poll")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        poll.setValue(value);
                    }
                });
            }

            if (singleValue != null && elementName.equals("singlevalue")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        singleValue.setValue(value);
                    }
                });
            }

            if (continuePolling != null && elementName.equals("continuepolling")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        continuePolling.setValue(value);
                    }
                });
            }

            // Request delay exists for every product, so its element is always accepted, with
            // bounds 0 to Integer.MAX_VALUE.
            if (elementName.equals("requestdelay")) {
                return new Xml.IntegerLoader(MIN_REQUEST_DELAY, MAX_REQUEST_DELAY,
                        new Xml.Receiver<Integer>() {
                            @Override
                            public void receive(Integer value) {
                                requestDelay.setValue(value);
                            }
                        });
            }

            // Accepted only for products with slave mode, the same condition under which the
            // constructor creates responseDelay.
            if (responseDelay != null && elementName.equals("responsedelay")) {
                return new Xml.IntegerLoader(MIN_RESPONSE_DELAY, MAX_RESPONSE_DELAY,
                        new Xml.Receiver<Integer>() {
                            @Override
                            public void receive(Integer value) {
                                responseDelay.setValue(value);
                            }
                        });
            }

            if (passDelay != null && elementName.equals("passdelay")) {
                return new Xml.IntegerLoader(MIN_PASS_DELAY, MAX_PASS_DELAY,
                        new Xml.Receiver<Integer>() {
                            @Override
                            public void receive(Integer value) {
                                passDelay.setValue(value);
                            }
                        });
            }

            if (elementName.equals("retries")) {
                return new Xml.IntegerLoader(MIN_RETRIES, MAX_RETRIES,
                        new Xml.Receiver<Integer>() {
                            @Override
                            public void receive(Integer value) {
                                retries.setValue(value);
                            }
                        });
            }

            if (elementName.equals("replytimeout")) {
                return new Xml.IntegerLoader(MIN_REPLY_TIMEOUT, MAX_REPLY_TIMEOUT,
                        new Xml.Receiver<Integer>() {
                            @Override
                            public void receive(Integer value) {
                                replyTimeout.setValue(value);
                            }
                        });
            }

            if (elementName.equals("maxpdu")) {
                // Unlike the other integer settings, maxpdu uses the literal bounds 20 and 65534
                // rather than named constants.
                return new Xml.IntegerLoader(20, 65534, new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer value) {
                        maxPdu.setValue(value);
                    }
                });
            }

            if (elementName.equals("enforcecountlimits")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        enforceCountLimits.setValue(value);
                    }
                });
            }

            if (elementName.equals("strictchecking")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        strictChecking.setValue(value);
                    }
                });
            }

            if (elementName.equals("allowlongmessages")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        allowLongMessages.setValue(value);
                    }
                });
            }

            if (elementName.equals("usebrowser")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        useBrowser.setValue(value);
                    }
                });
            }

            // Reached for names not listed above and for optional elements whose Variable is null
            // for this product.
            return null;
        }

        @Override
        public void end(String s) throws ValueException {
            if (!s.equals(""))
                throw new ValueException("Value not allowed");
        }
    }
}

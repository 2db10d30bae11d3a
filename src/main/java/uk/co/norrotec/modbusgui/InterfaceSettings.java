/*
 * Holds the configuration of one Modbus link: the chosen transport (TCP, UDP or serial), the
 * packet framing, an end-of-message timeout and the always-respond flag, plus the settings object
 * behind each transport. The constructor builds each transport around its own settings object, and
 * the getters hand out those same objects so panels edit them in place. Setters only store values
 * and notify no one, so callers fire fireValueChanged once after a batch of changes. Settings are
 * written by save and read back through XmlLoader, whose cleanup step notifies listeners once
 * loading is done.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

public class InterfaceSettings implements Xml.Savable
{
   /**
    * Bounds handed to the IntegerLoader for eomTimeout, so a loaded value must lie in 1..10000;
    * the constructor's default of 100 is inside this range.
    */
   private static final int MIN_EOM_TIMEOUT = 1;
   private static final int MAX_EOM_TIMEOUT = 10000;

   /**
    * Values accepted for the "packet" element when loading.
    */
   private static final String[] PACKET_TYPE_TAGS = new String[] {
      "tcp",
      "rtu",
      "ascii"
   };
   
   private final TcpInterface tcpInterface;
   private final UdpInterface udpInterface;
   /**
    * Not final because it is left null when serial support cannot be loaded; code that reaches it
    * checks for null first.
    */
   private SerialInterface serialInterface;
   /**
    * Holds the transports in tcp, udp, serial order; the serial slot may be null.
    */
   private Interface[] interfaces;
   private final SerialSettings serialSettings;
   private final TcpSettings tcpSettings;
   private final UdpSettings udpSettings;
   private final boolean toMaster;
   /**
    * Holds "tcp", "udp" or "serial", the tags that getInterface maps to a transport.
    */
   private String interfaceTag;
   private String packetTag;
   private int eomTimeout;
   private boolean alwaysRespond;
   private final ValueEventSource listeners;

   public InterfaceSettings(
      Product product, Reporter reporter, boolean toMaster)
   {
      this.toMaster = toMaster;

      // A master-facing link starts with an empty host and a slave-facing one with "localhost";
      // the UDP settings below follow the same rule.
      tcpSettings = new TcpSettings(toMaster ? "" : "localhost");
      tcpInterface = new TcpInterface(tcpSettings);

      udpSettings = new UdpSettings(toMaster ? "" : "localhost");
      udpInterface = new UdpInterface(udpSettings);

      serialSettings = new SerialSettings();

      // If constructing SerialInterface throws ClassNotFoundException, the serial slot is left
      // null instead of failing the whole settings object.
      try
      {
         serialInterface = new SerialInterface(
            product, reporter, serialSettings);
      }
      catch (ClassNotFoundException e)
      {
         // Serial comms support is not available.
         serialInterface = null;
      }

      interfaces = new Interface[] {
         tcpInterface, udpInterface, serialInterface
      };

      // Defaults until a load or setter changes them: TCP transport with TCP packets, 100 ms
      // timeout, always respond.
      interfaceTag = "tcp";
      packetTag = "tcp";
      eomTimeout = 100;
      alwaysRespond = true;
      listeners = new ValueEventSource();
   }

   public TcpSettings getTcpSettings()
   {
      return tcpSettings;
   }

   public UdpSettings getUdpSettings()
   {
      return udpSettings;
   }
   
   public SerialSettings getSerialSettings()
   {
      return serialSettings;
   }

   public String getInterfaceTag()
   {
      return interfaceTag;
   }

   /**
    * Stores the tag only, without checking that getInterface accepts it and without notifying
    * listeners.
    */
   public void setInterface(String interfaceTag)
   {
      if (!interfaceTag.equals(this.interfaceTag))
      {
         this.interfaceTag = interfaceTag;
      }
   }

   /**
    * Maps a tag to its transport. "serial" returns null when serial support was missing, and any
    * other tag throws IllegalStateException.
    */
   public Interface getInterface(String tag)
   {
      if (tag.equals("tcp"))
         return tcpInterface;
      else if (tag.equals("udp"))
         return udpInterface;
      else if (tag.equals("serial"))
         return serialInterface;
      throw (new IllegalStateException("Invalid interface tag: " + tag));
   }

   public Interface getInterface()
   {
      return getInterface(interfaceTag);
   }

   public TcpInterface getTcpInterface()
   {
      return tcpInterface;
   }

   public UdpInterface getUdpInterface()
   {
      return udpInterface;
   }

   public SerialInterface getSerialInterface()
   {
      return serialInterface;
   }

   public String getPacketType()
   {
      return packetTag;
   }

   public void setPacketType(String packetTag)
   {
      if (!packetTag.equals(this.packetTag))
      {
         this.packetTag = packetTag;
      }
   }

   public int getEomTimeout()
   {
      return eomTimeout;
   }

   public void setEomTimeout(int eomTimeout)
   {
      if (eomTimeout != this.eomTimeout)
      {
         this.eomTimeout = eomTimeout;
      }
   }

   public boolean getAlwaysRespond()
   {
      return alwaysRespond;
   }

   public void setAlwaysRespond(boolean alwaysRespond)
   {
      if (alwaysRespond != this.alwaysRespond)
      {
         this.alwaysRespond = alwaysRespond;
      }
   }

   public void save(Xml.Saver saver) throws IOException
   {
      // The tcp transport is written as "socket", udp stays "udp" and serial is written unchanged;
      // the loader accepts both "socket" and "tcp" for the first.
      saver.saveValue("interface", 
         interfaceTag.equals("tcp") ? "socket" : 
            interfaceTag.equals("udp") ? "udp" : interfaceTag);
      saver.saveValue("packet", packetTag);
      saver.saveValue("eomTimeout", eomTimeout);
      saver.saveValue("alwaysRespond", alwaysRespond);
      saver.startTag("interfaces");
      saver.saveValue("socket", tcpSettings);
      saver.saveValue("udpsocket", udpSettings);
      saver.saveValue("serial", serialSettings);
      saver.endTag("interfaces");
   }

   public Xml.Loader getXmlLoader(Reporter reporter)
   {
      return (new XmlLoader(reporter));
   }

   /**
    * Reads a saved element in one pass. The chosen interface is held in ifaceTag until end so a
    * serial choice can be rejected, while the other fields are written straight into the outer
    * object as each child arrives.
    */
   private class XmlLoader extends Xml.AbstractLoader
   {
      private final Reporter reporter;
      private String ifaceTag; 

      XmlLoader(Reporter reporter)
      {
         // Starts from the current tag, so a file with no "interface" element keeps the current
         // transport.
         ifaceTag = interfaceTag;
         this.reporter = reporter;
      }

      @Override
      public Xml.Loader startChild(String tag)
      {
         if (tag.equals("interfaces"))
         {
            return (new Xml.AbstractLoader()
               {
                  @Override
                  public Xml.Loader startChild(String tag)
                  {
                     if (tag.equals("socket"))
                        return (tcpSettings.getXmlLoader());
                     else if (tag.equals("udpsocket"))
                        return (udpSettings.getXmlLoader());
                     else if (tag.equals("serial"))
                     {
                        // The serial loader is told whether serial is the chosen transport, which
                        // holds only if "interface" came before "interfaces" in the file;
                        // otherwise ifaceTag still holds the previous selection.
                        return (serialSettings.getXmlLoader (
                           ifaceTag.equals ("serial"), reporter));
                     }
                     else
                        return (null);
                  }
               }
            );
         }
         else if (tag.equals("interface"))
         {
            String[] interfaceTags = new String[] {
               "socket", "udpsocket", "serial", "tcp", "udp" 
            };

            return (new Xml.StringLoader(
               interfaceTags, new Xml.Receiver<String>()
               {
                  public void receive(String value)
                  {
                     // Choosing a socket transport forces alwaysRespond on, and choosing serial
                     // turns it off only when serial support exists. These run as the value is
                     // read, so an "alwaysRespond" element later in the file overrides them, while
                     // an earlier one is overwritten.
                     if (value.equals("socket") || value.equals("tcp"))
                     {
                        ifaceTag = "tcp";
                        alwaysRespond = true;
                     }
                     if (value.equals("udpsocket") || value.equals("udp"))
                     {
                        ifaceTag = "udp";
                        alwaysRespond = true;
                     }
                     else if (value.equals("serial"))
                     {
                        ifaceTag = "serial";
                        if (serialInterface != null)
                           alwaysRespond = false;
                     }
                  }
               }
            ));
         }
         else if (tag.equals("packet"))
         {
            return (new Xml.StringLoader(
               PACKET_TYPE_TAGS, new Xml.Receiver<String>()
               {
                  public void receive(String value)
                  {
                     // An empty value keeps the previous packet type.
                     if (!value.equals(""))
                     {
                        packetTag = value;
                     }
                  }
               }
            ));
         }
         else if (tag.equals("eomTimeout"))
         {
            return (new Xml.IntegerLoader(
               MIN_EOM_TIMEOUT, MAX_EOM_TIMEOUT,
               new Xml.Receiver<Integer>()
               {
                  public void receive(Integer value)
                  {
                     eomTimeout = value.intValue();
                  }
               }
            ));
         }
         else if (tag.equals("alwaysRespond"))
         {
            return (new Xml.BooleanLoader(new Xml.Receiver<Boolean>()
            {
               public void receive(Boolean value)
               {
                  alwaysRespond = value;
               }
            }));
         }

         return (null);
      }

      @Override
      public void end(String tag)
      {
         // Runs when the element closes; an unchanged interface needs no work. A serial choice
         // without serial support is warned about and the previous transport kept, so a file
         // saying "serial" with interfaceTag at "tcp" leaves it at "tcp".
         if (ifaceTag.equals (interfaceTag))
            return;
         
         if (ifaceTag.equals("serial") && serialInterface == null)
            reporter.warning("I101", "Serial comms not available");

         else
            interfaceTag = ifaceTag;
      }

      /**
       * Listeners are notified once, after every child has been read, so they see only the final
       * values.
       */
      @Override
      public void cleanup()
      {
         fireValueChanged ();
      }
   }
   
   public void addValueListener (ValueListener listener)
   {
      listeners.addListener (listener);
   }
   
   public void removeValueListener (ValueListener listener)
   {
      listeners.removeListener (listener);
   }
   
   /**
    * Called by the loader after loading and by panels after they apply a batch of setter calls.
    */
   public void fireValueChanged ()
   {
      listeners.fireValueChanged (this);
   }
}

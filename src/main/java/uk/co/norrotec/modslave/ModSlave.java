/*
 * Starts the master-and-slave edition: main wraps a fixed product descriptor in a FrontendR and
 * hands the command-line arguments to its topLevel method.
 */
package uk.co.norrotec.modslave;

import uk.co.norrotec.modbusgui.FrontendR;
import uk.co.norrotec.modbusgui.Product;
import uk.co.norrotec.util.Version;

public class ModSlave {

   private FrontendR frontend = null;


   /**
    * Descriptor of product ModSlave v2.
    */

   private static class ModSlaveProduct implements Product {

      public Class getProductClass() {
         return ModSlave.class;
      }

      public int getCode() {
         return 33;
      }
      
      public int getMajorVersion() {
         return 2;
      }
   
      /**
       * The version string is fetched from Version on each call; only the major version, 2, is
       * fixed here.
       */
      public String getVersion() {
         return Version.getProductVersion();
      }
      
      public String getName() {
        return "ModSlave";
      }
      
      public String getDescription() {
         return "Modbus Diagnostic Master and Slave";
      }

      /**
       * Slave mode on and tester off, the reverse of ModbusTester's descriptor.
       */
      public boolean hasSlaveMode() {
        return true;
      }

      public boolean isTester() {
        return false;
      }
   }
   
   public static void main(String[] args) {
      new FrontendR(new ModSlaveProduct()).topLevel(args);
   }
}

/*
 * Starts the tester edition: main wraps a fixed product descriptor in a FrontendT and hands the
 * command-line arguments to its topLevel method.
 */
package uk.co.norrotec.modbustester;

import uk.co.norrotec.modbusgui.FrontendT;
import uk.co.norrotec.modbusgui.Product;
import uk.co.norrotec.util.Version;

public class ModbusTester {

   private FrontendT frontend = null;


   /**
    * Descriptor of product ModbusTester v2.
    */

   private static class ModbusTesterProduct implements Product {

      public Class getProductClass() {
         return ModbusTester.class;
      }

      /**
       * Product code 32, against 33 in ModSlave's descriptor; the name and description below
       * differ in the same way.
       */
      public int getCode() {
         return 32;
      }
      
      public int getMajorVersion() {
         return 2;
      }
   
      public String getVersion() {
         return Version.getProductVersion();
      }
      
      public String getName() {
        return "ModbusTester";
      }
      
      public String getDescription() {
         return "Modbus Tester";
      }

      /**
       * No slave mode and marked as a tester, the reverse of ModSlave's descriptor.
       */
      public boolean hasSlaveMode() {
        return false;
      }

      public boolean isTester() {
        return true;
      }
   }
   
   public static void main(String[] args) {
      new FrontendT(new ModbusTesterProduct()).topLevel(args);
   }
}

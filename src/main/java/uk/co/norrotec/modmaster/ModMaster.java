/*
 * Launches the application by building a fixed product descriptor and handing it to FrontendR,
 * whose topLevel call receives the command-line arguments and runs everything after that.
 */
package uk.co.norrotec.modmaster;

import uk.co.norrotec.modbusgui.FrontendR;
import uk.co.norrotec.modbusgui.Product;
import uk.co.norrotec.util.Version;

public class ModMaster {

   private FrontendR frontend = null;


   /**
    * Descriptor of product ModMaster v2.
    */

   private static class ModMasterProduct implements Product {

      public Class getProductClass() {
         return ModMaster.class;
      }

      public int getCode() {
         return 31; 
      }
      
      public int getMajorVersion() {
         return 2;
      }
   
      /**
       * The version text is fetched from Version at each call, not held as a constant here.
       */
      public String getVersion() {
         return Version.getProductVersion();
      }
      
      public String getName() {
        return "ModMaster";
      }
      
      public String getDescription() {
         return "Modbus Diagnostic Master";
      }

      public boolean hasSlaveMode() {
        return false;
      }

      public boolean isTester() {
        return false;
      }
   }
   
   public static void main(String[] args) {
      // A new descriptor is made for each launch, and FrontendR reads the product details only
      // through the Product methods.
      new FrontendR(new ModMasterProduct()).topLevel(args);
   }
}

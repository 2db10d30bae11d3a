package uk.co.norrotec.modmaster;

import java.util.ArrayList;
import java.util.List;

import uk.co.norrotec.util.Installer;
import uk.co.norrotec.util.JarLoader;

/**
 * Starts ModMaster through a class loader that also covers the jserial
 * library and the documentation directory.
 */

class Bootstrap {

   public static void main(String[] args) {
      List list = new ArrayList();
      list.add("xresource/lib/jserial");
      list.add("doc");
      Installer.runMain(JarLoader.create(list), "uk.co.norrotec.modmaster.ModMaster", args);
   }
}

package dallezo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/*****
 * This is the main class that provides Java native access to the PCI drivers.
 ******/

public class Main {
    static final int WRITE_DEVICE = 1;
    static final int READ_DEVICE  = 2;

    boolean card_found = false;

    PCICardInfo[] all_devices;

    Integer PCIHandle = null;
    Integer PCIBaseAddress = null;

    static{
      // The native library must load before any native method below is called; if it cannot be
      // found, class initialization fails with UnsatisfiedLinkError.
      System.loadLibrary("DalleZoNative");
    }//end static{}

    public Main(){
      int count;
      int i = 0;

      count = cardCount();
      System.out.println("Card Count = "+count);

      String[] devices = findPCI();
      if(devices != null){
        for(i=0;i<devices.length;i++){
          System.out.println(devices[i]);
        }//end for(i = 0....
      }//end if(devices != null)

      if(count > 0){
        // The native calls return decimal strings, which new Integer parses, or null on failure,
        // which leaves the field null; a non-numeric reply throws NumberFormatException here.
        String handle   = getPCIHandleID();
        String addr     = getPCIBaseAddress();
        PCIHandle       = handle == null ? null : new Integer(handle);
        PCIBaseAddress  = addr == null ? null : new Integer(addr);

        if(PCIHandle == null || PCIBaseAddress == null ){
          if(PCIHandle != null)
            System.out.println("Handle = "+PCIHandle+":  Failed to find Base Address");
          else if(PCIBaseAddress != null)
            System.out.println("Base Address = "+Integer.toHexString(PCIBaseAddress.intValue())+":  Failed to find handle");
          else
            System.out.println("Total Failure");
        }//end if(PCIHandle == null ....
        else{
          System.out.println("Initialize Card - handle = "+PCIHandle+": addr = 0x"+Integer.toHexString(PCIBaseAddress.intValue()));
          card_found = true;
        }//end else
      }//end if(count > 0)


      System.out.println("Done!");

    }//end main

    public Main(boolean no_open){
      PCIHandle       = null;
      PCIBaseAddress  = null;
      all_devices     = null;
    }//end main/contructor

    /***
     * @return an array of Strings where each String contains the name and serial
     * number of the device. But does not open a handle or address to it.
     */
    public String[] findPCI(){
       String[] human_readable;
       String addresses = findPCIDevices();
       if(addresses != null){
         // The native list holds decimal base addresses separated by colons, e.g. "1234:5678"
         // gives two candidate cards.
         String[] base_addr = addresses.split(":");
         human_readable = new String[base_addr.length];
         all_devices = new PCICardInfo[base_addr.length];
         String[] parm_split;
         // One handle is fetched and shared by all cards; only PCIBaseAddress changes per
         // iteration, so each PARM query goes to the current card.
         PCIHandle = new Integer( getPCIHandleID() );

         for(int i=0;i<base_addr.length;i++){
           PCIBaseAddress = new Integer(base_addr[i]);
           // The PARM reply is split on spaces: field 1 is the card type code and field 3 the
           // serial number, e.g. "x 48 y 1001" becomes ICSPCI with serial 1001.
           String parms = queryPCI("PARM");
           // No reply, a reply with fewer than four fields or an unknown type code leave null at
           // this index in both arrays.
           if(parms == null)
             continue;
           parm_split = parms.split(" ");
           if(parm_split.length >= 4){
             if(parm_split[1].matches("48")){
              all_devices[i] = new PCICardInfo("ICSPCI", new Integer( base_addr[i] ), new Integer( parm_split[3] ) );
              human_readable[i] = all_devices[i].getName()+" "+all_devices[i].getSerialNumber();
             }
             else if(parm_split[1].matches("53")){
              all_devices[i] = new PCICardInfo("CW100", new Integer( base_addr[i] ), new Integer( parm_split[3] ) );
              human_readable[i] = all_devices[i].getName()+" "+all_devices[i].getSerialNumber();
             }
           }//end if(parm_split.length >= 4){
         }//end for(int i=0;i<base_addr.length;i++){
       }//end if(addresses != null)
       else
         return null;
       return human_readable;
    }//end findPCI

    /***
     * Finds and returns all devices (without opening them)
     */
    public synchronized String[] getPCIDevices(){
      String[] human_readable = null;
      // The device table is built on first use; later calls reuse it without querying the
      // hardware.
      if(all_devices == null)
        human_readable = findPCI();
      else{
        // A null first entry is taken to mean no usable devices.
        if( all_devices.length == 0 || all_devices[0] == null )
          return null;
        human_readable = new String[all_devices.length];
        for(int i=0; i< all_devices.length; i++)
          if(all_devices[i] != null)
            human_readable[i] = all_devices[i].getName()+" "+all_devices[i].getSerialNumber();
      }//end else
      return human_readable;
    }//end getPCIDevices

    /***
     * Opens a device and returns a boolean of whether or not the device was successfully
     * Opened.
     * @param device The name (as found in findPCI and getPCIDevices)
     */
    public boolean openPCI(String device){
      if(all_devices == null)
        findPCI();
      if(all_devices != null){
        // The device string must be "name serial" as built by findPCI, e.g. "CW100 1001"; a
        // missing serial throws ArrayIndexOutOfBoundsException.
        String[] split = device.split(" ");
        int sn = new Integer(split[1]).intValue();
        for(int i=0;i < all_devices.length; i++){
          // The stored name is used as a regular expression that must match the whole first token.
          if( all_devices[i] != null && split[0].matches( all_devices[i].getName()) && sn == all_devices[i].getSerialNumber() ){
            // Sets the address used by every later command on this object.
            PCIBaseAddress = all_devices[i].getBaseAddress();
            String handle = getPCIHandleID();
            PCIHandle = handle == null ? null : new Integer(handle);
            writeBaseAddressToFile(PCIBaseAddress);
            if(PCIHandle != null)
              return true;
          }//end if
        }//end for
      }//end if(all_devices != null)
      return false;
    }//end openPCI

    /**
     * The handle is cleared afterwards, so commands sent before another open fail on unboxing.
     * Without an open handle there is nothing to close.
     */
    public void closePCI(){
      if(PCIHandle != null)
        closePCIDevice(PCIHandle);
      PCIHandle = null;
    }//end closePCI

    /***
     * Returns whether or not the initialization was successful
     */
    public boolean cardFound(){
      return card_found;
    }//end cardFound

    public static int getCardCount(){
      return cardCount();
    }//end getCardCount

    // native method to return a handle
    private native String getPCIHandleID();
    // native method to return an address
    private native String getPCIBaseAddress();
    private static native int cardCount();

    /***
     * Sends a command to the machine and returns the status. Preferred for commands that do
     * not expect a response.
     * @param command A String that contains only the command (not the value...)
     * @param value A String that contains (or is empty) a value.
     */
    public synchronized String sendPCICommand(String command, String value){
      // This needs an open handle and base address; a null value throws NullPointerException on
      // unboxing.
      int handle = PCIHandle.intValue();
      int addr = PCIBaseAddress.intValue();
      String retValue = null;
      String sendCmd = null;
      // A null value sends the command alone. A value starting with a space or "?" is appended
      // directly, e.g. "PARM" and "?" give "PARM?". Any other value is joined with one space.
      if(value == null)
        sendCmd = new String(command);
      else if(command.endsWith(" "))
        sendCmd = new String( command+value );
      else if(value.startsWith(" ") || value.startsWith("?") )
        sendCmd = new String( command+value );
      else
        sendCmd = new String( command+" "+value );

      retValue = sendCommand(sendCmd, handle, addr);
      if(retValue == null)
        System.out.println("....BAD!");
      return retValue;
    }//end sendPCICommand

    /***
     * Query
     */
    public synchronized String queryPCI(String command){
      int handle = PCIHandle.intValue();
      int addr = PCIBaseAddress.intValue();
      String retValue = null;

      // A query first sends "CMD?" and then reads the reply using the same command string.
      if(sendPCICommand(command, "?") == null)
        return null;
      command = command.concat("?");
      retValue = readCommand(command, handle, addr);
      // The last character of a non-empty reply is dropped. An empty reply is returned unchanged.
      if(retValue.length() != 0)
        retValue = retValue.substring(0, retValue.length() - 1);  //remove the trailing character
      return retValue;
    }//end queryPCI

    /***
     * Reads a range of channels in bulk. NOTE: The
     * values of the channels MUST BE INTs. Other numeric values will fail.
     * @param starting_channel An int with the starting channel
     * @param ending_channel An int with the ending channel
     */
    public synchronized String readChannels(int starting_channel, int ending_channel){
      String retValue = null;
      // For example, channels 3 to 7 give " 3,7" and a count of 5, since the range is inclusive.
      String cmdValue = new String( " "+starting_channel+","+ending_channel );
      String cmd = new String("RDCH");
      int handle = PCIHandle.intValue();
      int addr = PCIBaseAddress.intValue();
      int channel_number;
      channel_number = ( ending_channel - starting_channel ) + 1;
      if (sendPCICommand(cmd, cmdValue) == null)
        return null;
      // The bulk read receives the full command, e.g. "RDCH 3,7".
      cmd = cmd.concat(cmdValue);
      retValue = sendBulk(cmd,handle,addr, channel_number);
      return retValue;
    }//end readChannels

    private native String sendCommand(String command, int handle, int addr);
    private native String readCommand(String command, int handle, int addr);
    private native String sendBulk(String command, int handle, int addr, int channel_number);

    public int getProcessID(){
      return getPID();
    }//end getProcess

    private native int getPID();

    public static boolean isProcessActive(int pid){
      return isPIDActive( pid );
    }//end isProcessActive

    private static native boolean isPIDActive(int pid);

    public static void main(String[] args) {
      new Main();
    }//end(main)

    private native String findPCIDevices();

    private native void closePCIDevice(int handle);

    /***
     * Writes the base address out to a file so that we have some idea of the last card that was
     * opened.
     */
    protected void writeBaseAddressToFile(Integer base){
      // The path is relative, so the file is placed in the current working directory.
      final File f = new File("address_file.txt");
      try{
        System.out.println("Writing Base Address: "+base.toString());
        final BufferedWriter out = new BufferedWriter(new FileWriter(f));
        out.write(base.toString());
        out.close();
      }
      catch(Exception e){
        System.out.println("Write to Usage Failed: "+e);
      }//end catch
    }//end writeBaseAddressToFile

    /***
     * Reads the base address from the base address file.
     */
    protected Integer getBaseAddressFromFile(){
      // A missing file gives -1. A read or parse failure gives 0.
      Integer base = new Integer(-1);
      BufferedReader in;
      String s;
      final File f = new File("address_file.txt");
      if(!f.exists())
        return base;
      try{
        in = new BufferedReader( new FileReader(f) );
        try{
          s = in.readLine();
        }
        finally{
          in.close();
        }//end finally
        base = new Integer(s);
        System.out.println("In - "+base);
        return base;
      }
      catch(Exception e){
        System.out.println("Exception: "+e.getLocalizedMessage());
      }//end catch
      return new Integer(0);
    }//end getBaseAddressFromFile

    /***
     * Opens the device whose base address was last written to the address file.
     */
    public PCICardInfo openInErrorState(){
      PCICardInfo pci = null;
      String[] parm_split;
      Integer base = getBaseAddressFromFile();
      // Only -1 skips opening, so 0 from a failed read is still used as an address.
      if(base.intValue() != -1){
        PCIHandle = new Integer(getPCIHandleID());
        PCIBaseAddress = base;
        String parms = queryPCI("PARM");
        // No reply (no card at that address) gives null.
        if(parms == null)
          return pci;
        parm_split = parms.split(" ");
        if(parm_split.length >= 4){
          if(parm_split[1].matches("48"))
            pci = new PCICardInfo("ICSPCI", base, new Integer( parm_split[3] ) );
          else if(parm_split[1].matches("53"))
            pci = new PCICardInfo("CW100", base, new Integer( parm_split[3] ) );
        }//end if(parm_split.length >= 4){
      }//end if(base != -1)
      else
        System.out.println("Did not find file");
      return pci;
    }//end openInErrorState
}//end class Main

package dallezo;

/*****
 * This class provides the necessary and convenient wrapper so that we may keep multiple PCIAddresses in memory.
 ******/

public class PCICardInfo{
  /**
   * The card's name, base address and serial number are set only by the constructor and have no
   * setters.
   */
  String name;
  int base_address;
  int serial_number;
  public PCICardInfo(String n, int addr, int sn){
    name = n;
    base_address = addr;
    serial_number = sn;
  }//end PCICardInfo

  public String getName(){
    return name;
  }//end getName

  public int getBaseAddress(){
    return base_address;
  }//end getBaseAddress
  public int getSerialNumber(){
    return serial_number;
  }//end getSerial
}//end PCICardInfo

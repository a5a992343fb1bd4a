/*
 * Tests Main against a cards file, one card per line, at the path the DALLEZO_CARDS environment
 * variable names. Each test rewrites that file before building a Main, since the card list, the
 * static card count and any opened card all come from its contents. Some tests also depend on
 * address_file.txt in the working directory, which is how a card opened by one Main is later found
 * by another.
 */
package dallezo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import org.junit.Test;

/*****
 * One test a job of Main, on the native library and its stand-in PCI driver, then the branches
 * and error paths those jobs rest on. Each test writes the cards file that DALLEZO_CARDS names.
 ******/

public class MainTest {
    /**
     * Each line holds the base address, type code, serial, then four channel values: 4096 prints
     * as 0x1000, type 48 names ICSPCI, 53 names CW100.
     */
    static final String TWO_CARDS = "4096 48 1001 10 20 30 40\n8192 53 2002 5 6 7 8\n";

    static void cards(String text) throws Exception {
      // If DALLEZO_CARDS is unset, getenv returns null and new File throws NullPointerException.
      write(new File(System.getenv("DALLEZO_CARDS")), text);
    }//end cards

    static void write(File f, String text) throws Exception {
      // FileWriter truncates, so each write replaces the previous cards rather than appending.
      FileWriter out = new FileWriter(f);
      out.write(text);
      out.close();
    }//end write

    static Main opened(String device) throws Exception {
      cards(TWO_CARDS);
      Main pci = new Main(true);
      assertTrue(pci.openPCI(device));
      return pci;
    }//end opened

    @Test
    public void startInitialisesTheFirstCard() throws Exception {
      cards(TWO_CARDS);
      // System.out is swapped to capture what the no-argument constructor prints, and restored in
      // finally so a failed assertion cannot leave later tests writing into the buffer.
      PrintStream stdout = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed));
      try{
        assertTrue(new Main().cardFound());
      }
      finally{
        System.setOut(stdout);
      }//end finally
      String out = printed.toString();
      // Cards are listed as name plus serial, in file order, after the count.
      assertTrue(out, out.contains("Card Count = 2\nICSPCI 1001\nCW100 2002\n"));
      assertTrue(out, out.contains("addr = 0x1000"));
      cards("");
      assertFalse(new Main().cardFound());
    }//end startInitialisesTheFirstCard

    @Test
    public void findsTheCardsByTypeCode() throws Exception {
      cards(TWO_CARDS);
      Main pci = new Main(true);
      String[] expected = {"ICSPCI 1001", "CW100 2002"};
      assertArrayEquals(expected, pci.getPCIDevices());
      // A repeated call returns the same two entries, so calls do not accumulate.
      assertArrayEquals(expected, pci.getPCIDevices());
      assertEquals(2, Main.getCardCount());
      cards("");
      // With no cards findPCI gives null, not an empty array.
      assertNull(new Main(true).findPCI());
    }//end findsTheCardsByTypeCode

    @Test
    public void opensTheCardByNameAndSerial() throws Exception {
      Main pci = opened("CW100 2002");
      assertEquals("TYPE 53 SN 2002", pci.queryPCI("PARM"));
      // A known name with an unknown serial does not open.
      assertFalse(pci.openPCI("CW100 9999"));
    }//end opensTheCardByNameAndSerial

    @Test
    public void queryAnswersTheValueSent() throws Exception {
      Main pci = opened("ICSPCI 1001");
      assertNotNull(pci.sendPCICommand("VOLT", "12"));
      assertEquals("12", pci.queryPCI("VOLT"));
    }//end queryAnswersTheValueSent

    @Test
    public void readsARangeOfChannels() throws Exception {
      assertEquals("20,30,40", opened("ICSPCI 1001").readChannels(1, 3));
    }//end readsARangeOfChannels

    @Test
    public void closeEndsTheHandle() throws Exception {
      Main pci = opened("ICSPCI 1001");
      // The handle is saved so it can be put back after closePCI clears it.
      Integer handle = pci.PCIHandle;
      pci.closePCI();
      try{
        pci.sendPCICommand("VOLT", "1");
        fail("a command after closePCI must throw");
      }
      catch(NullPointerException e){
      }//end catch
      // Restoring only the handle field is not enough to send again: the answer is null, yet
      // reopening by name still works.
      pci.PCIHandle = handle;
      assertNull(pci.sendPCICommand("VOLT", "1"));
      assertTrue(pci.openPCI("ICSPCI 1001"));
      assertEquals("TYPE 48 SN 1001", pci.queryPCI("PARM"));
    }//end closeEndsTheHandle

    @Test
    public void tellsWhetherAProcessIsActive() throws Exception {
      int pid = new Main(true).getProcessID();
      assertEquals(ProcessHandle.current().pid(), pid);
      assertTrue(Main.isProcessActive(pid));
      // The true command exits at once; waitFor makes sure it has ended before its pid is checked.
      Process ended = new ProcessBuilder("true").start();
      ended.waitFor();
      assertFalse(Main.isProcessActive((int)ended.pid()));
    }//end tellsWhetherAProcessIsActive

    @Test
    public void reopensTheLastOpenedCardAfterAnError() throws Exception {
      // The CW100 opened here is recovered by a fresh Main, with its base address 8192, so the
      // record outlives the instance.
      opened("CW100 2002");
      PCICardInfo card = new Main(true).openInErrorState();
      assertEquals("CW100", card.getName());
      assertEquals(2002, card.getSerialNumber());
      assertEquals(8192, card.getBaseAddress());
    }//end reopensTheLastOpenedCardAfterAnError

    @Test
    public void unknownTypeCodeLeavesNull() throws Exception {
      // Type code 77 has no name, so its slot stays null while the cards after it keep their
      // positions.
      cards("4096 48 1001\n12288 77 3003\n8192 53 2002\n");
      Main pci = new Main(true);
      String[] expected = {"ICSPCI 1001", null, "CW100 2002"};
      assertArrayEquals(expected, pci.findPCI());
      assertArrayEquals(expected, pci.getPCIDevices());
      assertTrue(pci.openPCI("CW100 2002"));
    }//end unknownTypeCodeLeavesNull

    @Test
    public void commandWhereNoCardSitsAnswersNull() throws Exception {
      Main pci = opened("ICSPCI 1001");
      // No card sits at 12345, so the command gets no answer.
      pci.PCIBaseAddress = 12345;
      assertNull(pci.sendPCICommand("VOLT", "1"));
    }//end commandWhereNoCardSitsAnswersNull

    @Test
    public void addressFileErrors() throws Exception {
      File f = new File("address_file.txt");
      Main pci = new Main(true);
      f.delete();
      // With address_file.txt absent, no card can be recovered.
      assertNull(pci.openInErrorState());
      write(f, "not a number\n");
      // A non-numeric address reads as 0 rather than throwing.
      assertEquals(0, pci.getBaseAddressFromFile().intValue());
      write(f, "12288\n");
      // 12288 matches no card's base address, so recovery gives null.
      assertNull(pci.openInErrorState());
      f.delete();
    }//end addressFileErrors
}//end class MainTest

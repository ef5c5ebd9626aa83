/*
 * Drives the plug-in from start to end against a black 8-bit TIFF of 200 by 150 pixels, saved in a
 * set1 folder inside a temporary root, then reopened and shown before each test. Tests find panel
 * buttons by action command and press them. Before a site button is pressed they set a point ROI
 * on the image. They read rows back from MeasurementResults.csv in the root. After each test the
 * plug-in is disposed and every open image is closed. Menu tests fire items on the event thread
 * and catch the dialog that opens.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PointRoi;
import ij.gui.Toolbar;
import ij.plugin.frame.RoiManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs of the plug-in the way ImageJ joins it: an image opened from a file, the plug-in
 * run with "", and its own buttons pressed. ImageJ's main window is left out, so its messages
 * print instead of blocking in dialogs; only its tool bar is made.
 */
public class AttachmentLevelAnalyzerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * csv sits in the temporary root, one folder above the image, which is where the tests expect
	 * the plug-in to write its rows.
	 */
	private File root, csv;
	private ImagePlus imp;
	private Roengenological_AttachmentLevelAnalyzer plugin;

	/**
	 * Made once for the class so the tool the plug-in picks can be read back with IJ.getToolName.
	 */
	@BeforeClass
	public static void toolbar() {
		new Toolbar();
	}

	@Before
	public void openImage() throws Exception {
		root = tmp.getRoot();
		csv = new File(root, "MeasurementResults.csv");
		File dir = new File(root, "set1");
		dir.mkdir();
		String path = new File(dir, "img01.tif").getPath();
		// Saving and reopening gives the image a file path. Rows begin with its folder and name,
		// and Save and close writes its copy into that folder.
		IJ.saveAsTiff(IJ.createImage("img01", "8-bit black", 200, 150, 1), path);
		imp = IJ.openImage(path);
		imp.show();
		plugin = new Roengenological_AttachmentLevelAnalyzer();
	}

	@After
	public void closeAll() {
		plugin.dispose();
		for (int id : ids()) {
			ImagePlus image = WindowManager.getImage(id);
			// Saving a tooth burns marks into the pixels, so changes is cleared to let close run
			// without asking to save.
			image.changes = false;
			image.close();
		}
	}

	private static int[] ids() {
		int[] ids = WindowManager.getIDList();
		// WindowManager gives null rather than an empty array when no image is open, as after Save
		// and close.
		return ids == null ? new int[0] : ids;
	}

	/**
	 * Searches depth-first through nested containers and returns the first button whose action
	 * command matches. It returns null if none matches, so click then fails with a
	 * NullPointerException.
	 */
	private AbstractButton button(Container c, String command) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && command.equals(((AbstractButton) child).getActionCommand()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, command);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private AbstractButton button(String command) {
		return button(plugin, command);
	}

	private void click(String... commands) {
		for (String command : commands)
			button(command).doClick();
	}

	private void site(String command, int x, int y) {
		// The ROI must be set before the click, since a site button registers whatever point is
		// selected on the image.
		imp.setRoi(new PointRoi(x, y));
		click(command);
	}

	private List<String> rows() throws Exception {
		// A file that was never written counts as no rows.
		return csv.exists() ? Files.readAllLines(csv.toPath()) : Collections.<String>emptyList();
	}

	/**
	 * Matches folder/name, then a stamp of four, two and two digits, then one or two digits, a dot
	 * and two more digits, then "; ".
	 */
	private static final String ROW_START = "set1/img01;\\d{4}-\\d\\d-\\d\\d-\\d{1,2}\\.\\d\\d; ";

	@Test
	public void openPanelConvertsImageAndStartsWithSitesMissing() {
		plugin.run("");
		assertEquals(ImagePlus.COLOR_RGB, imp.getType());
		assertTrue(plugin.isVisible());
		// The panel opens to the right of the image window.
		assertTrue(plugin.getX() > imp.getWindow().getX());
		assertEquals("point", IJ.getToolName());
		assertEquals("Menu", plugin.getMenuBar().getMenu(0).getLabel());
		assertFalse(button("CEJM").isEnabled());
		assertFalse(button("Save tooth").isEnabled());
		assertTrue(button("Missing ApexD").isSelected());
	}

	@Test
	public void openPanelWithoutImageShowsNoImage() {
		imp.close();
		// Read once beforehand so the later read sees only the plug-in's own message.
		IJ.getErrorMessage();
		plugin.run("");
		assertEquals("There are no images open", IJ.getErrorMessage());
		assertFalse(plugin.isVisible());
	}

	@Test
	public void sitesAreUsableOnlyWhenQuadrantAndToothAreChosen() {
		plugin.run("");
		click("QT_qNumber;2");
		assertFalse(button("INC/OCL").isEnabled());
		click("QT_tNumber;5");
		assertTrue(button("INC/OCL").isEnabled());
		assertTrue(button("Missing tooth").isEnabled());
	}

	@Test
	public void registerReplaceAndRemoveSites() {
		plugin.run("");
		click("QT_qNumber;1", "QT_tNumber;1");
		site("CEJM", 50, 40);
		site("CEJM", 60, 45);
		site("ApexD", 70, 90);
		RoiManager rm = RoiManager.getInstance();
		assertEquals(2, rm.getCount());
		assertEquals("CEJM", rm.getRoi(0).getName());
		assertEquals(60, rm.getRoi(0).getBounds().x);
		// The mask drops the alpha byte so only the RGB colour is compared.
		assertEquals(0xFF8000, rm.getRoi(0).getStrokeColor().getRGB() & 0xFFFFFF);
		assertEquals("ApexD", rm.getRoi(1).getName());
		click("Missing CEJM");
		assertEquals(1, rm.getCount());
		assertEquals("ApexD", rm.getRoi(0).getName());
	}

	@Test
	public void saveToothWritesRowBurnsSitesAndResets() throws Exception {
		plugin.run("");
		click("QT_qNumber;2", "QT_tNumber;5");
		site("CEJM", 50, 40);
		site("ApexD", 80, 100);
		site("RMD", 90, 60);
		click("Missing RMD", "Save tooth");
		assertEquals(1, rows().size());
		// After the quadrant, tooth and unit, each site takes two fields. INC/OCL is M; M, CEJM is
		// 50; 40, the next six sites are M, and ApexD closes the row with 80; 100. RMD is M
		// because it was removed before saving.
		assertTrue(rows().get(0), rows().get(0).matches(ROW_START + "2; 5; pixel; M; M; 50; 40; "
				+ "M; M; M; M; M; M; M; M; M; M; M; M; 80; 100; "));
		assertEquals(0xFF8000, imp.getProcessor().getPixel(50, 40) & 0xFFFFFF);
		// The burnt CEJM mark reaches at least five pixels left of its site. The removed RMD site
		// leaves its pixel black.
		assertEquals(0xFF8000, imp.getProcessor().getPixel(45, 40) & 0xFFFFFF);
		assertEquals(0, imp.getProcessor().getPixel(90, 60) & 0xFFFFFF);
		assertFalse(button("CEJM").isEnabled());
		assertTrue(button("Missing CEJM").isSelected());
		assertTrue(button("Save and close").isEnabled());
	}

	@Test
	public void calibratedImageWritesItsUnits() throws Exception {
		imp.getCalibration().setUnit("mm");
		imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 0.1;
		plugin.run("");
		click("QT_qNumber;3", "QT_tNumber;7");
		site("INC/OCL", 25, 30);
		click("Save tooth");
		// With a pixel width of 0.1, x 25 becomes 2.5 and y 30 becomes 3.0. The plug-in writes
		// these with two decimals and a comma separator, as 2,50 and 3,00.
		assertTrue(rows().get(0), rows().get(0).matches(ROW_START + "3; 7; mm; 2,50; 3,00; M; M; .*"));
	}

	@Test
	public void missingToothWritesMissingRow() throws Exception {
		plugin.run("");
		click("QT_qNumber;4", "QT_tNumber;3", "Missing tooth");
		// A missing tooth writes its quadrant, tooth and unit followed by M markers in place of
		// sites.
		assertTrue(rows().get(0), rows().get(0).matches(ROW_START + "4; 3; pixel; M;M"));
		assertFalse(button("Missing tooth").isEnabled());
	}

	@Test
	public void saveAndCloseSavesToothAndImageCopy() throws Exception {
		plugin.run("");
		click("QT_qNumber;1", "QT_tNumber;2");
		site("CEJD", 20, 30);
		click("Save and close");
		assertTrue(rows().get(0), rows().get(0).matches(ROW_START + "1; 2; pixel; M; M; M; M; 20; 30; .*"));
		// The copy is a JPEG in the image's own folder whose name starts with Measured_ and ends
		// with -img01.
		String[] copies = new File(root, "set1").list((d, name) -> name.matches("Measured_.*-img01\\.jpg"));
		assertEquals(1, copies.length);
		assertNull(imp.getWindow());
		assertFalse(plugin.isVisible());
	}

	@Test
	public void saveAndCloseOfUnidentifiedToothWritesNoRow() throws Exception {
		plugin.run("");
		// After the first save, choosing only a new quadrant leaves no tooth chosen. Save and
		// close then refuses with an error and adds no second row.
		click("QT_qNumber;1", "QT_tNumber;2", "Save tooth", "QT_qNumber;3", "Save and close");
		assertTrue(IJ.getErrorMessage().startsWith("You have to identify object"));
		assertEquals(1, rows().size());
	}

	private MenuItem menuItem(String label) {
		for (int i = 0; i < plugin.getMenuBar().getMenu(0).getItemCount(); i++)
			if (plugin.getMenuBar().getMenu(0).getItem(i).getLabel().equals(label))
				return plugin.getMenuBar().getMenu(0).getItem(i);
		return null;
	}

	private static void fire(MenuItem item) {
		item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
	}

	/** Fires a menu item whose modal dialog opens, then closes the dialog and returns it. */
	private GenericDialog dialogOf(String label) throws Exception {
		MenuItem item = menuItem(label);
		// The item is fired later on the event thread because its modal dialog would block the
		// calling thread. The loop polls for up to about ten seconds for a showing GenericDialog
		// titled like the item, and disposing that dialog unblocks it. On timeout it returns null,
		// so the caller fails.
		EventQueue.invokeLater(() -> fire(item));
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof GenericDialog && w.isShowing() && ((Dialog) w).getTitle().equals(label)) {
					w.dispose();
					return (GenericDialog) w;
				}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void panelMenuShowsHelpAboutAndHomepage() throws Exception {
		plugin.run("");
		assertEquals("Help is on its way ...", ((Label) dialogOf("Help").getMessage()).getText());
		assertNotNull(dialogOf("About plugin").getMessage());
		// The homepage item is expected to lead to the file named by OPENED_URL holding the page
		// address. The file is deleted first so only a fresh write counts, then polled for up to
		// about five seconds.
		File opened = new File(System.getenv("OPENED_URL"));
		opened.delete();
		fire(menuItem("Plugin's homepage"));
		for (int i = 0; i < 50 && !opened.exists(); i++)
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(opened.toPath())).contains("dental-research.example"));
	}

	@Test
	public void aboutPluginsShowsSourceHeader() {
		// With no main window, running the plug-in's about command prints its text to System.out.
		// Output is captured here and restored in finally even if the run throws.
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown));
		try {
			IJ.run("Roengenological Attachment Level Analyzer...");
		} finally {
			System.setOut(out);
		}
		// The text must carry the version line but no import statements, so only the source header
		// is shown.
		assertTrue(shown.toString(), shown.toString().contains("Version 1.1 2015-06-10"));
		assertFalse(shown.toString().contains("import"));
	}
}

/*
Roengenological Attachment Level Analyzer plugin
Measures one tooth at a time on a radiograph: INC/OCL, and CEJ, RM, AC and Apex on the
mesial and distal sides, saved as one row per tooth in MeasurementResults.csv.

Copyright (C) 2015  Jordan Sample
This program is free software: you can redistribute it and/or modify it under the terms of the
GNU General Public License version 3 as published by the Free Software Foundation.

Version 1.1 2015-06-10
*/
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.plugin.BrowserLauncher;
import ij.plugin.frame.PlugInFrame;
import ij.process.ImageConverter;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

 
public class Roengenological_AttachmentLevelAnalyzer extends PlugInFrame implements ActionListener {
	/**
	 * Constant switch for diagnostics: while false, debugMessage writes nothing; when true, every
	 * message goes to the ImageJ log.
	 */
	private final boolean debug = false;

	/**
	 * Decimal separator handed to each new Tooth that updateOrCreateTooth creates.
	 */
	private final char decimalFormatSymbol = ',';

	Panel panel;
	ImagePlus imp;

	/**
	 * Static, so it is shared by every invocation of the plugin: the constructor brings it to the
	 * front and run returns early while it is visible, so a second launch does not build a second
	 * panel.
	 */
	static Frame instance;
	/**
	 * qNumber holds the four quadrant radio buttons and tNumber the seven tooth-number buttons;
	 * commandsBg groups the three command JButtons only so they can be enumerated for enabling and
	 * disabling.
	 */
	ButtonGroup qNumber, tNumber, commandsBg;
	/**
	 * Each site group holds two toggles in insertion order, the site button first and its
	 * "Missing" button second; the reset and enable methods rely on that order by calling
	 * nextElement exactly twice.
	 */
	ButtonGroup[] qualitativeYNOptionsButtonG, qualitativeOtherOptionsButtonG, singleSitesButtonG;
	/**
	 * Indexed [site][side]: side 0 is mesial (command suffix "M") and side 1 is distal (suffix
	 * "D").
	 */
	ButtonGroup[][] MDSitesButtonG;

	Roi roi;

	final String[] singleSitesNames = { "INC/OCL" };
	final String[] MDSitesNames = { "CEJ", "RM", "AC", "Apex" };
	/**
	 * Positions matter: actionPerformed matches by index, and resetGUI keeps the last entry ("Save
	 * and close") enabled.
	 */
	final String[] commands = { "Missing tooth", "Save tooth", "Save and close" };

	/**
	 * Row i colours site i, with MD sites offset by numberOfSingleSites, so "INC/OCL" uses row 0
	 * and "AC" uses row 3; setSite passes the whole two-entry row to the Tooth, and the panel uses
	 * column 0 for left labels and column 1 for distal labels.
	 */
	final String[][] colorNames = {{"0xFF0000", "0xFF9999"},
							 {"0xFF8000", "0xFFCC99"},
							 {"0xFFFF00", "0xFFFFCC"},
							 {"0x00FF00", "0xCCFFCC"},
							 {"0x00FFFF", "0xCCFFFF"},
							 {"0x0000FF", "0x9999FF"},
							 {"0xFF00FF", "0xFFCCFF"}, 
							 {"0x660000", "0x990000"},
							 {"0x006600", "0x00CC00"},
							 {"0x663399", "0xCC99FF"}};
	
	/**
	 * Filled by run from colorNames; this must happen before addSitesPanel, whose labels read
	 * these colours.
	 */
	final Color[][] colors = new Color[2][colorNames.length];
	/**
	 * Appended to in the parent of the image's directory (see getRootDirectory), one line per
	 * registered tooth.
	 */
	final String resultFileName = "MeasurementResults.csv";
	
	private int numberOfSingleSites, numberOfMDSites;
	private String fileSeparator;
	/**
	 * Created lazily by updateOrCreateTooth on the first site or number selection, and set back to
	 * null after a row is written so the next tooth starts fresh.
	 */
	private Tooth tooth;
	private Color background;

	private static final long serialVersionUID = 4723432002956229961L;

	private String aboutMessage;
	private GenericDialog helpDialog, aboutDialog;
	private final String pluginHomeUrl = "http:////www.dental-research.example//plugins//attachment-level-analyzer.html" ;
	
	public Roengenological_AttachmentLevelAnalyzer() {
		super("RoengenologicalAttachmentLevelAnalyzer");

		if (instance != null) {
			instance.toFront();
			return;
		}
	}

	/**
	 * Order matters here: the image must be known before any file-info lookup, the site counts and
	 * colours must be set before the panels that index them are built, and the frame is shown only
	 * after packing.
	 */
	public void run(String arg) {
		try {
			// The "about" argument only shows the header text and builds no panel.
			if (arg.equals("about")) {
				showAbout();
				return;
			}

			// The constructor has already brought an open panel to the front.
			if (instance != null && instance.isVisible())
				return;
			instance = this;
			instance.setAlwaysOnTop(true);
			background = this.getBackground();
			instance.setBackground(background);

			imp = WindowManager.getCurrentImage();
			if (null == imp) {
				IJ.beep();
				IJ.noImage();
				return;
			}
			fileSeparator = Prefs.getFileSeparator();
			// The returned string is not kept; an exception thrown while reading the image's file
			// info lands in the catch below before any panel exists.
			getDirectoryAndFile();

			ImageConverter ic = new ImageConverter(imp);
			ic.convertToRGB();

			numberOfSingleSites = singleSitesNames.length;
			numberOfMDSites = MDSitesNames.length;

			// Color.decode accepts the "0x" prefix, so "0xFF8000" becomes RGB (255, 128, 0).
			for (int i = 0; i < colorNames.length; i++) {
				colors[0][i] = Color.decode(colorNames[i][0]);
				colors[1][i] = Color.decode(colorNames[i][1]);
			}

			addMenu();


			panel = new Panel(new GridBagLayout());
			panel.setBackground(background); 
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 1;

			JPanel selectorPanel = makeSelectorPanel();
			panel.add(selectorPanel, constraints);
			constraints.gridy++;

			JPanel sitesPanel = addSitesPanel();
			panel.add(sitesPanel, constraints);

			JButton button;	
			commandsBg = new ButtonGroup();			
			// Commands start disabled and are enabled by toothSelectedEnableButtons once the
			// current tooth reports itself identified.
			for (int i = 0; i < commands.length; i++) {			
				constraints.gridy++;
				button = new JButton(commands[i]);
				button.setActionCommand(commands[i]);			
				button.addActionListener(this);
				button.setEnabled(false);
				commandsBg.add(button);
				panel.add(button, constraints);
			}

			Window w = imp.getWindow();
			Point p = w.getLocation();
			// The panel is placed over the right edge of the image window: a window at x=100 with
			// width 600 gives x = 100 + 540 = 640.
			p.x += w.getWidth() * 0.90;

			setLocation(p);
			add(panel);
			pack();
			setVisible(true);
			// With the point tool active, a click on the image becomes the ROI that
			// actionPerformed reads and passes to setSite.
			IJ.setTool("point");
			Roi.setColor(Color.blue);
		} catch (Exception ex) {
			IJ.error("Error", ex.toString());
		}

	}

	void showAbout() {
		if (aboutMessage == null) {
			StringBuffer sb = new StringBuffer();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("Roengenological_AttachmentLevelAnalyzer.java")))) {
				String s = r.readLine();
				while ((s = r.readLine()) != null) {
					if (s.indexOf("*/") >= 0)
						break;
					sb.append(s + "\n");
				}
			} catch (IOException e) {
				debugMessage(e.toString());
			}
			aboutMessage = sb.toString();
		}
		IJ.showMessage("About Roengenological Attachment Level Analyzer", aboutMessage);

	}


	/**
	 * Dispatch order matters: fixed commands first, then site names (single sites by equality, MD
	 * sites by prefix because their commands carry an M/D suffix), then "Missing <site>", radio
	 * commands "QT_…", and finally menu items; "Missing CEJM" matches no site prefix, so it
	 * reaches the Missing branch.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		roi = imp.getRoi();
		if (null == imp) {
			IJ.beep();
			IJ.showStatus("No image");
			return;
		}

		String command = event.getActionCommand();
		debugMessage("Command: " + command);
		
		// "Missing tooth" writes the row with "M;M" instead of coordinates; the button is enabled
		// only after a tooth is identified, and that tooth was created by setQuadrantToothNumber.
		if (command.equals(commands[0])) {
			registerToothAndReset(false);
			return;
		}
		
		if (command.equals(commands[1])) {
			if (null != tooth) {
				registerToothAndReset(true);
			}
			imp.updateAndDraw();
			return;
		}
		
		// "Save and close" stays enabled after resets, so tooth may be null here; the image is
		// saved as a JPEG named "Measured_<timestamp>-<name>" in the image's own directory before
		// both windows close.
		if (command.equals(commands[2])) { 
			if (null != tooth) {
				registerToothAndReset(true);
			}
			
			debugMessage("Saving image copy with sites to: " + getWorkingDirectory() +  "Measured_" + timeStamp() + "-" + getStrippedFileName() + ".tif");		
			IJ.saveAs(imp, "jpg", getWorkingDirectory() +  "Measured_" + timeStamp() + "-" + getStrippedFileName());
			imp.close();

			close();
			return;
		}

		for ( int i = 0; i < numberOfSingleSites; i++) {
			if (command.equals(singleSitesNames[i])) {
				setSite(roi, command, colorNames[i]);
				return;
			}
		}
		
		for ( int i = 0; i < numberOfMDSites; i++) {
			if (command.startsWith(MDSitesNames[i])) {
				// Colour row is offset past the single sites: "ACD" matches i=2, giving
				// colorNames[1 + 2] = row 3.
				setSite(roi, command, colorNames[numberOfSingleSites + i]);
				return;
			}
		}
		
		if (command.startsWith("Missing")) {
			// substring(8) drops the 8-character prefix "Missing ", leaving the site key such as
			// "CEJD" or "INC/OCL".
			tooth.removeIfExist(command.substring(8));
		}
		
		if (command.startsWith("QT_")) {
			setQuadrantToothNumber(command);
			// Both quadrant and tooth number must be set before the site and command buttons are
			// enabled; selecting only one leaves them disabled.
			if (tooth.isIdentified())
				toothSelectedEnableButtons();
		}
		
		if (command.equals("Help")) {
			helpDialog.showDialog();
		} else if (command.equals("About plugin")) {
			aboutDialog.showDialog();
		} else if (command.equals("web")) {
			try {
				BrowserLauncher.openURL(pluginHomeUrl);
			} catch (IOException ex) {
				debugMessage(ex.toString());
			}
		}
		imp.updateAndDraw();
				
	}

	private void setSite(Roi siteRoi, String site, String[] siteColors) {
		updateOrCreateTooth();
		tooth.setSite(siteRoi, site, siteColors);
	}

	/**
	 * Commands look like "QT_tNumber;5"; the number is read back from the group's selected button
	 * rather than from the command string.
	 */
	private void setQuadrantToothNumber(String command) {
		int selectedNumber;
		updateOrCreateTooth();
		if (command.startsWith("QT_qNumber")) {
			selectedNumber = getNumberInput(qNumber);
			tooth.setQuadrantNumber(selectedNumber);
		} else if (command.startsWith("QT_tNumber")) {
			selectedNumber = getNumberInput(tNumber);
			tooth.setToothNumber(selectedNumber);
		}	
	}

	private void updateOrCreateTooth() {
		debugMessage("updateOrCreateTooth called");
	
		if (null == tooth) {
			tooth = new Tooth(imp, false, decimalFormatSymbol);			
		}
		debugMessage("" + tooth.isIdentified());
	}

	/**
	 * Row layout: "<lastDir><sep><name>;<timestamp>; " followed by the tooth's own text and then
	 * either coordinates or "M;M". An unidentified tooth writes nothing, shows an error and keeps
	 * all state.
	 */
	private void registerToothAndReset(boolean toothPresent) {
		debugMessage("registerToothAndReset called");
		String result = getDirectoryAndFile() + ";";
		result += timeStamp() + "; ";
		result += tooth.toString();

		
		if (tooth.isIdentified()) {
			if (toothPresent) {
				tooth.burnInSites();
				result += getCoordinates();
			} else {
				result += "M;M";
			}
			
			
			debugMessage("result: " + result);
			debugMessage("Writing data to file: " + getRootDirectory() + resultFileName);
			IJ.append(result, getRootDirectory() + resultFileName);
			// Reset before dropping the tooth, so the panel returns to its initial state and the
			// next selection creates a new Tooth.
			resetGUI();
			tooth = null;
		} else {
			IJ.error("Error", "You have to identify object (select quadrant- and tooth number) before saving");
		}
	}

	/**
	 * Column order: single sites, then each MD site mesial before distal, giving INC/OCL, CEJM,
	 * CEJD, RMM, RMD, ACM, ACD, ApexM, ApexD; the keys are the same strings used as action
	 * commands.
	 */
	private String getCoordinates() {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < numberOfSingleSites; i ++) {
			res.append(tooth.siteCoordinatesToString(singleSitesNames[i]));
		}
		for ( int i = 0; i < numberOfMDSites; i++) {
			res.append(tooth.siteCoordinatesToString(MDSitesNames[i]+"M"));
			res.append(tooth.siteCoordinatesToString(MDSitesNames[i]+"D"));
		}
		return res.toString();
	}

	/**
	 * Labels span seven grid columns; quadrant buttons fill columns 0 to 3 of row 1 and tooth
	 * buttons columns 0 to 6 of row 3.
	 */
	private JPanel makeSelectorPanel() {

		JPanel panel = new JPanel(new GridBagLayout());

		qNumber = new ButtonGroup();
		tNumber = new ButtonGroup();


		JLabel label;
		JRadioButton button;
		int i = 1;

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 7;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		label = new JLabel("Select quadrant:");
		panel.add(label, c);
		c.gridwidth = 1;
		for (i = 1; i <= 4; i++) {
			c.gridy = 1;
			c.gridx = i - 1;

			button = new JRadioButton("" + i);
			// The number after ";" is what getNumberInput parses, so the command format must keep
			// that separator.
			button.setActionCommand("QT_qNumber;" + i);
			button.addActionListener(this);
			qNumber.add(button);
			panel.add(button, c);
		}

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 7;
		label = new JLabel("Select tooth number:");
		panel.add(label, c);
		c.gridwidth = 1;
		for (i = 1; i <= 7; i++) {
			c.gridy = 3;
			c.gridx = i - 1;
			button = new JRadioButton("" + i);
			button.setActionCommand("QT_tNumber;" + i);
			button.addActionListener(this);
			tNumber.add(button);
			panel.add(button, c);
		}

		return panel;
	}

	/**
	 * Each row is colour label, site toggle, "Missing" toggle and colour label; "Missing" starts
	 * selected, so every site counts as missing until it is set, and all toggles stay disabled
	 * until a tooth is identified.
	 */
	private JPanel addSitesPanel() {

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;

		JToggleButton button;
		Label label;

		singleSitesButtonG = new ButtonGroup[numberOfSingleSites];
		MDSitesButtonG = new ButtonGroup[numberOfMDSites][2];
		for (int i = 0; i < numberOfSingleSites; i++) {
			c.gridy = i;

			singleSitesButtonG[i] = new ButtonGroup();

			c.gridx = 0;
			c.gridwidth = 1;
			label = new Label("");
			label.setBackground(colors[0][i]);
			panel.add(label, c);

			c.gridx = 1;
			c.gridwidth = 2;
			button = new JToggleButton(singleSitesNames[i]);
			button.setActionCommand(singleSitesNames[i]);
			button.addActionListener(this);
			button.setEnabled(false);
			singleSitesButtonG[i].add(button);
			panel.add(button, c);

			c.gridx = 3;
			button = new JToggleButton("Missing");
			button.setActionCommand("Missing " + singleSitesNames[i]);
			button.addActionListener(this);
			button.setSelected(true);
			button.setEnabled(false);
			singleSitesButtonG[i].add(button);
			panel.add(button, c);

			c.gridx = 5;
			c.gridwidth = 1;
			label = new Label("");
			label.setBackground(colors[0][i]);
			panel.add(label, c);
		}

		c.gridwidth = 2;
		c.gridy = numberOfSingleSites + 1;

		MDSitesButtonG = new ButtonGroup[numberOfMDSites][2];
		c.gridx = 1;
		label = new Label("Mesial:", Label.CENTER);
		panel.add(label, c);

		c.gridx = 3;
		label = new Label("Distal:", Label.CENTER);
		panel.add(label, c);
		c.gridwidth = 1;

		// gridy is incremented before each row, so with one single site the header sits on row 2
		// and CEJ starts on row 3.
		for (int i = 0; i < numberOfMDSites; i++) {
			c.gridy++;
			MDSitesButtonG[i] = new ButtonGroup[2];
			MDSitesButtonG[i][0] = new ButtonGroup();
			MDSitesButtonG[i][1] = new ButtonGroup();

			c.gridx = 0;
			label = new Label("");
			label.setBackground(colors[0][numberOfSingleSites + i]);
			panel.add(label, c);

			c.gridx = 1;
			button = new JToggleButton(MDSitesNames[i]);
			button.setActionCommand(MDSitesNames[i] + "M");
			button.addActionListener(this);
			button.setEnabled(false);
			MDSitesButtonG[i][0].add(button);
			panel.add(button, c);

			c.gridx = 2;
			button = new JToggleButton("Missing");
			button.setActionCommand("Missing " + MDSitesNames[i] + "M");
			button.addActionListener(this);
			button.setSelected(true);
			button.setEnabled(false);
			MDSitesButtonG[i][0].add(button);
			panel.add(button, c);

			c.gridx = 3;
			button = new JToggleButton(MDSitesNames[i]);
			button.setActionCommand(MDSitesNames[i] + "D");
			button.addActionListener(this);
			button.setEnabled(false);
			MDSitesButtonG[i][1].add(button);
			panel.add(button, c);

			c.gridx = 4;
			button = new JToggleButton("Missing");
			button.setActionCommand("Missing " + MDSitesNames[i] + "D");
			button.addActionListener(this);
			button.setSelected(true);
			button.setEnabled(false);
			MDSitesButtonG[i][1].add(button);
			panel.add(button, c);

			c.gridx = 5;
			label = new Label("");
			label.setBackground(colors[1][numberOfSingleSites + i]);
			panel.add(label, c);
		}

		return panel;
	}

	/**
	 * Returns the panel to its starting state: no numbers selected, each "Missing" selected, every
	 * site toggle disabled, and only the last command enabled.
	 */
	private void resetGUI() {

		qNumber.clearSelection();
		tNumber.clearSelection();
		for (int i = 0; i < numberOfSingleSites; i++) {
			resetSitesButtonGroup(singleSitesButtonG[i]);
		}
		for (int i = 0; i < numberOfMDSites; i++) {
			resetSitesButtonGroup(MDSitesButtonG[i]);
		}

		Enumeration<AbstractButton> e = commandsBg.getElements();
		JButton b;
		while (e.hasMoreElements()) {
			b = (JButton) e.nextElement();
			if (!b.getActionCommand().equals(commands[commands.length - 1])) {
				b.setEnabled(false);
			}

		}

	}

	/**
	 * Enables both toggles of every single-site and mesial/distal pair, then all three command
	 * buttons.
	 */
	private void toothSelectedEnableButtons() {
		Enumeration<AbstractButton> e;

		JToggleButton toggle;
		for (int i = 0; i < numberOfSingleSites; i++) {
			e = singleSitesButtonG[i].getElements();
			toggle = (JToggleButton) e.nextElement();
			toggle.setSelected(false);
			toggle.setEnabled(true);
			toggle = (JToggleButton) e.nextElement();
			toggle.setSelected(false);
			toggle.setEnabled(true);
		}

		for (int i = 0; i < numberOfMDSites; i++) {
			for (int j = 0; j < MDSitesButtonG[i].length; j++) {
				e = MDSitesButtonG[i][j].getElements();
				toggle = (JToggleButton) e.nextElement();
				toggle.setSelected(false);
				toggle.setEnabled(true);
				toggle = (JToggleButton) e.nextElement();
				toggle.setSelected(false);
				toggle.setEnabled(true);
			}
		}

		JButton b;
		e = commandsBg.getElements();
		while (e.hasMoreElements()) {
			b = (JButton) e.nextElement();
			b.setEnabled(true);
		}
	}

	/**
	 * Walks the group in insertion order up to the zero-based position, selecting only that one; 2
	 * selects the third button.
	 */
	private void setSelectedRadioButton(ButtonGroup buttonGroup, int selectable) {

		Enumeration<AbstractButton> e = buttonGroup.getElements();

		for (int i = 0; i <= selectable; i++) {
			e.nextElement().setSelected(i == selectable);
		}
	}
	/**
	 * Same two-step reset as the array overload: the first element is the site toggle and the
	 * second is its "Missing" toggle.
	 */
	private void resetSitesButtonGroup(ButtonGroup buttonGroup) {

		Enumeration<AbstractButton> e = buttonGroup.getElements();
		JToggleButton b = (JToggleButton) e.nextElement();
		b.setSelected(false);
		b.setEnabled(false);
		b = (JToggleButton) e.nextElement();
		b.setSelected(true);
		b.setEnabled(false);
	}
	/**
	 * Used for the mesial/distal pair of one MD site, resetting each side in turn.
	 */
	void resetSitesButtonGroup(ButtonGroup[] buttonGroup) {

		for (int i = 0; i < buttonGroup.length; i++) {
			Enumeration<AbstractButton> e = buttonGroup[i].getElements();
			JToggleButton b = (JToggleButton) e.nextElement();
			b.setSelected(false);
			b.setEnabled(false);
			b = (JToggleButton) e.nextElement();
			b.setSelected(true);
			b.setEnabled(false);
		}

	}

	/**
	 * "Help" and "About plugin" set no action command, so their labels serve as the commands
	 * actionPerformed compares; only the homepage item uses "web".
	 */
	private void addMenu() {
		MenuBar menuBar = new MenuBar();

		Menu menu = new Menu("Menu");

		MenuItem item = new MenuItem("Help");
		item.addActionListener(this);

		MenuItem item2 = new MenuItem("About plugin");
		item2.addActionListener(this);

		MenuItem item3 = new MenuItem("Plugin's homepage");
		item3.setActionCommand("web");
		item3.addActionListener(this);

		menu.add(item);
		menu.add(item2);
		menu.add(item3);

		menuBar.add(menu);
		setMenuBar(menuBar);

		helpDialog = new GenericDialog("Help");
		helpDialog.addMessage("Help is on its way ...");
		aboutDialog = new GenericDialog("About plugin");
		aboutDialog.addMessage("Roengenological Attachment Level Analyzer plugin\n" +
				  "Copyright (C) 2015  Jordan Sample\n \n" +
				  "This program is free software: you can redistribute it and/or modify it under the terms of the\n" +
				  "GNU General Public License version 3 as published by the Free Software Foundation.\n" + 
				  "This program is distributed in the hope that it will be useful, but WITHOUT ANY WARRANTY;\n" +  
				  "without even the implied warranty of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.\n" +   
				  "See the GNU General Public License for more details.\n" +
				  "You should have received a copy of the GNU General Public License along with this program.\n" +  
				  "If not, see <http://www.gnu.org/licenses/>.\n \n" +  	
				  "Programmed by Jordan K. Sample <jordan.sample@dental-research.example>\nFaculty of dentistry, Example University\nVersion 1.1 2015-06-10");
		setMenuBar(menuBar);

	}

	/**
	 * getRootDirectory drops the last character of this string, treating it as a trailing
	 * separator.
	 */
	private String getWorkingDirectory() {
			FileInfo fI = imp.getOriginalFileInfo();
			debugMessage("getWorkingDirectory: " + fI.directory);
			return fI.directory;
	}

	/**
	 * Only the last extension is removed: "scan.v2.png" becomes "scan.v2".
	 */
	private String getStrippedFileName() {
			String fileName = imp.getOriginalFileInfo().fileName;
			int i = fileName.lastIndexOf(".");
			debugMessage("getStrippedFileName: " + fileName);
			return fileName.substring(0, i);
		}

	/**
	 * Keeps only the last directory name, so "/data/set7/" with file "xray.png" and separator "/"
	 * gives "set7/xray".
	 */
	private String getDirectoryAndFile() {
		String lastDir = "";
		StringTokenizer st = new StringTokenizer(getWorkingDirectory(), fileSeparator);
		while (st.hasMoreElements()) {
			lastDir = st.nextToken();
		}
		debugMessage("getDirectoryAndFile: " + lastDir + fileSeparator + getStrippedFileName());
		return lastDir + fileSeparator + getStrippedFileName();

	}

	// Parent of the image's directory, with trailing separator
	private String getRootDirectory() {
			// Trace for "/data/set7/": dropping the last character gives "/data/set7", whose last
			// "/" is at index 5, so the result is "/data/".
			String wd = getWorkingDirectory();
			int stop = wd.substring(0, wd.length() - 1).lastIndexOf(fileSeparator);
			debugMessage("getRootDirectory: " + wd.substring(0, stop + 1));
			return wd.substring(0, stop + 1);
		}

	private String timeStamp() {

		// H is the unpadded 24-hour field, so 09:05 ends in "-9.05".
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-H.mm");
		return sdfDate.format(new Date());

	}

	/**
	 * Requires a selection in the group; it is called only after a button in that group fired, so
	 * "QT_qNumber;3" yields 3.
	 */
	private int getNumberInput(ButtonGroup bg) {
		String command = bg.getSelection().getActionCommand().trim();
		String commandSubString = command.substring(command.indexOf(";") + 1);
		return Integer.parseInt(commandSubString);
	}

	private void debugMessage(String m) {
		// The red font tag makes debug lines stand out in the log window.
		String debugColor = "<font color=#FF0000>";
		if (debug) {
			IJ.log(debugColor + "** DEBUG: " + m);
		}
	}

}

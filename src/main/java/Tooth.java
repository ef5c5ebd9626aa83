/*
 * Keeps the dental sites marked on one tooth image in two places: each site ROI is named, colored
 * and added to ImageJ's ROI Manager, and a DentalSite holding the ROI's top-left bounds point is
 * stored in a table keyed by site name. The constructor clears or creates the shared ROI Manager.
 * setSite replaces any site with the same name, and burnInSites paints every stored site onto the
 * image pixels.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class Tooth
{
	private ImagePlus imp;		// Reference to current image
	private RoiManager rm;		// Reference to the Roi Manager
	private boolean debug;		// Debug mode on (or off)
	private int quadrantNumber; // Quadrant index
	private int toothNumber;	// Tooth position in quadrant
	private Calibration calibration; 
	private DecimalFormat formatter;
	private Hashtable<String, DentalSite> sites;

	public Tooth( ImagePlus imp, boolean debug, char decimalSeparator)
	{
		this.imp = imp;
		this.debug = debug;
		this.calibration = imp.getCalibration();
		// Images with unit "pixel" print whole numbers; calibrated images print two decimals.
		if( calibration.getUnit().equals("pixel" ) ) { formatter = new DecimalFormat("####" );	}
		else { formatter = new DecimalFormat("0.00" ); }

		// Using US symbols with the caller's separator keeps the output from depending on the
		// default locale.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols( Locale.US );
		dfs.setDecimalSeparator( decimalSeparator );
		formatter.setDecimalFormatSymbols( dfs );

		// -1 means not yet set; isIdentified needs both values above zero.
		quadrantNumber = -1;
		toothNumber = -1;

		if( RoiManager.getInstance() != null )	{
			rm = RoiManager.getInstance();
			emptyRoiManager();
		}
		else { rm = new RoiManager(); }
		rm.setVisible(false);
		rm.runCommand("Show All");

		sites = new Hashtable<String, DentalSite>();
		debugMessage("Tooth object created");
	}

	public String toString() {
		return( quadrantNumber + "; " + toothNumber + "; " + calibration.getUnit() + "; " );
	}

	public void setQuadrantNumber( int quadrantNumber ) { this.quadrantNumber = quadrantNumber; }

	public void setToothNumber( int toothNumber ) { this.toothNumber = toothNumber;	}

	public void setSite( Roi roi, String site, String[] colors ) {
		debugMessage("Adding: " + site );
		removeIfExist(site);
		Point point = new Point( (int)roi.getBounds().getX(), (int)roi.getBounds().getY() );
		// Names ending in "M" after trimming take colors[0] and all others take colors[1], so
		// colors needs at least two entries.
		if( site.trim().endsWith("M") ) {
			addToRoiManager( roi, site, colors[0] );
			sites.put( site, new DentalSite(point, Color.decode( colors[0] ), formatter, calibration, debug) );
		}
		else {
			addToRoiManager( roi, site, colors[1] );
			sites.put( site, new DentalSite( point, Color.decode( colors[1] ), formatter, calibration, debug) );
		}
	}

	public String siteCoordinatesToString( String site ) {
		debugMessage("siteCoordinatesToString called");
		if( sites.containsKey( site ) ) {
			DentalSite dentalSite = sites.get( site );
			debugMessage("site: " + dentalSite.coordinatesToString() );
			return( dentalSite.coordinatesToString() );
		}
		return( DentalSite.missing() );
	}

	public void burnInSites() {
		debugMessage("Burninsites called:" + sites.size() + " sites");
		ImageProcessor ip = imp.getProcessor();
		Enumeration<String> siteNames = sites.keys();
		int count = 1;
		while( siteNames.hasMoreElements() ) {
			debugMessage("Burning element nr: " + count++ );
			DentalSite dentalSite = sites.get( siteNames.nextElement() );
			// The color must be set before drawPixels, which paints in the processor's current
			// color.
			ip.setColor( dentalSite.getColor() );
			dentalSite.siteAsRoi().drawPixels( ip );
			circularRoiCenteredAtSite( dentalSite.getX(), dentalSite.getY(), 10.0).drawPixels(ip);
		}
	}

	public boolean isIdentified() { return( (quadrantNumber > 0) && (toothNumber > 0)); }

	public void removeIfExist( String site ) {
		int idx = indexOfRoi(site);
		if( idx != -1 ) {
			rm.select(idx);
			rm.runCommand("Delete");
			sites.remove(site);
		}
	}

	private void addToRoiManager( Roi roi, String str, String color24) {
		// The first two characters are dropped and "#" is added, so "0x00FF00" becomes "#00FF00".
		// setSite also passes the same string to Color.decode.
		String color = "#" + color24.substring(2);
		roi.setName( str );
		Roi.setColor( Color.decode( color ) );
		imp.setRoi(roi);
		// "Add" takes the image's current ROI, so setRoi must run first.
		rm.runCommand("Add", color, 0.0);
	}

	private int indexOfRoi(String roiName) {
		int count = rm.getCount();
		// Returns the first index whose name matches, or -1 if none does.
		for( int i=0; i<count; i++ ) { if( RoiManager.getName( String.valueOf(i) ).equals(roiName) ) { return(i); } }
		return( -1 );
	}

	private Roi circularRoiCenteredAtSite( double xc, double yc, double diam ) {
		// OvalRoi takes its top-left corner, so center (50,40) with diameter 10 gives an oval at
		// (45,35).
		double radius = diam/2.0;
		return( new OvalRoi( xc-radius, yc-radius, diam, diam ) );
	}

	private void emptyRoiManager() {
		debugMessage("Emptying ROI manager");
		if( rm.getCount() > 0 ) {
			rm.runCommand("Select All");
			rm.runCommand("Delete");
		}
	}

	private void debugMessage( String msg ) { if( debug ) { IJ.log( msg ); } }
}

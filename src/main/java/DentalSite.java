/*
 * Holds one marked site's pixel position and drawing colour, and turns it into calibrated text or
 * a point ROI for ImageJ. The formatter and calibration are used only to write coordinates, and
 * debug only decides whether creating a site is logged to the ImageJ log. missing() gives the same
 * two-field layout with "M" in place of numbers.
 */
import ij.IJ;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.measure.Calibration;

import java.awt.Color;
import java.awt.Point;
import java.text.DecimalFormat;

public class DentalSite
{
	private Point point;		// Site position in image pixels
	private Color color;		// Colour the site is drawn in
	private DecimalFormat formatter;
	private Calibration calibration;
	private boolean debug;		// Debug mode on (or off)

	public DentalSite( Point point, Color color, DecimalFormat formatter, Calibration calibration, boolean debug )
	{
		this.point = point;
		this.color = color;
		this.formatter = formatter;
		this.calibration = calibration;
		this.debug = debug;
		debugMessage("DentalSite created at " + point.x + ", " + point.y );
	}

	// Two fields, x then y in the image's calibration, each ended by "; " as in Tooth.toString().
	public String coordinatesToString() {
		return( formatter.format( calibration.getX( point.x ) ) + "; " + formatter.format( calibration.getY( point.y ) ) + "; " );
	}

	/**
	 * Used in place of coordinatesToString for an unmarked site, so every site fills two columns
	 * of a row.
	 */
	public static String missing() { return( "M; M; " ); }

	public Color getColor() { return( color ); }

	public Roi siteAsRoi() { return( new PointRoi( point.x, point.y ) ); }

	public int getX() { return( point.x ); }

	public int getY() { return( point.y ); }

	private void debugMessage( String msg ) { if( debug ) { IJ.log( msg ); } }
}

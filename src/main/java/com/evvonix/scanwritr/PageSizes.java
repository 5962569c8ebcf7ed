/*
 * Classifies page images by height-to-width ratio into A4 or Letter, in portrait or landscape, or
 * into an unknown portrait, landscape or square bucket. It also gives each size's page width and
 * height in PDF points. fromDimensions turns pixel sizes into a ratio and passes it to fromRatio.
 * The toPortrait, toLandscape and is* helpers then adjust or test the resulting PaperSize. All
 * state is static and constant.
 */
package com.evvonix.scanwritr;

import android.graphics.Point;

/**
 * Helpers for determining and converting the standard paper sizes used for export.
 */
public abstract class PageSizes {

	/**
	 * An enumeration for the paper size choices
	 */
    public enum PaperSize {
    	A4Portrait("A4Portrait"),
    	A4Landscape("A4Landscape"),
    	LetterPortrait("LetterPortrait"),
    	LetterLandscape("LetterLandscape"),
    	UnknownPortrait("UnknownPortrait"),
    	UnknownLandscape("UnknownLandscape"),
    	UnknownSquare("UnknownSquare");
    	
    	/**
    	 * Each label equals its constant's name, so valueOf(toString()) returns the same constant.
    	 */
    	public final String label;
    	PaperSize(String l)
    	{
    		label = l;
    	}
    	
    	/**
    	 * Builds a new array on every call, in declaration order.
    	 */
    	public static PaperSize[] all()
    	{
    		return new PaperSize[] {
    			A4Portrait, A4Landscape, LetterPortrait, LetterLandscape, UnknownPortrait, UnknownLandscape, UnknownSquare    				
    		};
    	}
    	
    	@Override
    	public String toString() {
    		return label;
    	}
    };
 
    /**
     * Matches a height/width ratio to a standard paper size within 5 %
     */
    public static PaperSize fromRatio(double ratio) {
        // Checks run in order, and the A4 and Letter windows overlap, so the earlier match wins:
        // 1.35 lies within 5% of both a4Ratio and 1.294, and yields A4Portrait. Each tolerance
        // below is 5% of its center.
        if (Math.abs(a4Ratio - ratio)<= (.05 * a4Ratio)) {
            return PaperSize.A4Portrait;
        }
        if (Math.abs(0.7070707070707071 - ratio)<= 0.03535353535353535) {
            return PaperSize.A4Landscape;
        }
        if (Math.abs(1.2941176470588236 - ratio)<= 0.06470588235294118) {
            return PaperSize.LetterPortrait;
        }
        if (Math.abs(0.7727272727272727 - ratio)<= 0.038636363636363635) {
            return PaperSize.LetterLandscape;
        }
        
        // For ratios outside every window, 2.0 gives UnknownPortrait and 0.5 gives
        // UnknownLandscape. A NaN ratio fails both tests and falls through to UnknownSquare.
        if (ratio > 1)
        	return PaperSize.UnknownPortrait;
        else if (ratio < 1)
        	return PaperSize.UnknownLandscape;
        
        return PaperSize.UnknownSquare;
    }
    
    public static PaperSize fromDimensions(int w, int h) {
        // Zero width gives Infinity, which maps to UnknownPortrait, or NaN when the height is also
        // zero. Example: 2480 by 3508 gives about 1.4145, which maps to A4Portrait.
        double r  = (double)h/(double)w;
        return PageSizes.fromRatio(r);
    }
    
    /**
     * Returns the same centers that fromRatio matches against, and 1 for every unknown size.
     */
    public static double ratioFor(PaperSize size) {
    	if (size == PaperSize.A4Portrait) {
            return a4Ratio;
    	} else if (size == PaperSize.A4Landscape) {
            return 0.7070707070707071;
    	} else if (size == PaperSize.LetterPortrait) {
            return 1.2941176470588236;
    	} else if (size == PaperSize.LetterLandscape) {
            return 0.7727272727272727;
    	} else {
            return 1;
    	}
    }
    
    /**
     * Ratio of the average of sides a-c and b-d to the average of sides a-b and c-d of a quadrilateral
     */
    public static double quadAspectRatio(Point a, Point b, Point c, Point d) {
        // Sides a-c and b-d form the numerator and a-b and c-d the denominator. Corners (0,0),
        // (100,0), (0,200) and (100,200) give 200 / 100 = 2.0. A degenerate quad with a zero
        // denominator yields Infinity or NaN.
        double sideA = Math.sqrt(Math.pow(a.x-c.x, 2) + Math.pow(c.y-a.y, 2));
        double sideD = Math.sqrt(Math.pow(b.x-d.x, 2) + Math.pow(d.y-b.y, 2));
        double avgA = (sideA + sideD) / 2;
        
        double sideB = Math.sqrt(Math.pow(b.x-a.x, 2) + Math.pow(b.y-a.y, 2));
        double sideC = Math.sqrt(Math.pow(d.x-c.x, 2) + Math.pow(d.y-c.y, 2));
        double avgB = (sideB + sideC) / 2;
        
        double ratio = avgA / avgB;
        return ratio;
    }
    
    /**
     * Gives the landscape version of a given paper size
     * @param y The paper size to flip to a landscape
     * @return The landscape paper size
     */
    public static PaperSize toLandscape(PaperSize y) {

		// Letter and A4 portrait are flipped, and every other value, including UnknownPortrait, is
		// returned unchanged.
		PaperSize newSize = null;
        if (y == PaperSize.A4Portrait) {
			newSize = PaperSize.A4Landscape;
        } else if (y == PaperSize.LetterPortrait) {
			newSize = PaperSize.LetterLandscape;
		} else {
        	newSize = y;
        }
        
        return newSize;
    }

	/**
	 * Page height in PDF points as text
	 */
	public static String heightString(PaperSize y) {

        if (y == PaperSize.A4Landscape) {
			return "595.2";
        } else if (y == PaperSize.A4Portrait) {
			return "841.919";
        } else if (y == PaperSize.LetterLandscape) {
			return "612";
		} else {
			// LetterPortrait and all three unknown sizes fall through here, so they get Letter
			// portrait height.
			return "792";
        }
    }

	/**
	 * Page height in PDF points
	 */
	public static double heightPoints(PaperSize y) {

		return Double.valueOf(heightString(y));
        
    }

	/**
	 * Page width in PDF points as text
	 */
	public static String widthString(PaperSize y) {

        if (y == PaperSize.A4Landscape) {
			return "841.919";
        } else if (y == PaperSize.A4Portrait) {
			return "595.2";
        } else if (y == PaperSize.LetterLandscape) {
			return "792";
		} else {
			// This fallback mirrors heightString, so unknown sizes are laid out as Letter
			// portrait.
			return "612";
        }
        
    }

	/**
	 * Page width in PDF points
	 */
	public static double widthPoints(PaperSize y) {

		return Double.valueOf(widthString(y));
        
    }

    /**
     * Only the two known landscape sizes change; UnknownLandscape stays landscape.
     */
    public static PaperSize toPortrait(PaperSize y) {
        
        PaperSize newSize = null;
        if (y == PaperSize.A4Landscape) {
            newSize = PaperSize.A4Portrait;
        } else if (y == PaperSize.LetterLandscape) {
            newSize = PaperSize.LetterPortrait;
        } else {
        	newSize = y;
        }

        return newSize;
        
    }

    public static boolean isKnown(PaperSize y) {
        if (y == PaperSize.A4Portrait || 
            y == PaperSize.A4Landscape ||
            y == PaperSize.LetterPortrait ||
            y == PaperSize.LetterLandscape) {
            return true;
        }
        
        return false;
    }
    
    public static boolean isA4(PaperSize y) {
        if (y == PaperSize.A4Portrait || 
                y == PaperSize.A4Landscape) 
        {
            return true;
        }
        
        return false;
    }

    public static boolean isLetter(PaperSize y) {
        if (y == PaperSize.LetterPortrait || 
                y == PaperSize.LetterLandscape)
        {
            return true;
        }
        
        return false;
    }

    /**
     * UnknownSquare counts as not landscape, so callers treat it like portrait.
     */
    public static boolean isLandscape(PaperSize y) {
        if (y == PaperSize.A4Landscape || 
                y == PaperSize.LetterLandscape ||
                y == PaperSize.UnknownLandscape)
        {
            return true;
        }

        return false;
    }

    /**
     * Although declared last, this static field is initialized when the class loads, before any
     * method above can read it.
     */
    public static final double a4Ratio = Math.sqrt(2);

}

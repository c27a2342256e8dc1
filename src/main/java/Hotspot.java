/*
 * Represents one clickable polygon on a map canvas. The constructor stores the vertices and
 * styling, and attach turns the vertices into pixels and computes their bounding box and mean
 * center, which paint, intersects and contains then use. paint fills the polygon, draws an
 * optional image at the bounding box's top-left corner and strokes the outline, using the
 * highlight set while selected is true. The image comes from a UrlImageLoader whose callbacks
 * store it or mark the hotspot as failed, and setActive and release cancel a pending load.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hotspot implements ImageCallback
{
/**
 * Set by attach and cleared by release; onImageLoaded repaints only while it is set.
 */
private MapCanvas parent;

    // the url the polygon opens
public String action;

    // the interactive highlight
public boolean selected;

    // the stroke color and fill color
private int strokeColor;
private int highlightStrokeColor;

private int fillColor;
private int highlightFillColor;

private String imagePath;
private String highlightImagePath;

private Image image;
/**
 * Path of the last requested image; paint requests again only when the path it wants differs from
 * this.
 */
private String loadedPath = "";

    // the image loader
private UrlImageLoader loader;

/**
 * Once set by a failed request or by onError it stays set, so paint never requests again and draws
 * a red cross instead.
 */
private boolean failed;
private boolean enabled = true;

    // the points
public int[] xs;
public int[] ys;
public int pointCount;
public int coordType;

/**
 * Bounds start at the extremes so attach's first vertex sets them; maxX and maxY start at 0, so
 * they never fall below 0.
 */
public int minX = Integer.MAX_VALUE;
public int maxX = 0;
public int minY = Integer.MAX_VALUE;
public int maxY = 0;

public int centerX;
public int centerY;

public int leftIndex;

public int rightIndex;

public int upIndex;

public int downIndex;

public String statusImage;

public String[] texts;
public int[] fontSizes;
public int[] fontTypes;
public int[] colors;

public Hotspot( String action, int coordType, int pointCount, int[] xPoints,
    int[] yPoints, int leftIndex, int rightIndex, int upIndex, int downIndex,
    int strokeColor, int highlightStrokeColor, int fillColor,
    int highlightFillColor, String imagePath, String highlightImagePath,
    String statusImage, String[] texts, int[] fontSizes,
    int[] fontTypes, int[] colors ) throws IllegalArgumentException
{
    this.action = action;
    this.pointCount = pointCount;
    this.coordType = coordType;

    this.strokeColor = strokeColor;
    this.highlightStrokeColor = highlightStrokeColor;
    this.fillColor = fillColor;
    this.highlightFillColor = highlightFillColor;
    this.imagePath = imagePath;
    this.highlightImagePath = highlightImagePath;

    this.xs = xPoints;
    this.ys = yPoints;

    // The arrays are kept as given, not copied, so attach later scales the caller's arrays in
    // place.
    if( pointCount != xPoints.length || pointCount != yPoints.length )
    {
        throw new IllegalArgumentException( "npoints invalid:" + pointCount +
            "/" + xPoints.length + "/" + yPoints.length );
    }

    this.leftIndex = leftIndex;
    this.rightIndex = rightIndex;
    this.upIndex = upIndex;
    this.downIndex = downIndex;
    this.statusImage = statusImage;
    this.texts = texts;
    this.colors = colors;
    this.fontSizes = fontSizes;
    this.fontTypes = fontTypes;
}

    // closes the loader and drops the image
public void release() 
{
    this.parent = null;

    if( loader != null )
    {
        try
        {
            loader.cancel();
        }
        catch( Exception ioe )
        {
        }

        loader = null;
    }

    image = null;
}

public void setActive( boolean enabled )
{
    this.enabled = enabled;

    if( enabled == false && loader != null )
    {
        try
        {
            loader.cancel();
        }
        catch( Exception e )
        {
        }

        loader = null;

        // an image still loading is requested again once enabled
        if( image == null )
        {
            // Clearing the path makes the next enabled paint request the image again; an image
            // already received is kept.
            loadedPath = "";
        }
    }
}

public void attach( MapCanvas canvas, int scaleX, int scaleY )
{
    int xSum = 0;
    int ySum = 0;

    this.parent = canvas;

    for( int i = 0; i < pointCount; i++ )
    {
        // points given in percent are scaled to the map size once
        if( coordType == 1 )
        {
            // Percent becomes pixels as x * 100 * scale / 10000, so 50 percent of a 240 pixel
            // width gives 50 * 24000 / 10000 = 120.
            xs[i] *= 100 * scaleX;
            xs[i] /= 10000;

            ys[i] *= 100 * scaleY;
            ys[i] /= 10000;
        }

        xSum += xs[i];
        ySum += ys[i];

        if( xs[i] < minX )
        {
            minX = xs[i];
        }

        if( xs[i] > maxX )
        {
            maxX = xs[i];
        }

        if( ys[i] < minY )
        {
            minY = ys[i];
        }

        if( ys[i] > maxY )
        {
            maxY = ys[i];
        }
    }

    // Marking the points as pixels keeps a later attach from scaling them a second time.
    coordType = 0;

    // Integer mean of the vertices, so the square (0,0),(10,0),(10,10),(0,10) gives (5,5).
    centerX = xSum / pointCount;
    centerY = ySum / pointCount;
}

public boolean intersects(int minX, int minY, int maxX, int maxY) 
{
    int leftX = Math.max(minX,this.minX);
    int rightX = Math.min(maxX,this.maxX);
    int topY = Math.max(minY,this.minY);
    int bottomY = Math.min(maxY,this.maxY);

    // Both boxes include their edges, so boxes that only touch still count as intersecting.
    return leftX <= rightX && topY <= bottomY;
}

public void paint(Graphics g) 
{
    if( pointCount < 3 )
        return;

    String path = null;
    int stroke;
    int fill;

    if( selected )
    {
        path = highlightImagePath;
        stroke = highlightStrokeColor;
        fill = highlightFillColor;
    }
    else
    {
        path = imagePath;
        stroke = strokeColor;
        fill = fillColor;
    }

    // A color of -1 turns the fill off, and likewise the outline below.
    if( fill != -1 )
    {
        g.setColor(fill);
        PolygonTriangulator.fillPolygon(g,xs,ys);
    }

    if( path != null )
    {
        // loadedPath is set right after the request, so later paints wait for the callback instead
        // of requesting the same path again.
        if( path.compareTo(loadedPath) != 0 && failed == false && enabled )
        {
            image = null;

            if( loader != null )
            {
                loader.cancel();
                loader = null;
            }

            try
            {
                loader = new UrlImageLoader();
                image = loader.loadImageWithPrefix("/poly/240x320/",path,this);
                loadedPath = path;
            }
            catch( IOException ioe )
            {
              failed = true;
            }
            catch( TransferException ioe )
            {
              failed = true;
            }
        }

        if( image != null )
        {
            g.drawImage(image,minX,minY,Graphics.TOP|Graphics.LEFT);
        }
        else if( failed )
        {
            g.setColor(0xff0000);
            g.drawLine(minX,minY,maxX,maxY);
            g.drawLine(maxX,minY,minX,maxY);
        }
    }

    if( stroke != -1 )
    {
        g.setColor(stroke);

        for( int i = 0; i < pointCount - 1; i++ )
        {
            g.drawLine(xs[i],ys[i],xs[i+1],ys[i+1]);
        }

        // Closes the outline from the last vertex back to the first.
        g.drawLine(xs[pointCount-1],ys[pointCount-1],xs[0],ys[0]);
    }
}

public boolean contains(int px, int py) 
{
    if( pointCount < 3 )
        return false;

    // Even-odd test: each edge spanning px whose y at px is greater than py toggles the result,
    // starting with the edge from the last vertex.
    int x0 = xs[pointCount-1];
    int y0 = ys[pointCount-1];

    boolean contains = false;

    for( int i = 0; i < pointCount; i++ ) 
    {
        int x1 = xs[i];
        int y1 = ys[i];

        int leftX, rightX;
        int leftY, rightY;

        if( x1 > x0 )
        {
            leftX = x0; rightX = x1; leftY = y0; rightY = y1;
        }
        else
        {
            leftX = x1; rightX = x0; leftY = y1; rightY = y0;
        }

        // The half-open span x0 < px <= x1 or x1 < px <= x0 skips vertical edges and counts a
        // shared vertex once. The products compare heights without division, in long. For the
        // square above and the point (5,5), only the edge from (10,10) to (0,10) toggles, since (5
        // - 10) * 10 = -50 < 0.
        if( (x1 < px) == (px <= x0) && ((long)py - leftY) * (rightX - leftX) <
            ((long)rightY - leftY) * (px - leftX) )
        {
            contains = !contains;
        }

        x0 = x1;
        y0 = y1;
    }

    return contains;
}

public void onImageLoaded(Image loadedImage, String url) 
{
    this.image = loadedImage;

    if( parent != null )
    {
        parent.repaint();
    }

    loader = null;
}

public void onError(int error, String url) 
{
    failed = true;
    loader = null;
}
}

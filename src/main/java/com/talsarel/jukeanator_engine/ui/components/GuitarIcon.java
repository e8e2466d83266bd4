/*
 * Builds a filled guitar silhouette once, at construction, and paints it as a square Swing icon.
 * The body, neck, head and pegs are combined as areas in a 100x100 design grid, then tilted and
 * scaled so the tilted outline fits the requested square and is centred in it. Painting only fills
 * that cached shape in the component's foreground color at the icon's offset.
 */
package com.talsarel.jukeanator_engine.ui.components;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

final class GuitarIcon implements Icon {

    private final int     size;
    private final Shape   guitar;

    GuitarIcon( final int size )
    {
        // Zero or negative sizes become 1, so the width and height are always positive and the
        // scale below is never zero.
        this.size = Math.max( 1, size );
        this.guitar = buildShape( this.size );
    }

    /* Build the guitar in 100x100 design units, rotate it by 40 degrees, then fit it into the
     * requested square. */
    private static Shape buildShape( final int size )
    {
        Area body = new Area( new Ellipse2D.Double(  27,  52, 46, 40) ); /* lower bout */
        body.add(      new Area( new Ellipse2D.Double(  33,  34, 34, 30) ) );  /* upper bout */
        // The hole and bridge are cut from the body alone, before the neck is added. The neck ends
        // at y 40, above the hole's top at 52, so nothing fills them in again.
        body.subtract( new Area( new Ellipse2D.Double(  44,  52, 12, 12) ) );  /* hole */
        body.subtract( new Area( new Rectangle2D.Double(40,  74, 20,  4) ) );  /* bridge */

        Area guitar = new Area( body );
        guitar.add( new Area( new Rectangle2D.Double(       46,  10,  8, 30) ) );  /* neck */
        guitar.add( new Area( new RoundRectangle2D.Double(  42,   0, 16, 14, 5, 5) ) );  /* head */

        for ( int i = 0; i < 3; i++ )
        {
            double y = 2 + i * 4;
            guitar.add( new Area( new Rectangle2D.Double( 38, y, 4, 2 ) ) );  /* tuning pegs */
            guitar.add( new Area( new Rectangle2D.Double( 58, y, 4, 2 ) ) );
        }

        // Turns the shape 40 degrees about the grid centre (50,50), which is clockwise on screen
        // because y points down.
        Shape tilted = AffineTransform.getRotateInstance( Math.toRadians( 40 ), 50, 50 )
                                      .createTransformedShape( guitar );

        Rectangle2D bounds = tilted.getBounds2D();
        // Dividing by the larger side keeps the aspect ratio and makes that side exactly fill the
        // square. For example, bounds of 80x100 with size 32 give scale 0.32 and width 25.6, so
        // the x offset is (32-25.6)/2 = 3.2.
        double scale = size / Math.max( bounds.getWidth(), bounds.getHeight() );
        AffineTransform fit = new AffineTransform();
        fit.translate( ( size - bounds.getWidth()  * scale ) / 2.0,
                       ( size - bounds.getHeight() * scale ) / 2.0 );
        fit.scale( scale, scale );
        // Transforms take effect in reverse order. This translate runs first and moves the bounds'
        // corner to the origin; then the shape is scaled, then centred.
        fit.translate( -bounds.getX(), -bounds.getY() );
        return fit.createTransformedShape( tilted );
    }

    @Override
    public void paintIcon( final Component c, final Graphics g, final int x, final int y )
    {
        // Works on a copy, so the hint, color and translate do not leak to the caller; the finally
        // block disposes it even if fill throws.
        Graphics2D g2 = (Graphics2D)g.create();

        try
        {
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setColor( c.getForeground() );
            g2.translate( x, y );
            g2.fill( this.guitar );
        }
        finally
        {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth()
    {
        return this.size;
    }

    @Override
    public int getIconHeight()
    {
        return this.size;
    }
}

package com.talsarel.jukeanator_engine.ui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves the global on-screen-cursor visibility setting and the pointing-hand/text cursor shapes.
 * When the cursor is hidden, a blank cursor is used in place of the predefined one.
 */
public final class KioskCursors
{
    /**
     * Volatile, so a change made on one thread is seen by readers on any other thread.
     */
    private static volatile boolean hidden = false;

    /* Hidden cursors keyed by the predefined type they replaced; CUSTOM_CURSOR maps to key 0. */
    private static final Map<Integer, Cursor> BLANKS = new ConcurrentHashMap<>();

    private KioskCursors()
    {
    }

    /**
     * Sets whether the on-screen cursor is hidden globally.
     *
     * @param hide <code>true</code> to hide the cursor.
     */
    public static void setHidden( final boolean hide )
    {
        hidden = hide;
    }

    /**
     * @return <code>true</code> if the on-screen cursor is hidden.
     */
    public static boolean isHidden()
    {
        return hidden;
    }

    /**
     * @return the pointing-hand cursor, or a blank cursor when hidden.
     */
    public static Cursor hand()
    {
        return cursor( Cursor.HAND_CURSOR );
    }

    /**
     * @return the text-edit (I-beam) cursor, or a blank cursor when hidden.
     */
    public static Cursor text()
    {
        return cursor( Cursor.TEXT_CURSOR );
    }

    /**
     * Applies the current visibility to a component: when hidden it swaps the component's cursor
     * for a blank one of the same type; when shown it restores the predefined cursor that a blank
     * one replaced, or clears the cursor for the default type.
     *
     * @param component The component.
     */
    public static void apply( final Component component )
    {
        if ( hidden )
        {
            final Cursor current = component.getCursor();
            // A cursor that is already a cached blank is left alone, so repeated applyTree calls
            // do not replace it.
            if ( blankedType( current ) < 0 )
            {
                component.setCursor( blank( current.getType() ) );
            }
        }
        else if ( component.isCursorSet() )
        {
            final int type = blankedType( component.getCursor() );
            if ( type >= 0 )
            {
                // A blank for DEFAULT_CURSOR is cleared to null, so the component inherits again.
                // Any other type, such as the hand blank under key HAND_CURSOR, gets its
                // predefined cursor back.
                component.setCursor( type == Cursor.DEFAULT_CURSOR
                        ? null
                        : Cursor.getPredefinedCursor( type ) );
            }
        }
    }

    /**
     * Applies visibility to a component and all of its descendants.
     *
     * @param component The component tree root.
     */
    public static void applyTree( final Component component )
    {
        apply( component );
        // Recursion depth equals the depth of the component tree.
        if ( component instanceof Container container )
        {
            for ( final Component child : container.getComponents() )
            {
                applyTree( child );
            }
        }
    }

    private static Cursor cursor( final int type )
    {
        return hidden ? blank( type ) : Cursor.getPredefinedCursor( type );
    }

    private static Cursor blank( final int type )
    {
        // Keys stay non-negative because blankedType uses -1 to mean "not a blank". A custom
        // cursor shares key 0 with DEFAULT_CURSOR, so on restore it is cleared rather than brought
        // back.
        final int key = type == Cursor.CUSTOM_CURSOR ? 0 : type;
        // A new ARGB image starts fully transparent, so the cursor draws nothing. computeIfAbsent
        // builds at most one per key, even under concurrent calls.
        return BLANKS.computeIfAbsent( key,
                k -> Toolkit.getDefaultToolkit()
                        .createCustomCursor( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ),
                                new Point( 0, 0 ), "blank" + k ) );
    }

    private static int blankedType( final Cursor cursor )
    {
        // Matching is by reference, so only the exact cached instances count as blanks.
        for ( final Map.Entry<Integer, Cursor> entry : BLANKS.entrySet() )
        {
            if ( entry.getValue() == cursor )
            {
                return entry.getKey();
            }
        }
        return -1;
    }
}

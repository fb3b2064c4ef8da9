import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Card deck management system
 * Handles card collection, hand management, and draw/discard piles
 */
public class Deck
{
    private Vector drawPile;      // All cards in deck (available to draw)
    private Vector discardPile;   // Cards discarded/will be reshuffled
    private Vector hand;          // Cards currently in hand (max 6)

    private int lastDrawn;
    private int capacity;         // Maximum cards in deck
    private int cursor;           // Current selected card index in hand
    private boolean unlimited;    // If true, per-card deck counts are not tracked

    /**
     * capacity is assigned inside the Vector constructor call, so it and the draw pile's initial
     * size both come from maxSize.
     */
    public Deck( int maxSize, boolean unlimited )
    {
        cursor = -1;
        this.unlimited = false;
        drawPile = new Vector( capacity = maxSize );
        discardPile = new Vector();
        hand = new Vector();

        this.unlimited = unlimited;
    }

    /**
     * Add a card to the deck from the set collection
     * Increases the card's deck count (unless unlimited)
     */
    public final void addCard( int type )
    {
        // Once the pile holds capacity cards, further additions are silently dropped.
        if( drawPile.size() < capacity )
        {
            if( !unlimited )
            {
                // Each copy added raises the card type's shared deck count held in
                // DefinitionTable, so that table tracks how many copies are in the deck.
                DefinitionTable.definitions[type].setCount( DefinitionTable.definitions[type].getCount() + 1 );
            }

            drawPile.addElement( new Integer( type ) );
        }
    }

    public final void returnCard( int type )
    {
        //this card IS already counted, just put it back in the deck
        if( drawPile.size() < capacity )
        {
            // Unlike addCard, the card's deck count is left untouched, because it was already
            // counted when first added.
            drawPile.addElement( new Integer( type ) );
        }
    }

    /**
     * Remove a specific card from the deck
     * Decreases the card's deck count (unless unlimited)
     */
    public final void removeCard( int type )
    {
        // The count is lowered even when no matching card is found in the draw pile, and is never
        // taken below zero.
        if( !unlimited && DefinitionTable.definitions[type].getCount() > 0 )
        {
            DefinitionTable.definitions[type].setCount( DefinitionTable.definitions[type].getCount() - 1 );
        }

        // Remove the card from the deck
        drawPile.removeElement( new Integer( type ) );
        drawPile.trimToSize();
    }

    /**
     * Clear all cards from the deck
     * Resets the deck count of every card in it (unless unlimited)
     */
    public final void clear()
    {
        if( !unlimited )
        {
            int i, type;
            for( i = 0; i < drawPile.size(); i++ )
            {
                type = ( (Integer) drawPile.elementAt( i ) ).intValue();
                if( DefinitionTable.definitions[type].getCount() > 0 )
                {
                    // Each type's count is reset to 0 rather than lowered per copy, so duplicates
                    // in the pile do not matter.
                    DefinitionTable.definitions[type].setCount( 0 );
                }
            }
        }
        drawPile.removeAllElements();
        drawPile.trimToSize();
    }

    /**
     * Refill hand from draw pile
     * Moves up to the given number of hand cards to the discard pile,
     * drops the rest of the hand, then draws new cards
     */
    public final void refill( int number_of_cards_to_discard_when_shuffling_shake,
            int number_of_cards_to_draw_when_shuffling )
    {
        int i;

        // Discard current hand
        hand.trimToSize();
        if( hand.size() != 0 )
        {
            // Only the first cards of the hand, up to the discard limit, go to the discard pile;
            // the rest of the hand is dropped from play entirely.
            for( i = 0; i < ( hand.size() <= number_of_cards_to_discard_when_shuffling_shake ? hand.size() :
                    number_of_cards_to_discard_when_shuffling_shake ); i++ )
            {
                discardPile.addElement( hand.elementAt( i ) );
            }
            hand.removeAllElements();
            hand.trimToSize();
        }
        // Draw new hand
        drawCards( number_of_cards_to_draw_when_shuffling );

        if( hand.size() == 0 )
        {
            cursor = -1;
        }
        else
        {
            if( cursor >= hand.size() )
            {
                // Reset cursor to last card
                cursor = hand.lastIndexOf( hand.lastElement() );
            }
        }
    }

    /**
     * Draw cards from the deck to hand
     * Max hand size is 6 cards
     * @param iDraw number of cards to draw
     */
    public final void drawCards( int iDraw )
    {
        int i;
        for( i = 0; i < iDraw; i++ )
        {
            // Draws stop adding once the hand holds 6 cards, but the loop still runs all iDraw
            // times.
            if( hand.size() < 6 )
            {
                if( drawPile.size() == 0 )
                {
                    // Draw pile is empty, reshuffle discard pile into draw pile
                    drawPile.trimToSize();
                    while( discardPile.size() > 0 )
                    {
                        int n = GameCanvas.randomInt( 0, discardPile.size() - 1 );
                        drawPile.addElement( discardPile.elementAt( n ) );
                        discardPile.removeElementAt( n );
                        discardPile.trimToSize();
                    }
                }
                // The top of the draw pile is its first element; the draw pile and the discard
                // pile must not both be empty here, or firstElement throws.
                lastDrawn = ( (Integer) drawPile.firstElement() ).intValue();
                // Removing by value drops the first equal Integer, which is this same first
                // element.
                drawPile.removeElement( new Integer( lastDrawn ) );
                hand.addElement( new Integer( lastDrawn ) );
            }
        }
        drawPile.trimToSize();
    }

    /**
     * Gather hand, draw pile and discard pile and shuffle them into the draw pile
     */
    public final void shuffle()
    {
        drawPile.trimToSize();
        // Hand, then draw pile, are gathered into the discard pile so every card is reshuffled
        // together.
        for( int i = 0; i < hand.size(); i++ )
        {
            discardPile.addElement( hand.elementAt( i ) );
        }
        hand.removeAllElements();
        hand.trimToSize();

        if( drawPile.size() > 0 )
        {
            for( int i = 0; i < drawPile.size(); i++ )
            {
                discardPile.addElement( drawPile.elementAt( i ) );
            }
        }

        drawPile.removeAllElements();
        drawPile.trimToSize();

        int n;
        // Cards are taken from the discard pile in random order, each pick in 0..size-1, leaving
        // the discard pile empty.
        while( discardPile.size() > 0 )
        {
            n = GameCanvas.randomInt( 0, discardPile.size() - 1 );
            drawPile.addElement( discardPile.elementAt( n ) );
            discardPile.removeElementAt( n );
            discardPile.trimToSize();
        }
    }

    /**
     * Copies the current hand into the given array
     */
    public final void copyHand( Integer[] copyHandInto )
    {
        // Copy the current hand
        if( hand.size() > 0 )
        {
            // The target array must hold at least the hand's size; an empty hand leaves the array
            // untouched.
            hand.copyInto( copyHandInto );
        }
    }

    /**
     * @return the cursor position
     */
    public final int getCursor()
    {
        return cursor;
    }

    /**
     * Move to the next card in hand
     */
    public final void nextCursor()
    {
        if( cursor == -1 )
        {
            cursor = 0;
        }
        else
        {
            cursor++;
            if( cursor >= hand.size() )
            {
                cursor = 0;
            }
        }
    }

    /**
     * Move to the previous card in hand
     */
    public final void previousCursor()
    {
        // From no selection or the first card, the cursor wraps to the last card; on an empty hand
        // that gives -1.
        if( cursor == -1 || cursor == 0 )
        {
            cursor = hand.size() - 1;
        }
        else
        {
            cursor--;
            if( cursor < 0 )
            {
                cursor = hand.size() - 1;
            }
        }
    }

    /**
     * @return the currently selected card in hand
     */
    public final int getSelected()
    {
        // -1 means no card is selected, whether the hand is empty or the cursor was reset.
        if( hand == null || hand.isEmpty() || cursor == -1 )
        {
            return -1;
        }

        return ( (Integer) hand.elementAt( cursor ) ).intValue();
    }

    /**
     * Reset the cursor to its initial position
     */
    public final void resetCursor()
    {
        cursor = -1;
    }

    /**
     * Remove the currently selected card from hand
     */
    public final void removeSelected()
    {
        //discard selection if the hand is not empty and a card is selected
        if( hand.size() != 0 && cursor != -1 )
        {
            // The card under the cursor goes to the discard pile.
            discardPile.addElement( new Integer( getSelected() ) );
            hand.removeElementAt( cursor );
            hand.trimToSize();
        }

        if( hand.size() == 0 )
        {
            cursor = -1;
        }
        else
        {
            if( cursor >= hand.size() )
            {
                // Reset cursor to last card
                cursor = hand.lastIndexOf( hand.lastElement() );
            }
        }
    }

    /**
     * @return number of cards in current hand
     */
    public final int getHandSize()
    {
        return hand.size();
    }

    /**
     * @return number of cards in draw pile
     */
    public final int getDrawPileSize()
    {
        return drawPile.size();
    }

    /**
     * @return total capacity of deck
     */
    public final int getCapacity()
    {
        return capacity;
    }

    public Deck()
    {
    }

    public static byte[] readBytes( String fileName )
    {
        // The resource is read twice, once to count its bytes and again to fill an array of
        // exactly that size.
        int numBytes = resourceLength( fileName );
        byte[] data = new byte[numBytes];
        try
        {
            DataInputStream dis = new DataInputStream( fileName.getClass().getResourceAsStream( fileName ) );
            for( int i = 0; i < numBytes; i++ )
            {
                data[i] = dis.readByte();
            }
            dis.close();
        }
        catch( IOException e )
        {
        }
        return data;
    }

    private static int resourceLength( String fileName )
    {
        int numBytes = 0;
        try
        {
            InputStream iStream = fileName.getClass().getResourceAsStream( fileName );
            // read returns -1 at end of stream, so each byte read before that adds one to the
            // length.
            while( iStream.read() >= 0 )
            {
                numBytes++;
            }
            iStream.close();
            return numBytes;
        }
        catch( IOException e )
        {
            return numBytes;
        }
    }

    public static String[] readStrings( String fileName, int totalNumStrings, int prevUsedStrings )
    {
        byte[] data = Deck.readBytes( fileName );

        // The string count is fixed at 569; the two count parameters are not used.
        String[] strings = new String[569];
        try
        {
            int offset = 0;
            short strLen;
            for( int stringIndex = 0; stringIndex < 569; stringIndex++ )
            {
                // Each string is stored as a big-endian 16-bit length followed by its bytes
                strLen = (short) ( ( ( data[offset] & 0xFF ) << 8 ) | ( ( data[offset + 1] & 0xFF ) ) );
                offset += 2;
                // Each string is decoded as one byte per character, so its character count equals
                // strLen.
                strings[stringIndex] = new String( data, offset, strLen, "ISO-8859-1" );
                offset += strLen;
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        // The byte buffer is no longer referenced, so a collection followed by a short pause gives
        // memory back before the caller continues.
        System.gc();
        try
        {
            Thread.sleep( 100 );
        }
        catch( InterruptedException ex )
        {
            ex.printStackTrace();
        }

        return strings;
    }
}

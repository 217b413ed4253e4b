/*
 * Holds shared static game state and three groups of logic that all read it: a numbered condition
 * test for the actor at currentSprite, a nine-entry label list kept in the record named "str", and
 * a fixed ring of 40 timed effects. checkCondition reads actors, actorParts, collisionMask and
 * tile queries, so currentSprite must be set before each call. loadLabels must run before
 * getString or setString, because both index labels directly. initEffects must run before
 * addEffect or updateEffects, and options and configValues must already be allocated when
 * resetGame runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    
    public static int[] pixels;
    public static int gameState = 0;
    public static final byte[] endChunkType = "IEND".getBytes();
    public static boolean isRunning = false;
    public static int elapsedMillis;
    public static int frameCount3 = 0;
    /**
     * Face, style and size 0, 0 and 8 are the MIDP constants for the system face, plain style and
     * small size.
     */
    public static Font font = Font.getFont( 0, 0, 8 );
    public static Graphics screenGraphics = null;
    public static int tick = 0;
    public static int[] flagMasks = new int[ 4 ];
    public static byte[] options;
    public static short[] configValues = null;
    /**
     * Fixed table of 204 entries; loadLabels reads entries 33 and 34 from it for its defaults.
     */
    public static String[] strings = new String[204];
    /**
     * These four stream fields are shared scratch objects; loadLabels and setString create them
     * for one pass and then set them back to null.
     */
    public static ByteArrayOutputStream byteBufferOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteBufferIn;
    public static DataInputStream dataIn;
    public static boolean dirty2 = false;
    public static MainMidlet currentLevel = null;
    public static int fadeLevel = 0;
    public static int dialogIndex = 0;
    public static int[] cooldowns = new int[5];
    public static int cursorX = 0;
    public static int selectedItem;
    public static int itemCount;
    public static int scrollOffset;
    public static short[] shortParams = new short[80];
    public static short[] shortData;
    /**
     * Index of the actor that checkCondition tests; it also selects that actor's slots in
     * actorParts, levelEnemyY and animIndices.
     */
    public static int currentSprite;
    public static int playerIndex;
    
    /**
     * Returns the truth of numbered condition aType for actors[currentSprite]; unknown numbers
     * fall to default and yield false, as does case 78. Each actor owns three consecutive
     * actorParts entries at 3*currentSprite, 3*currentSprite+1 and 3*currentSprite+2; cases read
     * slot 0, slot 2, or the slot chosen by the actor's partIndex. Coordinates are fixed point
     * with 1024 units per tile, so >> 10 gives a tile column and & 1023 gives the offset inside
     * it.
     */
    private static boolean checkCondition( int aType ) {
        switch ( aType ) {
            case 1:
                return isGrounded( actors[currentSprite] );
                
            // True only when slot 0 is active and its flags value lies in 1 through 7.
            case 37:
                return actorParts[ 3 * currentSprite ].active && ( actorParts[ 3 * currentSprite ].flags == 1 || actorParts[ 3 * currentSprite ].flags == 2 || actorParts[ 3 * currentSprite ].flags == 3 || actorParts[ 3 * currentSprite ].flags == 4 || actorParts[ 3 * currentSprite ].flags == 5 || actorParts[ 3 * currentSprite ].flags == 6 || actorParts[ 3 * currentSprite ].flags == 7 );
                
            // True when this frame's horizontal step crosses a tile boundary: with x+offsetX =
            // 2040 and velocityX = 10, 2050 >> 10 is 2 while 2040 >> 10 is 1, so the result is
            // true.
            case 77:
                return ( ( actors[ currentSprite ].x + actors[ currentSprite ].offsetX + actors[ currentSprite ].velocityX ) >> 10 ) != ( ( actors[ currentSprite ].x + actors[ currentSprite ].offsetX ) >> 10 );
                
            // The low ten bits give the position inside the tile; a flipped actor needs 512 or
            // less and an unflipped one more than 512, unless tileIndexForFlags(1) alone already
            // gives 22.
            case 62:
                return ( tileIndexForFlags( 1 ) == 22 ) || ( tileIndexForFlags( 0 ) == 22 && ( actors[ currentSprite ].flipped ? ( (actors[ currentSprite ].x & 0x3ff) <= 512 ) : ( (actors[ currentSprite ].x & 0x3ff) > 512 ) ) );
                
            case 20:
                return ( actorParts[ 3 * currentSprite + 2 ].active && !hasBit( actorParts[ 3 * currentSprite + 2 ].flags, 1 ) ) || ( actorParts[ 3 * currentSprite ].active && !hasBit( actorParts[ 3 * currentSprite ].flags, 1 ) );
                
            // 98305 is bits 0, 15 and 16 together; the test passes when either slot 2 or slot 0 is
            // active with none of them set.
            case 21:
                return ( actorParts[ 3 * currentSprite + 2 ].active && !hasBit( actorParts[ 3 * currentSprite + 2 ].flags, 98305 ) ) || ( actorParts[ 3 * currentSprite ].active && !hasBit( actorParts[ 3 * currentSprite ].flags, 98305 ) );
                
            case 34:
                return ( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].flags == 1 ) && ( tileIndexForFlags( 0 ) == 15 || tileIndexForFlags( 0 ) == 16 );
                
            case 35:
                return ( !actors[ currentSprite ].flipped && tileIndexForFlags( 0 ) == 5 ) || ( actors[ currentSprite ].flipped && tileIndexForFlags( 0 ) == 6 );
                
            case 67:
                return ( tileIndexForFlags( 0 ) == 13 || tileIndexForFlags( 0 ) == 14 || tileIndexForFlags( 0 ) == 25 || tileIndexForFlags( 0 ) == 26 );
                
            // The required flags value and part types depend on facing: unflipped needs flags 12
            // with type 6 or 23, and flipped needs flags 11 with type 5 or 23.
            case 25:
                return actorParts[ 3 * currentSprite ].active && ( ( ( !actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].flags == 12 && ( actorParts[ 3 * currentSprite ].type == 6 || actorParts[ 3 * currentSprite ].type == 23 ) ) || ( actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].flags == 11 && ( actorParts[ 3 * currentSprite ].type == 5 || actorParts[ 3 * currentSprite ].type == 23 ) ) ) );
                
            case 2:
                return actorParts[ 3 * currentSprite + 2 ].active && isGrounded( actors[ currentSprite ] );
                
            case 0:
                return true;
                
            case 64:
                return ( ( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].type == 13 ) || ( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].type == 14 ) );
                
            case 53:
                return levelEnemyY[ currentSprite ] < 300;
                
            case 54:
                return levelEnemyY[ currentSprite ] > 325 && animIndices[ currentSprite ] == 56;
                
            // Cases 26 and 27 mirror each other: each pairs flags 12 or 11 with type 13 or 14 the
            // opposite way round.
            case 26:
                return actorParts[ 3 * currentSprite ].active && ( ( ( !actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].flags == 12 && ( actorParts[ 3 * currentSprite ].type == 14 ) ) || ( actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].flags == 11 && ( actorParts[ 3 * currentSprite ].type == 13 ) ) ) );
                
            case 27:
                return actorParts[ 3 * currentSprite ].active && ( ( ( !actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].flags == 12 && ( actorParts[ 3 * currentSprite ].type == 13 ) ) || ( actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].flags == 11 && ( actorParts[ 3 * currentSprite ].type == 14 ) ) ) );
                
            // Exact negation of case 25.
            case 28:
                return !( actorParts[ 3 * currentSprite ].active && ( ( ( !actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].flags == 12 && ( actorParts[ 3 * currentSprite ].type == 6 || actorParts[ 3 * currentSprite ].type == 23 ) ) || ( actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].flags == 11 && ( actorParts[ 3 * currentSprite ].type == 5 || actorParts[ 3 * currentSprite ].type == 23 ) ) ) ) );
                
            case 76:
                return hasTileFlag( tileIndexForFlags( 288 ), 1 );
                
            // The required slot-2 flags value is 9 - 1 = 8 when flipped and 9 otherwise; 21 is
            // accepted in either direction.
            case 66:
                return (actorParts[ 3 * currentSprite + 2 ].active
                        && ( ( actorParts[ 3 * currentSprite + 2 ].flags == 9 - ( actors[ currentSprite ].flipped ? 1 : 0 ) ) || ( actorParts[ 3 * currentSprite + 2 ].flags == 21 ) )
                        && hasTileFlag( tileIndexForFlags( 128 ), 98305 )
                        && hasTileFlag( tileIndexForFlags( 128 + 1 ), 98305 ) );
                
            case 48:
                return tileIndexForFlags( 0 ) == 20;
                
            case 50:
                return actorParts[ 3 * currentSprite ].active && actorParts[ 3 * currentSprite ].type == 19;
                
            case 3:
                return actorParts[ 3 * currentSprite ].active && ( actorParts[ 3 * currentSprite ].type == 1 || actorParts[ 3 * currentSprite ].type == 21 );
                
            case 29:
                return actorParts[ 3 * currentSprite + 2 ].active && ( actors[ currentSprite ].flipped ? ( actorParts[ 3 * currentSprite + 2 ].type == 17 ) && ( tileIndexForFlags( 32 ) == 17 || tileIndexForFlags( 32 ) == 5  ) : ( actorParts[ 3 * currentSprite + 2 ].type == 18 ) && ( tileIndexForFlags( 32 ) == 18 || tileIndexForFlags( 32 ) == 6  ) );
                
            case 38:
                return ( !( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].solid ) && isGrounded( actors[ currentSprite ] ) );
                
            case 46:
                return ( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].active );
                
            case 4:
                return actorParts[ 3 * currentSprite ].active;
                
            case 5:
                return !actorParts[ 3 * currentSprite + 2 ].active;
                
            case 70:
                return actors[ currentSprite ].speed > 1250;
                
            // Threshold is 2200 + 360 = 2560 on the magnitude of vertical velocity in either
            // direction.
            case 52:
                return abs( actors[ currentSprite ].velocityY ) > 2200 + 360;
                
            case 79:
                return actors[ currentSprite ].speed > 0;
                
            case 51:
                return tileIndexForFlags( 32 ) != 19;
                
            case 36:
                return actorParts[ 3 * currentSprite + 2 ].active;
                
            case 71:
                return ( abs( actors[ currentSprite ].velocityX ) > 1750 );
                
            // Cases 6 through 9 each test one bit of collisionMask: 32, 16, 1 and 2 in that order.
            case 6:
                return ( ( ( collisionMask & 32 ) != 0 ) );
                
            case 7:
                return ( ( ( collisionMask & 16 ) != 0 ) );
                
            case 8:
                return ( ( ( collisionMask & 1 ) != 0 ) );
                
            case 9:
                return ( ( ( collisionMask & 2 ) != 0 ) );
                
            case 80:
                return actors[ currentSprite ].velocityX != 0;
                
            // The mask 4|8|16|32|64|128 is 252, so any of bits 2 through 7 on the tile is enough.
            case 19:
                return hasTileFlag( tileIndexForFlags( 0 ), 4 | 8 | 16 | 32 | 64 | 128 );
                
            case 75:
                return hasTileFlag( tileIndexForFlags( 1 ), 1 ) && hasTileFlag( tileIndexForFlags( 128 + 1 ), 1 );
                
            // 2304 is used when flipped and 4608 otherwise; they share no bits, and the 6912 used
            // in cases 33 and 68 is their union.
            case 74:
                return hasTileFlag( tileIndexForFlags( 128 + 1 ), actors[ currentSprite ].flipped ? 2304 : 4608 ) || hasTileFlag( tileIndexForFlags( 2048 + 1 ), actors[ currentSprite ].flipped ? 2304 : 4608 );
                
            // The query argument 256+256+32 evaluates to 544; case 72 uses 528 in the same way.
            case 73:
                return hasTileFlag( tileIndexForFlags( 256 + 256 + 32 ), actors[ currentSprite ].flipped ? 2304 : 4608 );
                
            case 65:
                return !( hasTileFlag( tileIndexForFlags( 1 ), 1 << 1 ) || hasTileFlag( tileIndexForFlags( 5 ), 2 ) );
                
            case 72:
                return hasTileFlag( tileIndexForFlags( 256 + 256 + 16 ), actors[ currentSprite ].flipped ? 2304 : 4608 ) && !hasTileFlag( tileIndexForFlags( 256 + 256 + 16 ), 6144 );
                
            case 33:
                return ( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].active && hasBit( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].flags, 6912  ) );
                
            case 32:
                return ( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].active && hasBit( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].flags, actors[ currentSprite ].flipped ? 2304 : 4608 ) );
                
            case 10:
                return isActionReady( 32 );
                
            case 55:
                return ( tileIndexForFlags( 256 + 32 + 2 ) == 1 );
                
            // Cases 15 to 18 swap masks 64 and 128 with facing; 16 and 18 are the negations of 15
            // and 17.
            case 18:
                return !hasTileFlag( tileIndexForFlags( 0 ), actors[ currentSprite ].flipped ? 64 : 128 );
                
            case 15:
                return hasTileFlag( tileIndexForFlags( 0 ), actors[ currentSprite ].flipped ? 128 : 64 );
                
            case 17:
                return hasTileFlag( tileIndexForFlags( 0 ), actors[ currentSprite ].flipped ? 64 : 128 );
                
            case 16:
                return !hasTileFlag( tileIndexForFlags( 0 ), actors[ currentSprite ].flipped ? 128 : 64 );
                
            case 12:
                return isActionReady( 1 );
                
            case 13:
                return isActionReady( 2 );
                
            case 40:
                return tileIndexForFlags( 16 ) != 17 && tileIndexForFlags( 16 ) != 18;
                
            case 61:
                return tileIndexForFlags( 0 ) != 22 && tileIndexForFlags( 1 ) != 22;
                
            case 41:
                return tileIndexForFlags( 16 ) == 17 || tileIndexForFlags( 16 ) == 18;
                
            case 11:
                return isActionReady( 16 );
                
            case 42:
                return tileIndexForFlags( 32 ) == 17 || tileIndexForFlags( 32 ) == 18;
                
            case 14:
                return hasTileFlag( tileIndexForFlags( 0 ), 1 ) && hasTileFlag( tileIndexForFlags( 32 ), 1 | 2 );
                
            case 31:
                return actorParts[ 3 * currentSprite ].active && ( ( actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].type == 17 ) || ( !actors[ currentSprite ].flipped && actorParts[ 3 * currentSprite ].type == 18 ) );
                
            case 58:
                return abs( actors[ currentSprite ].fallSpeed ) > 9500;
                
            case 56:
                return abs( actors[ currentSprite ].fallSpeed ) > 6750;
                
            // The two ranges differ by facing: flipped needs an in-tile offset of 175 to 1022,
            // unflipped 1 to 849, and an offset of exactly 0 fails both.
            case 39:
                if ( actors[ currentSprite ].flipped ) {
                    return ( ( actors[ currentSprite ].x & 1023 ) > 174 && ( actors[ currentSprite ].x & 1023 ) < 1023 );
                }
                return ( ( actors[ currentSprite ].x & 1023 ) < 850 && ( actors[ currentSprite ].x & 1023 ) > 0 );
                
            // Java's % keeps the dividend's sign, so a negative offsetY+y gives a negative
            // remainder that also counts as below 2; for a sum of 2049 the remainder is 1 and the
            // test passes when the tile matches.
            case 22:
                return ( ( tileIndexForFlags( 32 ) == 5 || tileIndexForFlags( 32 ) == 6 || tileIndexForFlags( 32 ) == 23 || tileIndexForFlags( 32 ) == 13 || tileIndexForFlags( 32 ) == 14 ) && ( ( ( actors[ currentSprite ].offsetY + actors[ currentSprite ].y ) % 1024 ) < 2 || ( ( actors[ currentSprite ].offsetY + actors[ currentSprite ].y ) % 1024 ) > 1022 ) );
                
            // 256*8+256 is 2304 and 256*17+256 is 4608, the same facing masks as in case 74; the
            // tile argument 128+32 is 160.
            case 23:
                return ( !hasTileFlag( tileIndexForFlags( 128 + 32 ), ( actors[ currentSprite ].flipped ? 256 * 8 + 256 : 256 * 17 + 256 ) ) );
                
            case 24:
                return ( tileIndexForFlags( 128 + 32 ) == 17 || tileIndexForFlags( 128 + 32 ) == 18 || !hasTileFlag( tileIndexForFlags( 128 + 32 ), ( actors[ currentSprite ].flipped ? 256 * 8 + 256 : 256 * 17 + 256 ) ) );
                
            // Compares tile 33 with 17 when flipped and with 18 otherwise.
            case 30:
                return ( tileIndexForFlags( 32 + 1 ) == ( 18 - ( actors[ currentSprite ].flipped ? 1 : 0 ) ) );
                
            case 69:
                return actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].active && ( ( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].flags == 8 ) || ( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].flags == 9 ) ) && !hasTileFlag( tileIndexForFlags( 129 ), ( actors[ currentSprite ].flipped ? 256 * 8 + 256 : 256 * 17 + 256 ) ) && !hasTileFlag( tileIndexForFlags( 128 ), ( actors[ currentSprite ].flipped ? 256 * 8 + 256 : 256 * 17 + 256 ) );
                
            // The probe distance scales speed by 400/1024, so a speed of 2048 tests a move of 800
            // against a height of 400; the second alternative needs the active part to carry the
            // facing mask and either tile 128 or 129 to have it.
            case 68:
                return ( canMoveActor( actors[ currentSprite ], actors[ currentSprite ].speed * 400 / 1024, 400 ) && ( hasBit( currentLevel2.flags, 6912 ) ) && hasTileFlag( tileIndexForFlags( 192 ), ( actors[ currentSprite ].flipped ? 256 * 8 + 256 : 256 * 17 + 256 ) ) ) ||
                ( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].active && hasBit( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].flags, ( actors[ currentSprite ].flipped ? 256 * 8 + 256 : 256 * 17 + 256) ) && ( hasTileFlag( tileIndexForFlags( 128 ), ( actors[ currentSprite ].flipped ? 256 * 8 + 256 : 256 * 17 + 256 ) ) || hasTileFlag( tileIndexForFlags( 128 + 1 ), ( actors[ currentSprite ].flipped ? 256 * 8 + 256 : 256 * 17 + 256 ) ) ) );
                
            case 43:
                return tileIndexForFlags( 0 ) != 17 && tileIndexForFlags( 0 ) != 5 && tileIndexForFlags( 0 ) != 18 && tileIndexForFlags( 0 ) != 6;
                
            case 44:
                return tileIndexForFlags( 0 ) != 5 && tileIndexForFlags( 0 ) != 6 && tileIndexForFlags( 0 ) != 17 && tileIndexForFlags( 0 ) != 18 && ( tileIndexForFlags( 9 ) == 5 || tileIndexForFlags( 9 ) == 6 );
                
            case 45:
                return canMoveActor( actors[ currentSprite ], 2000, 400 );
                
            case 47:
                return actorParts[ 3 * currentSprite + 2 ].active && actorParts[ 3 * currentSprite + 2 ].type == 20;
                
            case 49:
                return !( actorParts[ 3 * currentSprite + actors[ currentSprite ].partIndex ].solid ) && isGrounded( actors[ currentSprite ] ) && tileIndexForFlags( 0 ) != 20;
                
            case 57:
                return abs( actors[ currentSprite ].fallSpeed ) > 10200;
                
            case 59:
                return abs( actors[ currentSprite ].fallSpeed ) > 15000;
                
            case 60:
                return abs( actors[ currentSprite ].fallSpeed ) > 6400;
                
            case 63:
                return actorParts[ 3 * currentSprite ].active && ( actorParts[ 3 * currentSprite ].flags == 15 || actorParts[ 3 * currentSprite ].flags == 16 );
                
            case 78:
                return false;
                
            default:
                return false;
        }
    }
    
    public static String[] labels;
    
    /**
     * clearLabels and releaseLabels both only drop the list, so the next loadLabels rebuilds it.
     */
    private static void clearLabels() {
        labels = null;
    }
    
    /**
     * Does nothing if labels are already present. If readRecord returns null, entry 0 is
     * strings[33] and entries 1 to 8 are strings[34] with the numbers 1 to 8 passed to
     * replacePlaceholder. Otherwise all nine are read back as UTF strings in stored order.
     */
    private static void loadLabels() {
        if ( labels != null ) {
            return;
        }
        
        labels = new String[9];
        
        byte[] bytes;
        if ( ( bytes = readRecord( "str" ) ) == null ) {
            labels[ 0 ] = strings[33];
            for ( int i = 0; i < 8; ++i ) {
                labels[ 1 + i ] = replacePlaceholder( strings[34], String.valueOf( i + 1), 1 );
            }
            return;
        }
        
        try {
            byteBufferIn = new ByteArrayInputStream( bytes );
            dataIn = new DataInputStream( byteBufferIn );
            // If reading throws partway, the remaining entries stay null and the stream fields
            // keep their values, since the exception skips the two null assignments.
            for ( int i = 0; i < 9; ++i ) {
                labels[ i ] = dataIn.readUTF();
            }
            byteBufferIn = null;
            dataIn = null;
        }
        catch ( Exception e ) {
        }
    }
    
    private static void releaseLabels() {
        labels = null;
    }
    
    /**
     * Valid only after loadLabels, for indices 0 to 8.
     */
    private static String getString( int aIndex ) {
        return labels[aIndex];
    }
    
    /**
     * Changes one entry, then writes all nine entries again in order with writeUTF as a single
     * record, the format loadLabels expects. If any entry is null, writeUTF throws, the catch
     * swallows it and writeRecord is not reached.
     */
    private static void setString( int aIndex, String aString ) {
        labels[aIndex] = aString;
        
        try {
            byteBufferOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream( byteBufferOut );
            for ( int i = 0; i < 9; ++i ) {
                dataOut.writeUTF( labels[i] );
            }
            byte[] writeData = byteBufferOut.toByteArray();
            byteBufferOut = null;
            dataOut = null;
            
            writeRecord( "str", writeData );
        }
        catch ( Exception e ) {
        }
    }
    
    /**
     * Drops the label list and deletes the "str" record before loadLabels, so the labels come from
     * the default strings whenever readRecord then finds nothing. It then zeroes options 9 through
     * 20 and applies configValues 573 and 577 after initDefaultRecords, so those are the values in
     * place when saveOptions runs.
     */
    private static void resetGame() {
        releaseLabels();
        clearLabels();
        deleteRecord( "str" );
        loadLabels();
        
        for ( int i = 0; i < 12; ++i ) {
            options[ 9 + i ] = 0;
        }
        
        initDefaultRecords();
        configValues[ 573 ] = 2;
        configValues[ 577 ] = 0;
        saveOptions();
    }
    
    /**
     * Capacity of the effect ring; all five effect arrays have this length.
     */
    private static final int NUM_EFFECTS = 40;
    
    /**
     * Value 0 marks a free slot; value 2 selects the drifting behaviour in updateEffects, and any
     * other nonzero value counts down.
     */
    public static int[] effectType;
    
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectAge;
    public static int[] effectFrame;
    
    /**
     * Next slot addEffect will fill, always in 0 to 39.
     */
    public static int effectHead;
    
    private static void initEffects() {
        effectHead = 0;
        
        effectType = new int[ NUM_EFFECTS ];
        effectX = new int[ NUM_EFFECTS ];
        effectY = new int[ NUM_EFFECTS ];
        effectAge = new int[ NUM_EFFECTS ];
        effectFrame = new int[ NUM_EFFECTS ];
        
        clearEffects();
    }
    
    private static void clearEffects() {
        for ( int i = 0; i < GameScreen.NUM_EFFECTS; i++ ) {
            effectType[ i ] = 0;
        }
    }
    
    /**
     * Takes the slot at effectHead and advances the head, wrapping to 0 after 39, so the 41st
     * effect overwrites the first whatever it holds. Only the low byte of aMode picks the starting
     * age, while effectType stores the whole value; low bytes other than 1 to 5 keep the slot's
     * previous age.
     */
    private static void addEffect( int aMode, int aX, int aY, int aFrame ) {
        int id = effectHead++;
        
        effectType[ id ] = aMode;
        
        if ( effectHead >= GameScreen.NUM_EFFECTS ) {
            effectHead = 0;
        }
        
        effectX[ id ] = aX;
        effectY[ id ] = aY;
        effectFrame[ id ] = aFrame;
        
        // initial age depends on the effect kind in the low byte
        switch ( aMode & 0xff ) {
            case 1:
                effectAge[ id ] = 400;
                break;
                
            case 2:
                effectAge[ id ] = 0;
                break;
                
            case 3:
                effectAge[ id ] = 1800;
                break;
                
            case 4:
                effectAge[ id ] = 1400;
                break;
                
            case 5:
                effectAge[ id ] = 1800;
                break;
        }
    }
    
    /**
     * Advances every slot by aTimeDelta. Type 2 counts its age upward and moves; other nonzero
     * types count down and are freed once below 0. A type-1 effect starting at 400 with a delta of
     * 50 reaches 0 after eight updates and is freed on the ninth at -50.
     */
    private static void updateEffects( int aTimeDelta ) {
        for ( int i = 0; i < NUM_EFFECTS; ++i ) {
            if ( effectType[ i ] == 2 ) {
                effectAge[ i ] += aTimeDelta;
                
                // In gameStage 11 a frame-0 effect neither checks distance nor moves, because the
                // else branch below needs frame 1.
                if ( effectFrame[ i ] == 0 && gameStage != 11 ) {
                    // start moving once the player comes close
                    int distance = approximateDistance( actors[ playerIndex ].x - effectX[ i ], actors[ playerIndex ].y - effectY[ i ] );
                    if ( distance < 2000 ) {
                        effectFrame[ i ] = 1;
                        effectAge[ i ] = 0;
                    }
                }
                else if ( effectFrame[ i ] == 1 ) {
                    // Even slots drift left and odd slots right; with a delta of 32 the step is
                    // 32*300 >> 8 = 37 units.
                    effectX[ i ] += ( (i & 1) * 2 - 1 ) * ( ( ( aTimeDelta * 300) >> 8 ) );
                    // Rises by the same base step plus a sine term. The table index is (age >> 3)
                    // & 511, so the table needs at least 512 entries, and an age of 800 reads
                    // entry 100.
                    effectY[ i ] -= ( ( aTimeDelta * 300 ) >> 8 ) + ( ( ( ( sineTable[ ( effectAge[ i ] >> 3) & 511 ] * aTimeDelta / 30 ) * 300) >> 14 ));
                }
                
                // Map sizes are in tiles and are shifted by 10 to match effect coordinates;
                // leaving the map horizontally always frees the slot.
                if ( effectX[ i ] < 0 || effectX[ i ] > mapWidth << 10 ) {
                    effectType[ i ] = 0;
                }
                
                // The vertical bound is skipped in gameStage 11, so effects there can rise past
                // the top without being freed.
                if ( gameStage != 11 ) {
                    if ( effectY[ i ] < 0 || effectY[ i ] > mapHeight << 10 ) {
                        effectType[ i ] = 0;
                    }
                }
            }
            else if ( effectType[ i ] != 0 ) {
                effectAge[ i ] -= aTimeDelta;
                
                if ( effectAge[ i ] < 0 ) {
                    effectType[ i ] = 0;
                }
            }
        }
    }
    
    public static int gameStage;
    
    public static int recordIndex;
    public static HitInfo currentLevel2;
    
    public static Actor[] actors;
    public static HitInfo[] actorParts;
    public static int[] animIndices;
    public static int[] levelEnemyY;
    
    /**
     * Bit set read by cases 6 to 9 of checkCondition.
     */
    public static int collisionMask;
    
    public static int mapWidth;
    public static int mapHeight;
    
    /**
     * Indexed with & 511 in updateEffects, so it must hold at least 512 entries.
     */
    public static short[] sineTable;
    
}

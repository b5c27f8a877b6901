/*
 * Runs a turn-based tactics game on one full-screen canvas. A single byte state, read and written
 * under lock, decides what keyPressed does with a key, what paint draws and what updateGame
 * advances on each 40 ms frame of the run thread. A player action goes from the map (state 0)
 * through destination choice (1), the command bar (2), target choice (3) or facing choice (11). It
 * is then played out by moveAction in state 4, and finishAction settles the map and returns to
 * state 0 or to the computer turn. The computer turn (state 7) moves one unit per frame through
 * runAiTurn, using tracePath, pathToCell and findPathTo over byte cost maps, until endComputerTurn
 * hands back to startPlayerTurn. Around this loop sit loading screens (10), menus (5, 6),
 * deployment (12), the area command animation (14) and the out-of-memory screen (16), together
 * with static 16.16 fixed-point helpers that mulDiv builds on.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable
{
    
    /**
     * Reads the canvas size once, so canvasWidth and canvasHeight keep the values seen at
     * construction. Seeds the random source from the clock and starts in state 5 so that the menu
     * owns the first frames. The static midlet reference is overwritten by every new instance.
     */
    public GameScreen( Mid midlet )
    {
        dirty = false;
        restored = false;
        // One flag per command number 0 to 8, indexed directly by command value.
        // setAvailableCommands and unlockCommand set the flags, and updateCommandType,
        // selectNextCommand and selectPrevCommand read them.
        commandFlags = new boolean[ 9 ];
        random = new Random( System.currentTimeMillis() );
        blink = false;
        scrollIndex = 0;
        airstrikeOrientation = 0;
        breatheStep = 0;
        hasRenderedProgress = false;
        GameScreen.midlet = midlet;
        canvasHeight = getHeight();
        canvasWidth = getWidth();
        sound = new MidiPlayer();
        setState( (byte) 5 );
    }
    
    /**
     * Adds one command to the bar that is already showing. It acts only in state 2, which
     * setAvailableCommands enters, so a call before the bar is opened does nothing. A command
     * number past the flag array, or one already set, leaves availableCommands unchanged;
     * otherwise the count rises by one and the default highlight is chosen again.
     */
    private void unlockCommand( byte command )
    {
        if ( getState() != 2 )
            return;
        if ( command < commandFlags.length )
        {
            if ( commandFlags[ command ] == false )
            {
                commandFlags[ command ] = true;
                availableCommands++;
                updateCommandType();
            }
        }
    }
    
    /**
     * Raises the shared morale and returns the amount added: unit types 0 and 1 add 10, type 2
     * adds 20, and any other type adds and returns 0. The return value is cast to byte, which is
     * safe for these amounts.
     */
    static byte moraleBonus( byte unitType )
    {
        switch ( unitType )
        {
            case 0:
            case 1:
            {
                int amount = 10;
                morale += amount;
                return (byte) amount;
            }
            case 2:
            {
                int amount = 20;
                morale += amount;
                return (byte) amount;
            }
            default:
                return 0;
        }
    }
    
    /**
     * Remembers the state the action started from. finishAction returns to 7 if that was the
     * computer's turn, otherwise to 0.
     */
    public void enterMovement()
    {
        previousState = getState();
        setState( (byte) 4 );
    }
    
    /**
     * Scans every entry of targets and keeps the GameUnit with the highest damagePercent against
     * it. Entries that are not GameUnits are skipped. bestScore starts at 1, so a candidate needs
     * a score of at least 2 to be picked, and with equal scores the first one in the vector wins.
     * Returns null if no candidate passes, and runAiTurn then falls back to moving.
     */
    private GameUnit findBestTarget( GameUnit attacker, Vector targets )
    {
        GameUnit bestUnit = null;
        byte bestScore = 1;
        
        int count = targets.size();
        for( int i = 0 ; i < count ; i++ )
        {
            Unit candidate = ( Unit ) targets.elementAt( i );
            if ( !( candidate instanceof GameUnit ) )
                continue;
            
            byte score = player.damagePercent( attacker, ( GameUnit ) candidate );
            if ( score > bestScore )
            {
                bestScore = score;
                bestUnit = ( GameUnit ) candidate;
            }
        }
        
        return bestUnit;
    }
    
    /**
     * True if (tileX, tileY) is one of map.primaryPaths. Deployment accepts drops only on these cells.
     */
    private boolean isDeployCell( byte tileX, byte tileY )
    {
        for( Enumeration e = map.primaryPaths.elements(); e.hasMoreElements(); )
        {
            byte[ ] point = ( byte[ ] ) e.nextElement();
            if ( tileX == point[ 0 ] && tileY == point[ 1 ] )
                return true;
        }
        return false;
    }
    
    /**
     * Disposes the map before dropping the reference, then nulls the midlet link and most static
     * images so they can be garbage collected. The load flags are not touched here.
     */
    public void releaseResources()
    {
        if ( map != null )
        {
            map.dispose();
            map = null;
        }
        midlet = null;
        buildingImages = null;
        cursorImage = null;
        soldierAmericanImage = null;
        soldierGermanImage = null;
        overlayImage = null;
        attackOverlayImage = null;
        objectiveImage = null;
        bazookaAmericanImage = null;
        bazookaGermanImage = null;
        sniperAmericanImage = null;
        machineGunAmericanImage = null;
        shermanImage = null;
        stuartImage = null;
        machineGunGermanImage = null;
        sniperGermanImage = null;
        panzerImage = null;
        pumaImage = null;
    }
    
    /**
     * Moves the cursor to the unit that nextSelectableUnit returns and redraws. With skipResting
     * set, only units still able to act this turn are offered, taken in turn in the enumeration
     * order of playerUnits.
     */
    public void cycleSelection( boolean skipResting )
    {
        player.setCursorTile( nextSelectableUnit( skipResting ) );
        player.refresh();
    }
    
    /**
     * Restores returnState first, which openReinforcementMenu saved, so the screen goes back to
     * where the menu was opened from. The spawn type then sets how many units of which unit type
     * appear: type 0 gives three of unit type 0, type 1 gives one of unit type 5, type 2 gives two
     * of unit type 1, and any other value spawns nothing.
     */
    public void applyReinforcement( byte spawnType )
    {
        setState( returnState );
        int spawnCount = 0;
        int unitType = 0;
        
        switch ( spawnType )
        {
            case 0:
                spawnCount = 3;
                unitType = 0;
                break;
            
            case 1:
                spawnCount = 1;
                unitType = 5;
                break;
            
            case 2:
                spawnCount = 2;
                unitType = 1;
                break;
            
            default:
                break;
        }
        
        Enumeration spawns = null;
        
        // Allied spawns use map.reservedTiles; the other side uses map.blockedTiles.
        if ( currentSide == alliedSide )
        {
            spawns = map.reservedTiles.elements();
        } else
        {
            spawns = map.blockedTiles.elements();
        }
        
        // One enumeration is shared by all spawns, so each new unit continues from the spawn point
        // after the last one used instead of starting over. When the list runs out, the remaining
        // spawns are skipped.
        for( int i = 0; i < spawnCount; i++ )
        {
            byte[ ] spawnPoint = null;
            
            while ( spawns.hasMoreElements() )
            {
                spawnPoint = ( byte[ ] ) spawns.nextElement();
                
                if ( map.getUnitAtAny( spawnPoint[ 0 ], spawnPoint[ 1 ] ) == null )
                {
                    break;
                }
            }
            
            // Checked again because the inner loop also ends when the enumeration runs out. In
            // that case spawnPoint is the last point examined, which may be occupied or may be the
            // one just filled.
            if ( ( spawnPoint != null ) && ( map.getUnitAtAny( spawnPoint[ 0 ], spawnPoint[ 1 ] ) == null ) )
            {
                GameUnit gu = new GameUnit( spawnPoint[ 0 ], spawnPoint[ 1 ], (byte) unitType, currentSide, map.width );
				// Units are keyed by (row << 8) | column; for example row 3, column 5 gives 3 *
				// 256 + 5 = 773. Every other lookup in this class builds its keys the same way.
				map.playerUnits.put( new Integer( ( gu.row << 8 | gu.column ) ), gu );
            }
        }
    }
    
    /**
     * Colours the bar by how full it is, with thresholds from mulDiv, which truncates. With
     * progressMax 25 the thresholds are 18, 12 and 6: above 18 is green, above 12 yellow, above 6
     * orange, and 6 or less red.
     */
    private void drawProgressBar( Graphics g, int centerX, int centerY, int barWidth, int barHeight )
    {
        if ( loadProgress > mulDiv( progressMax, 3, 4 ) )
        { g.setColor( 0, 255, 0 );
        }
        else if ( loadProgress > mulDiv( progressMax, 2, 4 ) )
        { g.setColor( 255,  255, 0 );
        }
        else if ( loadProgress > mulDiv( progressMax, 1, 4 ) )
        { g.setColor( 255,  162, 0 );
        } else
        { g.setColor( 255, 0, 0 );
        }
        
        g.setClip( 0, 0, canvasWidth, canvasHeight );
        // The filled part scales barWidth by loadProgress / progressMax. For example, 10 of 25
        // steps on a 100-pixel bar fills 40 pixels. The white outline is drawn afterwards at full
        // width, so it frames the fill.
        int filledWidth = mulDiv( barWidth, loadProgress, progressMax );
        g.fillRect( centerX - ( barWidth >> 1 ), centerY - ( barHeight >> 1 ), filledWidth, barHeight );
        
        g.setColor( 255, 255, 255 );
        g.drawRect( centerX - ( barWidth >> 1 ), centerY - ( barHeight >> 1 ), barWidth, barHeight );
    }
    
    /**
     * Draws the loading view for state 10. The logo image is loaded the first time it is needed
     * and kept in Menu.logoImage. The message sits two font lines above the vertical centre, the
     * percentage line under it, and the bar two lines lower. Any Throwable is swallowed, so a
     * failed load or draw leaves the frame part-drawn instead of stopping paint.
     */
    private void drawLoadingScreen( Graphics g )
    {
        try
        {
            Menu.drawSplash( g );
            if ( Menu.logoImage == null )
            {
                Menu.logoImage = Mid.loadImage( "/COHLogo.png" );
            }
            g.drawImage( Menu.logoImage, Menu.screenWidth >> 1, 2, 17 );
            
            int textY = canvasHeight >> 1;
            textY -= Mid.smallFont.height * 2;
            Mid.smallFont.drawCentered( g, messageText, canvasWidth >> 1, textY );
            textY += Mid.smallFont.height;
            // While Mid.busy is set, only the bare percentage is shown; otherwise the loading
            // label is added in brackets.
            if ( !Mid.busy )
            {
                Mid.smallFont.drawCentered( g, "(" + ( Renderer.percentOf( loadProgress, progressMax ) ) + "% " + TextResources.loadingProgressLabel + ")", canvasWidth >> 1, textY );
            } else
            {
                Mid.smallFont.drawCentered( g, (Renderer.percentOf( loadProgress, progressMax )) + "%", canvasWidth >> 1, textY );
            }
            
            textY += Mid.smallFont.height << 1;
            drawProgressBar( g, canvasWidth >> 1, textY, 100, Mid.smallFont.height );
        } catch ( Throwable ex )
        {
        }
    }
    
    /**
     * Ends the computer side's turn. Any enemy not yet resting is finished, and objectiveClaims is
     * dropped (startComputerTurn rebuilds it for the next turn). The turn then goes back through
     * startPlayerTurn.
     */
    public void endComputerTurn()
    {
        Enumeration enumeration = map.enemyUnits.elements();
        while ( enumeration.hasMoreElements() )
        {
            GameUnit enemy = ( GameUnit ) enumeration.nextElement();
            if ( !enemy.turnActive )
            {
                enemy.startTurn();
            }
        }
        
        objectiveClaims = null;
        
        // With activeUnit cleared, updateFocusUnit has no computer unit left to pick up after this
        // turn.
        activeUnit = null;
        
        startPlayerTurn();
    }
    
    /**
     * Runs once moveAction reports that it is done. Every unit in the player, enemy, overlay and
     * removed tables is committed first, then the queued victims are killed, the view is refreshed
     * and the state goes back, in that order. The state chosen depends on previousState, which
     * enterMovement recorded when the action began.
     */
    private void finishAction()
    {
        Enumeration enumeration = map.playerUnits.elements();
        while ( enumeration.hasMoreElements() )
        {
            GameUnit unit = ( GameUnit ) enumeration.nextElement();
            unit.commitMove();
        }
        enumeration = map.enemyUnits.elements();
        while ( enumeration.hasMoreElements() )
        {
            GameUnit unit = ( GameUnit ) enumeration.nextElement();
            unit.commitMove();
        }
        enumeration = map.overlays.elements();
        while ( enumeration.hasMoreElements() )
        {
            GameUnit deadUnit = ( GameUnit ) enumeration.nextElement();
            deadUnit.commitMove();
        }
        enumeration = map.removedUnits.elements();
        while ( enumeration.hasMoreElements() )
        {
            GameUnit removed = ( GameUnit ) enumeration.nextElement();
            removed.commitMove();
        }
        // Units queued in pendingEvents during the action are killed now. The list is not emptied
        // here; attackFoe and attackObject empty it before the next attack.
        for( int index = 0; index < map.pendingEvents.size(); index++ )
        {
            GameUnit victim = ( GameUnit ) map.pendingEvents.elementAt( index );
            map.killUnit( victim );
        }
        // Refreshed after the kills, so the redraw no longer shows the units that were just
        // removed.
        player.refresh();
        // previousState 7 means the action belonged to the computer turn, so control returns to
        // state 7 and updateGame lets the next enemy unit act. Any other starting state returns to
        // the map view.
        if ( previousState == 7 )
        { setState( (byte) 7 );
        } else
        { setState( (byte) 0 );
        }
        
        // wasBlocked is set by adjustMorale when it is called with alert. The toast reports that
        // morale change after the action has finished.
        if ( player.wasBlocked )
            player.showToast();
        // Clearing focusUnit ends the camera follow that updateFocusUnit set up for state 4.
        focusUnit = null;
        
        map.updateTurnState();
    }
    
    /**
     * Closes the player's turn. Every own unit not yet resting ends its turn, turnNumber rises,
     * morale drops by 1, and the computer side starts through startComputerTurn (state 7).
     */
    public void advanceTurn()
    {
        Enumeration activeUnits = map.playerUnits.elements();
        while ( activeUnits.hasMoreElements() )
        {
            GameUnit unit = ( GameUnit ) activeUnits.nextElement();
            if ( !unit.turnActive )
            {
                unit.startTurn();
            }
        }
        
        turnNumber++;
        morale--;
        
        startComputerTurn();
        
        // With the hint hidden again, the next soft-key end of turn in handleMapKey asks for
        // confirmation, and nextSelectableUnit stops returning null for searches that skip resting
        // units.
        Renderer.hintVisible = false;
    }
    
    // Polynomial arctangent approximation in 16.16 fixed point.
    private static int fixedPointTrig( int value )
    {
        // The polynomial is only accurate for inputs between -1.0 and 1.0 (-65536 to 65536).
        // fixedAtan2 keeps the argument in that range by switching to the inverse ratio when
        // needed.
        int squared = fixedMul( value, value );
        return fixedMul( fixedMul( fixedMul( fixedMul( fixedMul( 1365, squared ) - 5579, squared ) + 11805, squared ) - 21646, squared ) + 65527, value );
    }
    
    // Angles are 16.16 fixed point radians: 102943 = pi/2, 205887 = pi, 411774 = 2*pi.
    public static final int fixedAtan2( int y, int x )
    {
        // The ratio is x / y. Fixed-point division by zero returns Integer.MAX_VALUE, so any
        // nonzero x with y = 0 takes the first branch: fixedDiv(0, x) is 0, the polynomial gives
        // 0, and the result is exactly 102943.
        int ratio = fixedDiv( x, y );
        int result;
        // When the ratio's magnitude exceeds 1.0, the identity atan(r) = ±pi/2 - atan(1/r) is
        // used, so the polynomial still gets an input of magnitude at most 1.
        if ( ratio > 65536 )
        { result = 102943 - fixedPointTrig( fixedDiv( y, x ) );
        } else if ( ratio < -65536 )
        { result = -102943 - fixedPointTrig( fixedDiv( y, x ) );
        } else
            result = fixedPointTrig( ratio );
        
        // A negative y shifts the result by half a turn: pi is subtracted when x is also negative,
        // otherwise pi is added.
        if ( y < 0 )
        {
            if ( x < 0 )
                return result - 205887;
            return result + 205887;
        }
        return result;
    }
    
    /**
     * Cosine in 16.16 fixed point. The angle is wrapped into 0 to 2*pi, reduced by symmetry to 0
     * to pi/2 with a sign, and then fed to an even polynomial in the square of the reduced angle.
     * For example, fixedCos(205887), which is pi, falls in the first branch, reduces to 0 with
     * sign -1, and returns -65536, that is -1.0.
     */
    public static final int fixedCos( int angle )
    {
        // Java's % keeps the sign of the dividend, so negative angles need the extra 2*pi to land
        // in 0 to 2*pi.
        int wrapped = angle % 411774;
        if ( wrapped < 0 )
            wrapped += 411774;
        
        int sign = 1;
        
        if ( wrapped > 102943 && wrapped <= 205887 )
        {
            wrapped =( 205887 - wrapped );
            sign = -1;
        } else if ( wrapped > 102943 && wrapped <= 308830 )
        {
            wrapped -= 205887;
            sign = (-1);
        } else if ( wrapped > 308830 )
        {
            wrapped = 411774 - wrapped;
        }
        
        int squared = fixedMul( wrapped, wrapped );
        return ( fixedMul( fixedMul( 2328, squared ) - 32551, squared ) + 65536 ) * sign;
    }
    
    /**
     * Divides two 16.16 values. Shifting the dividend 32 bits up and the quotient 16 bits down
     * keeps 16 fraction bits. For example, 3.0 / 4.0 is (196608 << 32) / 262144 >> 16 = 49152,
     * that is 0.75. A zero divisor returns Integer.MAX_VALUE whatever the sign of a.
     */
    public static final int fixedDiv( int a, int b )
    {
        if ( b == 0 )
            return Integer.MAX_VALUE;
        long dividend = ( (long) a ) << 32;
        return (int) ( dividend / ( (long) b ) >> 16 );
    }
    
    /**
     * Multiplies two 16.16 values through a long, so the intermediate product does not overflow
     * before the shift. For example, 2.0 * 1.5 is 131072 * 98304 >> 16 = 196608, that is 3.0. A
     * result outside the int range is truncated by the cast.
     */
    public static final int fixedMul( int m, int n )
    {
        long product = ( (long) m ) * ( (long) n );
        return (int) ( product >> 16 );
    }
    
    /**
     * Sine works like fixedCos, with an odd polynomial that is multiplied by the reduced angle.
     * For example, fixedSin(-102943) wraps to 308831, which falls in the last branch, reduces to
     * 102943 with sign -1, and gives about -1.0.
     */
    public static final int fixedSin( int angle )
    {
        int wrapped = angle % 411774;
        if ( wrapped < 0 )
            wrapped += 411774;
        
        int sign = 1;
        
        // From pi/2 to pi, sin(a) = sin(pi - a), so the sign stays positive. The two later
        // branches mirror the lower half of the circle with a negative sign.
        if ( wrapped > 102943 && wrapped <= 205887 )
            wrapped =( 205887 - wrapped );
        else if ( wrapped > 205887 && wrapped <= 308830 )
        {
            wrapped -=( 205887 );
            sign =( -1 );
        } else if ( wrapped > 308830 )
        {
            wrapped =( 411774 - wrapped );
            sign =( -1 );
        }
        
        int squared = fixedMul( wrapped, wrapped );
        return sign * ( fixedMul( fixedMul( fixedMul( 498, squared ) - 10882, squared ) + 65536, wrapped ) );
    }
    
    /**
     * Newton's method with eight fixed rounds. By Java precedence the start value is (value +
     * 65536) >> 1, halfway between the input and 1.0. For example, for 4.0 (262144) the start is
     * 2.5, then 2.05, and the result settles at 131072, that is 2.0.
     */
    public static final int fixedSqrt( int value )
    {
        int result = value + 65536 >> 1;
        for( int i = 0; i < 8; i++ )
            result = result + fixedDiv( value, result ) >> 1;
        return result;
    }
    
    /**
     * An arithmetic shift rounds toward negative infinity, so -1.5 (-98304) becomes -2, not -1.
     */
    public static final int fixedToInt( int fixed )
    {
        return fixed >> 16;
    }
    
    /**
     * Six-byte config for the current level; the tutorial uses its own fixed array. Returns null
     * for a level number that getLevelArmy does not know.
     */
    public static byte[ ] getLevelConfig()
    {
        if ( tutorial )
        {
            return new byte[ ] {0, 2, 0, 0, 0, 0};
        }
        return getLevelArmy( level );
    }
    
    /**
     * Builds the mission text: the level name, a blank line, then the objective label in upper
     * case followed by the name Mission gives for kind 2. getLevelName returns null for an unknown
     * level, and string concatenation then shows it as "null".
     */
    static String buildStatusText( byte level )
    {
        String header = TextResources.mission + ": " + getLevelName( level );
        header = header + " \n\n" + TextResources.objectiveLabel.toUpperCase() + ": \n" + Mission.nameForKind( 2 );
        return header;
    }
    
    /**
     * Gives 0 to maxValue - 1. The remainder is taken before Math.abs, so a negative draw maps
     * onto the same range. A maxValue of 0 throws ArithmeticException.
     */
    public int randomInt( int maxValue )
    {
        return Math.abs( random.nextInt() % maxValue );
    }
    
    /**
     * Units on offer by unit type for levels 0 to 5. An unknown level yields all zeros, not null.
     */
    static byte[ ] getArmyPool( int level )
    {
        byte[ ] stats = new byte[ 6 ];
        switch ( level )
        {
            case 0:
                stats[ 0 ] = 10;
                stats[ 1 ] = 2;
                stats[ 2 ] = 2;
                stats[ 3 ] = 4;
                stats[ 4 ] = 0;
                stats[ 5 ] = 0;
                break;
            
            case 3:
                stats[ 0 ] = 10;
                stats[ 1 ] = 2;
                stats[ 2 ] = 2;
                stats[ 3 ] = 4;
                stats[ 4 ] = 2;
                stats[ 5 ] = 2;
                break;
            
            case 1:
                stats[ 0 ] = 10;
                stats[ 1 ] = 2;
                stats[ 2 ] = 2;
                stats[ 3 ] = 4;
                stats[ 4 ] = 4;
                stats[ 5 ] = 10;
                break;
            
            case 4:
                stats[ 0 ] = 10;
                stats[ 1 ] = 3;
                stats[ 2 ] = 3;
                stats[ 3 ] = 4;
                stats[ 4 ] = 4;
                stats[ 5 ] = 5;
                break;
            
            case 5:
                stats[ 0 ] = 10;
                stats[ 1 ] = 4;
                stats[ 2 ] = 4;
                stats[ 3 ] = 5;
                stats[ 4 ] = 6;
                stats[ 5 ] = 6;
                break;
            
            case 2:
                stats[ 0 ] = 10;
                stats[ 1 ] = 3;
                stats[ 2 ] = 3;
                stats[ 3 ] = 4;
                stats[ 4 ] = 3;
                stats[ 5 ] = 5;
                break;
        }
        return stats;
    }
    
    // Builds a cost map from the target cell outwards: -1 is unvisited, -128 is blocked.
    public byte[ ] computeMoveCostMap( byte targetColumn, byte targetRow, GameUnit unit )
    {
        // One byte per cell, indexed column + row * width. Costs are stored as bytes, so a cost
        // above 127 would wrap.
        byte[ ] costMap = new byte[ map.width * map.height ];
        for( int i = 0; i < costMap.length; i++ )
            costMap[ i ] = -1;
        // Cells whose tile code is in this fixed set are blocked for every unit, before units and
        // tile objects are considered.
        for( int i = 0; i < costMap.length; i++ )
        {
            switch ( map.tiles[ i ] )
            {
                case 4:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                    costMap[ i ] = -128;
                    break;
            }
        }
        // The target cell is seeded with cost 0 after the tile pass, so the flood starts there
        // even when its tile code is in the blocked set.
        costMap[ targetColumn + targetRow * map.width ] = 0;
        
        // Every other unit on the map blocks its cell. A unit standing on the target is skipped,
        // so that cell keeps cost 0.
        for( Enumeration enumeration = map.playerUnits.elements(); enumeration.hasMoreElements(); )
        {
            GameUnit ally = ( GameUnit ) enumeration.nextElement();
            if ( ally.column == targetColumn && ally.row == targetRow )
                continue;
            costMap[ ally.column + ally.row * map.width ] = -128;
        }
        
        for( Enumeration enumeration = map.enemyUnits.elements(); enumeration.hasMoreElements(); )
        {
            GameUnit enemy = ( GameUnit ) enumeration.nextElement();
            if ( enemy.column == targetColumn && enemy.row == targetRow )
                continue;
            costMap[ enemy.column + enemy.row * map.width ] = -128;
        }
        
        // Units whose unitClass is 1 also cannot enter cells whose tile object is not solid. This
        // pass runs after the seed, so it can overwrite the target's 0 as well.
        if ( unit.unitClass() == 1 )
        {
            for( Enumeration enumeration = map.tileInfos.elements(); enumeration.hasMoreElements(); )
            {
                Unit t = ( Unit ) enumeration.nextElement();
                if ( !t.isSolid() )
                    costMap[ t.column + t.row * map.width ] = -128;
            }
        }
        
        int cost = 0;
        
        // The number of expansion rounds is the larger of the distances from the target to each
        // side edge, plus the same for the top and bottom edges. For example, on a 10 by 8 map
        // with the target at column 3, row 2: max(7, 3) + max(6, 2) = 13 rounds.
        byte distRight = (byte) ( map.width - targetColumn );
        byte distBottom = (byte) ( map.height - targetRow );
        
        if ( distRight > targetColumn )
            cost = (byte) ( cost + distRight );
        else
            cost = (byte) ( cost + targetColumn );
        
        if ( distBottom > targetRow )
            cost = (byte) ( cost + distBottom );
        else
            cost = (byte) ( cost + targetRow );
        
        // Round i expands only the cells whose cost is exactly i, so cells are settled in
        // increasing cost order. Each round lowers a neighbour's cost to i + penalty when the
        // neighbour is unvisited or currently more expensive. Cells first reached at a cost equal
        // to the round count are set but never expanded further.
        for( int i = 0; i < cost; i++ )
        {
            for( int j = 0; j < costMap.length; j++ )
            {
                if ( costMap[ j ] == i )
                {
                    // The step cost into a neighbour is that neighbour's tile-object moveCost, or
                    // 1 if it has no tile object. For example, a neighbour of the target holding
                    // an object of moveCost 3 gets 3, but if it can also be reached over two plain
                    // cells it keeps 2, because the lower value wins.
                    byte penalty = 1;
                    // On the left edge only the right-hand neighbour exists, and on the right edge
                    // only the left-hand one, so the index never wraps into the row above or
                    // below.
                    if ( j % map.width == 0 )
                    {
                        if ( costMap[ j + 1 ] != -128 )
                        {
                            int neighborX = ( j + 1 ) % map.width;
                            int neighborY = ( j + 1 ) / map.width;
                            // tileInfos is keyed (row << 8) | column, like the unit tables.
                            Unit terrainUnit = (Unit) map.tileInfos.get( new Integer( ( neighborY << 8 ) |
                                    neighborX ) );
                            if ( terrainUnit != null )
                                penalty = terrainUnit.moveCost;
                            if ( ( costMap[ j + 1 ] > i + penalty ) || ( costMap[ j + 1 ] == -1 ) )
                                costMap[ j + 1 ] = (byte) ( i + penalty );
                        }
                    }
                    else if ( j % map.width == map.width - 1 )
                    {
                        if ( costMap[ j - 1 ] != -128 )
                        {
                            int neighborX = ( j - 1 ) % map.width;
                            int neighborY = ( j - 1 ) / map.width;
                            Unit terrainUnit = (Unit) map.tileInfos.get( new Integer( ( neighborY << 8 ) |
                                    neighborX ) );
                            if ( terrainUnit != null )
                                penalty = terrainUnit.moveCost;
                            if ( ( costMap[ j - 1 ] > i + penalty ) || ( costMap[ j - 1 ] == -1 ) )
                                costMap[ j - 1 ] = (byte) ( i + penalty );
                        }
                    }
                    else
                    {
                        if ( costMap[ j + 1 ] != -128 )
                        {
                            int neighborX = ( j + 1 ) % map.width;
                            int neighborY = ( j + 1 ) / map.width;
                            Unit terrainUnit = (Unit) map.tileInfos.get( new Integer( ( neighborY << 8 ) |
                                    neighborX ) );
                            if ( terrainUnit != null )
                                penalty = terrainUnit.moveCost;
                            if ( ( costMap[ j + 1 ] > i + penalty ) || ( costMap[ j + 1 ] == -1 ) )
                                costMap[ j + 1 ] =(byte)( i + penalty );
                        }
                        // penalty is reset before each neighbour, so the cost found for one side
                        // does not carry over to the other.
                        penalty = 1;
                        if ( costMap[ j - 1 ] != -128 )
                        {
                            int neighborX = ( j - 1 ) % map.width;
                            int neighborY = ( j - 1 ) / map.width;
                            Unit terrainUnit = (Unit) map.tileInfos.get( new Integer( ( neighborY << 8 ) |
                                    neighborX ) );
                            if ( terrainUnit != null )
                                penalty = terrainUnit.moveCost;
                            if ( ( costMap[ j - 1 ] > i + penalty ) || ( costMap[ j - 1 ] == -1 ) )
                                costMap[ j - 1 ] = (byte) ( i + penalty );
                        }
                    }
                    
                    // The same edge rule applies vertically: the top row looks only downward, the
                    // bottom row only upward, and every other row looks both ways.
                    if ( j / map.width == 0 )
                    {
                        penalty = 1;
                        if ( costMap[ j + map.width ] != -128 )
                        {
                            int neighborX = ( j + map.width ) % map.width;
                            int neighborY = ( j + map.width ) / map.width;
                            Unit terrainUnit = (Unit) map.tileInfos.get( new Integer( ( neighborY << 8 ) |
                                    neighborX ) );
                            if ( terrainUnit != null )
                                penalty = terrainUnit.moveCost;
                            if ( ( costMap[ j + map.width ] > i + penalty ) || ( costMap[ j + map.width ] ==
                                    -1 ) )
                            {
                                costMap[ j + map.width ] = (byte) ( i + penalty );
                            }
                        }
                    }
                    else if ( j / map.width == map.height - 1 )
                    {
                        penalty = 1;
                        if ( costMap[ j - map.width ] != -128 )
                        {
                            int neighborX = ( j - map.width ) % map.width;
                            int neighborY = ( j - map.width ) / map.width;
                            Unit terrainUnit = (Unit) map.tileInfos.get( new Integer( ( neighborY << 8 ) |
                                    neighborX ) );
                            if ( terrainUnit != null )
                                penalty = terrainUnit.moveCost;
                            if ( ( costMap[ j - map.width ] > i + penalty ) || ( costMap[ j - map.width ] ==
                                    -1 ) )
                            {
                                costMap[ j - map.width ] = (byte) ( i + penalty );
                            }
                        }
                    }
                    else
                    {
                        penalty = 1;
                        if ( costMap[ j + map.width ] != -128 )
                        {
                            int neighborX = ( j + map.width ) % map.width;
                            int neighborY = ( j + map.width ) / map.width;
                            Unit terrainUnit = (Unit) map.tileInfos.get( new Integer( ( neighborY << 8 ) |
                                    neighborX ) );
                            if ( terrainUnit != null )
                                penalty = terrainUnit.moveCost;
                            if ( ( costMap[ j + map.width ] > i + penalty ) || ( costMap[ j + map.width ] ==
                                    -1 ) )
                                costMap[ j + map.width ] = (byte) ( i + penalty );
                        }
                        penalty = 1;
                        if ( costMap[ j - map.width ] != -128 )
                        {
                            int neighborX = ( j - map.width ) % map.width;
                            int neighborY = ( j - map.width ) / map.width;
                            Unit terrainUnit = (Unit) map.tileInfos.get( new Integer( ( neighborY << 8 ) |
                                    neighborX ) );
                            if ( terrainUnit != null )
                                penalty = terrainUnit.moveCost;
                            if ( ( costMap[ j - map.width ] > i + penalty ) || ( costMap[ j - map.width ] ==
                                    -1 ) )
                                costMap[ j - map.width ] = (byte) ( i + penalty );
                        }
                    }
                }
            }
        }
        return costMap;
    }
    
    /**
     * Chooses a route for a computer unit: the shortest traced path to any unit in playerUnits,
     * with aiTarget set to that unit or left null, or a shorter one to an objective that no unit
     * this turn has taken with a path as short (objectiveClaims: 0 none yet, -1 a unit stands on it).
     * An exception from tracing ends the search and returns the best path found so far.
     */
    public int[ ] findPathTo( GameUnit startUnit )
    {
        int[ ] pathArray = null;
        int shortestPath = Integer.MAX_VALUE;
        int[ ] bestPath = null;
        
        aiTarget = null;
        
        Enumeration enumeration = map.playerUnits.elements();
        try
        {
            while ( enumeration.hasMoreElements() )
            {
                GameUnit target = ( GameUnit ) enumeration.nextElement();
                
                pathArray = pathToCell( startUnit, target.column, target.row );
                if ( ( pathArray != null ) && ( pathArray.length < shortestPath ) )
                {
                    shortestPath = pathArray.length;
                    bestPath = pathArray;
                    aiTarget = target;
                }
            }
            
            byte missionIndex = 0;
            byte bestMissionIndex = -1;
            
            Enumeration missions = map.orders.elements();
            while ( missions.hasMoreElements() )
            {
                Mission m = ( Mission ) missions.nextElement();
                
                byte objColumn = m.getX();
                byte objRow = m.getY();
                
                if ( objColumn == startUnit.column && objRow == startUnit.row )
                {
                    bestMissionIndex = missionIndex;
                    shortestPath = -1;
                    bestPath = null;
                }
                
                pathArray = pathToCell( startUnit, objColumn, objRow );
                if ( ( pathArray != null ) && ( pathArray.length < shortestPath ) && ( ( objectiveClaims[ missionIndex ]
                        == 0 ) || ( objectiveClaims[ missionIndex ] > pathArray.length ) ) )
                {
                    bestMissionIndex = missionIndex;
                    shortestPath = pathArray.length;
                    bestPath = pathArray;
                }
                
                missionIndex++;
            }
            
            if ( bestMissionIndex != -1 )
                objectiveClaims[ bestMissionIndex ] = (byte) shortestPath;
            return bestPath;
        } catch ( Exception ex )
        {
        }
        return bestPath;
    }
    
    public static int fixedAngleFromVector( int x, int y )
    {
        int angle = fixedAtan2( Math.abs( x ), Math.abs( y ) );
        if ( x > 0 )
        {
            if ( y > 0 ) return 411774 - angle;
            return angle;
        }
        if ( y > 0 ) return angle + 205887;
        return 205887 - angle;
    }
    
    public static int fixedDistance( int x1, int y1, int x2, int y2 )
    {
        int dx = x2 - x1;
        dx = fixedMul( dx, dx );
        
        int dy = y2 - y1;
        dy = fixedMul( dy, dy );
        
        if ( dx + dy < 0 )
            return Integer.MAX_VALUE;
        return fixedSqrt( dx + dy );
    }
    
    public static byte getState()
    {
        byte currentState;
        synchronized ( lock )
        {
            currentState = state;
        }
        return currentState;
    }
    
    /**
     * Army size (units to deploy) by level. Unknown levels get 5.
     */
    static byte getArmySize( byte level )
    {
        switch ( level )
        {
            case 3:
                return 10;
            
            case 1:
                return 10;
            
            case 5:
                return 20;
            
            case 0:
                return 6;
            
            case 2:
                return 14;
            
            case 4:
                return 15;
        }
        
        return 5;
    }
    
    static String getLevelName( int level )
    {
        if ( tutorial )
            return TextResources.tutorial.toUpperCase();
        
        switch ( level )
        {
            case 0:
                return TextResources.levelName0;
            
            case 1:
                return TextResources.levelName1;
            
            case 2:
                return TextResources.levelName2;
            
            case 3:
                return TextResources.levelName3;
            
            case 4:
                return TextResources.levelName4;
            
            case 5:
                return TextResources.levelName5;
        }
        
        return null;
    }
    
    private GameUnit nextSelectableUnit( boolean skipResting )
    {
        if ( ( skipResting ) && ( Renderer.hintVisible ) )
            return null;
        
        byte currentIndex = 0;
        for( Enumeration enumeration = map.playerUnits.elements(); enumeration.hasMoreElements(); )
        {
            if ( scrollIndex >= currentIndex )
            {
                currentIndex++;
                enumeration.nextElement();
            } else
            {
                GameUnit unit = ( GameUnit ) enumeration.nextElement();
                
                if ( !skipResting )
                {
                    scrollIndex = currentIndex;
                    return unit;
                }
                
                if ( !unit.turnActive )
                {
                    scrollIndex = currentIndex;
                    return unit;
                }
                
                currentIndex++;
            }
        }
        
        scrollIndex = -1;
        return nextSelectableUnit( skipResting );
    }
    
    /**
     * Rebuilds a route by walking backwards from the destination over a cost map. The cost at the
     * destination sets the array length and the destination is stored last. Each earlier entry is
     * a neighbour of the following one, chosen as the lowest-cost neighbour below that cell's own
     * cost, with ties checked right, left, below and then above.
     */
    public int[ ] tracePath( byte[ ] movementCosts, byte destinationColumn, byte destinationRow )
            throws Exception
    {
        // Coordinates outside the map throw instead of returning null. findPathTo relies on
        // catching this to stop its search.
        if ( ( destinationColumn < 0 ) || ( destinationColumn >= map.width ) )
            throw new Exception( "illegal destinationColumn (" + destinationColumn + ") value" );
        if ( ( destinationRow < 0 ) || ( destinationRow >= map.height ) )
            throw new
                    Exception( "illegal destinationRow(" + destinationRow + ")  value" );
        
        byte cost = movementCosts[ destinationColumn + destinationRow * map.width ];
        
        // -128 marks a blocked cell and -1 an unreached one, so there is no route, and a
        // length-zero array is never built for these values.
        if ( ( cost == -128 ) || ( cost == -1 ) )
            return null;
        
        // A cost of 0 means the destination is the seed cell itself, so the array has length 0 and
        // the next line throws ArrayIndexOutOfBoundsException.
        int[ ] path = new int[ cost ];
        
        path[ cost - 1 ] = ( destinationColumn + destinationRow * map.width );
        for( int i = cost - 1; i > 0; i-- )
        {
            int previousIndex = path[ i ];
            int column = previousIndex % map.width;
            int row = previousIndex / map.width;
            
            boolean moveFound = false;
            
            // Trying j from 0 upwards picks the cheapest neighbour. With costs 0 at the start S, 2
            // at A and 3 at B, the walk from B gives the path [S, A, B]. On flat ground with costs
            // 1, 2, 3 the cost-0 cell is not included, so the array length follows the total cost,
            // not the number of steps.
            for( int j = 0; j < movementCosts[ previousIndex ]; j++ )
            {
                if ( column == 0 )
                {
                    if ( movementCosts[ previousIndex + 1 ] == j )
                    {
                        path[ i - 1 ] = ( previousIndex + 1 );
                        moveFound = true;
                        break;
                    }
                }
                else if ( column == map.width - 1 )
                {
                    if ( movementCosts[ previousIndex - 1 ] == j )
                    {
                        path[ i - 1 ] = ( previousIndex - 1 );
                        moveFound = true;
                        break;
                    }
                }
                else
                {
                    if ( movementCosts[ previousIndex + 1 ] == j )
                    {
                        path[ i - 1 ] = ( previousIndex + 1 );
                        moveFound = true;
                        break;
                    }
                    
                    if ( movementCosts[ previousIndex - 1 ] == j )
                    {
                        path[ i - 1 ] = ( previousIndex - 1 );
                        moveFound = true;
                        break;
                    }
                }
                
                if ( row == 0 )
                {
                    if ( movementCosts[ previousIndex + map.width ] == j )
                    {
                        path[ i - 1 ] = ( previousIndex + map.width );
                        moveFound = true;
                        break;
                    }
                }
                else if ( row == map.height - 1 )
                {
                    if ( movementCosts[ previousIndex - map.width ] == j )
                    {
                        path[ i - 1 ] = ( previousIndex - map.width );
                        moveFound = true;
                        break;
                    }
                }
                else
                {
                    if ( movementCosts[ previousIndex + map.width ] == j )
                    {
                        path[ i - 1 ] = ( previousIndex + map.width );
                        moveFound = true;
                        break;
                    }
                    
                    if ( movementCosts[ previousIndex - map.width ] == j )
                    {
                        path[ i - 1 ] = ( previousIndex - map.width );
                        moveFound = true;
                        break;
                    }
                }
            }
            
            // Only the cost-0 cell has no cheaper neighbour. Once the walk reaches it, every
            // earlier entry repeats that cell.
            if ( !moveFound )
                path[ i - 1 ] = path[ i ];
        }
        return path;
    }
    
    /**
     * A free target cell (no tile object and no unit) is traced directly. A cell where
     * getOtherUnitAt finds a unit gives null. Otherwise the first free cell inside the map among
     * columns targetColumn - 1 to targetColumn + 1, by rows targetRow - 1 to targetRow + 1, that
     * the unit can reach is traced, column by column.
     */
    private int[ ] pathToCell( GameUnit unit, byte targetColumn, byte targetRow )
            throws Exception
    {
        // pathToCell has three outcomes. A cell with neither a tile object nor a unit is traced
        // directly. A cell where getOtherUnitAt finds a unit gives null. Any other cell, for
        // example one with a tile object or one where only getUnitAtAny finds a unit, falls
        // through to the search of the eight cells around it plus the cell itself.
        if ( ( map.getTileInfo( targetColumn, targetRow ) == null ) && ( map.getUnitAtAny( targetColumn, targetRow )
                == null ) )
        {
            return tracePath( unit.reachMap, targetColumn, targetRow );
        }
        if ( map.getOtherUnitAt( targetColumn, targetRow ) != null )
            return null;
        int[ ] path;
        // The loops run over byte counters with inclusive bounds, so a target at column 0 first
        // tries column -1, which the bounds check then rejects. The first free cell with a
        // traceable route wins, tried column by column and top to bottom within each column.
        for( byte newCol = (byte) ( targetColumn - 1 ); newCol <= targetColumn + 1; newCol++ )
        {
            for( byte newRow = (byte) ( targetRow - 1 ); newRow <= targetRow + 1; newRow++ )
            {
                if ( ( newCol >= 0 ) && ( newCol < map.width ) && ( newRow >= 0 ) && ( newRow <
                        map.height ) && ( map.getTileInfo( newCol, newRow ) == null ) && ( map.getUnitAtAny( newCol, newRow )
                        == null ) && ( ( path = tracePath( unit.reachMap, newCol, newRow ) ) != null ) )
                {
                    return path;
                }
            }
        }
        return null;
    }
    
    // Returns value * numerator / denominator, computed in fixed point.
    public static final int mulDiv( int value, int numerator, int denominator )
    {
        int ratio = fixedDiv( toFixed( numerator ), toFixed( denominator ) );
        return fixedToInt( fixedMul( toFixed( value ), ratio ) );
    }
    
    /**
     * Unlike randomInt, there is no Math.abs here, so the result ranges from -(maxValue - 1) to
     * maxValue - 1.
     */
    public int randomBelow( int maxValue )
    {
        return random.nextInt() % maxValue;
    }
    
    /**
     * In the tutorial the flag is checked before the level, so startGame's call with -99 gets {1,
     * 0, 0, 0, 0, 0}. Outside the tutorial, levels 0 to 5 each have their own six counts and any
     * other level gives null.
     */
    static byte[ ] getLevelArmy( byte level )
    {
        byte[ ] stats = new byte[ 6 ];
        if ( tutorial )
        {
            stats[ 0 ] = 1;
            stats[ 1 ] = 0;
            stats[ 2 ] = 0;
            stats[ 3 ] = 0;
            stats[ 4 ] = 0;
            stats[ 5 ] = 0;
        } else
        {
            switch ( level )
            {
                case 0:
                    stats[ 0 ] = 3;
                    stats[ 1 ] = 1;
                    stats[ 2 ] = 1;
                    stats[ 3 ] = 1;
                    stats[ 4 ] = 0;
                    stats[ 5 ] = 0;
                    break;
                case 1:
                    stats[ 0 ] = 2;
                    stats[ 1 ] = 1;
                    stats[ 2 ] = 1;
                    stats[ 3 ] = 1;
                    stats[ 4 ] = 2;
                    stats[ 5 ] = 3;
                    break;
                case 2:
                    stats[ 0 ] = 2;
                    stats[ 1 ] = 2;
                    stats[ 2 ] = 2;
                    stats[ 3 ] = 2;
                    stats[ 4 ] = 3;
                    stats[ 5 ] = 3;
                    break;
                case 3:
                    stats[ 0 ] = 3;
                    stats[ 1 ] = 2;
                    stats[ 2 ] = 2;
                    stats[ 3 ] = 1;
                    stats[ 4 ] = 1;
                    stats[ 5 ] = 1;
                    break;
                case 4:
                    stats[ 0 ] = 2;
                    stats[ 1 ] = 2;
                    stats[ 2 ] = 2;
                    stats[ 3 ] = 2;
                    stats[ 4 ] = 3;
                    stats[ 5 ] = 4;
                    break;
                case 5:
                    stats[ 0 ] = 4;
                    stats[ 1 ] = 3;
                    stats[ 2 ] = 2;
                    stats[ 3 ] = 3;
                    stats[ 4 ] = 4;
                    stats[ 5 ] = 4;
                    break;
                default:
                    return null;
            }
            
        }
        return stats;
    }
    
    /**
     * Maps morale to a rank title for the side being played. There are five bands with strict
     * bounds: above 80, above 60, above 40, above 20, and everything else. The text comes from the
     * allied or the axis rank list, depending on currentSide.
     */
    static String getMoraleText()
    {
        if ( fastMode == 1 )
            morale <<= 1;
        // Because the comparisons are strict, a morale of exactly 80 still gets the rank-4 title,
        // and 20 or below always gets rank 1.
        if ( morale > 80 )
        {
            if ( currentSide == alliedSide ) return TextResources.alliedRank5;
            return TextResources.axisRank5;
        }
        if ( morale > 60 )
        {
            if ( currentSide == alliedSide ) return TextResources.alliedRank4;
            return TextResources.axisRank4;
        }
        if ( morale > 40 )
        {
            if ( currentSide == alliedSide ) return TextResources.alliedRank3;
            return TextResources.axisRank3;
        }
        if ( morale > 20 )
        {
            if ( currentSide == alliedSide ) return TextResources.alliedRank2;
            return TextResources.axisRank2;
        }
        
        if ( currentSide == alliedSide ) return TextResources.alliedRank1;
        return TextResources.axisRank1;
    }
    
    /**
     * One step of the computer's turn: the first enemy unit that is not resting and has health
     * acts, and true is returned. Returns false when no such unit is left, in the tutorial, or on
     * any exception; updateGame then ends the turn with endComputerTurn.
     */
    public boolean runAiTurn()
    {
        try
        {
            if ( tutorial )
            {
                return false;
            }
            
            Enumeration units = map.enemyUnits.elements();
            // Reset on every step, so a target list from an earlier unit cannot drive this unit's
            // move.
            attackPositions = null;
            GameUnit unit;
            
            // Skips units that already acted (turnActive) and units with no health left. Running
            // out of units returns false, which ends the computer turn.
            do
            {
                if ( !units.hasMoreElements() )
                    return false;
                unit = ( GameUnit ) units.nextElement();
            }
            while ( ( unit.turnActive ) || ( unit.health <= 0 ) );
            
            activeUnit = unit;
            
            // The reach and nearby tables are loaded before any decision, because findBestTarget
            // reads nearbyEntities and the path code reads reachMap.
            unit.loadReach();
            
            unit.loadNearby();
            
            // An enemy already in range is attacked at once, without moving, if findBestTarget
            // finds a good enough target.
            if ( unit.nearbyEntities.size() > 0 )
            {
                GameUnit bestTarget = findBestTarget( unit, unit.nearbyEntities );
                
                if ( bestTarget != null )
                {
                    performAction( unit, bestTarget );
                    return true;
                }
            }
            
            // Only in fast mode, and not for machine guns, the unit looks for the player unit it
            // can damage most from some reachable cell. bestScore starts at 0, so a candidate
            // needs a positive score. With equal scores the first candidate found is kept.
            byte bestScore = 0;
            if ( ( fastMode == 1 ) && ( unit.isNotMachineGun() ) )
            {
                Enumeration candidates = map.playerUnits.elements();
                while ( candidates.hasMoreElements() )
                {
                    GameUnit candidate = ( GameUnit ) candidates.nextElement();
                    
                    // cells from which the candidate can be attacked
                    Vector targets = map.getTargetsInRange( unit, candidate );
                    
                    if ( targets.size() > 0 )
                    {
                        byte score = player.damagePercent( unit, candidate );
                        
                        if ( bestScore < score )
                        {
                            bestScore = score;
                            aiTarget = candidate;
                            attackPositions = targets;
                        }
                    }
                }
                
                if ( ( attackPositions != null ) && ( attackPositions.size() > 0 ) )
                {
                    // The first cell in the candidate's list is used as the firing position; the
                    // other cells are not compared.
                    byte[ ] preferredTile = ( byte[ ] ) attackPositions.elementAt( 0 );
                    
                    // nearbyEntities is replaced with what can be hit from the chosen cell, and
                    // pathDirty makes performAction move before attacking.
                    unit.nearbyEntities = map.getReachableCells( unit, preferredTile[ 0 ], preferredTile[ 1 ], true );
                    
                    unit.pathDirty = true;
                    
                    unit.planRoute( preferredTile[ 0 ], preferredTile[ 1 ] );
                    performAction( unit, aiTarget );
                    return true;
                }
            }
            
            // The unit's own cell is the fallback, so with no usable path planRoute is asked to
            // stay put.
            int bestX = unit.column;
            int bestY = unit.row;
            
            // Otherwise follow the shortest path, stopping at its end or at the cell before the
            // first one whose cost exceeds movePoints.
            int[ ] pathToTarget = findPathTo( unit );
            
            if ( pathToTarget != null )
            {
                // Steps along the path until the first cell whose reach cost exceeds moveRange.
                // The last affordable cell becomes the destination, so the unit ends its move as
                // far along the route as it can go this turn.
                for( int i = 0; i < pathToTarget.length; i++ )
                {
                    if ( unit.reachMap[ pathToTarget[ i ] ] > unit.moveRange )
                        break;
                    bestX = pathToTarget[ i ] % map.width;
                    bestY = pathToTarget[ i ] / map.width;
                }
            }
            
            // byte casts are safe here because map coordinates fit in a byte, as the byte tile
            // fields elsewhere require.
            unit.planRoute( (byte) bestX, (byte) bestY );
            
            // With no usable path, the unit faces its target in fast mode. Otherwise it just
            // finishes its action; holdUnit itself changes no map table.
            if ( unit.path != null )
            {
                moveAlongPath( unit );
                return true;
            }
            
            if ( ( aiTarget != null ) && ( fastMode == 1 ) )
            {
                turnUnitToward( unit );
                return true;
            }
            
            holdUnit( unit );
            return true;
        } catch ( Exception ex )
        {
            return false;
        }
    }
    
    
    /**
     * When the canvas is hidden, the game pauses behind the resume overlay and the music
     * stops. Nothing happens while resumeState is 3 (its initial value) or in states 6 and 16.
     */
    protected void hideNotify()
    {
        byte currentState = getState();
        if ( resumeState == 3 )
            return;
        if ( currentState == 6 )
            return;
        if ( currentState == 16 )
            return;
        suspended = true;
        sound.stop();
        repaint();
    }
    
    /**
     * Opens the command bar in state 2 with exactly the listed commands plus command 5 (cancel),
     * which is always added. For example, {4, 8} sets flags 4, 5 and 8, gives availableCommands 3,
     * and highlights 8 by default.
     */
    private void setAvailableCommands( byte[ ] commands )
    {
        for( int i = 0; i < commandFlags.length; i++ )
            commandFlags[ i ] = false;
        for( int i = 0; i < commands.length; i++ )
            commandFlags[ commands[ i ] ] = true;
        // Forcing cancel on means selectNextCommand and selectPrevCommand always have at least one
        // flag to stop at.
        commandFlags[ 5 ] = true;
        availableCommands = (byte) ( commands.length + 1 );
        updateCommandType();
        setState( (byte) 2 );
    }
    
    /**
     * Fills the menu text block with the out-of-memory message and switches to state 16. In that
     * state updateGame does nothing, paint shows only this message, and keyPressed reacts only to
     * the right soft key, which stops the game.
     */
    public void showOutOfMemory()
    {
        Menu.setText( TextResources.outOfMemoryText, Menu.sideMargin, 0, Menu.menuWidth, Menu.screenHeight, true );
        Menu.rightKeyText = null;
        Menu.titleText = TextResources.outOfMemoryTitle;
        setState( (byte) 16 );
    }
    
    /**
     * Converts an integer to 16.16 fixed point; for example, 3 becomes 196608. Values above 32767
     * in magnitude overflow.
     */
    public static final int toFixed( int value )
    {
        return value << 16;
    }
    
    /**
     * Routes one key press. The order of checks decides priority: resume from suspension first,
     * then an open popup, then the state-15 lock, then the help toggle, then a help screen that
     * blocks everything else, and last the handler for the current state.
     */
    protected void keyPressed( int i )
    {
        try
        {
            // While suspended, only select, 5 or the left soft key resume, and the key that
            // resumes is not passed on to the game.
            if ( suspended )
            {
                if ( ( i != KEY_SELECT ) && ( i != KEY_NUM5 ) && ( i != KEY_SOFT1 ) )
                    return;
                suspended = false;
                return;
            }
            
            if ( Menu.popupVisible )
            {
                Menu.handlePopupKey( i );
                return;
            }
            
            if ( getState() == 15 ) return;
            
            // The pound key toggles help everywhere except the menu states 5 and 6, the computer
            // turn 7 and the movement playback 4.
            if ( ( i == KEY_POUND ) && ( getState() != 5 ) && ( getState() != 6 ) &&
                    ( getState() != 7 ) && ( getState() != 4 ) )
            {
                toggleHelp();
                return;
            }
            
            if ( helpShown ) return;
            
            switch ( getState() )
            {
                case 0:
                    handleMapKey( i );
                    break;
                case 1:
                    handleTargetKey( i );
                    break;
                case 2:
                    handleCommandKey( i );
                    break;
                case 3:
                    handleSelectKey( i );
                    break;
                case 5:
                case 6:
                    if ( menu != null )
                        menu.handleKey( i );
                    break;
                case 11:
                    handleDirectionKey( i );
                    break;
                case 12:
                    handleBuildKey( i );
                    break;
                case 13:
                    handleAttackKey( i );
                    break;
                case 16:
                    // In state 16 only the right soft key works, and it stops the game loop. The
                    // early return means the key is not recorded for repeat.
                    if ( i == KEY_SOFT2 )
                        stopGame();
                    return;
                default:
                    break;
            }
            
            // Remembers the key so that run can repeat it while it is held. keyReleased ends the
            // repeat.
            recordKey( i );
        }
        catch ( OutOfMemoryError err )
        {
            // Running out of memory inside any handler switches to the out-of-memory screen; every
            // other Throwable is swallowed.
            showOutOfMemory();
        } catch ( Throwable ex )
        {
        }
    }
    
    protected void keyReleased( int i )
    {
        // Clearing this stops run from calling repeatHeldKey.
        keyHeld = false;
    }
    
    /**
     * Called from run when a key has been held longer than keyRepeatDelay since the last press or
     * repeat. Resetting lastKeyTime spaces the repeats about 500 ms apart.
     */
    protected void repeatHeldKey()
    {
        lastKeyTime = System.currentTimeMillis();
        
        // Only the direction keys, and 2, 4, 6 and 8, repeat. A held select or soft key fires
        // once.
        if ( ( lastKey != KEY_UP ) && ( lastKey != KEY_DOWN ) && ( lastKey != KEY_LEFT ) && ( lastKey != KEY_RIGHT )
                && ( lastKey != KEY_NUM2 ) && ( lastKey != KEY_NUM8 ) && ( lastKey != KEY_NUM4 ) && ( lastKey
                != KEY_NUM6 ) )
            return;
        
        // In states 0, 1, 3 and 12 the repeat goes through handleMapKey. Since only direction keys
        // reach it, handleMenuKeys consumes each one and moves the cursor.
        switch ( getState() )
        {
            case 0:
            case 1:
            case 3:
            case 12:
                handleMapKey( lastKey );
                break;
            case 5:
                if ( menu != null )
                    menu.handleKey( lastKey );
                break;
            default:
                break;
        }
    }
    
    /**
     * State 2 key handling: left and right change the highlighted command, the right soft key
     * cancels, select runs the highlighted command, and the left soft key pauses.
     */
    private void handleCommandKey( int i )
    {
        if ( ( i == KEY_LEFT ) || ( i == KEY_NUM4 ) )
            selectPrevCommand();
        else if ( ( i == KEY_RIGHT ) || ( i == KEY_NUM6 ) )
            selectNextCommand();
        else if ( i == KEY_SOFT2 )
        {
            cancelSelection();
        }
        else if ( ( i == KEY_SELECT ) || ( i == KEY_NUM5 ) )
        {
            // The message line is cleared before the command runs, so the command's own message
            // can replace it.
            player.clearMessage();
            // 0 moves; 1 and 3 attack what is under the cursor; 2 moves first and then picks a
            // target; 4 ends the unit's action in place; 5 cancels; 6 starts the pending command
            // by asking for an orientation; 7 calls restUnit; 8 sets a facing.
            switch ( commandType )
            {
                case 0:
                    moveAlongPath( selectedUnit );
                    break;
                case 1:
                    performAction( selectedUnit, player.getCellObject() );
                    break;
                case 2:
                    prepareAttack( selectedUnit );
                    break;
                case 3:
                    performAction( selectedUnit, player.getEnemyUnit() );
                    break;
                case 4:
                    holdUnit( selectedUnit );
                    break;
                case 5:
                    cancelSelection();
                    break;
                case 6:
                    commandPending = true;
                    setState( (byte) 11 );
                    player.showMessage( TextResources.chooseDirectionHint, 3L );
                    break;
                case 7:
                    restUnit( selectedUnit );
                    break;
                case 8:
                    processAmbush();
                    break;
                default:
                    break;
            }
            
            return;
        }
        else if ( i == KEY_SOFT1 )
            togglePause( true );
    }
    
    /**
     * Map-view keys for state 0. Direction keys move the cursor first and end handling. Select
     * works on the cell under the cursor, the right soft key ends the turn, the left soft key
     * pauses, and star jumps to the next unit that can still act.
     */
    private void handleMapKey( int i )
    {
        if ( handleMenuKeys( i ) )
            return;
        if ( i == KEY_SOFT2 )
        {
            // The first end-turn press asks for confirmation and sets endTurnPending for the
            // popup's answer. While the hint is showing, the turn ends at once.
            if ( !Renderer.hintVisible )
            {
                endTurnPending = true;
                Menu.showConfirmPopup( TextResources.endTurnText + "?", TextResources.endTurnPopupText, false );
            } else
            {
                advanceTurn();
            }
            
            return;
        }
        
        if ( ( i == KEY_NUM5 ) || ( i == KEY_SELECT ) )
        {
            // lastSelectedUnit is set even when the cursor is on no unit, so updateFocusUnit may
            // later get null.
            selectedUnit = player.getOverlayAt();
            lastSelectedUnit = selectedUnit;
            
            if ( selectedUnit != null )
            {
                // Only a unit that has not yet acted can be picked. Its reach and nearby tables
                // are loaded before state 1, because handleTargetKey and the overlays read them.
                if ( !selectedUnit.turnActive )
                {
                    selectedUnit.loadReach();
                    
                    selectedUnit.loadNearby();
                    
                    map.clearDirty();
                    
                    // Machine guns get no reachable-cell marking, matching their exclusion from
                    // moving attacks in handleTargetKey and runAiTurn.
                    if ( selectedUnit.isNotMachineGun() )
                        map.markReachable( selectedUnit );
                    setState( (byte) 1 );
                    player.showMessage( TextResources.chooseDestinationText, 2L );
                } else
                {
                    selectedUnit = null;
                    player.showMessage( TextResources.unitDoneText, 2L );
                }
            } else
            {
                // On an empty cell, command 6 is offered while map.bonusCount is above 0. Each
                // launchAirstrike uses one of these.
                if ( map.bonusCount > 0 )
                {
                    setAvailableCommands( new byte[ ] {6} );
                } else
                {
                    // A tile object of kind 4 under the cursor is turned into kind 1 and takes
                    // buildingImages[1]. Since its kind no longer matches, this happens only once
                    // per object.
                    Unit overObject = map.getTileInfo( player.cursorTileX, player.cursorTileY );
                    if ( overObject != null && overObject.kind == 4 )
                    {
                        player.showMessage( "MOO!", 1L );
                        overObject.kind = 1;
                        overObject.image = buildingImages[ 1 ];
                        player.refreshTileInfo();
                        return;
                    }
                }
            }
        }
        
        if ( i == KEY_SOFT1 )
        {
            togglePause( true );
            return;
        }
        
        if ( i == KEY_STAR )
        {
            cycleSelection( true );
            return;
        }
    }
    
    /**
     * Deployment, state 12. Select picks up an own unit, and a second select drops it on a cell
     * accepted by isDeployCell. While held, the unit is in no map table, only in heldUnit.
     */
    private void handleBuildKey( int i )
    {
        if ( handleMenuKeys( i ) ) return;
        
        // With no unit held, the right soft key ends deployment and starts the first player turn.
        // It is ignored while a unit is held, so a picked-up unit cannot be left off the map.
        if ( ( i == KEY_SOFT2 ) && ( heldUnit == null ) )
        {
            startPlayerTurn();
        }
        
        if ( i == KEY_SOFT1 )
        {
            togglePause( true );
            return;
        }
        if ( i == KEY_STAR )
        {
            cycleSelection( true );
            return;
        }
        if ( ( i == KEY_NUM5 ) || ( i == KEY_SELECT ) )
        {
            GameUnit g = player.getOverlayAt();
            
            if ( heldUnit != null )
            {
                // A drop on a cell that isDeployCell rejects does nothing, and the unit stays
                // held.
                if ( isDeployCell( player.cursorTileX, player.cursorTileY ) )
                {
                    if ( g != null )
                    {
                        // Swap: the unit already on the cell is replaced by a new unit of its kind
                        // and side at the held unit's old cell, and the held unit is rebuilt at
                        // the cursor. Both new units are built from position, kind and side alone.
                        GameUnit deselectedCopy = new GameUnit( heldUnit.column, heldUnit.row,
                                g.kind, g.side, map.width );
                        
                        // The old entry is removed under the cursor's key before the new units are
                        // stored, so the table ends up with exactly one unit per cell.
                        map.playerUnits.remove( new Integer( ( player.cursorTileY << 8 ) | player.cursorTileX ) );
                        
                        g.dispose();
                        map.playerUnits.put( new Integer( ( deselectedCopy.row << 8 ) | deselectedCopy.column )
                                , deselectedCopy );
                        
                        deselectedCopy = new GameUnit( player.cursorTileX, player.cursorTileY, heldUnit.kind, heldUnit.side,
                                map.width );
                        
                        heldUnit.dispose();
                        heldUnit = null;
                        
                        map.playerUnits.put( new Integer( ( deselectedCopy.row << 8 ) | deselectedCopy.column )
                                , deselectedCopy );
                        
                        player.showMessage( TextResources.unitsSwappedText, 1L );
                        
                        player.refresh();
                    }
                    else
                    {
                        GameUnit deselectedCopy = new GameUnit( player.cursorTileX, player.cursorTileY, heldUnit.kind,
                                heldUnit.side, map.width );
                        
                        heldUnit.dispose();
                        heldUnit = null;
                        
                        map.playerUnits.put( new Integer( ( deselectedCopy.row << 8 ) | deselectedCopy.column )
                                , deselectedCopy );
                        
                        player.showMessage( TextResources.unitPlacedText, 1L );
                        
                        player.refresh();
                    }
                }
            }
            else if ( g != null )
            {
                // Picking up removes the unit from playerUnits at once, and heldUnit is then its
                // only reference until it is dropped. The -1 duration is passed through to
                // showMessage unchanged.
                player.showMessage( TextResources.unitPickedText, -1L );
                heldUnit = g;
                
                map.playerUnits.remove( new Integer( ( g.row << 8 ) | g.column ) );
            }
        }
    }
    
    /**
     * State 11 handles facing choice. With commandPending set, up and down give
     * airstrikeOrientation 0 and left and right give 1. Otherwise each arrow turns the selected
     * unit and calls endMove then prepareMove to redraw its preview for the new facing.
     */
    private void handleDirectionKey( int i )
    {
        if ( ( i == KEY_UP ) || ( i == KEY_NUM2 ) )
        {
            if ( commandPending )
                airstrikeOrientation = 0;
            else
            {
                selectedUnit.facing = DIRECTION_NORTH;
                selectedUnit.endMove();
                selectedUnit.prepareMove( selectedUnit.facing );
            }
            return;
        }
        
        if ( ( i == KEY_DOWN ) || ( i == KEY_NUM8 ) )
        {
            if ( commandPending )
                airstrikeOrientation = 0;
            else
            {
                selectedUnit.facing = DIRECTION_SOUTH;
                selectedUnit.endMove();
                selectedUnit.prepareMove( selectedUnit.facing );
            }
            return;
        }
        
        if ( ( i == KEY_LEFT ) || ( i == KEY_NUM4 ) )
        {
            if ( commandPending )
                airstrikeOrientation = 1;
            else
            {
                selectedUnit.facing = DIRECTION_WEST;
                selectedUnit.endMove();
                selectedUnit.prepareMove( selectedUnit.facing );
            }
            return;
        }
        
        if ( ( i == KEY_RIGHT ) || ( i == KEY_NUM6 ) )
        {
            if ( commandPending )
                airstrikeOrientation = 1;
            else
            {
                selectedUnit.facing = DIRECTION_EAST;
                selectedUnit.endMove();
                selectedUnit.prepareMove( selectedUnit.facing );
            }
            return;
        }
        
        // Select either moves the pending command on to target choice in state 13, or locks in the
        // unit's facing and ends its action.
        if ( ( i == KEY_SELECT ) || ( i == KEY_NUM5 ) )
        {
            if ( commandPending )
            {
                setState( (byte) 13 );
                player.showMessage( TextResources.chooseTargetHint, 3L );
            } else
            {
                // Command 8 also calls beginMove on the chosen facing before the unit is finished,
                // and reports that the ambush is set. A plain facing change skips this step.
                if ( commandType == 8 )
                {
                    selectedUnit.endMove();
                    selectedUnit.beginMove( selectedUnit.facing );
                    player.showMessage( TextResources.ambushSetText, 2L );
                }
                
                // resetTurn then startTurn closes the unit for this turn, so handleMapKey will
                // refuse it until its side's turn resets it again.
                selectedUnit.resetTurn();
                selectedUnit.startTurn();
                
                selectedUnit = null;
                setState( (byte) 0 );
            }
        }
        
        // Cancelling a facing change drops the unit's previewed rangeTiles, while cancelling a
        // pending command only clears the flag. Both return to state 0.
        if ( i == KEY_SOFT2 )
        {
            if ( !commandPending )
            {
                setState( (byte) 0 );
                
                selectedUnit.rangeTiles = null;
                selectedUnit.resetTurn();
                selectedUnit = null;
                player.showMessage( TextResources.actionCancelledText, 2L );
            }
            else
            {
                commandPending = false;
                setState( (byte) 0 );
                player.showMessage( TextResources.airstrikeCancelledText, 2L );
            }
            return;
        }
        
        if ( i == KEY_SOFT1 )
        {
            togglePause( true );
            return;
        }
    }
    
    
    
    /**
     * Direction keys move the map cursor; up and 2 move it toward row 0. Returns true when the key
     * was used, so callers stop handling it.
     */
    private boolean handleMenuKeys( int i )
    {
        if ( ( i == KEY_NUM2 ) || ( i == KEY_UP ) )
        {
            player.moveCursorY( false );
            return true;
        }
        
        if ( ( i == KEY_NUM8 ) || ( i == KEY_DOWN ) )
        {
            player.moveCursorY( true );
            return true;
        }
        
        if ( ( i == KEY_NUM4 ) || ( i == KEY_LEFT ) )
        {
            player.moveCursorX( false );
            return true;
        }
        
        if ( ( i == KEY_NUM6 ) || ( i == KEY_RIGHT ) )
        {
            player.moveCursorX( true );
            return true;
        }
        
        return false;
    }
    
    /**
     * State 13. Select offers command 1, which with commandPending set reaches launchAirstrike through
     * performAction.
     */
    private void handleAttackKey( int i )
    {
        if ( handleMenuKeys( i ) )
            return;
        if ( i == KEY_SOFT1 )
        {
            togglePause( true );
            return;
        }
        
        if ( ( i == KEY_SELECT ) || ( i == KEY_NUM5 ) )
        {
            setAvailableCommands( new byte[ ] {1} );
            player.showMessage( TextResources.chooseCommandText, 2L );
        }
        
        if ( i == KEY_SOFT2 )
        {
            commandPending = false;
            setState( (byte) 0 );
            player.showMessage( TextResources.airstrikeCancelledText, 2L );
        }
    }
    
    /**
     * State 3. Only structures in selectedUnit.nearbyEntities can be chosen; prepareAttack filled
     * that list from the planned destination.
     */
    private void handleSelectKey( int i )
    {
        if ( handleMenuKeys( i ) )
            return;
        if ( ( i == KEY_SELECT ) || ( i == KEY_NUM5 ) )
        {
            GameUnit gtile = player.getEnemyUnit();
            
            if ( gtile ==  null )
            {
                player.showMessage( TextResources.noTargetText, 2L );
                return;
            }
            
            if ( selectedUnit.nearbyEntities.contains( gtile ) )
            {
                setAvailableCommands( new byte[ ] {1} );
                player.showMessage( TextResources.chooseCommandText, 2L );
            } else
            {
                player.showMessage( TextResources.outOfRangeText, 2L );
            }
        }
        
        if ( i == KEY_SOFT2 )
        {
            cancelSelection();
            return;
        }
        if ( i == KEY_SOFT1 )
        {
            togglePause( true );
            return;
        }
    }
    
    
    /**
     * State 1 handles destination choice. A reachable cell offers a move, the unit's own cell
     * offers the in-place commands, a cell where getOtherUnitAt finds a unit is refused, and any
     * other cell is checked against what the unit can hit from where it stands.
     */
    private void handleTargetKey( int i )
    {
        if ( handleMenuKeys( i ) )
            return;
        if ( ( i == KEY_SELECT ) || ( i == KEY_NUM5 ) )
        {
            targetColumn = player.cursorTileX;
            targetRow = player.cursorTileY;
            
            // planRoute leaves path null when the cell cannot be reached.
            selectedUnit.planRoute( targetColumn, targetRow );
            
            if ( selectedUnit.path != null )
            {
                // Move is the only command first, and unlockCommand adds the move-then-attack
                // command 2, which works because setAvailableCommands has just entered state 2.
                // Command 2 is added only if something can be hit from the destination, and never
                // for machine guns.
                setAvailableCommands( new byte[ ] {0} );
                if ( selectedUnit.isNotMachineGun() )
                {
                    reachableCells = map.getReachableCells( selectedUnit, targetColumn, targetRow, true );
                    
                    if ( ( reachableCells != null ) && ( reachableCells.size() != 0 ) )
                        unlockCommand( (byte) 2 );
                }
                player.showMessage( TextResources.chooseCommandText, 2L );
            }
            else if ( ( selectedUnit.column == targetColumn ) && ( selectedUnit.row == targetRow ) )
            {
                // On the unit's own cell the choices are hold (4) and ambush (8), plus rest (7) if
                // canRest allows it.
                setAvailableCommands( new byte[ ] {4, 8} );
                if ( selectedUnit.canRest() )
                {
                    unlockCommand( (byte) 7 );
                }
                player.showMessage( TextResources.chooseCommandText, 2L );
            } else if ( map.getOtherUnitAt( targetColumn, targetRow ) != null )
            {
                // A cell held by another unit, if not found in nearbyEntities, is reported as
                // occupied; the search below is never reached for it.
                player.showMessage( TextResources.tileOccupiedText, 2L );
            }
            else
            {
                // A GameUnit under the cursor offers attack (1), and also command 3 if it is
                // infantry. Any other object offers attack only. The first matching entry wins,
                // and no match means the cell is out of range.
                for( int i2 = 0; i2 < selectedUnit.nearbyEntities.size(); i2++ )
                {
                    Unit object = (Unit) selectedUnit.nearbyEntities.elementAt( i2 );

                    byte column = object.column;
                    byte row = object.row;
                    
                    if ( object instanceof GameUnit )
                    {
                        GameUnit foe = ( GameUnit ) object;
                        
                        if ( ( column ==  targetColumn ) && ( row ==  targetRow ) )
                        {
                            if ( foe.isInfantry() )
                                setAvailableCommands( new byte[ ] {1, 3} );
                            else
                                setAvailableCommands( new byte[ ] {1} );
                            player.showMessage( TextResources.chooseCommandText, 2L );
                            
                            return;
                        }
                    }
                    else if ( ( column ==  targetColumn ) && ( row ==  targetRow ) )
                    {
                        setAvailableCommands( new byte[ ] {1} );
                        player.showMessage( TextResources.chooseCommandText, 2L );
                        
                        return;
                    }
                }
                player.showMessage( TextResources.outOfRangeText, 2L );
            }
            return;
        }
        
        if ( i == KEY_SOFT2 )
        {
            cancelSelection();
        } else if ( i == KEY_SOFT1 )
        {
            togglePause( true );
        }
    }
    
    /**
     * Loads the 25 building and decor images once per run, behind a loading screen of 25 steps.
     * Each image is followed by one advanceProgress, so the 25th call reaches progressMax and
     * restores the state saved by showMessage.
     */
    public boolean loadBuildingImages()
    {
        // A second call returns at once without opening the loading screen again.
        if ( buildingImagesLoaded )
            return true;
        
        try
        {
            buildingImages = new Image[ 25 ];
            
            showMessage( TextResources.loadingGraphicsText, (byte) 25 );
            
            buildingImages[ 0 ] = Mid.loadImage( "/townhouseStrip.png" );
            advanceProgress();
            
            buildingImages[ 1 ] = Mid.loadImage( "/cratermed.png" );
            advanceProgress();
            
            buildingImages[ 2 ] = Mid.loadImage( "/treebig.png" );
            advanceProgress();
            
            buildingImages[ 3 ] = Mid.loadImage( "/hedgebottom.png" );
            advanceProgress();
            
            buildingImages[ 4 ] = Mid.loadImage( "/cowdead.png" );
            advanceProgress();
            
            buildingImages[ 5 ] = Mid.loadImage( "/hedgetop.png" );
            advanceProgress();
            
            buildingImages[ 6 ] = Mid.loadImage( "/treemany.png" );
            advanceProgress();
            
            buildingImages[ 7 ] = Mid.loadImage( "/cafeStrip.png" );
            advanceProgress();
            buildingImages[ 8 ] = Mid.loadImage( "/churchStrip1.png" );
            advanceProgress();
            buildingImages[ 9 ] = Mid.loadImage( "/churchStrip2.png" );
            advanceProgress();
            buildingImages[ 10 ] = Mid.loadImage( "/townhall1.png" );
            advanceProgress();
            buildingImages[ 11 ] = Mid.loadImage( "/townhall2.png" );
            advanceProgress();
            buildingImages[ 12 ] = Mid.loadImage( "/townhall3.png" );
            advanceProgress();
            buildingImages[ 13 ] = Mid.loadImage( "/townhall4.png" );
            advanceProgress();
            buildingImages[ 14 ] = Mid.loadImage( "/fountain.png" );
            advanceProgress();
            buildingImages[ 15 ] = Mid.loadImage( "/hedgeleft.png" );
            advanceProgress();
            buildingImages[ 16 ] = Mid.loadImage( "/townhouse2Strip.png" );
            advanceProgress();
            buildingImages[ 17 ] = Mid.loadImage( "/factory1Strip.png" );
            advanceProgress();
            buildingImages[ 18 ] = Mid.loadImage( "/factory2Strip.png" );
            advanceProgress();
            buildingImages[ 19 ] = Mid.loadImage( "/aaStrip.png" );
            advanceProgress();
            buildingImages[ 20 ] = Mid.loadImage( "/tankTraps.png" );
            advanceProgress();
            buildingImages[ 21 ] = Mid.loadImage( "/pillboxStrip.png" );
            advanceProgress();
            buildingImages[ 22 ] = Mid.loadImage( "/sandbag1.png" );
            advanceProgress();
            buildingImages[ 23 ] = Mid.loadImage( "/sandbag2.png" );
            advanceProgress();
            buildingImages[ 24 ] = Mid.loadImage( "/crateStrip.png" );
            advanceProgress();
            
            // The flag is set only after every image has loaded. A failure part-way leaves it
            // false, and the next startGame tries the whole set again.
            buildingImagesLoaded = true;
            
            return true;
        } catch ( OutOfMemoryError err )
        {
            // Out of memory switches to the out-of-memory screen and returns false, so startGame
            // stops before building a map.
            showOutOfMemory();
        } catch ( Throwable ex )
        {
        }
        return false;
    }
    
    /**
     * Loads terrain strips, cursor, overlays and every unit sprite behind a 25-step loading
     * screen. The 7 terrain strips and 18 single images add up to exactly 25 advanceProgress
     * calls, so the last one restores the previous state. Unlike loadBuildingImages, there is no
     * early-return check here; startGame tests unitImagesLoaded itself.
     */
    public boolean loadUnitImages()
    {
        try
        {
            showMessage( TextResources.loadingGraphicsText, (byte) 25 );
            
            terrainImages = new Image[ 7 ];
            terrainImages[ 0 ] = Mid.loadImage( "/baseTiles.png" );
            advanceProgress();
            terrainImages[ 1 ] = Mid.loadImage( "/grassdirtTiles.png" );
            advanceProgress();
            terrainImages[ 2 ] = Mid.loadImage( "/concdirtTiles.png" );
            advanceProgress();
            terrainImages[ 3 ] = Mid.loadImage( "/waterTiles.png" );
            advanceProgress();
            terrainImages[ 4 ] = Mid.loadImage( "/fieldgrassTiles.png" );
            advanceProgress();
            terrainImages[ 5 ] = Mid.loadImage( "/watergrassTiles.png" );
            advanceProgress();
            terrainImages[ 6 ] = Mid.loadImage( "/roadstrip.png" );
            advanceProgress();
            
            cursorImage = Mid.loadImage( "/cursorStrip.png" );
            advanceProgress();
            
            overlayImage = Mid.loadImage( "/overlay.png" );
            advanceProgress();
            attackOverlayImage = Mid.loadImage( "/attackoverlay.png" );
            advanceProgress();
            airstrikeImage = Mid.loadImage( "/airstrikeStrip.png" );
            advanceProgress();
            
            moveAttackOverlayImage = Mid.loadImage( "/moveattackoverlay.png" );
            advanceProgress();
            
            objectiveImage = Mid.loadImage( "/objectivestrip.png" );
            advanceProgress();
            
            soldierAmericanImage = Mid.loadImage( "/animatedAmericanSoldier.png" );
            advanceProgress();
            
            soldierGermanImage = Mid.loadImage( "/animatedGermanSoldier.png" );
            advanceProgress();
            
            bazookaAmericanImage = Mid.loadImage( "/animatedAmericanBazooka.png" );
            advanceProgress();
            
            bazookaGermanImage = Mid.loadImage( "/animatedGermanBazooka.png" );
            advanceProgress();
            
            machineGunGermanImage = Mid.loadImage( "/animatedGermanMachineGun.png" );
            advanceProgress();
            
            sniperGermanImage = Mid.loadImage( "/animatedGermanSniper.png" );
            advanceProgress();
            
            sniperAmericanImage = Mid.loadImage( "/animatedAmericanSniper.png" );
            advanceProgress();
            
            shermanImage = Mid.loadImage( "/shermanStrip.png" );
            advanceProgress();
            panzerImage = Mid.loadImage( "/panzerStrip.png" );
            advanceProgress();
            
            machineGunAmericanImage = Mid.loadImage( "/animatedAmericanMachineGun.png" );
            advanceProgress();
            
            stuartImage = Mid.loadImage( "/stuartStrip.png" );
            advanceProgress();
            pumaImage = Mid.loadImage( "/pumaStrip.png" );
            advanceProgress();
            
            unitImagesLoaded = true;
            return true;
        } catch ( OutOfMemoryError err )
        {
            showOutOfMemory();
        } catch ( Throwable ex )
        {
        }
        return false;
    }
    
    /**
     * Moves morale by the unit type's weight: 2, 3, 4, 8 or 10, and 0 for unknown types. With
     * alert, the signed amount goes to unitCount and wasBlocked is set for finishAction.
     * Mid.gameScreen must be set.
     */
    static void adjustMorale( byte unitType, boolean up, boolean alert )
    {
        int amount = 0;
        switch ( unitType )
        {
            case 0:
                amount = 2;
                break;
            case 1:
            case 3:
                amount = 3;
                break;
            case 2:
                amount = 4;
                break;
            case 4:
                amount = 8;
                break;
            case 5:
                amount = 10;
                break;
            default:
                break;
        }
        if ( up )
        {
            morale += amount;
        } else
        {
            morale -= amount;
        }
        if ( alert )
        {
            if ( up )
            {
                Mid.gameScreen.player.unitCount = amount;
            } else
            {
                Mid.gameScreen.player.unitCount = -amount;
            }
            Mid.gameScreen.player.wasBlocked = true;
        }
    }
    
    /**
     * Draws one frame for the current state. The suspended overlay takes priority over everything.
     * Otherwise the state's layers are drawn, followed by the turn banner, the help screen and any
     * popup. Any Throwable is swallowed, so a failed layer leaves the frame part-drawn.
     */
    public void paint( Graphics g )
    {
        try
        {
            if ( suspended )
            {
                g.setClip( 0, 0, canvasWidth, canvasHeight );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, canvasWidth, canvasHeight );
                g.drawImage( Menu.splashImage, canvasWidth >> 1, canvasHeight >> 1, 3 );
                Menu.drawMessageBox( g );
                Menu.drawFooterText( g, TextResources.continueLabel, true );
                return;
            }
            
            // blink is true on every fifth frame, for example frames 5, 10 and 15, and false on
            // the rest.
            frameCount++;
            if ( ( frameCount % 5 ) ==  0 )
                blink = true;
            else
                blink = false;

            switch ( getState() )
            {
                case 0:
                    // Later calls draw over earlier ones, so terrain is always drawn first and the
                    // cursor, buildings and HUD go on top.
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintItems( g );
                    player.paintSelectedUnitOverlays( g );
                    player.paintCursor( g );
                    player.paintBuildings( g );
                    player.paintAll( g );
                    break;
                case 1:
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintItems( g );
                    player.paintSelectedUnitOverlays( g );
                    player.paintCursor( g );
                    player.paintBuildings( g );
                    player.paintAll( g );
                    break;
                case 2:
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintItems( g );
                    player.paintSelectedUnitOverlays( g );
                    player.paintBuildings( g );
                    player.paintAll( g );
                    // The command bar state leaves out the cursor, adds the cost label, and shows
                    // the command's range preview while a command is pending.
                    player.paintCostLabel( g );
                    if ( commandPending )
                        player.paintRange( g, airstrikeOrientation );
                    break;
                case 3:
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintItems( g );
                    player.paintSelectedUnitOverlays( g );
                    player.paintCursor( g );
                    player.paintBuildings( g );
                    player.paintAll( g );
                    break;
                case 4:
                    // During movement playback only terrain, units, overlays and the message are
                    // drawn, with no cursor or HUD.
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintOverlays( g );
                    player.paintMessage( g );
                    break;
                case 5:
                case 6:
                    // Menu states draw only the menu and return early, so the banner, help and
                    // popup layers below are skipped.
                    if ( menu != null )
                        menu.paint( g );
                    return;
                case 7:
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    break;
                case 8:
                case 9:
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintItems( g );
                    break;
                case 10:
                    drawLoadingScreen( g );
                    break;
                case 11:
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintItems( g );
                    player.paintSelectedUnitOverlays( g );
                    player.paintBuildings( g );
                    player.paintAll( g );
                    player.paintDirectionArrows( g );
                    if ( commandPending )
                        player.paintRange( g, airstrikeOrientation );
                    break;
                case 12:
                    // The deployment view redraws its bottom panel and soft keys itself with a
                    // full clip, because the shared paintAll layer is not used in this state.
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintItems( g );
                    player.paintMarkers( g );
                    player.paintCursor( g );
                    player.paintMessage( g );
                    player.paintPopup( g );
                    g.setClip( 0, 0, canvasWidth, canvasHeight );
                    player.paintBottomPanel( g );
                    player.paintSoftKeys( g );
                    break;
                case 13:
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintItems( g );
                    player.paintSelectedUnitOverlays( g );
                    player.paintCursor( g );
                    player.paintRange( g, airstrikeOrientation );
                    player.paintBuildings( g );
                    player.paintAll( g );
                    break;
                case 14:
                    // The command animation clears the whole screen to black first, then draws the
                    // map with the animated sprite for airstrikeOrientation.
                    g.setClip( 0, 0, canvasWidth, canvasHeight );
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, 0, canvasWidth, canvasHeight );
                    player.paintTiles( g );
                    player.paintObjectsAndUnits( g );
                    player.paintCursorSprite( g, airstrikeOrientation );
                    break;
                case 15:
                    g.setClip( 0, 0, canvasWidth, canvasHeight );
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, 0, canvasWidth, canvasHeight );
                    g.drawImage( Menu.splashImage, canvasWidth >> 1, canvasHeight >> 1, 3 );
                    Menu.drawFooterText( g, TextResources.continueLabel, true );
                    break;
                case 16:
                    drawOutOfMemory( g );
                    return;
                default:
                    break;
            }
            
            if ( ( player != null ) && ( player.messageVisible ) )
                player.paintTurnBanner( g );
            
            // The help overlay covers the whole canvas and is titled with the tutorial label or
            // the level name. State 15 is excluded because it shows its own splash.
            if ( ( helpShown ) && ( getState() != 15 ) )
            {
                g.setClip( 0, 0, canvasWidth, canvasHeight );
                g.setColor( 0 );
                g.fillRect( 0, 0, canvasWidth, canvasHeight );
                g.drawImage( helpImage, canvasWidth >> 1, canvasHeight >> 1, 3 );
                
                if ( tutorial )
                {
                    Mid.smallFont.drawCentered( g, TextResources.tutorial.toUpperCase(), canvasWidth >> 1,
                            ( canvasHeight >> 1 ) - ( helpImage.getHeight() >> 1 ) - Mid.smallFont.height - 2 );
                }
                else
                {
                    Mid.smallFont.drawCentered( g, getLevelName( level ), canvasWidth >> 1,
                            ( canvasHeight >> 1 ) - ( helpImage.getHeight() >> 1 ) - Mid.smallFont.height - 2 );
                }
            }
            
            if ( Menu.popupVisible )
            {
                g.setClip( 0, 0, canvasWidth, canvasHeight );
                Menu.drawPopup( g );
                
                // Outside the pause menu, a popup gets the bottom panel (except in state 15) and a
                // continue footer under it.
                if ( getState() != 6 )
                {
                    if ( getState() != 15 )
                        player.paintBottomPanel( g );
                    Menu.drawFooterText( g, TextResources.continueLabel, true );
                }
            }
        } catch ( Throwable ex )
        {
        }
    }
    
    /**
     * The text block is centred vertically using the height Menu reports, and the footer offers
     * only exit.
     */
    private void drawOutOfMemory( Graphics g )
    {
        Menu.drawSplash( g );
        Menu.drawTextBlock( g, ( Menu.screenHeight >> 1 ) -  ( Menu.getTextHeight() >> 1 ) );
        Menu.drawFooterText( g, TextResources.exit, false );
    }
    
    /**
     * Uses one map.bonusCount charge, clears commandPending, and plays the command out in state 14,
     * using orientation airstrikeOrientation at the cursor.
     */
    public void launchAirstrike()
    {
        map.bonusCount--;
        commandPending = false;
        map.highlightRange( player.cursorTileX, player.cursorTileY, airstrikeOrientation );
        map.setCursorFrom( airstrikeOrientation, player );
        setState( (byte) 14 );
    }
    
    /**
     * State 0 is restored first, so every path below returns to the map. A pending command only
     * clears its flag. A selected unit is reset, gets its planned path dropped, and the cursor
     * jumps back to it.
     */
    private void cancelSelection()
    {
        setState( (byte) 0 );
        
        if ( commandPending )
        {
            commandPending = false;
            player.showMessage( TextResources.airstrikeCancelledText, 2L );
            return;
        }
        if ( selectedUnit != null )
        {
            player.setCursorTile( selectedUnit );
            selectedUnit.resetTurn();
            if ( selectedUnit.path != null )
            {
                selectedUnit.path = null;
            }
            selectedUnit = null;
        }
        player.refresh();
        player.showMessage( TextResources.actionCancelledText, 2L );
    }
    
    /**
     * With commandPending set, the target is ignored and launchAirstrike runs. Otherwise moveAction is
     * created first, and state 4 follows it with the camera until it pauses. pathDirty means the
     * unit moves along its path before attacking.
     */
    public void performAction( GameUnit actor, Unit target )
    {
        // Attacks a target, moving first when pathDirty is set. Any Throwable is swallowed, so if
        // a step fails the state is not switched to 4 and selectedUnit stays set.
        try
        {
            player.clearMessage();
            
            if ( commandPending )
            {
                launchAirstrike();
                return;
            }
            // moveAction wraps the acting unit before anything moves. updateGame ticks it in state
            // 4, and run centres the camera on it.
            moveAction = new ObjectLayers( actor );
            
            // endMove comes first, then executeMove and notifyNeighbors only when a move is
            // pending, then the attack. So a moving attack is resolved from the destination.
            actor.endMove();
            
            if ( actor.pathDirty )
            {
                actor.executeMove();
                
                actor.notifyNeighbors();
            }
            if ( target instanceof GameUnit )
            {
                attackFoe( actor, (GameUnit) target );
            } else
            {
                attackObject( actor, target );
            }
            
            // The startTurn then resetTurn pair closes the unit's turn, the same way as in
            // holdUnit and moveAlongPath.
            actor.startTurn();
            
            actor.resetTurn();
            
            // enterMovement records the current state and switches to 4, so finishAction later
            // knows whether to go back to the map or to the computer turn.
            enterMovement();
            
            selectedUnit = null;
        }
        catch ( Throwable err )
        {
        }
    }
    
    /**
     * Marks the unit for healing and finishes its turn. The state returns to 0 only if the unit
     * was the player's selection, so a computer unit's rest leaves state 7 alone.
     */
    public void restUnit( GameUnit actor )
    {
        actor.markHealing();
        
        if ( actor ==  selectedUnit )
        {
            setState( (byte) 0 );
            selectedUnit = null;
        }
        
        actor.startTurn();
        
        actor.resetTurn();
    }
    
    /**
     * Finishes the unit's turn where it stands. For the player's selection the state also returns
     * to 0.
     */
    public void holdUnit( GameUnit actor )
    {
        actor.startTurn();
        
        actor.resetTurn();
        
        if ( actor ==  selectedUnit )
        {
            selectedUnit = null;
            setState( (byte) 0 );
        }
    }
    
    /**
     * A plain move along the unit's path, played out in state 4.
     */
    public void moveAlongPath( GameUnit actor )
    {
        moveAction = new ObjectLayers( actor );
        
        actor.endMove();
        
        actor.executeMove();
        
        actor.notifyNeighbors();
        
        actor.startTurn();
        
        actor.resetTurn();
        
        enterMovement();
        
        selectedUnit = null;
    }
    
    /**
     * Goes to state 3 for target choice. nearbyEntities becomes what selectedUnit can hit from the
     * cursor cell, and pathDirty makes performAction move there first.
     */
    public void prepareAttack( GameUnit actor )
    {
        if ( actor ==  selectedUnit )
        {
            setState( (byte) 3 );
            
            player.showMessage( TextResources.chooseTargetHint, 3L );
        }
        
        actor.pathDirty = true;
        
        actor.nearbyEntities = map.getReachableCells( selectedUnit, player.cursorTileX, player.cursorTileY, true );
    }
    
    /**
     * Command 8: switches to state 11 so that the arrow keys set the ambush facing. A range
     * preview is made for the current facing if none exists yet, and commandType 8 tells
     * handleDirectionKey to finish the ambush on select.
     */
    private void processAmbush()
    {
        DebugMidlet.log("inside processGameUnitPreviewAmbush");
        setState( (byte) 11 );
        
        if ( selectedUnit.rangeTiles == null )
            selectedUnit.prepareMove( selectedUnit.facing );
        selectedUnit.resetTurn();
        player.showMessage( TextResources.chooseDirectionHint, 3L );
    }
    
    /**
     * For the player's selection the state is set to 0 before enterMovement, so previousState
     * becomes 0 and finishAction returns to the map after the animation.
     */
    public void attackUnit( GameUnit owner, GameUnit target )
    {
        moveAction = new ObjectLayers( owner );
        
        if ( owner ==  selectedUnit )
        {
            setState( (byte) 0 );
            selectedUnit = null;
        }
        
        owner.engage( target );
        
        owner.startTurn();
        
        owner.resetTurn();
        
        enterMovement();
    }
    
    /**
     * pendingEvents is emptied before each attack, so finishAction only kills units queued by this
     * one. Without a pending move the unit attacks from where it stands.
     */
    public void attackFoe( GameUnit owner, GameUnit target )
    {
        map.pendingEvents.removeAllElements();
        
        if ( !owner.pathDirty )
        {
            owner.attackUnit( target, (byte) 0 );
        }
        else
        {
            // The destination cell is decoded from the last path index. For example, on a map 12
            // wide, index 29 is column 29 % 12 = 5, row 29 / 12 = 2. The path length is passed as
            // a byte, so it must be 127 or less.
            byte destinationColumn = (byte) ( owner.path[ owner.path.length - 1 ] %
                    map
                    .width );
            
            byte destinationRow = (byte) ( owner.path[ owner.path.length - 1 ] /
                    map
                    .width );
            
            byte pathLength = (byte) owner.path.length;
            
            owner.attackUnitAt( target, destinationColumn, destinationRow, pathLength );
        }
    }
    
    /**
     * Like attackFoe, but for a target that is not a GameUnit. The path length is passed along, or
     * 0 when not moving.
     */
    public void attackObject( GameUnit owner, Unit target )
    {
        map.pendingEvents.removeAllElements();
        
        if ( !owner.pathDirty )
            owner.attackEntity( target, (byte) 0 );
        else
            owner.attackEntity( target,(byte)owner.path.length );
    }
    
    /**
     * Game loop at 40 ms per frame, about 25 frames a second. It sleeps until the frame is due,
     * updates, and paints only if the frame is still on schedule; late frames skip painting but
     * still update. While suspended it only repaints. The loop checks running after each pass, so
     * stopGame ends it after the current pass, and then the music stops and the MIDlet is
     * destroyed.
     */
    public void run()
    {
        nextFrameTime = System.currentTimeMillis();
        
        for( ; ; )
        {
            if ( suspended )
            {
                repaint();
                serviceRepaints();
            }
            else
            {
                try
                {
                    frameStart = System.currentTimeMillis();
                    
                    if ( frameStart < nextFrameTime )
                        Thread.sleep( nextFrameTime - frameStart );
                    
                    updateGame();
                    
                    // nextFrameTime advances by a fixed step instead of from the current time, so
                    // a slow frame is followed by frames without sleep until the schedule is met
                    // again.
                    nextFrameTime += 40L;
                    if ( System.currentTimeMillis() <= nextFrameTime )
                    {
                        if ( player != null )
                        {
                            // Outside playback the camera follows the cursor; in state 4 it
                            // follows the unit that moveAction carries.
                            if ( getState() != 4 )
                            {
                                player.centerOnCursor();
                            }
                            else
                            {
                                player.centerOnPoint( moveAction );
                            }
                        }
                        
                        repaint();
                        serviceRepaints();
                    }
                    
                    // The key is repeated once it has been held past keyRepeatDelay since the last
                    // press or repeat. Since the check runs once a frame, repeats land up to 40 ms
                    // late.
                    if ( ( keyHeld ) && ( System.currentTimeMillis() > lastKeyTime + keyRepeatDelay
                    ) )
                        repeatHeldKey();
                }
                catch ( OutOfMemoryError err )
                {
                    showOutOfMemory();
                } catch ( Throwable ex )
                {
                    ex.printStackTrace();
                }
            }
            
            if ( !running )
                break;
        }
        sound.stop();
        
        midlet.destroyApp( true );
    }
    
    
    /**
     * Picks the default highlight for a freshly opened bar. Move-then-attack (2) wins over ambush
     * (8), which wins over the pending command (6); without any of these, the lowest set flag is
     * used. For example, flags {1, 3, 5} give commandType 1.
     */
    private void updateCommandType()
    {
        if ( commandFlags[ 2 ] ==  true )
        {
            commandType = 2;
            return;
        }
        if ( commandFlags[ 8 ] ==  true )
        {
            commandType = 8;
            return;
        }
        if ( commandFlags[ 6 ] ==  true )
        {
            commandType = 6;
            return;
        }
        for( int i = 0; i < commandFlags.length; i++ )
        {
            if ( commandFlags[ i ] ==  true )
            {
                commandType = (byte) i;
                break;
            }
        }
    }
    
    
    /**
     * Moves the highlight to the next set flag, wrapping from the last index back to 0. For
     * example, with flags {0, 2, 5} and commandType 5, the search passes 6 to 8, wraps to -1, then
     * stops at 0. It does nothing when only one command is offered, and it needs commandType to
     * already be a valid index.
     */
    private void selectNextCommand()
    {
        if ( availableCommands <= 1 )
            return;
        byte loopEnd = -1;
        byte loopStart = commandType;
        boolean searching = true;
        while ( searching ==  true )
        {
            loopStart++;
            
            if ( loopStart >= commandFlags.length )
            {
                // Setting -1 lets the increment at the top of the next pass land on index 0.
                loopStart = loopEnd;
                continue;
            }
            if ( commandFlags[ loopStart ] ==  true )
            {
                commandType = loopStart;
                searching = false;
            }
        }
    }
    
    
    /**
     * Mirror of selectNextCommand: stepping below 0 jumps to commandFlags.length, and the next
     * decrement lands on the last index. With flags {0, 2, 5} and commandType 0, the highlight
     * moves to 5.
     */
    private void selectPrevCommand()
    {
        if ( availableCommands <= 1 )
            return;
        byte loopEnd = -1;
        byte loopStart = commandType;
        boolean searching = true;
        
        while ( searching ==  true )
        {
            loopStart--;
            if ( loopStart <= loopEnd )
            {
                loopStart =(byte) commandFlags.length;
                continue;
            }
            if ( commandFlags[ loopStart ] ==  true )
            {
                commandType = loopStart;
                searching = false;
            }
        }
    }
    
    /**
     * returnState lets applyReinforcement or togglePause come back to the current screen.
     */
    public void openReinforcementMenu()
    {
        returnState = getState();
        menu.showReinforcement();
        
        setState( (byte) 5 );
    }
    
    /**
     * Writes under lock because the run thread and the key and paint callbacks change the state in
     * turn. getState reads under the same lock.
     */
    public static void setState( byte newState )
    {
        synchronized ( lock )
        {
            state = newState;
        }
    }
    
    /**
     * Chooses the unit the camera follows during playback: the computer's activeUnit if the action
     * came from state 7, otherwise the player's last selection. Any error is swallowed and leaves
     * focusUnit unchanged.
     */
    private void updateFocusUnit()
    {
        try
        {
            if ( previousState == 7 )
            {
                focusUnit = activeUnit;
            } else
            {
                focusUnit = lastSelectedUnit;
            }
        } catch ( Throwable ex )
        {
        }
    }
    
    /**
     * Stamps the press time and key for repeatHeldKey and marks the key as held until keyReleased.
     */
    private void recordKey( int i )
    {
        lastKeyTime = System.currentTimeMillis();
        lastKey = i;
        keyHeld = true;
    }
    
    /**
     * Faces the unit along the axis with the larger distance to aiTarget; on a tie the vertical
     * direction is used. For example, a unit at column 5, row 5 with its target at column 2, row 4
     * has a horizontal distance of 3 against 1, so it faces west. aiTarget must be set, which
     * runAiTurn checks before calling this.
     */
    private void turnUnitToward( GameUnit actor )
    {
        byte dir = 0;
        
        byte startCol = actor.column;
        byte startRow = actor.row;
        byte targetCol = aiTarget.column;
        byte targetRow = aiTarget.row;
        
        if ( Math.abs( startCol - targetCol ) > Math.abs( startRow - targetRow ) )
        {
            if ( startCol > targetCol ) dir = DIRECTION_WEST; else
                dir = DIRECTION_EAST;
        } else
        {
            if ( startRow > targetRow ) dir = DIRECTION_NORTH; else
                dir = DIRECTION_SOUTH;
        }
        
        actor.beginMove( dir );
        actor.resetTurn();
        actor.startTurn();
    }
    
    protected void showNotify()
    {
        //shown after being hidden or at launch
        if ( !midlet.paused )
            midlet.paused = true;
        // showNotify runs before the Display makes this screen current, so the repaint is serviced
        // once it is shown (serviceRepaints here fails on the emulator's Display).
        repaint();
    }
    
    /**
     * Saves the state to return to, counts the page in tutorialStep, and opens menu screen 10
     * in state 5.
     */
    public void showNextTutorialPage()
    {
        tutorialStep++;
        
        returnState = getState();
        
        Menu.setScreen( (byte) 10, false );
        
        setState( (byte) 5 );
    }
    
    /**
     * Creates the menu screen and starts the run thread. If the menu cannot be built, stopGame
     * clears running, but the thread still starts and exits after its first pass.
     */
    public void startGameThread()
    {
        running = true;
        try
        {
            menu = new PromoScreen( midlet, canvasWidth, canvasHeight, false );
        } catch ( Exception e )
        {
            e.printStackTrace();
            stopGame();
        }
        gameThread = new Thread( this );
        gameThread.start();
    }
    
    /**
     * objectiveClaims must exist before state 7, because findPathTo indexes it per mission. Its
     * entries start at 0, no objective taken yet.
     */
    public void startComputerTurn()
    {
        for( Enumeration enumeration = map.enemyUnits.elements(); enumeration.hasMoreElements(); )
        {
            ( (GameUnit) enumeration.nextElement() ).endTurn();
        }
        objectiveClaims = new byte[ Mid.gameScreen.map.orders.size() ];
        setState( (byte) 7 );
        if ( !tutorial )
            player.showMessage( TextResources.enemyLabel + " " +
                    TextResources.turnLabel, 4L );
    }
    
    /**
     * Starts a level. It sets the sides, loads images on first use, and shows a two-step loading
     * screen while the renderer and map are built. It then focuses on the first own unit and
     * enters deployment (state 12), or the first tutorial page for the tutorial. Out of memory
     * switches to the out-of-memory screen; any other error is printed and the level is not
     * started.
     */
    public void startGame( byte level, byte side, byte[ ] config )
    {
        try
        {
            Menu.introDone = true;
            TextResources.nameList = new String[] {TextResources.name0, TextResources.name1, TextResources.name2, TextResources.name3, TextResources.name4, TextResources.name5, TextResources.name6, TextResources.name7, TextResources.name8, TextResources.name9};
            TextResources.descriptionList = new String[] {TextResources.description0, TextResources.description1, TextResources.description2, TextResources.description3, TextResources.description4, TextResources.description5, TextResources.description6, TextResources.description7, TextResources.description8, TextResources.description9};
            
            // currentSide is the side handed to TileMap and later used with playerUnits in
            // fireTriggers; playerSide is always set to the opposite side. Mode 0 and the tutorial
            // fix currentSide to the allied side; otherwise the side argument chooses it.
            if ( gameMode == 0 )
            {
                currentSide = alliedSide;
                playerSide = axisSide;
            } else if ( tutorial )
            {
                currentSide = alliedSide;
                playerSide = axisSide;
            } else
            {
                currentSide = side;
                
                if ( currentSide == alliedSide )
                    playerSide = axisSide;
                else
                    playerSide = alliedSide;
                
                sessionState = 2;
            }
            
            System.gc();
            
            Renderer.hintVisible = false;
            
            // Missile images load on the first call only. The unit and building sets each keep
            // their own loaded flag, and a failed load returns before the level is touched.
            if ( !initialized )
            {
                Missile.loadImages();
                
                initialized = true;
            }
            
            if ( !unitImagesLoaded )
            {
                if ( !loadUnitImages() )
                    return;
            }
            
            if ( !buildingImagesLoaded )
            {
                if ( !loadBuildingImages() )
                    return;
            }
            
            GameScreen.level = level;
            
            selectedUnit = null;
            
            // Two steps: one after the renderer is built and one after the map is filled. The
            // second restores the state saved here before the deployment or tutorial state is set.
            showMessage( TextResources.loadingLevelText, (byte) 2 );
            
            player = new Renderer( this );
            
            advanceProgress();
            
            if ( tutorial )
            {
                // The tutorial reads its own map file and the fixed tutorial army from
                // getLevelArmy. Other levels use the file for their level number with the caller's
                // config.
                map = new TileMap( "tutorial.dat", currentSide, getLevelArmy( (byte) -99 ) );
            } else
            {
                map = new TileMap( "CoH" + level + ".dat", currentSide, config );
            }
            
            // bindMap runs after the map is built and before Mission.loadCurrent and updateUnits
            // fill it, the order the renderer needs to see the new map.
            player.bindMap();
            
            Mission.loadCurrent();
            
            map.updateUnits();
            
            advanceProgress();
            
            // The map must hold at least one unit in playerUnits; otherwise nextElement throws
            // and the level does not start.
            GameUnit startUnit = (GameUnit) map.playerUnits.elements().nextElement();
            
            player.moveToObject( startUnit );
            
            turnNumber = 1;
            
            // Deployment state 12 lets the player rearrange units with handleBuildKey until the
            // right soft key calls startPlayerTurn.
            setState( (byte) 12 );
            
            if ( !tutorial )
                player.showMessage( TextResources.missionStartText, 4L );
            
            // The tutorial skips deployment: state 0 is set first, so the tutorial page saves 0 as
            // returnState and the map opens straight after the page is closed.
            if ( tutorial )
            {
                setState( (byte) 0 );
                // Set to -1 so that showNextTutorialPage brings tutorialStep to 0.
                tutorialStep = -1;
                showNextTutorialPage();
            }
        } catch ( OutOfMemoryError err )
        {
            showOutOfMemory();
        } catch ( Throwable err )
        {
            err.printStackTrace();
        }
    }
    
    /**
     * Switches to the loading screen and remembers the state to restore. advanceProgress returns
     * to it once loadProgress reaches steps. Any open popup is dismissed so it does not cover the
     * loading view.
     */
    public void showMessage( String msg, byte steps )
    {
        stateAfterLoading = getState();
        
        setState( (byte) 10 );
        
        messageText = msg;
        
        progressMax = steps;
        loadProgress = 0;
        
        if ( Menu.popupVisible )
        {
            Menu.popupVisible = false;
            
            Menu.popupImage = null;
            
            Menu.popupLines = null;
            
            Menu.popupTitle = null;
        }
    }
    
    
    /**
     * Starts the player's turn: own units are reset, then any pending menu or tutorial page is
     * opened.
     */
    public void startPlayerTurn()
    {
        for( Enumeration enumeration = map.playerUnits.elements(); enumeration.hasMoreElements(); )
        {
            ( (GameUnit) enumeration.nextElement() ).endTurn();
        }
        
        // The camera starts on the first unit that can still act, following the order of
        // nextSelectableUnit.
        player.moveToObject( nextSelectableUnit( true ) );
        
        setState( (byte) 0 );
        
        player.refresh();
        
        player.clearMessage();
        
        if ( !tutorial )
            player.showMessage( TextResources.turnLabel + " " + turnNumber,4L );
        
        Renderer.hintVisible = false;
        
        // The reinforcement menu opens before any tutorial page. If both are pending,
        // showNextTutorialPage runs last and saves state 5 as its returnState.
        if ( reinforcementPending )
        {
            openReinforcementMenu();
            reinforcementPending = false;
        }
        
        if ( tutorialPagePending )
        {
            showNextTutorialPage();
            tutorialPagePending = false;
        }
    }
    
    public void stopGame()
    {
        // The run loop sees this at the end of its current pass and then shuts the MIDlet down.
        running = false;
    }
    
    /**
     * Pausing saves the state and opens menu screen 17 in state 6. Unpausing restores the saved
     * state, drops helpImage and redraws the map.
     */
    public void togglePause( boolean enabled )
    {
        if ( enabled )
        {
            returnState = state;
            
            setState( (byte) 6 );
            
            Menu.setScreen( (byte) 17, false );
        }
        else
        {
            setState( returnState );
            
            helpImage = null;
            
            player.refresh();
        }
    }
    
    private void toggleHelp()
    {
        if ( !helpShown )
        {
            // The help area is as wide as the menu and as tall as the canvas minus the title bar,
            // the footer and a 20-pixel margin.
            player.prepareHelp( Menu.menuWidth, canvasHeight - Menu.titleBarHeight - Menu.footerHeight - 20 );
            helpShown = true;
        }
        else
        {
            helpShown = false;
        }
    }
    
    /**
     * Advances the game by one frame. It handles the music first, then returns early for the
     * states and flags that freeze play. It next ticks playback (4), the computer turn (7) or the
     * command animation (14). When restarting is set, it tears the level down and returns to the
     * menu instead.
     */
    public void updateGame()
    {
        try
        {
            byte currentState = getState();
            // Music plays only in menu state 5 with sound on, before the intro is done, off
            // the listed menu screens, and not behind the resume overlay. On screen 8 it plays
            // only when impactMode is 1.
            if ( ( Menu.screenId != 11 ) && ( Menu.screenId != 99 ) && ( Menu.screenId != 97 ) && ( currentState == 5 )
                    && ( Mid.soundOn ) && ( !Menu.introDone ) && ( currentState != 10 ) && ( currentState != 15 )
                    && ( Menu.screenId != 98 ) && ( !suspended ) )
            {
                if ( Menu.screenId == 8 )
                {
                    if ( Menu.impactMode == 1 )
                        sound.play();
                    else
                        sound.stop();
                }
                else
                {
                    sound.play();
                }
            }
            else
                sound.stop();
            
            // The out-of-memory state freezes all updates; only the exit key still acts.
            if ( currentState == 16 )
            {
                return;
            }
            
            // Menus, loading screens and the splash screen are driven elsewhere, so nothing
            // advances here.
            if ( ( currentState == 5 ) || ( currentState == 10 ) || ( currentState == 15 ) )
            {
                if ( currentState == 5 && menu != null && Menu.isImpactActive() )
                {
                    return;
                }
                return;
            }
            
            if ( currentState == 12 )
            {
                return;
            }
            
            if ( helpShown )
                return;
            
            // A pending turn end is handled before the per-state update, so the computer turn
            // starts in this same frame.
            if ( turnAdvancePending )
            {
                advanceTurn();
                turnAdvancePending = false;
            }
            
            if ( Menu.resumePending )
            {
                return;
            }
            
            if ( !restarting )
            {
                switch ( getState() )
                {
                    case 4:
                        try
                        {
                            updateFocusUnit();
                            
                            // tick returns true once playback is over. Only then are moveAction
                            // released, the action settled and the mission triggers checked, in
                            // that order, so the triggers see the final map.
                            if ( moveAction.tick() )
                            {
                                moveAction.clear();
                                moveAction = null;
                                
                                finishAction();
                                
                                activateTriggers();
                                
                                fireTriggers();
                            }
                            return;
                        } catch ( Throwable ex )
                        {
                            return;
                        }
                    case 7:
                        try
                        {
                            // One computer unit acts per frame, with the camera on it. When none
                            // is left, endComputerTurn ends that turn.
                            if ( runAiStep() )
                            {
                                focusUnit = activeUnit;
                                
                                player.moveToObject( focusUnit );
                                return;
                            }
                            endComputerTurn();
                            return;
                        } catch ( Throwable ex )
                        {
                            return;
                        }
                    case 14:
                        // advanceCursor returns true when the animation has finished. The victims
                        // it queued are then killed and the queue emptied here, because
                        // finishAction is not used for this command.
                        if ( map.advanceCursor( airstrikeOrientation ) )
                        {
                            for( int i = 0; i < map.pendingEvents.size(); i++ )
                            {
                                GameUnit g = (GameUnit) map.pendingEvents.elementAt( i );
                                
                                map.killUnit( g );
                            }
                            
                            map.pendingEvents.removeAllElements();
                            
                            activateTriggers();
                            
                            fireTriggers();
                            
                            setState( (byte) 0 );
                            
                            player.refresh();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            
            try
            {
                // Restart path: state 5 is set before showMessage, so 5 is saved as
                // stateAfterLoading, and the single progress step at the end brings the menu back.
                setState( (byte) 5 );
                
            	showMessage( TextResources.loadingMenuText, (byte) 1 );
                
                if ( map != null )
                {
                    // The morale title and score are copied to the menu before the map goes away,
                    // so the results screen can still show them.
                    Menu.statusText = getMoraleText();
                    Menu.score = morale;
                    
                    map.dispose();
                    map = null;
                    
                    // A unit picked up during deployment is in no map table, so it must be
                    // disposed of separately.
                    if ( heldUnit != null )
                    {
                        heldUnit.dispose();
                        heldUnit = null;
                    }
                }
                
                if ( player != null )
                {
                    player.invalidate();
                    player = null;
                }
                
                System.gc();
                
                // exitOnClose leads to menu screen 7, otherwise to the main screen 0. The quit and
                // intro flags are cleared so the next level starts fresh.
                if ( Menu.exitOnClose )
                    Menu.setScreen( (byte) 7, false );
                else
                {
                    Menu.setScreen( (byte) 0, false );
                }
                restarting = false;
                Menu.exitOnClose = false;
                Menu.exitRequested = false;
                Menu.quitPending = false;
                Menu.introDone = false;
                // This is the one loading step, so progress reaches its maximum and state 5
                // returns.
                advanceProgress();
                return;
            }
            catch ( Exception ex )
            {
                // A failure while tearing down is printed and stops the game loop.
                ex.printStackTrace();
                stopGame();
                return;
            }
        } catch ( Throwable e )
        {
            return;
        }
    }
    
    /**
     * Updates the missions owned by playerSide, counting enemyUnits; fireTriggers does the
     * same for currentSide with playerUnits. Kind 0 missions tick, kind 1 missions check
     * exhaustion, and finished missions are skipped.
     */
    public void activateTriggers()
    {
        for( int i = 0; i < map.orders.size(); i++ )
        {
            Mission m = (Mission) map.orders.elementAt( i );
            
            if ( m.kind == 0 )
            {
                if ( !m.finished )
                {
                    if ( m.player == playerSide )
                        m.tick( map.enemyUnits, playerSide );
                }
            } else
            {
                if ( ( m.kind == 1 ) && ( !m.finished ) )
                    if ( m.player == playerSide )
                        m.checkExhausted();
            }
        }
    }
    
    /**
     * Sets started on the first computer step, then delegates to runAiTurn.
     */
    public boolean runAiStep()
    {
        if ( !started )
        {
            started = true;
        }
        
        return runAiTurn();
    }
    
    /**
     * Each step repaints and services the repaint at once, so the loading bar updates during long
     * loads that run on the calling thread. When loadProgress reaches progressMax, the state saved
     * by showMessage is restored. loadProgress is a byte, so a step count above 127 would wrap.
     */
    public void advanceProgress()
    {
        hasRenderedProgress = true;
        
        loadProgress++;
        
        repaint();
        serviceRepaints();
        
        if ( loadProgress >= progressMax )
        {
            setState( stateAfterLoading );
        }
    }
    
    /**
     * Checks the missions owned by currentSide against playerUnits, using the same kind rules as
     * activateTriggers. Both are called after every action, activateTriggers first.
     */
    public void fireTriggers()
    {
        for( int i = 0; i < map.orders.size(); i++ )
        {
            Mission m = (Mission) map.orders.elementAt( i );
            
            if ( m.kind == 0 )
            {
                if ( !m.finished )
                {
                    if ( m.player == currentSide )
                        m.tick( map.playerUnits, currentSide );
                }
            } else
            {
                if ( ( m.kind == 1 ) && ( !m.finished ) )
                    if ( m.player == currentSide )
                        m.checkExhausted();
            }
        }
    }

    /**
     * Facing values stored in GameUnit.facing and passed to beginMove and prepareMove.
     */
    static final byte DIRECTION_NORTH = 0;
    static final byte DIRECTION_EAST = 1;
    static final byte DIRECTION_SOUTH = 2;
    static final byte DIRECTION_WEST = 3;
    
    /**
     * Negative key codes compared against the values keyPressed receives for the arrow, select and
     * soft keys.
     */
    static final byte KEY_UP = -1;
    static final byte KEY_DOWN = -2;
    static final byte KEY_LEFT = -3;
    static final byte KEY_RIGHT = -4;
    static final byte KEY_SELECT = -5;
    static final byte KEY_SOFT1 = -6;
    static final byte KEY_SOFT2 = -7;
    
    /**
     * Side numbers compared against currentSide and playerSide, and passed to new units and to
     * missions.
     */
    static byte alliedSide = 0;
    static byte axisSide = 1;
    boolean[ ] commandFlags;
    boolean dirty;
    static byte playerSide = axisSide;
    /**
     * 0 for a command laid out from the up and down keys, 1 for one from the left and right keys.
     * It is read by the range preview, the animation and launchAirstrike.
     */
    public byte airstrikeOrientation;
    public static Image airstrikeImage;
    public static Image bazookaAmericanImage;
    public static Image machineGunAmericanImage;
    public static Image shermanImage;
    public static Image sniperAmericanImage;
    public static Image soldierAmericanImage;
    public static Image stuartImage;
    public static Image[ ] buildingImages;
    boolean blink;
    private GameUnit aiTarget;
    public static GameUnit activeUnit;
    static GameUnit lastSelectedUnit;
    static ObjectLayers moveAction;
    static byte level;
    static byte sessionState;
    GameUnit selectedUnit;
    /**
     * The highlighted command number on the bar. updateCommandType sets it, the left and right
     * keys move it, and select runs it.
     */
    static byte commandType;
    public static Image cursorImage;
    /**
     * Position in the playerUnits enumeration of the last unit returned by nextSelectableUnit; -1
     * makes the next search start from the first unit.
     */
    private byte scrollIndex;
    public GameUnit heldUnit;
    /**
     * Set to 1 for fast mode, which turns on the computer's attack-position search and facing-only
     * turns in runAiTurn.
     */
    static byte fastMode = 0;
    static boolean tutorial = false;
    boolean restored;
    static boolean turnAdvancePending = false;
    public static Image attackOverlayImage;
    /**
     * The current screen state. It is only read and written through getState and setState under
     * lock, except in togglePause, which reads it directly.
     */
    static byte state = 10;
    static byte gameMode = -99;
    GameUnit focusUnit;
    public static Image bazookaGermanImage;
    public static Image machineGunGermanImage;
    public static Image panzerImage;
    public static Image pumaImage;
    public static Image sniperGermanImage;
    public static Image soldierGermanImage;
    /**
     * Set while the area command chosen with command 6 is being aimed. performAction and
     * cancelSelection check it before anything else.
     */
    static boolean commandPending = false;
    /**
     * When set, paint shows the resume overlay, run only repaints, and keyPressed waits for a
     * resume key. hideNotify sets it.
     */
    public static boolean suspended = false;
    private static boolean keyHeld = false;
    private static int lastKey = 0;
    private static long lastKeyTime = 0L;
    boolean hasRenderedProgress;
    static boolean buildingImagesLoaded = false;
    static boolean initialized = false;
    static boolean unitImagesLoaded = false;
    static String messageText = new String();
    TileMap map;
    Menu menu;
    static Mid midlet;
    boolean loaded = false;
    public static Image helpImage;
    public static Image moveAttackOverlayImage;
    byte targetColumn;
    byte targetRow;
    Vector attackPositions;
    /**
     * Monitor for every read and write of state made through getState and setState.
     */
    public static final Object lock = new Object();
    public long nextFrameTime;
    byte availableCommands;
    /**
     * Loading-bar counters. showMessage sets the maximum and resets the count, and advanceProgress
     * increments the count and restores the saved state at the maximum.
     */
    static byte loadProgress = 0;
    static byte progressMax = 0;
    byte breatheStep;
    /**
     * One entry per mission in map.orders. 0 means unclaimed, a path length means the shortest
     * route a computer unit has claimed, and -1 means a unit stands on the objective. It is
     * rebuilt by startComputerTurn and dropped by endComputerTurn.
     */
    byte[ ] objectiveClaims;
    public static Image objectiveImage;
    public static Image overlayImage;
    static int frameCount = 0;
    /**
     * hideNotify does nothing while this holds 3, its starting value.
     */
    static byte resumeState = 3;
    static byte currentSide = alliedSide;
    private Random random;
    public boolean reinforcementPending = false;
    Renderer player;
    /**
     * Milliseconds a key must be held, and then the gap between repeats, before run calls
     * repeatHeldKey.
     */
    static long keyRepeatDelay = 500L;
    static boolean restarting = false;
    Thread gameThread;
    /**
     * Keeps the run loop going; stopGame clears it and startGameThread sets it.
     */
    static boolean running = true;
    /**
     * Shared morale score: moraleBonus and adjustMorale raise or lower it, advanceTurn takes 1 off
     * each turn, and getMoraleText maps it to a rank.
     */
    static int morale;
    static int canvasHeight;
    static int canvasWidth;
    static boolean endTurnPending = false;
    public static MidiPlayer sound;
    boolean started;
    /**
     * State that was current when the running action began. finishAction and updateFocusUnit use
     * it to tell a computer action from a player one.
     */
    private static byte previousState;
    /**
     * State that showMessage saved and advanceProgress restores when loading completes.
     */
    private static byte stateAfterLoading;
    /**
     * State saved by openReinforcementMenu, showNextTutorialPage and togglePause, and restored by
     * applyReinforcement or by unpausing.
     */
    static byte returnState;
    Vector reachableCells;
    public static Image[ ] terrainImages;
    long frameStart;
    /**
     * Turn counter shown at each player turn. startGame resets it to 1 and advanceTurn increments
     * it.
     */
    static int turnNumber = 1;
    /**
     * Index of the tutorial page last shown. startGame sets it to -1, so the first
     * showNextTutorialPage call gives 0.
     */
    static byte tutorialStep;
    public static boolean tutorialPagePending = false;
    static boolean helpShown = false;
    static boolean hideHud = false;

}

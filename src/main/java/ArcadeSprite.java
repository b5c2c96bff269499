/*
 * Runs a grid game on a MIDP Canvas. The player moves a cursor over hidden cells and eats them to
 * reveal pellets, bonuses, power-ups or numbers that count the pellets on the cell's lines, and
 * can also flag cells; sliders, a bouncer and a spawner animate around the board meanwhile. Each
 * ArcadeSprite instance holds one sprite's position and animation: load reads it, and update or
 * one of the movers advances it. The static part is a state machine driven through handleEvent,
 * updateGame and drawGame, and initLevel must run first to bind the shared sprite references and
 * size every grid. Play (state 3) ends when energy runs out or every pellet is eaten; a path of
 * tiles then sweeps in and out (state 1 or 6), and onPathEnd returns to the falling-columns phase
 * (state 5), which leads back into play.
 */
import javax.microedition.lcdui.Canvas;

public final class ArcadeSprite
{
    /**
     * Sprite modes come from the high byte of the header read in load. Mode 2 sprites are driven
     * by updateReveal, mode 1 draws displayValue as digits, and mode 3 reads movement data and is
     * driven by updatePlayer.
     */
    private static final short MODE_ANIM = 2;
    private static final short MODE_NUMBER = 1;
    /**
     * Values of state: 3 is play, 4 starts a new game, 5 is the falling-columns phase between
     * rounds, 1 is a lost round and 6 is a won round.
     */
    private static final int STATE_WON = 6;
    private static final int STATE_COLUMNS = 5;
    /**
     * Image index from Game.imageIndex, used both to draw and to look up image width and height.
     */
    public short kind;
    public short mode;
    public short posX, posY;
    /**
     * Frame to draw; setAnimation and advanceFrame take it from Game.animationFrames, while load
     * and dropAndRespawn set it to 0.
     */
    public short frame;
    /**
     * draw shows nothing while this is false, and the movers clear it to hide a sprite between
     * appearances.
     */
    public boolean active;
    /**
     * Meaning depends on the mover: a slider that reached its edge, a bouncer that updateSprites
     * should leave parked, or a roamer holding its second animation.
     */
    public boolean hitEdge;
    /**
     * Minimum ms between animation steps, measured against nextTick.
     */
    public short frameDelay;
    /**
     * Base delay for reappearing: movers wait cycleLength plus Game.random(cycleLength) ms before
     * showing again. For the player it is also the ms between movement steps.
     */
    public int cycleLength;
    /**
     * nextTick is the time of the last step, except in scheduleNext where it is the time of the
     * next one; nextAction is the earliest time a hidden sprite may move again.
     */
    public long nextTick, nextAction;
    /**
     * Fall state for dropAndRespawn. gravity itself grows by one each step, so the fall speeds up
     * more and more.
     */
    public int velocityY, gravity;
    public short stepSize;
    /**
     * movingRight is the direction of travel. For the right slider true means leaving the screen,
     * while for the left slider it means entering.
     */
    public boolean facingRight,  movingRight;
    /**
     * animIndex selects a row of Game.animationRanges. animStart and animEnd bound the current
     * animation inclusively, and animCur is the position in Game.animationFrames.
     */
    public short animIndex;
    public int animStart, animEnd, animCur;
    /**
     * Index table into sprites: entries 4 and 5 and entries 0 and 1 give a start index and a count
     * for the groups drawSprites loops over, while entries 2 and 6 are the bases initLevel uses to
     * find the status and play sprites.
     */
    public static short[] spriteLayout = new short[8];
    /**
     * Shared by every mode-1 sprite; callers set it just before draw, so each number sprite shows
     * the last value stored.
     */
    public static int displayValue;
    public static ArcadeSprite pelletReveal, bonusReveal, powerReveal, numberReveal;
    public static ArcadeSprite rightSlider, leftSlider, bouncer, roamerA, roamerB, spawner, scoreDisplay, energyDisplay, pelletsDisplay, livesDisplay, player;
    public static short playerOffsetX, playerOffsetY;
    /**
     * Grid geometry set by initLevel from Game.layoutData: cell size and counts, the grid layer's
     * pixel origin (offsetX and offsetY), pixels per movement step (stepX and stepY) and ms
     * between steps (moveDelay).
     */
    public static short offsetX, offsetY, cellWidth, cellHeight, colCount, rowCount, stepX, stepY, moveDelay, borderX, borderY, pelletCount;
    /**
     * cellCol and cellRow are the cursor's target cell, and playerX and playerY are the player's
     * pixel offset in the grid, which lags behind while subState is 4. In play, subState 0 is
     * idle, 4 moving, 2 the eat animation and 3 the reveal, and -1 is used between rounds.
     */
    public static int cellCol, cellRow, playerX, playerY, subState;
    public static int columnIndex, comboCount, neighborCount, pathStartX, foundOnLines;
    /**
     * cellGrid holds each cell's hidden content (0 empty, 1 pellet, 2 bonus, 3 power-up), plus 64
     * once it is eaten. flagLayers counts flag layers per cell. Both are indexed [col][row], while
     * columns and pathTileX hold per-column and per-tile positions.
     */
    public static short[][] cellGrid, flagLayers, columns, pathTileX;
    /**
     * energy falls with most eats and ends the round when it reaches 0. score is the current round
     * and bankedScore the total from earlier rounds, and the display shows their sum.
     */
    public static int energy, lives, score, bankedScore, lastKey, state, pelletsLeft;
    public static int railSpriteIndex;
    public static int pathSpriteIndex, railPlaqueWidth, columnSpriteIndex, level, energyValue, columnWidth, columnStep, columnCount, bonusCount, powerCount, pathY, pathStepSize, pathCount;
    public static short railStopX, columnsStartX, columnRestY;
    /**
     * Per column: true while rising after a bounce or, once the column has settled, after
     * updateColumns has pushed it aside.
     */
    public static boolean[] columnRising;
    /**
     * Times in ms on the ArcadeCanvas.currentTime clock: phaseStart is when the current phase
     * began, nextScan the next column step, nextInputTime the next key repeat and lastMoveTime the
     * last movement step.
     */
    public static long phaseStart, nextScan, nextInputTime, lastMoveTime;
    public static short bonusTimer, bounceOffsetY, bounceOffsetX;
    /**
     * trigger is set by any key press in states 1, 5 and 6. triggerHeld copies it once the path
     * tiles have arrived, so a press can cut a roamer's wait short.
     */
    public static boolean homeWaveDone, flagAdded, trigger, triggerHeld, awayWaveDone, winWaveDone, bouncerHit;
    public static ArcadeSprite[] sprites;
    public static boolean floodMode, railStopped;
    /**
     * Pixels the path tiles move on the next call. It grows by the path sprite's stepSize on each
     * call, so the tiles accelerate.
     */
    public static short homeWaveSpeedGrow;


    /**
     * Dispatches an event number: 1 resets counters for Game.currentGame, 4 and 5 handle a key
     * press or release with the code in Game.keyCode, and 6 runs initLevel. Events 2 and 3 are
     * accepted and ignored.
     */
    public static void handleEvent(int event) throws Exception
    {
        switch (event)
        {
            case 1:
                resetCounters(Game.currentGame);
                return;
            case 2:
                return;
            case 3:
                return;
            // key pressed
            case 4:
                handleKey(Game.keyCode);
                return;
            // key released
            case 5:
                releaseKey(Game.keyCode);
                return;
            case 6:
                initLevel();
                return;
        }
    }

    /**
     * Acts only when whatGame is 10. It clears the combo and energy and sets Game.screenState to
     * 3, the value drawGame needs before it draws the board.
     */
    private static void resetCounters(int whatGame)
    {
        switch (whatGame)
        {

            case 10:
                comboCount = 0;
                energy = 0;
                Game.screenState = 3;
                break;
        }
    }

    /**
     * Reads one sprite record: a short header, then x and y. The header also goes to
     * Game.tableIndex to choose the animation table. After the read position jumps to
     * Game.dataStart, the image byte and any mode-specific fields follow.
     */
    public final void load() throws Exception
    {
        short header = Game.readShort();
        posX = Game.readShort();
        posY = Game.readShort();
        animIndex = (short) Game.tableIndex(header);
        // animIndex has to be set before any setAnimation call below, because setAnimation reads
        // animationRanges[animIndex].
        Game.currentAnimationTable = Game.animationRanges[animIndex];

        Game.readPosition = Game.dataStart;
        kind = Game.imageIndex(Game.readByte());
        // For example, header 0x0305 gives mode 3; the low byte plays no part in the mode.
        mode = (short) (header >> 8);
        frame = 0;
        active = true;
        facingRight = true;
        switch (mode)
        {
            default:

                break;

            case 0:
                frameDelay = Game.readByte();
                break;

            case MODE_ANIM:
                frameDelay = Game.readByte();
                setAnimation(0);
                break;

            // Mode 3 reads frameDelay, cycleLength and stepSize in that order, so the record must
            // follow that layout. These sprites start hidden until their mover shows them.
            case 3:
                frameDelay = Game.readByte();
                cycleLength = Game.readInt();
                stepSize = Game.readByte();
                active = false;
                setAnimation(0);
                break;
        }
    }

    /**
     * Mode-1 sprites draw displayValue as decimal digits. Any other mode draws the current frame,
     * and only while active.
     */
    private void draw()
    {
        final int radix = 10;

        switch (mode)
        {
            case MODE_NUMBER:
                if (!active)
                {
                    return;
                }

                // digits are drawn from right to left
                for (int i = displayValue, x = posX, advX = Game.imageWidths[kind]; ;
                        x -= advX)
                {
                    // Each digit is used as the frame index into the digit image, and the loop
                    // always draws at least one digit, so 0 shows as a single 0. Example: 305
                    // draws 5 at posX, 0 at posX minus advX and 3 at posX minus twice advX, so
                    // posX marks the rightmost digit.
                    Game.drawImage(kind, i % radix, x, posY);
                    i /= radix;

                    if (i <= 0)
                    {
                        break;
                    }
                }
                return;

        }

        if (active)
        {
            Game.drawImage(kind, frame, posX, posY);
        }
    }

    /**
     * Steps the player's animation at most once per frameDelay ms. In subState 2 the eat animation
     * runs to its last frame before control moves on.
     */
    private void updatePlayer()
    {
        if (ArcadeCanvas.currentTime - nextTick < frameDelay)
        {
            return;
        }

        // Stamping the time here delays the next step by at least frameDelay ms.
        nextTick = ArcadeCanvas.currentTime;

        // Once the eat animation's last frame has shown, the eat continues in subState 3. If a
        // bouncer hit set bouncerHit, control instead returns to subState 0 with animation 0.
        if (subState == 2)
            if (animCur >= animEnd)
            {
                active = false;
                subState = 3;
                if (bouncerHit)
                {
                    subState = 0;
                    setAnimation(0);
                }
            }
        advanceFrame();
    }

    /**
     * Plays the reveal animation centred on the cursor cell and ends the eat when it finishes. The
     * sound is played while the animation is still at its first entry, and the pellet sound needs
     * energy above 0.
     */
    private void updateReveal()
    {
        // if doing first iteration
        if (animStart == animCur)
        {
            if (this == pelletReveal && energy > 0)
                Game.playSound(4);
            if (this == bonusReveal)
                Game.playSound(2);
            if (this == powerReveal)
                Game.playSound(6);
            if (this == numberReveal)
                Game.playSound(3);
        }

        if (ArcadeCanvas.currentTime - nextTick > frameDelay)
        {
            nextTick = ArcadeCanvas.currentTime;

            // Centres the image in the cell. With cellWidth 16, an image 10 wide, cellCol 2 and
            // offsetX 4, posX is 32 + 3 + 4 = 39.
            posX = (short) (cellCol * cellWidth + (cellWidth - Game.imageWidths[kind]) / 2 + offsetX);
            posY = (short) (cellRow * cellHeight + (cellHeight - Game.imageHeights[kind]) / 2 + offsetY);

            active = true;

            // At the last frame the eat is over and control returns to subState 0. advanceFrame
            // below then wraps animCur back to animStart, so the next reveal starts from its first
            // frame and plays its sound again.
            if (animCur >= animEnd)
            {
                subState = 0;
                active = false;
                hitEdge = false;
            }
            advanceFrame();
        }
    }


    /**
     * Moves the right slider. With movingRight false it slides in from the right until its right
     * edge meets screenWidth and plays its animation there; with movingRight true it slides off to
     * the right. Once fully off, it hides and waits a random time before coming back at a random
     * height.
     */
    private void patrolWallRight()
    {

        // A hidden slider does nothing until its scheduled time.
        if (nextAction > ArcadeCanvas.currentTime)
        {
            return;
        }

        active = true;
        hitEdge = false;

        if (!movingRight)
        {

            if (posX + Game.imageWidths[kind] > ArcadeCanvas.screenWidth)
            {
                posX -= stepSize;
            } else
            {
                posX = (short) (ArcadeCanvas.screenWidth - Game.imageWidths[kind]);
                hitEdge = true;
            }

            // A step of stepSize can overshoot, so this pins the slider flush with the right
            // border.
            if (posX + Game.imageWidths[kind] < ArcadeCanvas.screenWidth)
            {
                posX = (short) (ArcadeCanvas.screenWidth - Game.imageWidths[kind]);
            }
        } else if (posX <= ArcadeCanvas.screenWidth)
        {
            posX += stepSize;
        } else
        {
            hitEdge = true;
        }

        // Movement above happens on every call, but the animation only steps once per frameDelay.
        if (ArcadeCanvas.currentTime - nextTick < frameDelay)
        {
            return;
        }

        nextTick = ArcadeCanvas.currentTime;

        if (hitEdge)
        {
            if (posX < ArcadeCanvas.screenWidth)
            {
                advanceFrame();
            }

            // While the slider leaves, animCur is still at animEnd from the last turn and
            // advanceFrame is skipped off-screen. The check therefore holds again once the slider
            // is fully off, and it turns round and reschedules.
            if (animCur >= animEnd)
            {
                movingRight = !movingRight;

                if (posX > ArcadeCanvas.screenWidth)
                {

                    // The new height is offsetY plus Game.random of the space between offsetY and
                    // the bottom edge less the image height.
                    posY = (short) (Game.random(ArcadeCanvas.screenHeight - Game.imageHeights[kind] - offsetY) + offsetY);

                    nextAction = ArcadeCanvas.currentTime + Game.random(cycleLength) + cycleLength;
                    setAnimation(Game.random(2));
                    active = false;
                }
            }
        }
    }


    /**
     * Mirror of patrolWallRight for the left slider, with movingRight in the opposite sense. True
     * slides it in until posX is 0, and false slides it off until its right edge is past 0.
     */
    private void patrolWallLeft()
    {
        if (nextAction > ArcadeCanvas.currentTime)
        {
            return;
        }

        active = true;
        hitEdge = false;

        if (!movingRight)
        {

            if (posX + Game.imageWidths[kind] >= 0)
            {
                posX -= stepSize;
            } else
            {
                hitEdge = true;
            }
        } else
        {

            if (posX < 0)
            {
                posX += stepSize;
            } else
            {
                posX = 0;
                hitEdge = true;
            }

            // Pins the slider to the left border when a step overshoots.
            if (posX > 0)
            {
                posX = 0;
            }
        }

        if (ArcadeCanvas.currentTime - nextTick < frameDelay)
        {
            return;
        }

        nextTick = ArcadeCanvas.currentTime;

        if (hitEdge)
        {

            if (posX + Game.imageWidths[kind] > 0)
            {
                advanceFrame();
            }

            if (animCur >= animEnd)
            {
                movingRight = !movingRight;

                // Reschedules only once the slider's right edge has passed the left border.
                if (posX + Game.imageWidths[kind] < 0)
                {

                    posY = (short) (Game.random(ArcadeCanvas.screenHeight - Game.imageHeights[kind] - offsetY) + offsetY);

                    nextAction = ArcadeCanvas.currentTime + Game.random(cycleLength) + cycleLength;
                    setAnimation(Game.random(2));
                    active = false;
                }
            }
        }
    }

    /**
     * Moves the bouncer across the screen by stepSize per frameDelay. Once it is more than 2
     * pixels off either side, it is hidden, moved just outside a random edge at a height between
     * offsetY and half the screen, and held until a random delay passes.
     */
    private void respawnRandom()
    {

        if (ArcadeCanvas.currentTime - nextTick < frameDelay)
        {
            return;
        }

        nextTick = ArcadeCanvas.currentTime;

        // Here the frame throttle comes before the nextAction wait, so the wait also only ends on
        // a frame step.
        if (nextAction > ArcadeCanvas.currentTime)
        {
            return;
        }

        active = true;
        hitEdge = false;


        if (!movingRight)
        {
            // if enemy is still on the screen
            // and room remains to go left

            if (posX + Game.imageWidths[kind] + 2 >= 0)
            {
                posX -= stepSize;
            } else
            {
                hitEdge = true;
            }
        } else if (posX - 2 <= ArcadeCanvas.screenWidth)
        {
            // if enemy is still on the screen
            // and room remains to go right

            posX += stepSize;
        } else
        {
            hitEdge = true;
        }

        if (hitEdge)
        {
            active = false;

            posY = (short) (Game.random(ArcadeCanvas.screenHeight / 2 - offsetY) + offsetY);

            // rand chooses both direction and animation: 0 or 1 enters from the left moving right,
            // and 2 or 3 enters from the right moving left, in each case with animation rand.
            int rand = Game.random(4);
            movingRight = rand < 2;
            if (movingRight)
            {
                posX = (short) (-1 - Game.imageWidths[kind]);
            } else
            {
                posX = (short) (ArcadeCanvas.screenWidth + 1);
            }
            setAnimation(rand);


            nextAction = ArcadeCanvas.currentTime + Game.random(cycleLength) + cycleLength;
            facingRight = movingRight;
            active = false;
        }
        advanceFrame();
    }

    /**
     * Makes a hit bouncer jump and then fall. Starting with velocityY -4 and gravity 0, posY
     * changes by -4, -4, -3, -1, +2, +6 and +11 over the first steps, because gravity grows by one
     * each step.
     */
    private void dropAndRespawn()
    {
        if (ArcadeCanvas.currentTime - nextTick < frameDelay)
        {
            return;
        }

        nextTick = ArcadeCanvas.currentTime;
        frame = 0;
        posY += velocityY;
        velocityY += gravity;
        gravity++;

        // Once gravity passes 6 the facing flips on every step.
        if (gravity > 6)
        {
            facingRight = !facingRight;
        }

        // More than 2 pixels below the screen it is reset like respawnRandom's wrap, and
        // bouncerHit is cleared so updateSprites goes back to respawnRandom. Setting hitEdge keeps
        // it parked outside play until play clears the flag.
        if (posY > ArcadeCanvas.screenHeight + 2)
        {
            posY = (short) (Game.random(ArcadeCanvas.screenHeight / 2 - offsetY) + offsetY);

            int rand = Game.random(4);
            movingRight = rand < 2;
            if (movingRight)
            {
                posX = (short) (-1 - Game.imageWidths[kind]);
            } else
            {
                posX = (short) (ArcadeCanvas.screenWidth + 1);
            }
            setAnimation(rand);


            nextAction = ArcadeCanvas.currentTime + Game.random(cycleLength) + cycleLength;
            facingRight = movingRight;
            hitEdge = true;
            active = false;

            velocityY = -4;
            gravity = 0;
            bouncerHit = false;
        }
    }

    /**
     * Drives a roamer together with the path tiles. With movingRight false the tiles come in
     * through advancePath while the roamer plays animation 0, then switches to animation 1 and
     * holds its first frame through hitEdge. With movingRight true the tiles leave through
     * retreatPath, and the roamer is hidden once its animation ends.
     */
    private void updatePath()
    {

        if (ArcadeCanvas.currentTime - nextTick < frameDelay)
        {
            return;
        }

        nextTick = ArcadeCanvas.currentTime;

        if (!movingRight)
        {

            advancePath();
            active = true;

            if (animCur >= animEnd)
            {
                hitEdge = true;
                setAnimation(1);
            } else if (!hitEdge)
            {
                advanceFrame();
            }
        } else
        {

            retreatPath();

            if (animCur >= animEnd)
            {
                hitEdge = false;
                active = false;
            } else
            {
                advanceFrame();
            }
        }
    }

    private void scheduleNext()
    {
        // this is just a straight on and off
        // animation
        // controlled with nextTick and
        // cycleLength

        if (ArcadeCanvas.currentTime < nextTick)
        {
            return;
        }
        // Here nextTick is a deadline for the next step, not the time of the last one as in the
        // other movers.
        nextTick = ArcadeCanvas.currentTime + frameDelay;
        active = true;


        // At the last frame the sprite is hidden and a pause of cycleLength plus a random amount
        // is set. advanceFrame then wraps to the first frame for the next showing.
        if (animCur >= animEnd)
        {
            active = false;
            nextTick = ArcadeCanvas.currentTime + Game.random(cycleLength) + cycleLength + frameDelay;
        }

        advanceFrame();
    }

    /**
     * Only modes 3 and 2 animate through update; sprites in other modes need their own mover
     * calls.
     */
    private void update()
    {
        switch (mode)
        {
            default:

                break;

            case 3:
                updatePlayer();
                break;

            case MODE_ANIM:
                updateReveal();
                break;

        }
    }

    /**
     * Each animation takes two entries in Game.animationRanges[animIndex]: its start and end
     * indices into Game.animationFrames, both inclusive. For example, index 1 reads entries 2 and
     * 3.
     */
    private void setAnimation(int index)
    {
        animStart = Game.animationRanges[animIndex][index << 1];
        animCur = animStart;
        frame = Game.animationFrames[animStart];
        animEnd = Game.animationRanges[animIndex][(index << 1) + 1];
    }

    /**
     * Loops within animStart to animEnd and wraps after the end, so a caller that tests animCur
     * against animEnd must do so before calling this.
     */
    private void advanceFrame()
    {
        if (++animCur > animEnd)
        {
            animCur = animStart;
        }

        frame = Game.animationFrames[animCur];
    }

    /**
     * When Game.screenState is 1, a key first dismisses the shown message, and markTrigger records
     * the press where the state allows. In play, # takes off a flag layer, * toggles or floods
     * flags, and other keys move the cursor or eat.
     */
    private static void handleKey(int keyCode)
    {
        if (Game.screenState == 1)
        {
            Game.dismissMessage(true);
        }


        markTrigger(true);


        switch (state)
        {
            case 3:
                switch (keyCode)
                {

                    case Canvas.KEY_POUND:
                        unmarkRows();
                        return;


                    case Canvas.KEY_STAR:
                        toggleCell();
                        return;

                    // for all other keys game actions
                    // are converted to keypad digits
                    default:

                        // ArcadeCanvas.gameAction maps the key to a Canvas game action, so arrow
                        // keys and fire act like 8, 4, 6, 2 and 5.
                        switch (ArcadeCanvas.gameAction(keyCode))
                        {
                            case Canvas.DOWN:
                                keyCode = Canvas.KEY_NUM8;
                                break;

                            case Canvas.LEFT:
                                keyCode = Canvas.KEY_NUM4;
                                break;

                            case Canvas.RIGHT:
                                keyCode = Canvas.KEY_NUM6;
                                break;

                            case Canvas.UP:
                                keyCode = Canvas.KEY_NUM2;
                                break;

                            case Canvas.FIRE:
                                keyCode = Canvas.KEY_NUM5;
                                break;
                        }

                        // A move or eat already in progress ignores the key, but lastKey still
                        // records it below so that applyDirection can repeat it.
                        if (subState != 0)
                            break;

                        // The move starts from the current cell's pixel origin, and subState 4
                        // then eases the player toward the new cell.
                        playerX = cellCol * cellWidth;
                        playerY = cellRow * cellHeight;

                        switch (keyCode)
                        {
                            case Canvas.KEY_NUM2:

                                // Each direction is clamped at the grid border. subState 4 is set
                                // even when the cursor cannot move, and in that case subState 4
                                // returns to 0 at once.
                                if (cellRow > 0)
                                {
                                    cellRow--;
                                }
                                subState = 4;

                                break;

                            case Canvas.KEY_NUM8:

                                if (cellRow < rowCount - 1)
                                {
                                    cellRow++;
                                }

                                subState = 4;

                                break;

                            case Canvas.KEY_NUM4:

                                if (cellCol > 0)
                                {
                                    cellCol--;
                                }

                                subState = 4;

                                break;


                            case Canvas.KEY_NUM6:

                                if (cellCol < colCount - 1)
                                {
                                    cellCol++;
                                }

                                subState = 4;

                                break;


                            // Keys 1, 3, 7 and 9 move diagonally with each axis clamped on its
                            // own, so at a border the move slides along it.
                            case Canvas.KEY_NUM1:

                                if (cellRow > 0)
                                {
                                    cellRow--;
                                }

                                if (cellCol > 0)
                                {
                                    cellCol--;
                                }

                                subState = 4;

                                break;


                            case Canvas.KEY_NUM3:

                                if (cellRow > 0)
                                {
                                    cellRow--;
                                }

                                if (cellCol < colCount - 1)
                                {
                                    cellCol++;
                                }

                                subState = 4;

                                break;

                            case Canvas.KEY_NUM9:

                                if (cellRow < rowCount - 1)
                                {
                                    cellRow++;
                                }

                                if (cellCol < colCount - 1)
                                {
                                    cellCol++;
                                }

                                subState = 4;

                                break;

                            case Canvas.KEY_NUM7:

                                if (cellRow < rowCount - 1)
                                {
                                    cellRow++;
                                }

                                if (cellCol > 0)
                                {
                                    cellCol--;
                                }

                                subState = 4;

                                break;

                            case Canvas.KEY_NUM5:

                                subState = 2;
                                player.setAnimation(1);

                                lastKey = 47;

                                // if player hits the bouncer then
                                if (!bouncerHit)
                                {


                                    // The hit test uses the centre of the player image in its
                                    // current cell.
                                    int cx = playerX + playerOffsetX + Game.imageWidths[player.kind] / 2;
                                    int cy = playerY + playerOffsetY + Game.imageHeights[player.kind] / 2;

                                    // The centre must fall inside the bouncer's box shrunk by
                                    // bounceOffsetX and bounceOffsetY on each side, which leaves
                                    // one cell's area in its middle. Example: a bouncer 24 wide
                                    // with cellWidth 16 gives an offset of 4, so x must be between
                                    // posX + 4 and posX + 20.
                                    if (cx > bouncer.posX + bounceOffsetX && cx < bouncer.posX + Game.imageWidths[bouncer.kind] - bounceOffsetX && cy > bouncer.posY + bounceOffsetY && cy < bouncer.posY + Game.imageHeights[bouncer.kind] - bounceOffsetY)
                                    {
                                        // A hit costs one energy and adds 30 plus Game.random(31)
                                        // points. It also starts the bouncer's fall at an upward
                                        // speed of 4. bouncerHit makes the eat animation return to
                                        // subState 0 instead of eating the cell.
                                        energy--;

                                        score += 30 + Game.random(31);

                                        bouncerHit = true;
                                        bouncer.velocityY = -4;

                                        Game.playSound(2);

                                    }
                                }
                                break;
                        }
                        // Key repeat starts 200 ms after the press, and applyDirection then
                        // repeats every 50 ms.
                        nextInputTime = 200L + ArcadeCanvas.currentTime;
                        break;
                }

                lastKey = keyCode;

                break;
        }
    }

    private static void releaseKey(int keyCode)
    {
        // indicates that a key has been released

        markTrigger(false);
        // Clearing lastKey stops the repeat in applyDirection.
        lastKey = 0;
    }

    // marks trigger depending on the current
    // game state
    private static void markTrigger(boolean pressed)
    {
        switch (state)
        {
            case 1:
            case STATE_COLUMNS:
            case STATE_WON:

                // A release never clears trigger; each phase resets it itself.
                if (pressed)
                {
                    trigger = true;
                }
                break;
        }
    }


    // static initialisation for the level, loaded
    // from global data
    public static void initLevel()
    {
        // The view covers the whole screen.
        ArcadeCanvas.viewWidth = ArcadeCanvas.screenWidth;
        ArcadeCanvas.viewHeight = ArcadeCanvas.screenHeight;

        // Row 0 of layoutData holds the background layer's origin, and row 1 holds the grid
        // layer's cell size, cell counts and origin.
        borderX = Game.layoutData[0][7];
        borderY = Game.layoutData[0][8];

        cellWidth = Game.layoutData[1][2];
        cellHeight = Game.layoutData[1][3];

        offsetX = Game.layoutData[1][7];
        offsetY = Game.layoutData[1][8];

        colCount = Game.layoutData[1][4];
        rowCount = Game.layoutData[1][5];

        // Both grids are indexed [col][row], while Game.cellStates[1] is flat with index col + row
        // * colCount.
        cellGrid = new short[colCount][rowCount];
        flagLayers = new short[colCount][rowCount];

        // REVEAL
        int pos = spriteLayout[4] + 1;

        // Sprite indices come from spriteLayout. The four reveal sprites start at spriteLayout[4],
        // the status sprites at spriteLayout[2], and the player, sliders, bouncer, column grid,
        // path, roamers and spawner sit at offsets 0 to 8 after spriteLayout[6].
        pelletReveal = sprites[pos - 1];
        pelletReveal.active = false;

        bonusReveal = sprites[pos];
        bonusReveal.active = false;

        powerReveal = sprites[pos + 1];
        powerReveal.active = false;

        numberReveal = sprites[pos + 2];
        numberReveal.active = false;




        // STATUSTEXT

        pos = spriteLayout[2] + 1;

        scoreDisplay = sprites[pos - 1];
        scoreDisplay.active = true;

        livesDisplay = sprites[pos];
        livesDisplay.active = true;

        pelletsDisplay = sprites[pos + 1];
        pelletsDisplay.active = true;

        energyDisplay = sprites[pos + 2];
        energyDisplay.active = true;

        // COLUMNGRID


        columnSpriteIndex = spriteLayout[6] + 4;
        // Each frame of the column sprite's animation 0 is one column, so its frame count sets
        // columnCount.
        sprites[columnSpriteIndex].setAnimation(0);

        columnWidth = Game.imageWidths[sprites[columnSpriteIndex].kind];
        columnStep = Game.imageHeights[sprites[columnSpriteIndex].kind];
        columnCount = sprites[columnSpriteIndex].animEnd - sprites[columnSpriteIndex].animStart + 1;

        // Centres the row of columns. With screenWidth 176, columnWidth 16 and 5 columns,
        // columnsStartX is (176 - 80) / 2 = 48.
        columnsStartX = (short) ((ArcadeCanvas.screenWidth - (columnWidth * columnCount)) / 2);

        // Each row holds y, bounce height, fall speed and x, in that order.
        columns = new short[columnCount][4];

        columnRising = new boolean[columnCount];

        // COLUMNRAIL

        railSpriteIndex = pos + 3;

        // The rail is the sprite after the energy display, at spriteLayout[2] + 4, and its loaded
        // y becomes the columns' resting height.
        columnRestY = sprites[railSpriteIndex].posY;
        // The rail is raised so its bottom edge lies columnStep below columnRestY, level with the
        // bottom of a resting column whose image is columnStep tall.
        sprites[railSpriteIndex].posY = (short) (columnRestY - Game.imageHeights[sprites[railSpriteIndex].kind] + columnStep);

        railPlaqueWidth = Game.imageWidths[sprites[railSpriteIndex].kind];

        // The rail stops half a column short of the right end of the column row: with the numbers
        // above, 176 - 48 - 8 = 120.
        railStopX = (short) (ArcadeCanvas.screenWidth - columnsStartX - (columnWidth / 2));

        roamerA = sprites[spriteLayout[6] + 6];
        roamerA.active = false;
        roamerB = sprites[spriteLayout[6] + 7];
        roamerB.active = false;
        spawner = sprites[spriteLayout[6] + 8];
        spawner.active = false;
        spawner.setAnimation(0);

        // PATHOVER
        pathSpriteIndex = columnSpriteIndex + 1;

        // One pathTileX row for each tile width that fits across the screen, plus one. Each row
        // holds the tile's current x and target x.
        pathTileX = new short[(ArcadeCanvas.screenWidth / Game.imageWidths[sprites[pathSpriteIndex].kind]) + 1][2];

        player = sprites[spriteLayout[6]];

        // These offsets centre the player image in a cell and shift it onto the grid layer, plus
        // one pixel.
        playerOffsetX = (short) ((cellWidth / 2) - (Game.imageWidths[player.kind] / 2) + offsetX + 1);
        playerOffsetY = (short) ((cellHeight / 2) - (Game.imageHeights[player.kind] / 2) + offsetY + 1);

        // A cell move takes player.stepSize steps. With cellWidth 16 and stepSize 4, stepX is 4
        // pixels, and the steps come moveDelay ms apart.
        stepX = (short) (cellWidth / player.stepSize);
        stepY = (short) (cellHeight / player.stepSize);

        moveDelay = (short) player.cycleLength;

        // SLIDER

        rightSlider = sprites[spriteLayout[6] + 1];
        // The sliders start parked just off their edges and first appear after twice their
        // cycleLength.
        rightSlider.posY = (short) (ArcadeCanvas.screenHeight / 2);
        rightSlider.posX = (short) (ArcadeCanvas.screenWidth + 5);
        rightSlider.movingRight = false;
        rightSlider.nextAction = ArcadeCanvas.currentTime + (rightSlider.cycleLength * 2);

        // SLIDERLEFT

        leftSlider = sprites[spriteLayout[6] + 2];
        leftSlider.posY = (short) (ArcadeCanvas.screenHeight / 2);
        leftSlider.posX = (short) (-5 - Game.imageWidths[leftSlider.kind]);
        leftSlider.movingRight = true;
        leftSlider.nextAction = ArcadeCanvas.currentTime + (leftSlider.cycleLength * 2);

        // BOUNCER

        bouncer = sprites[spriteLayout[6] + 3];
        bouncer.posY = (short) (ArcadeCanvas.screenHeight / 3);
        bouncer.facingRight = false;
        // hitEdge true keeps updateSprites from moving the bouncer until play clears it.
        bouncer.hitEdge = true;

        // Margins that shrink the bouncer's box to one cell in its middle for the hit test in
        // handleKey.
        bounceOffsetX = (short) ((Game.imageWidths[bouncer.kind] - cellWidth) / 2);
        bounceOffsetY = (short) ((Game.imageHeights[bouncer.kind] - cellHeight) / 2);

        bouncer.setAnimation(2);

        // State 4 makes the next updateGame start a new game.
        state = 4;
        level = -1;

    }

    /**
     * Runs one frame of the current state and then refreshes the canvas. Each state chooses its
     * successor itself, and states 1 and 6 hand over through updatePath, retreatPath and
     * onPathEnd.
     */
    public static void updateGame()
    {

        switch (state)
        {
            case 3:

                // Clearing hitEdge on each play frame keeps the bouncer moving during play;
                // outside play a wrap or a fall leaves it parked.
                bouncer.hitEdge = false;
                updateSprites();

                switch (subState)
                {

                    case 0:

                        player.active = true;
                        player.update();

                        // Repeats the held key through applyDirection at the repeat rate.
                        if (ArcadeCanvas.currentTime > nextInputTime)
                        {
                            applyDirection();
                        }

                        // The round ends only on a frame where no move began. A win takes priority
                        // over a loss, so eating the last pellet with the last energy counts as a
                        // win, and energy 1 then marks the won round until STATE_WON sets it to
                        // -10.
                        if (subState != 4)
                        {
                            if (energy <= 0 || pelletsLeft <= 0)
                            {

                                sprites[pathSpriteIndex].setAnimation(0);

                                // Each path tile is one frame of the path animation, 0 after a
                                // loss and 1 after a win, and the tiles are drawn level with the
                                // roamer's bottom edge.
                                pathCount = (sprites[pathSpriteIndex].animEnd - sprites[pathSpriteIndex].animStart) + 1;

                                pathY = (roamerA.posY + Game.imageHeights[roamerA.kind]);

                                state = 1;

                                if (pelletsLeft <= 0)
                                {
                                    sprites[pathSpriteIndex].setAnimation(1);

                                    pathCount = (sprites[pathSpriteIndex].animEnd - sprites[pathSpriteIndex].animStart) + 1;

                                    pathY = (roamerB.posY + Game.imageHeights[roamerB.kind]);

                                    state = STATE_WON;
                                    energy = 1;
                                }

                                pathStepSize = Game.imageWidths[sprites[pathSpriteIndex].kind];

                                // Centres the row of tiles and adds half a tile. Example: 4 tiles
                                // 16 wide on a 176-pixel screen give pathStartX 64 and targets 64,
                                // 80, 96 and 112.
                                pathStartX = ((ArcadeCanvas.screenWidth - (pathStepSize * pathCount)) / 2) + (pathStepSize / 2);

                                // Clearing trigger drops any press left over from the columns
                                // phase.
                                trigger = false;
                                homeWaveSpeedGrow = 0;

                                phaseStart = ArcadeCanvas.currentTime;

                                rightSlider.movingRight = true;
                                leftSlider.movingRight = false;

                                // Tiles in the left half start off the left edge and the rest off
                                // the right edge. With the example above they start at -32, -16,
                                // 176 and 192.
                                for (int j = 0; j < pathCount; j++)
                                {
                                    pathTileX[j][1] = (short) (pathStartX + (pathStepSize * j));

                                    if (j < (pathCount / 2))
                                    {
                                        pathTileX[j][0] = (short) (pathStepSize * (-pathCount / 2 + j));
                                    } else
                                    {
                                        pathTileX[j][0] = (short) (ArcadeCanvas.screenWidth + (pathStepSize * (j - (pathCount / 2))));
                                    }
                                }

                                homeWaveDone = false;

                            }
                        }

                        break;

                    // if eating state
                    case 3:

                        // reset player animation
                        player.setAnimation(0);

                        // if cell hasn't been found yet

                        if (Game.cellStates[1][cellCol + cellRow * colCount] == 0 || Game.cellStates[1][cellCol + cellRow * colCount] == 4)
                        {
                            // A flagged cell (4) can still be eaten. On later frames of the same
                            // reveal the state is no longer 0 or 4, so eatCell runs only once per
                            // eat.
                            eatCell();
                        }

                        // update the sprite for the revealed cell type
                        switch (Game.cellStates[1][cellCol + cellRow * colCount])
                        {
                            case 1:
                                pelletReveal.update();
                                break;

                            case 2:
                                bonusReveal.update();
                                break;

                            case 3:
                                powerReveal.update();
                                break;

                            // States 5 to 14 are revealed numbers and all use numberReveal.
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                numberReveal.update();
                                break;

                        }


                        break;

                    case 2:

                        // Eating a cell that was already eaten is cancelled at once. A bouncer hit
                        // lets the animation run anyway, and updatePlayer then returns to subState
                        // 0 without eating.
                        if (cellGrid[cellCol][cellRow] >= 64 && !bouncerHit)
                        {
                            subState = 0;
                            player.setAnimation(0);
                        } else
                        {
                            player.update();
                        }

                        break;

                    case 4:

                        // One step every moveDelay ms. Each axis moves stepX or stepY toward the
                        // target cell and is clamped so it never passes it; when both match, the
                        // move is over.
                        if (ArcadeCanvas.currentTime - lastMoveTime > moveDelay)
                        {
                            if (playerX != cellCol * cellWidth || playerY != cellRow * cellHeight)
                            {
                                if (playerX > cellCol * cellWidth)
                                {
                                    playerX -= stepX;

                                    if (playerX <= cellCol * cellWidth)
                                    {
                                        playerX = cellCol * cellWidth;
                                    }
                                }

                                if (playerX < cellCol * cellWidth)
                                {
                                    playerX += stepX;

                                    if (playerX > cellCol * cellWidth)
                                    {
                                        playerX = cellCol * cellWidth;
                                    }
                                }

                                if (playerY > cellRow * cellHeight)
                                {
                                    playerY -= stepY;

                                    if (playerY < cellRow * cellHeight)
                                    {
                                        playerY = cellRow * cellHeight;
                                    }
                                }

                                if (playerY < cellRow * cellHeight)
                                {
                                    playerY += stepY;

                                    if (playerY > cellRow * cellHeight)
                                    {
                                        playerY = cellRow * cellHeight;
                                    }
                                }


                                // Here player.update runs the walking animation, since subState is
                                // not 2.
                                player.update();
                            } else
                            {
                                subState = 0;
                            }


                            lastMoveTime = ArcadeCanvas.currentTime;
                        }

                        break;

                }

                break;

            case 4:
                // A new game: three lives, level 1, cleared scores, then the columns phase.
                lives = 3;
                level = 1;

                score = 0;
                bankedScore = 0;

                state = STATE_COLUMNS;

                Game.playSound(7);

                phaseStart = ArcadeCanvas.currentTime;

                // Columns start stacked above the screen, one columnStep apart, so they fall in
                // one after another. With columnStep 20 their y values are 0, -20, -40 and so on,
                // and the first bounce height is 10.
                for (int i = 0; i < columnCount; i++)
                {
                    columns[i][0] = (short) (0 - columnStep * i);
                    columns[i][1] = (short) (columnStep / 2);
                    columns[i][2] = 0;
                    columns[i][3] = (short) (columnsStartX + (i * columnWidth));

                    columnRising[i] = false;
                }

                break;

            case STATE_COLUMNS:

                // get the board ready for a new level

                if (subState == 0)
                {
                    // clear
                    for (int i = 0; i < Game.cellStates[1].length; i++)
                    {
                        // This clear runs only on the first frame of the phase, since play leaves
                        // subState at 0 and the code below sets it to -1.
                        Game.cellStates[1][i] = 0;
                    }
                }

                // move to falling columns state
                subState = -1;
                // reachedTop stays false on frames where no column step is due, so the phase can
                // only end on a frame that steps the columns.
                boolean reachedTop = false;


                // add current score to banked score
                bankedScore += score;

                // The round's score is banked into bankedScore. After the first frame score is 0,
                // so repeating this each frame adds nothing.
                score = 0;


                updateSprites();
                // The sliders are sent off the screen throughout the phase.
                rightSlider.movingRight = true;
                leftSlider.movingRight = false;

                if (ArcadeCanvas.currentTime > nextScan)
                {
                    reachedTop = advanceColumns();
                    // Column steps are paced by the column sprite's frameDelay.
                    nextScan = ArcadeCanvas.currentTime + sprites[columnSpriteIndex].frameDelay;
                }


                ArcadeCanvas.refresh();

                // when action is done or timeout expired

                if (!(ArcadeCanvas.currentTime - phaseStart > 30000 || trigger) || !reachedTop)
                    break;

                // on the first level restart both sliders
                if (level == 1)
                {
                    rightSlider.posY = (short) (ArcadeCanvas.screenHeight / 2);
                    rightSlider.nextAction = 0;
                    rightSlider.setAnimation(1);

                    leftSlider.posY = (short) (ArcadeCanvas.screenHeight / 2);
                    leftSlider.nextAction = 0;
                    leftSlider.setAnimation(1);
                }

                // Level settings must come first: randomizeGrid uses their item counts and
                // restoreCounters copies their energy and pellet totals. The level's starting
                // score set here is banked at the next columns phase.
                applyLevelSettings();

                randomizeGrid();
                restoreCounters();

                // initialise state
                subState = 0;
                state = 3;

                // The cursor starts in the middle cell; with 7 columns and 9 rows that is column
                // 3, row 4.
                cellCol = colCount / 2;
                cellRow = rowCount / 2;

                playerX = cellCol * cellWidth;
                playerY = cellRow * cellHeight;

                // The sliders are parked just off their edges, ready to slide in.
                rightSlider.posX = (short) (ArcadeCanvas.screenWidth + 1);
                rightSlider.movingRight = false;
                leftSlider.posX = (short) (-1 - Game.imageWidths[leftSlider.kind]);
                leftSlider.movingRight = true;

                // initialise timer for re-entry
                if (bouncer.hitEdge)
                    bouncer.nextAction = ArcadeCanvas.currentTime + (bouncer.cycleLength * 2);

                // if spawner is dormant set its next tick
                if (!spawner.active)
                    spawner.nextTick = ArcadeCanvas.currentTime + Game.random(spawner.cycleLength) + spawner.cycleLength + spawner.frameDelay;

                break;

            case 1:
                // Lost round. This state is entered only with pellets left and energy at or below
                // 0, so on its first frame pelletsLeft is not 0.
                player.active = false;
                if (pelletsLeft != 0)
                {
                    // The round's score is forfeited before the next columns phase banks it.
                    score = 0;

                    roamerA.setAnimation(0);

                    for (int i = 0; i < rowCount; i++)
                    {
                        for (int j = 0; j < colCount; j++)
                        {
                            // Each pellet still hidden is revealed in turn.
                            if (cellGrid[j][i] == 1 && Game.cellStates[1][j + i * colCount] != 1)
                            {
                                subState = -1;
                                Game.cellStates[1][j + i * colCount] = 1;

                                // This runs the pellet reveal animation to the end within one
                                // frame, advancing one frame per pass. updateReveal sets subState
                                // back to 0 once the last frame has shown.
                                while (subState != 0)
                                {
                                    cellCol = j;
                                    cellRow = i;

                                    // Moving nextTick back past frameDelay makes the delay check
                                    // in updateReveal pass on every pass, however little time has
                                    // elapsed.
                                    pelletReveal.nextTick = ArcadeCanvas.currentTime - pelletReveal.frameDelay - 1;
                                    sprites[pathSpriteIndex].nextAction = ArcadeCanvas.currentTime + sprites[pathSpriteIndex].cycleLength;

                                    // pelletReveal plays no sound here, since energy is not above
                                    // 0.
                                    pelletReveal.update();
                                    updateSprites();

                                    rightSlider.movingRight = true;
                                    leftSlider.movingRight = false;

                                    roamerA.active = false;

                                    ArcadeCanvas.refresh();
                                }

                                // Setting pelletsLeft to 0 makes the whole reveal run only once;
                                // the loops still finish the current pass.
                                pelletsLeft = 0;
                            }
                        }
                    }

                    roamerA.hitEdge = false;
                    trigger = false;

                    Game.playSound(5);
                }

                updateSprites();

                rightSlider.movingRight = true;
                leftSlider.movingRight = false;

                // Tells onPathEnd which wave it is closing.
                awayWaveDone = true;

                // The roamer leaves once its first animation has ended or a key was pressed after
                // the path arrived. hitEdge makes animation 1 start only once.
                if (roamerA.animCur >= roamerA.animEnd || triggerHeld)
                {
                    roamerA.movingRight = true;

                    if (!roamerA.hitEdge)
                    {
                        roamerA.setAnimation(1);
                        roamerA.hitEdge = true;
                    }
                }

                roamerA.updatePath();

                break;

            case STATE_WON:
                player.active = false;

                // energy is 1 on the first frame here, left by the end of play. Setting it to -10
                // makes this setup run once and tells onPathEnd the round was won.
                if (energy != -10)
                {
                    for (int i = 0; i < rowCount; i++)
                    {
                        for (int j = 0; j < colCount; j++)
                        {
                            // The board now shows only pellets, those still uneaten and those
                            // already revealed as 1, and every other cell is shown hidden again.
                            if (cellGrid[j][i] == 1 || Game.cellStates[1][j + i * colCount] == 1)
                            {
                                Game.cellStates[1][j + i * colCount] = 1;
                            } else
                            {
                                Game.cellStates[1][j + i * colCount] = 0;
                            }
                        }
                    }

                    roamerB.setAnimation(0);

                    sprites[pathSpriteIndex].nextAction = ArcadeCanvas.currentTime + sprites[pathSpriteIndex].cycleLength;


                    energy = -10;


                    Game.playSound(8);
                }


                updateSprites();

                rightSlider.movingRight = true;
                leftSlider.movingRight = false;

                winWaveDone = true;

                // roamerB leaves once its cycleLength has passed since the round ended, or earlier
                // after a key press once the path has arrived.
                if (ArcadeCanvas.currentTime - phaseStart > roamerB.cycleLength || triggerHeld)
                {
                    roamerB.movingRight = true;
                }

                roamerB.updatePath();

                break;

        }

        ArcadeCanvas.refresh();
    }

    // flags an empty cell on a scan line, or counts
    // a cell that is already revealed as a pellet
    private static void markFlood(int col, int row)
    {
        if (Game.cellStates[1][col + row * colCount] == 0)
        {
            Game.cellStates[1][col + row * colCount] = 4;
            // A flag added by the flood gets one layer, which unmarkRows can take off again.
            flagLayers[col][row] = (short) (flagLayers[col][row] + 1);
            flagAdded = true;
        } else if (Game.cellStates[1][col + row * colCount] == 1)
        {
            foundOnLines++;
        }
    }

    /**
     * Star key. flagLayers works as a layer count for each flag (cellStates value 4). Every call
     * first adds one layer to every flagged cell, so a later unmarkRows removes exactly what this
     * call added. A newly flagged cell starts with one layer. Unflagging sets the cell to 0 and
     * takes the added layer off again.
     */
    private static void toggleCell()
    {
        for (int i = 0; i < colCount; i++)
        {
            for (int j = 0; j < rowCount; j++)
            {
                if (Game.cellStates[1][i + j * colCount] == 4)
                {
                    flagLayers[i][j] = (short) (flagLayers[i][j] + 1);
                }
            }
        }

        // if cell is empty
        if (Game.cellStates[1][cellCol + cellRow * colCount] == 0)
        {
            // flag it
            Game.cellStates[1][cellCol + cellRow * colCount] = 4;
            flagLayers[cellCol][cellRow] = (short) (flagLayers[cellCol][cellRow] + 1);
        } else if (Game.cellStates[1][cellCol + cellRow * colCount] == 4)
        {
            // mark cell as empty
            Game.cellStates[1][cellCol + cellRow * colCount] = 0;

            // Unflagging clears this cell's count, and the loop below takes back the layer just
            // added to the other flags.
            flagLayers[cellCol][cellRow] = 0;

            for (int i = 0; i < colCount; i++)
            {
                for (int j = 0; j < rowCount; j++)
                {
                    if (Game.cellStates[1][i + j * colCount] == 4)
                    {
                        flagLayers[i][j] = (short) (flagLayers[i][j] - 1);
                    }
                }
            }
        } else if (Game.cellStates[1][cellCol + cellRow * colCount] >= 5)
        {
            // On a revealed number the hidden cells on its row, column and both diagonals are
            // flooded with flags. foundOnLines counts the pellets already revealed on those
            // lines, and flagAdded records whether anything new was flagged.
            foundOnLines = 0;

            flagAdded = false;

            floodMode = true;

            countNeighbors();

            // If the lines hold pellets not yet revealed, the flood is undone: unmarkRows takes
            // one layer from every flag, which clears the new flags and the layer added above.
            // Example: a 2 whose lines show only one revealed pellet has its flags swept away row
            // by row.
            if (neighborCount != foundOnLines)
            {
                unmarkRows();
            }

            // With nothing new flagged, the layer added to the existing flags is taken back
            // directly.
            if (!flagAdded)
            {
                for (int i = 0; i < colCount; i++)
                {
                    for (int j = 0; j < rowCount; j++)
                    {
                        if (Game.cellStates[1][i + j * colCount] == 4)
                        {
                            flagLayers[i][j] = (short) (flagLayers[i][j] - 1);
                        }
                    }
                }
            }
            floodMode = false;
        }
    }

    /**
     * Takes one layer from every flag, bottom row first, and clears each flag whose count reaches
     * 0. The clock is refreshed and the screen redrawn after each row, so sprites keep moving and
     * the clearing shows as a sweep.
     */
    private static void unmarkRows()
    {
        for (int i = rowCount - 1; i >= 0; i--)
        {
            for (int j = 0; j < colCount; j++)
            {
                if (Game.cellStates[1][j + i * colCount] == 4)
                {
                    flagLayers[j][i] = (short) (flagLayers[j][i] - 1);

                    // Counts never go below 0.
                    if (flagLayers[j][i] < 0)
                    {
                        flagLayers[j][i] = 0;
                    }

                    if (flagLayers[j][i] == 0)
                    {
                        Game.cellStates[1][j + i * colCount] = 0;
                    }
                }
            }

            ArcadeCanvas.currentTime = System.currentTimeMillis();
            updateSprites();
            ArcadeCanvas.refresh();
        }
    }

    /**
     * Called in play at subState 0 once nextInputTime has passed. It repeats the key in lastKey,
     * moving the cursor or starting an eat, and schedules the next check 50 ms later.
     */
    private static void applyDirection()
    {
        // Canvas game-action values (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) are turned into keypad
        // digits. lastKey 0 after a release matches no case, so nothing moves.
        switch (lastKey)
        {
            default:
                break;

            case 1:

                lastKey = Canvas.KEY_NUM2;
                break;

            case 2:

                lastKey = Canvas.KEY_NUM4;
                break;

            case 5:

                lastKey = Canvas.KEY_NUM6;
                break;

            case 6:

                lastKey = Canvas.KEY_NUM8;
                break;

            case 8:

                lastKey = Canvas.KEY_NUM5;
                break;
        }

        switch (lastKey)
        {

            case Canvas.KEY_NUM2:

                if (cellRow > 0)
                {
                    cellRow--;
                }

                subState = 4;

                break;

            case Canvas.KEY_NUM8:

                if (cellRow < rowCount - 1)
                {
                    cellRow++;
                }

                subState = 4;

                break;

            case Canvas.KEY_NUM4:

                if (cellCol > 0)
                {
                    cellCol--;
                }

                subState = 4;

                break;

            case Canvas.KEY_NUM6:

                if (cellCol < colCount - 1)
                {
                    cellCol++;
                }

                subState = 4;

                break;

            case Canvas.KEY_NUM1:

                if (cellRow > 0)
                {
                    cellRow--;
                }

                if (cellCol > 0)
                {
                    cellCol--;
                }

                subState = 4;

                break;

            case Canvas.KEY_NUM3:

                if (cellRow > 0)
                {
                    cellRow--;
                }

                if (cellCol < colCount - 1)
                {
                    cellCol++;
                }

                subState = 4;

                break;

            case Canvas.KEY_NUM9:

                if (cellRow < rowCount - 1)
                {
                    cellRow++;
                }

                if (cellCol < colCount - 1)
                {
                    cellCol++;
                }

                subState = 4;

                break;

            case Canvas.KEY_NUM7:

                if (cellRow < rowCount - 1)
                {
                    cellRow++;
                }

                if (cellCol > 0)
                {
                    cellCol--;
                }

                subState = 4;

                break;

            // Key 5 sets subState 2, which play handles as an eat in progress.
            case Canvas.KEY_NUM5:
                subState = 2;
                lastKey = 47;
                break;
        }

        nextInputTime = ArcadeCanvas.currentTime + 50L;

    }


    /**
     * The bouncer moves only while hitEdge is false, and bouncerHit switches it to the fall.
     */
    private static void updateSprites()
    {
        // The sliders move on every call, each limited by its own frameDelay for animation.
        rightSlider.patrolWallRight();
        leftSlider.patrolWallLeft();

        if (!bouncer.hitEdge)
        {
            if (!bouncerHit)
            {
                bouncer.respawnRandom();
            } else
            {
                bouncer.dropAndRespawn();
            }
        }

        spawner.scheduleNext();

    }


    /**
     * Reveals the cursor cell, updates score, energy, lives and combo, and marks the cell eaten by
     * adding 64 to cellGrid.
     */
    private static void eatCell()
    {
        switch (cellGrid[cellCol][cellRow])
        {
            case 0:

                // An empty cell costs 10 points and one energy and shows the number of pellets on
                // its lines.
                comboCount = 0;

                score -= 10;
                energy--;

                countNeighbors();
                // 69 is the eaten mark 64 plus the number-state offset 5. Example: 2 pellets give
                // cellGrid 71 and cellStates 7.
                cellGrid[cellCol][cellRow] += neighborCount;
                cellGrid[cellCol][cellRow] += 69;

                Game.cellStates[1][cellCol + cellRow * colCount] = (byte) (neighborCount + 5);
                break;

            case 1:
                cellGrid[cellCol][cellRow] += 64;
                // Pellets eaten one after another raise the combo, so three in a row score 100,
                // 200 and 300. An empty cell, a bonus or a power-up resets it.
                comboCount++;
                energy--;
                pelletsLeft--;
                score += 100 * comboCount;
                Game.cellStates[1][cellCol + cellRow * colCount] = 1;
                break;

            case 2:
                cellGrid[cellCol][cellRow] += 64;
                comboCount = 0;
                // A bonus costs no energy and adds 9.
                energy += 9;
                Game.cellStates[1][cellCol + cellRow * colCount] = 2;
                break;

            case 3:
                cellGrid[cellCol][cellRow] += 64;
                comboCount = 0;
                // A power-up adds a life for one energy.
                lives++;
                energy--;
                Game.cellStates[1][cellCol + cellRow * colCount] = 3;
                break;
        }

        if (score < 0)
        {
            score = 0;
        }

    }

    /**
     * Counts pellets, eaten or not (1 or 65), on the row, column and both diagonals through the
     * current cell. Each diagonal walk skips cells once either index leaves the grid, and it still
     * ends because both indices move in one direction. With floodMode set, every visited
     * cell also goes through markFlood.
     */
    private static void countNeighbors()
    {
        // The walks go down-right with cp and rp, up-left with cm and rm, up-right with cq and rq,
        // and down-left with cs and rs; rows are drawn lower as their index grows.
        int cp, rp, cs, rs, cm, rm, cq, rq = 0;
        final int length = Math.max(colCount, rowCount);
        cp = cs = cellCol;
        rp = rs = cellRow;
        neighborCount = 0;

        // The row walk ends at colCount and the column walk at rowCount.
        for (int i = 0; i < length; i++)
        {

            // Both walks visit the cursor cell, but at both call sites it holds 0 or an eaten
            // empty cell, so it is never counted.
            if (i < colCount && (cellGrid[i][rp] == 1 || cellGrid[i][rp] == 65))
            {
                neighborCount++;
            }

            if (i < rowCount && (cellGrid[cp][i] == 1 || cellGrid[cp][i] == 65))
            {
                neighborCount++;
            }

            if (floodMode)
            {
                if (i < colCount)
                {
                    markFlood(i, rp);
                }
                if (i < rowCount)
                {
                    markFlood(cp, i);
                }
            }
        }

        cp = cellCol;
        rp = cellRow;

        // Example on a 5 by 5 grid from column 1, row 3: the walk visits (2, 4), then skips cells
        // until both indices reach 5.
        while (cp < colCount || rp < rowCount)
        {
            cp++;
            rp++;

            if (cp < colCount && rp < rowCount)
            {

                if (cellGrid[cp][rp] == 1 || cellGrid[cp][rp] == 65)
                {
                    neighborCount++;
                }

                if (floodMode)
                {
                    markFlood(cp, rp);
                }
            }
        }

        cm = cellCol;
        rm = cellRow;

        while (cm >= 0 || rm >= 0)
        {
            cm--;
            rm--;

            if (cm >= 0 && rm >= 0)
            {

                if (cellGrid[cm][rm] == 1 || cellGrid[cm][rm] == 65)
                {
                    neighborCount++;
                }
                if (floodMode)
                {
                    markFlood(cm, rm);
                }
            }
        }

        cq = cellCol;
        rq = cellRow;

        while (cq < colCount || rq >= 0)
        {
            cq++;
            rq--;

            if (cq < colCount && rq >= 0)
            {

                if (cellGrid[cq][rq] == 1 || cellGrid[cq][rq] == 65)
                {
                    neighborCount++;
                }

                if (floodMode)
                {
                    markFlood(cq, rq);
                }
            }
        }

        cs = cellCol;
        rs = cellRow;

        while (cs >= 0 || rs < rowCount)
        {
            cs--;
            rs++;

            if (cs >= 0 && rs < rowCount)
            {

                if (cellGrid[cs][rs] == 1 || cellGrid[cs][rs] == 65)
                {
                    neighborCount++;
                }

                if (floodMode)
                {
                    markFlood(cs, rs);
                }
            }
        }
    }


    /**
     * Clears the board and places pelletCount pellets, bonusCount bonuses and powerCount power-ups
     * on distinct random cells. The total must not exceed colCount * rowCount, or the retry loop
     * never ends.
     */
    private static void randomizeGrid()
    {
        // clear grid

        for (int i = 0; i < colCount; i++)
        {
            for (int j = 0; j < rowCount; j++)
            {
                cellGrid[i][j] = 0;
                flagLayers[i][j] = 0;
                Game.cellStates[1][i + j * colCount] = 0;
            }
        }


        // Items are placed in order: the first pelletCount are pellets, then the bonuses, then the
        // power-ups.
        for (int i = 1; i <= pelletCount + bonusCount + powerCount; i++)
        {
            int col;
            int row;
            do
            {
                col = Game.random(colCount);
                row = Game.random(rowCount);
            }
            while (cellGrid[col][row] >= 64);

            if (i <= pelletCount)
            {
                cellGrid[col][row] = 1;
            } else if (i <= pelletCount + bonusCount)
            {
                cellGrid[col][row] = 2;
            } else
            {
                cellGrid[col][row] = 3;
            }
            // Adding 64 marks the cell as taken so the retry loop skips it; the loop below removes
            // the mark so play starts with uneaten values.
            cellGrid[col][row] += 64;
        }

        // remove the placement marker

        for (int i = 0; i < colCount; i++)
        {
            for (int j = 0; j < rowCount; j++)
            {
                if (cellGrid[i][j] >= 64)
                {
                    cellGrid[i][j] -= 64;
                }
            }
        }
    }

    /**
     * Moves the path tiles for the incoming wave. The tiles first close in on the screen centre at
     * growing speed, the left half ending one tile left of centre and the right half at the
     * centre. They then spread half a tile per call to the targets in pathTileX[j][1].
     */
    private static void advancePath()
    {
        if (!homeWaveDone)
        {
            for (int j = 0; j < pathCount; j++)
            {
                if (j < (pathCount / 2))
                {
                    pathTileX[j][0] += homeWaveSpeedGrow;

                    if (pathTileX[j][0] + pathStepSize > ArcadeCanvas.screenWidth / 2)
                    {
                        pathTileX[j][0] = (short) ((ArcadeCanvas.screenWidth / 2) - pathStepSize);
                    }
                } else
                {
                    pathTileX[j][0] -= homeWaveSpeedGrow;

                    if (pathTileX[j][0] < (ArcadeCanvas.screenWidth / 2))
                    {
                        pathTileX[j][0] = (short) (ArcadeCanvas.screenWidth / 2);
                    }
                }
            }

            // With a path stepSize of 2, the tiles move 0, 2, 4, 6 pixels on successive calls.
            homeWaveSpeedGrow += sprites[pathSpriteIndex].stepSize;

            // The closing phase ends once the outer tiles sit at their centre clamps.
            if (pathTileX[pathCount - 1][0] == ArcadeCanvas.screenWidth / 2 && pathTileX[0][0] == (ArcadeCanvas.screenWidth / 2) - pathStepSize)
            {
                homeWaveSpeedGrow = sprites[pathSpriteIndex].stepSize;
                homeWaveDone = true;
            }

            // Presses during the closing phase are dropped.
            trigger = false;
        } else
        {
            // Once the tiles are home, a press is copied into triggerHeld, which lets the roamers
            // leave early.
            triggerHeld = trigger;

            for (int j = 0; j < pathCount; j++)
            {
                if (j < (pathCount / 2))
                {
                    pathTileX[j][0] -= pathStepSize / 2;

                    if (pathTileX[j][0] <= pathTileX[j][1])
                    {
                        pathTileX[j][0] = pathTileX[j][1];
                    }
                } else
                {
                    pathTileX[j][0] += pathStepSize / 2;

                    if (pathTileX[j][0] >= pathTileX[j][1])
                    {
                        pathTileX[j][0] = pathTileX[j][1];
                    }
                }
            }
        }
    }

    /**
     * Moves the path off to the right. Tile 0 moves by homeWaveSpeedGrow, and every tile at or
     * left of it moves with it, so it gathers the other tiles as it reaches them.
     */
    private static void retreatPath()
    {

        for (int j = 0; j < pathCount; j++)
        {
            if (pathTileX[j][0] <= pathTileX[0][0])
            {
                pathTileX[j][0] += homeWaveSpeedGrow;
            }
        }

        homeWaveSpeedGrow += sprites[pathSpriteIndex].stepSize;

        // onPathEnd runs once the last tile is more than a tile width past the right edge. The
        // loop returns at the first tile, counting down from the last, that is still at or left of
        // that bound, and its byte counter needs pathCount of at most 128.
        for (byte j = (byte) (pathCount - 1); j >= 0; j--)
        {
            if (pathTileX[j][0] <= ArcadeCanvas.screenWidth + pathStepSize)
            {
                return;
            }

            if (j == pathCount - 1)
            {
                onPathEnd();
            }
        }
    }

    /**
     * Closes a round. A lost round, with energy above -10, costs a life, and at 0 lives it saves
     * the score and restarts at level 1; a won round raises the level, up to 99. Both then restart
     * the columns phase.
     */
    private static void onPathEnd()
    {
        if (awayWaveDone)
        {
            awayWaveDone = false;
        } else if (winWaveDone)
        {
            winWaveDone = false;
        }

        if (energy > -10)
        {
            roamerA.movingRight = false;

            homeWaveSpeedGrow = 0;

            if (--lives == 0)
            {
                level = 1;
                lives = 3;
                saveScore();

                comboCount = 0;
                score = 0;
                bankedScore = 0;
            }
        } else
        {
            roamerB.movingRight = false;

            if (level < 99)
            {
                level++;
            }
        }

        state = STATE_COLUMNS;
        Game.playSound(7);

        trigger = false;
        phaseStart = ArcadeCanvas.currentTime;

        // Same column start as a new game in updateGame state 4.
        for (int i = 0; i < columnCount; i++)
        {
            columns[i][0] = (short) (0 - columnStep * i);
            columns[i][1] = (short) (columnStep / 2);
            columns[i][2] = 0;
            columns[i][3] = (short) (columnsStartX + (i * columnWidth));

            columnRising[i] = false;
        }

        // The rail starts one plaque width past the right edge and slides back in through
        // updateColumns.
        sprites[railSpriteIndex].posX = (short) (ArcadeCanvas.screenWidth + railPlaqueWidth);
        railStopped = false;
        columnIndex = 0;
        triggerHeld = false;


    }

    /**
     * The rail sprite moves left by its own width each call until it passes railStopX. It then
     * snaps to railStopX plus half its width and pushes the last column left. Each column that
     * then overlaps its right-hand neighbour is pushed by the same amount, but only once. A column
     * is checked before its neighbour is pushed in the same pass, so the push travels one column
     * per call from right to left. The method stops once column 0 has moved.
     */
    private static void updateColumns()
    {
        // slides the rail in and pushes the columns aside

        if (columnRising[0])
            return;

        // Snapping to railStopX plus half its width puts the rail past railStopX, so this branch
        // runs once until onPathEnd moves the rail out again.
        if (sprites[railSpriteIndex].posX < railStopX)
        {
            sprites[railSpriteIndex].posX = (short) (railStopX + (railPlaqueWidth / 2));
            railStopped = true;

            // From level 10 on, columns are pushed by a full rail width instead of half.
            if (level < 10)
            {
                columns[columnCount - 1][3] -= railPlaqueWidth / 2;
            } else
            {
                columns[columnCount - 1][3] -= railPlaqueWidth;
            }
        }

        if (!railStopped)
            sprites[railSpriteIndex].posX -= railPlaqueWidth;

        for (columnIndex = 0; columnIndex < columnCount - 1; columnIndex++)
        {
            // shift a column left once it overlaps the next one

            if (columns[columnIndex][3] + columnWidth > columns[columnIndex + 1][3] && !columnRising[columnIndex] && railStopped)
            {

                if (level < 10)
                {
                    columns[columnIndex][3] -= railPlaqueWidth / 2;
                } else
                {
                    columns[columnIndex][3] -= railPlaqueWidth;
                }


                columnRising[columnIndex] = true;
            }
        }
    }

    /**
     * Each columns row is { y, bounce height, fall speed, x }. A column falls at growing speed,
     * rests at columnRestY, rises by its bounce height, then halves that height. This repeats until
     * the height drops below 4. With columnStep 20 the heights go 10, 5, then 2, so each column
     * bounces twice. The result is true only if column 0 was already at rest when the call began.
     */
    private static boolean advanceColumns()
    {
        boolean finished = false;
        rightSlider.movingRight = true;
        leftSlider.movingRight = false;

        // finished reflects column 0 at the start of the call, before this step moves anything.
        if (columns[0][0] == columnRestY)
        {
            finished = true;
        }

        for (columnIndex = 0; columnIndex < columnCount; columnIndex++)
        {
            // while the column is above the screen
            // reset its fall speed

            if (columns[columnIndex][0] < 0)
            {
                columns[columnIndex][2] = (short) (columnStep / 2);
            }

            // if column has stopped bouncing
            // keep it at rest

            if (columns[columnIndex][1] < 4)
            {
                columns[columnIndex][0] = columnRestY;

                if (columnIndex == (columnCount - 1))
                {
                    // The halving branch always leaves columnRising false, so updateColumns can
                    // reuse it as a "pushed aside" flag.
                    updateColumns();
                    return finished;
                }
            } else
            {
                // is column bouncing back up ?

                if (columnRising[columnIndex])
                {
                    // rise by a fraction of the screen
                    // until the bounce height is reached

                    if (columns[columnIndex][0] >= columnRestY - columns[columnIndex][1])
                    {

                        // Rises by screenHeight / 20 per step; with screenHeight 200 that is 10
                        // pixels.
                        columns[columnIndex][0] -= ((ArcadeCanvas.screenHeight / 10) / 2);
                    } else
                    {
                        // halve the bounce height and fall again

                        columns[columnIndex][1] /= 2;
                        columnRising[columnIndex] = false;
                        columns[columnIndex][2] = (short) 0;
                    }
                } else
                {
                    // otherwise...
                    // if column hasn't yet touched bottom keep falling

                    if (columns[columnIndex][0] < columnRestY)
                    {

                        // Falls by screenHeight / 20 plus the growing speed. With screenHeight 200
                        // and columnStep 20, a column starting at speed 0 moves 10, 20 and then 30
                        // pixels per step.
                        columns[columnIndex][0] += ((ArcadeCanvas.screenHeight / 10) / 2) + columns[columnIndex][2];
                        columns[columnIndex][2] += columnStep / 2;

                        // if column has now fallen past bottom coordinate

                        if (columns[columnIndex][0] > columnRestY)
                            columns[columnIndex][0] = columnRestY;
                    }

                    // on hitting bottom start bouncing back up

                    else
                    {
                        columns[columnIndex][0] = columnRestY;

                        columnRising[columnIndex] = true;
                        columns[columnIndex][2] = 0;
                    }
                }
            }
        }
        return finished;
    }

    /**
     * Keeps five scores in descending order in records 20 to 24 of store 2. bankedScore goes in
     * front of the first lower entry and the rest move down one place, dropping the last. For
     * example, 500, 300, 100, 50, 10 with 200 becomes 500, 300, 200, 100, 50. An equal score does
     * not displace an entry.
     */
    private static void saveScore()
    {
        // saves score


        byte[] data = new byte[15];

        boolean recorded = false;

        int current = 0;
        int last = 0;

        for (int i = 20; i < 25; i++)
        {
            // Each record holds its score as the value at offset 0 of the buffer.
            Game.readRecord(2, i, data, 0);

            current = Game.bytesToInt(data, 0);

            // if score has been recorded shift the rest down
            if (recorded)

            {
                // After the insert, each slot takes the entry read from the slot above it, and
                // last carries the entry just read down to the next slot.
                int previous = current;

                current = last;

                last = previous;
            } else if (bankedScore > current)
            {
                recorded = true;

                last = current;

                current = bankedScore;
            }

            Game.intToBytes(current, data, 0);
            Game.writeRecord(2, i, data, 0);
        }

        Game.intToBytes(bankedScore, data, 0);

        // bankedScore alone is also written to record 30 of store 101 before that screen opens.
        Game.writeRecord(101, 30, data, 0);

        Game.openScreen(101);

        // Once screenState leaves 3, drawGame stops drawing the board and calls Game.paintScreen
        // instead.
        Game.screenState = 8;

    }

    /**
     * Starts the round with the level's energy and pellet totals, so applyLevelSettings must run
     * first.
     */
    private static void restoreCounters()
    {
        energy = energyValue;
        pelletsLeft = pelletCount;
    }

    /**
     * Sets the level's energy, item counts and starting score. Any level without its own case,
     * including every level above 10, uses the default settings.
     */
    private static void applyLevelSettings()
    {


        switch (level)
        {
            case 1:
                energyValue = 20;
                bonusCount = 2;
                pelletCount = 3;
                powerCount = 1;
                score = 200;
                break;

            case 2:
                energyValue = 10;
                bonusCount = 2;
                pelletCount = 1;
                powerCount = 1;
                score = 100;
                break;

            case 3:
                energyValue = 20;
                bonusCount = 6;
                pelletCount = 5;
                powerCount = 5;
                score = 200;
                break;

            case 4:
                energyValue = 15;
                bonusCount = 3;
                pelletCount = 5;
                powerCount = 1;
                score = 100;
                break;

            case 5:
                energyValue = 20;
                bonusCount = 5;
                pelletCount = 7;
                powerCount = 2;
                score = 150;
                break;

            case 6:
                energyValue = 10;
                bonusCount = 5;
                pelletCount = 5;
                powerCount = 2;
                score = 100;
                break;

            case 7:
                energyValue = 20;
                bonusCount = 4;
                pelletCount = 9;
                powerCount = 1;
                score = 300;
                break;

            case 8:
                energyValue = 10;
                bonusCount = 7;
                pelletCount = 8;
                powerCount = 1;
                score = 200;
                break;

            case 9:
                energyValue = 20;
                bonusCount = 2;
                pelletCount = 8;
                powerCount = 1;
                score = 100;
                break;

            case 10:
                energyValue = 10;
                bonusCount = 5;
                pelletCount = 5;
                powerCount = 1;
                score = 100;
                break;

            default:
                energyValue = 10;
                bonusCount = 2;
                pelletCount = 5;
                powerCount = 1;
                score = 100;

        }
    }

    /**
     * Draws the board only while Game.screenState is 3, and otherwise leaves painting to
     * Game.paintScreen. The path animation is chosen by state: 0 after a loss, 1 after a win.
     */
    public static void drawGame()
    {
        if (Game.screenState == 3)
        {
            switch (state)
            {
                case 3:
                    drawBackground();
                    drawSprites();
                    break;

                case 1:
                    drawBackground();
                    drawSprites();

                    sprites[pathSpriteIndex].setAnimation(0);

                    drawPath();
                    break;

                case STATE_WON:

                    drawBackground();
                    drawSprites();

                    sprites[pathSpriteIndex].setAnimation(1);

                    drawPath();
                    break;

                case STATE_COLUMNS:

                    drawBackground();
                    // The roamers stay hidden during the columns phase.
                    roamerA.active = false;
                    roamerB.active = false;

                    drawSprites();
                    drawColumns();
                    break;
            }
        } else
        {
            Game.paintScreen();
        }

    }

    /**
     * Draws layer 0 at the border origin and the grid layer 1 at the grid's offset; Game.originX
     * and originY must be set before each drawLayer call.
     */
    private static void drawBackground()
    {
        Game.graphics.setColor(0x000000);

        Game.originX = borderX;
        Game.originY = borderY;
        Game.drawLayer(0);

        Game.originX = offsetX;
        Game.originY = offsetY;
        Game.drawLayer(1);

    }

    /**
     * One sprite draws every column: it is moved to each column's x and y, drawn, then stepped to
     * its next frame, so column i shows frame i of animation 0.
     */
    private static void drawColumns()
    {
        sprites[columnSpriteIndex].active = true;
        sprites[railSpriteIndex].active = true;
        sprites[columnSpriteIndex].setAnimation(0);

        for (int i = 0; i < columnCount; i++)
        {
            sprites[columnSpriteIndex].posX = columns[i][3];
            sprites[columnSpriteIndex].posY = columns[i][0];
            sprites[columnSpriteIndex].draw();
            sprites[columnSpriteIndex].advanceFrame();
        }

        // The rail is drawn with displayValue set to level, which a number-mode sprite shows as
        // digits.
        displayValue = level;
        sprites[railSpriteIndex].draw();
    }

    /**
     * Reuses one sprite as drawColumns does, so tile i shows frame i of the path animation chosen
     * in drawGame.
     */
    private static void drawPath()
    {
        sprites[pathSpriteIndex].active = true;

        for (int i = 0; i < pathCount; i++)
        {
            sprites[pathSpriteIndex].posX = pathTileX[i][0];
            sprites[pathSpriteIndex].posY = (short) pathY;
            sprites[pathSpriteIndex].draw();
            sprites[pathSpriteIndex].advanceFrame();
        }
    }

    /**
     * Draw order sets the layering: reveal sprites, then roamers, bouncer, player, sliders and
     * spawner, and the spriteLayout[0] group on top.
     */
    private static void drawSprites()
    {
        int ci = spriteLayout[4];

        for (int i = spriteLayout[5]; --i >= 0; )
        {
            sprites[ci++].draw();
        }

        roamerA.draw();
        roamerB.draw();

        bouncer.draw();

        // The player's draw position is its grid pixel offset plus the centring offsets from
        // initLevel.
        player.posX = (short) (playerX + playerOffsetX);
        player.posY = (short) (playerY + playerOffsetY);

        player.draw();

        rightSlider.draw();
        leftSlider.draw();
        spawner.draw();


        ci = spriteLayout[0];


        for (int i = spriteLayout[1]; --i >= 0; )
        {
            sprites[ci++].draw();
        }

        // displayValue is shared, so it is set just before each number sprite is drawn; the score
        // shown is the round's score plus the banked total.
        displayValue = pelletsLeft;
        pelletsDisplay.draw();

        displayValue = energy;
        energyDisplay.draw();

        displayValue = lives;
        livesDisplay.draw();

        displayValue = score + bankedScore;
        scoreDisplay.draw();



    }


}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Runs input, update and paint on its own thread at up to about 10 frames a second. Almost all
 * state is static, so there is one copy shared with GameMidlet.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    boolean running = true;
    static boolean paused = false;
    static long lastFrameTime;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] levelIds;
    static long idleTime = 0L;
    static Image backImage = null;
    static int frameCounter = 0;
    static int lastKey = -1;
    /**
     * layoutTable must already hold its array when this runs, because byteBufferA's length is
     * taken from layoutCount.
     */
    static int layoutCount = GameCanvas.layoutTable.length;
    static byte[] byteBufferA = new byte[GameCanvas.layoutCount];
    static byte[] keyStates = new byte[22];
    public static short timer = 6000;
    public static short playerFrame;
    public static short playerX;
    public static short playerY2;
    public static short rowCount;
    public static short columnCount;
    public static short cellWidth;
    public static short cellHeight;
    public static short facingDir2;
    public static short targetIndex;
    public static boolean canScroll;
    public static short stepCounter;
    public static short activeBallIndex;
    public static boolean attacking;
    public static short aimAngle;
    public static short shotPower;
    public static short aimStep;
    public static short bonusPoints;
    public static short chargeTicks;
    public static short comboTimer;
    public static short enemyCount3;
    public static short bonusAttack;
    public static short bonusTimer;
    public static short shakeTimer;
    public static boolean gameOverFlag;
    public static short flashTimer;
    public static short ammoAmount;
    public static short alertTimer;
    public static short[][] itemTable;
    public static short itemCount;
    public static short friction;
    public static int currentScore;
    public static int currentDepth;
    public static short bonus;
    public static short[][] blockGrid;
    public static short alertLevel;
    public static boolean blockLocked;
    public static int levelCount;
    public static int menuOffset;
    public static int slotOffset;
    public static boolean autoFill;
    public static boolean fireHeld;
    public static boolean menuVisible;
    public static short menuColumns;
    public static short comboKind;
    public static short comboCount;
    public static short accelX;
    public static short accelY;
    public static boolean comboBroken;
    public static boolean actionHeld;
    public static short drainRate;
    public static int infoIndex;
    public static short keyCode;
    public static short actionType;
    public static int frameDeadline;
    public static byte lastDirection;
    public static long keyBuffer;
    public static short blinkCount;
    public static int cheatLevel;
    public static int currentLevel2;
    public static int checkpointDepth;
    public static int checkpointX;
    public static int bestScore;
    public static int bestDepth;
    public static int bestLevel;
    public static short scaleDivisor;
    public static short frameTick;
    public static short[][] enemies;
    public static short enemyCount2;
    public static short[][] effectData;
    public static short effectCount2;
    public static boolean ballLost;
    public static short effectType;
    public static short bossPhase;
    public static boolean fadeFlag;
    public static boolean canAdvance;
    public static boolean canRetreat;
    public static short fadeAlpha;
    public static boolean checkpointReached;
    public static short checkpointLevel;
    public static boolean bossMode;
    public static boolean hasShield;
    public static boolean hasBoost;
    public static boolean blockSwitched;
    public static boolean blockHit;
    public static boolean enemyHitAllowed;
    public static boolean entering;
    public static boolean blockHitAllowed;
    public static short bounceCount;
    public static boolean isAltMode;
    public static boolean bonusFlag;
    public static Object[] dialogSprites;
    public static Object[] menuSprites;
    public static boolean dead;
    public static boolean forceAttack;
    public static boolean noStaminaLoss;

    void handleKeys()
    {

        if( paused )
        {
            int i = -1;
            if( isKeyHeld( 90 ) )
            {
                startGame();
            } else if( isKeyHeld( 85 ) && ( lastKey > 9 || GameMidlet.canReturn && GameMidlet.currentScreen != -1 ) )
            {
                boolean canGoBackNow = true;

                if( GameMidlet.canReturn && GameMidlet.currentScreen != -1 )
                {
                    // The switch has only a default, so whenever a return screen is active
                    // canGoBackNow ends up false and the back key does not resume. Resuming
                    // happens only through the else path, which also clears history.
                    switch( GameMidlet.currentScreen )
                    {
                    default:
                        canGoBackNow = false;
                        break;
                    }
                } else
                {
                    GameMidlet.history.removeAllElements();
                }

                if( canGoBackNow )
                {
                    paused = false;
                    startGame();
                    GameMidlet.enterScreen( 13 );
                    GameMidlet.enableInput();
                    if( GameMidlet.playerStatus[6] != 0 )
                    {
                        GameMidlet.requestTrack( 6 );
                    }
                }
            } else if( keyStates[16] == 20 )
            {
                i = 0;
            } else if( keyStates[6] == 20 )
            {
                i = 1;
            } else if( keyStates[7] == 20 )
            {
                i = 2;
            } else if( keyStates[8] == 20 )
            {
                i = 3;
            } else if( keyStates[9] == 20 )
            {
                i = 4;
            } else if( keyStates[10] == 20 )
            {
                i = 5;
            } else if( keyStates[11] == 20 )
            {
                i = 6;
            } else if( keyStates[12] == 20 )
            {
                i = 7;
            } else if( keyStates[13] == 20 )
            {
                i = 8;
            } else if( keyStates[14] == 20 )
            {
                i = 9;
            }

            if( i > -1 )
            {
                int j = 1;
                // digits typed while paused are shifted in as nibbles and matched against cheat codes
                keyBuffer <<= 4;
                keyBuffer |= (long)i;
                if( keyBuffer == 71645237L )
                {
                    cheatLevel = 30;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 4481944L )
                {
                    forceAttack = true;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 71796601L )
                {
                    bonus = 0;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 4469369L )
                {
                    bonus = 250;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 1147565605L )
                {
                    bonus = 500;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 4473459L )
                {
                    bonus = 1000;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 4490104L )
                {
                    bonus = 600;
                    noStaminaLoss = true;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else if( keyBuffer == 1145189926L )
                {
                    dead = true;
                    blinkCount = 10;
                    keyBuffer = 0;
                }
                else
                {
                    j = 0;
                }
            }
        } else if( isKeyHeld( 90 ) )
        {
            enterPause();
        }
        else if( GameMidlet.canReturn && GameMidlet.currentScreen != -1 )
        {
            if( isKeyHeld( Canvas.KEY_NUM8 ) )
            {
                GameMidlet.moveDown();
            }
            if( isKeyHeld( Canvas.KEY_NUM7 ) )
            {
                GameMidlet.moveUp();
            }
            if( isKeyHeld( 80 ) )
            {
                if( GameMidlet.leftIconState >= 0 )
                {
                    // On screens 12 and 19 the left command is replaced by command 14.
                    if( ( GameMidlet.currentScreen == 12 ) || ( GameMidlet.currentScreen == 19 ) )
                    {
                        GameMidlet.handleCommand( 14, 0 );
                    }
                    else
                    {
                        GameMidlet.handleCommand( GameMidlet.leftIconState, 0 );
                    }
                } else
                {
                    GameMidlet.activateItem();
                }
            }
            if( isKeyHeld( 65 ) )
            {
                if( GameMidlet.iconSlot >= 0 )
                {
                    GameMidlet.handleCommand( GameMidlet.iconSlot, 0 );
                } else
                {
                    if( ( GameMidlet.currentScreen == 12 ) || ( GameMidlet.currentScreen == 19 ) )
                    {
                        GameMidlet.handleCommand( 14, 0 );
                    }
                    else
                    {
                        GameMidlet.activateItem();
                    }
                }
            }
            if( isKeyHeld( 85 ) )
            {
                if( GameMidlet.rightIconState >= 0 )
                {
                    GameMidlet.handleCommand( GameMidlet.rightIconState, 0 );
                } else
                {
                    GameMidlet.popHistory();
                }
            }
            if( isKeyHeld( 57 ) )
            {
                GameMidlet.updateSoftKeys();

                setScrollLimit( 4, 20 );
                if( GameMidlet.currentScreen == 12 )
                {
                    // Moving past either end of screen 12's list opens screen 19 when extra items
                    // exist. From screen 19, up puts focus on the last entry and down on the
                    // first.
                    GameMidlet.focusIndex--;
                    if( GameMidlet.focusIndex < 0 && GameMidlet.extraItemCount != 0 )
                    {
                        GameMidlet.enterScreen( 19 );
                    } else
                    {
                        GameMidlet.handleCommand( 2309, 0 );
                    }
                } else if( GameMidlet.currentScreen == 19 )
                {
                    GameMidlet.focusIndex = GameMidlet.menuCount - 1;
                    GameMidlet.handleCommand( 2309, 0 );
                }
            }
            if( isKeyHeld( 58 ) )
            {
                GameMidlet.updateSoftKeys();

                setScrollLimit( 4, 20 );
                if( GameMidlet.currentScreen == 12 )
                {
                    GameMidlet.focusIndex++;
                    if( GameMidlet.focusIndex >= GameMidlet.menuCount && GameMidlet.extraItemCount != 0 )
                    {
                        GameMidlet.enterScreen( 19 );
                    } else
                    {
                        GameMidlet.handleCommand( 2309, 0 );
                    }
                } else if( GameMidlet.currentScreen == 19 )
                {
                    GameMidlet.focusIndex = 0;
                    GameMidlet.handleCommand( 2309, 0 );
                }
            }
        }
        else if( isKeyHeld( 85 ) && ( lastKey > 9 ) )
        {
            paused = false;
            GameMidlet.history.removeAllElements();
            if( lastKey == 84 )
            {
                fireHeld = true;
                menuVisible = false;
                menuColumns = 1;
            }
            else if( ( lastKey == 113 ) && ( isAltMode ) )
            {
                if( alertTimer == 0 )
                {
                    if( keyCode == 102 )
                    {
                        layoutSprites();
                        alertTimer = 5;
                        bonusFlag = false;
                    }
                    if( ( keyCode == 103 ) || ( keyCode == 104 ) )
                    {
                        GameMidlet.releaseAll();
                        lastDirection = -1;
                        GameMidlet.requestTrack( 1 );
                        checkpointX = currentLevel2;
                        checkpointDepth = currentDepth;
                        // bestDepth keeps the highest currentScore seen, and it is updated before
                        // saveGame so the save includes it.
                        if( bestDepth < currentScore )
                        {
                            bestDepth = currentScore;
                        }
                        saveGame();
                        GameMidlet.history.removeAllElements();
                        GameMidlet.enterScreen( 0 );
                        GameMidlet.enableInput();
                    }
                }
            }
            else
            {
                // The checkpoint is recorded only outside boss mode and before a checkpoint is
                // reached. Once one is reached, the best score and its level are kept instead.
                // Both updates must come before saveGame.
                if( !checkpointReached && !bossMode )
                {
                    checkpointX = currentLevel2;
                    checkpointDepth = currentDepth;
                    if( bestDepth < currentScore )
                    {
                        bestDepth = currentScore;
                    }
                }
                if( checkpointReached )
                {
                    if( currentScore > bestScore )
                    {
                        bestScore = currentScore;
                        bestLevel = checkpointLevel;
                    }
                }
                {
                    saveGame();
                    GameMidlet.releaseAll();
                    GameMidlet.requestTrack( 6 );
                    GameMidlet.enterScreen( 13 );
                    GameMidlet.enableInput();
                }
            }
        } else
        {
            if( isKeyHeld( 99 ) )
            {
                switch( lastKey )
                {

                case 5:
                    clearPatternStates();
                    idleTime = 0;
                    break;
                default:
                    break;
                }
            }

            switch( lastKey )
            {
            case 81:
                // gameOverFlag is cleared at the start of every case 81 frame and set only by
                // hitting a type-1 cell, so it lasts one frame.
                gameOverFlag = false;
                if( isKeyHeld( 20 ) )
                {
                    if( !fadeFlag )
                    {
                        // Reversing direction first cancels speed in the opposite sign so the +75
                        // step starts from 0. The result is clamped to plus or minus cellHeight
                        // for this axis and cellWidth for the other.
                        if( columnCount < 0 )
                        {
                            columnCount = 0;
                        }

                        // aimAngle runs on a 64-step circle where 0, 16, 32 and 48 match
                        // facingDir2 values 1, 3, 0 and 2. It steps by aimStep toward 32 from
                        // whichever side it is on and snaps to 32 if it overshoots. With aimStep
                        // 6, 28 becomes 34, which snaps to 32.
                        if( attacking && aimAngle != 32 )
                        {
                            if( hasBoost || !bossMode )
                            {

                                if( aimAngle < 32 )
                                {
                                    aimAngle += aimStep;
                                    if( ( aimAngle < 48 ) && ( aimAngle > 32 ) )
                                    {
                                        aimAngle = 32;
                                    }

                                } else
                                {
                                    aimAngle -= aimStep;
                                    if( ( aimAngle > 16 ) && ( aimAngle < 32 ) )
                                    {
                                        aimAngle = 32;
                                    }
                                }
                                chargeTicks = 0;
                                bonusPoints = 0;
                                enemyCount3++;
                                // This detects a double tap. On release, accelY stores how many
                                // frames the key was held and accelX counts frames released. If
                                // the same direction comes back after being held 1-2 frames and
                                // released 1-2 frames, comboBroken is set and the combo resets.
                                // Any other timing just extends the count.
                                if( comboKind == 1 )
                                {
                                    if( accelY > 0 && accelY < 3 && accelX > 0 && accelX < 3 )
                                    {
                                        comboBroken = true;
                                        accelY = comboCount;
                                        comboKind = 0;
                                        accelX = 0;
                                        comboCount = 0;
                                    } else
                                    {
                                        comboCount++;
                                        accelX = 0;
                                    }
                                } else
                                {
                                    comboKind = 1;
                                    accelY = comboCount;
                                    comboCount = 1;
                                    accelX = 0;
                                }
                            }
                        } else
                        {
                            if( hasShield || !bossMode )
                            {
                                facingDir2 = 0;
                                canScroll = true;
                                comboBroken = false;
                                columnCount += 75;

                                if( columnCount > cellHeight )
                                {
                                    columnCount = cellHeight;
                                }
                            }
                        }
                        // Integer halving followed by the < 35 test zeroes any negative value at
                        // once, while positive values decay: 200, 100, 50, then 0. Pressing a
                        // direction therefore stops sideways motion on the other axis within a few
                        // frames.
                        rowCount /= 2;
                        if( rowCount < 35 )
                        {
                            rowCount = 0;
                        }
                    } else
                    {
                        if( dialogSprites != null && fadeAlpha >= 30 )
                        {
                            scrollBy( dialogSprites,
                                      GameMidlet.fontHeight( 2 ) / 2 );
                            scrollBy( dialogSprites, -1 );
                        }
                    }
                }
                else if( isKeyHeld( 15 ) )
                {
                    if( !fadeFlag )
                    {
                        if( columnCount > 0 )
                        {
                            columnCount = 0;
                        }

                        if( attacking && aimAngle != 0 )
                        {
                            if( hasBoost || !bossMode )
                            {
                                // Above 32 the angle keeps increasing and wraps at 64, so 60 + 6 =
                                // 66 wraps to 2, which snaps to 0. An angle of exactly 32 takes
                                // the decreasing path instead.
                                if( aimAngle > 32 )
                                {
                                    aimAngle += aimStep;
                                    if( aimAngle >= 64 )
                                    {
                                        aimAngle -= 64;
                                    }
                                    if( aimAngle < 16 )
                                    {
                                        aimAngle = 0;
                                    }
                                } else
                                {
                                    aimAngle -= aimStep;
                                    if( aimAngle < 0 )
                                    {
                                        aimAngle = 0;
                                    }
                                }
                                chargeTicks = 0;
                                bonusPoints = 0;
                                enemyCount3++;
                                if( comboKind == 2 )
                                {
                                    if( accelY > 0 && accelY < 3 && accelX > 0 && accelX < 3 )
                                    {
                                        comboBroken = true;
                                        accelY = comboCount;
                                        comboKind = 0;
                                        accelX = 0;
                                        comboCount = 0;
                                    } else
                                    {
                                        comboCount++;
                                        accelX = 0;
                                    }
                                } else
                                {
                                    comboKind = 2;
                                    accelY = comboCount;
                                    comboCount = 1;
                                    accelX = 0;
                                }
                            }
                        } else
                        {
                            if( hasShield || !bossMode )
                            {
                                facingDir2 = 1;
                                canScroll = true;
                                comboBroken = false;
                                columnCount -= 75;

                                if( -columnCount > cellHeight )
                                {
                                    columnCount = (short)-cellHeight;
                                }
                            }
                        }
                        rowCount /= 2;
                        if( rowCount < 35 )
                        {
                            rowCount = 0;
                        }
                    } else
                    {
                        if( dialogSprites != null && fadeAlpha >= 30 )
                        {
                            scrollBy( dialogSprites,
                                      -GameMidlet.fontHeight( 2 ) / 2 );
                            scrollBy( dialogSprites, 1 );
                        }
                    }
                }
                else if( isKeyHeld( 25 ) )
                {
                    if( !fadeFlag )
                    {
                        if( rowCount > 0 )
                        {
                            rowCount = 0;
                        }

                        if( attacking && aimAngle != 48 )
                        {
                            if( hasBoost || !bossMode )
                            {
                                // The 0-15 and 49-63 arcs approach 48 by decreasing and wrapping
                                // below 0, so 4 - 6 becomes 62. The 16-48 arc increases toward 48
                                // and snaps if it passes it.
                                if( ( aimAngle < 16 ) || ( ( aimAngle > 48 ) && ( aimAngle < 64 ) ) )
                                {
                                    aimAngle -= aimStep;
                                    if( aimAngle < 0 )
                                    {
                                        aimAngle += 64;
                                    }

                                    if( ( aimAngle < 48 ) && ( aimAngle > 32 ) )
                                    {
                                        aimAngle = 48;
                                    }

                                } else
                                {
                                    aimAngle += aimStep;
                                    if( ( aimAngle > 48 ) && ( aimAngle < 64 ) )
                                    {
                                        aimAngle = 48;
                                    }
                                }
                                chargeTicks = 0;
                                bonusPoints = 0;
                                enemyCount3++;
                                if( comboKind == 3 )
                                {
                                    if( accelY > 0 && accelY < 3 && accelX > 0 && accelX < 3 )
                                    {
                                        comboBroken = true;
                                        accelY = comboCount;
                                        comboKind = 0;
                                        accelX = 0;
                                        comboCount = 0;
                                    } else
                                    {
                                        comboCount++;
                                        accelX = 0;
                                    }
                                } else
                                {
                                    comboKind = 3;
                                    accelY = comboCount;
                                    comboCount = 1;
                                    accelX = 0;
                                }
                            }
                        } else
                        {
                            if( hasShield || !bossMode )
                            {
                                facingDir2 = 2;
                                canScroll = true;
                                comboBroken = false;
                                rowCount -= 75;

                                if( -rowCount > cellWidth )
                                {
                                    rowCount = (short)-cellWidth;
                                }
                            }
                        }
                        columnCount /= 2;
                        if( columnCount < 35 )
                        {
                            columnCount = 0;
                        }
                    }
                }
                else if( isKeyHeld( 30 ) )
                {
                    if( !fadeFlag )
                    {
                        if( rowCount < 0 )
                        {
                            rowCount = 0;
                        }

                        if( attacking && aimAngle != 16 )
                        {
                            if( hasBoost || !bossMode )
                            {
                                // The 0-15 and 49-63 arcs increase toward 16, wrapping 64 to 0.
                                // Angles from 16 to 48 decrease and clamp at 16.
                                if( ( aimAngle >= 0 && aimAngle < 16 ) || ( aimAngle > 48 ) )
                                {
                                    aimAngle += aimStep;

                                    if( aimAngle >= 64 )
                                    {
                                        aimAngle -= 64;
                                    }

                                    if( ( aimAngle > 16 ) && ( aimAngle < 32 ) )
                                    {
                                        aimAngle = 16;
                                    }

                                } else
                                {
                                    aimAngle -= aimStep;

                                    if( aimAngle < 16 )
                                    {
                                        aimAngle = 16;
                                    }
                                }
                                chargeTicks = 0;
                                bonusPoints = 0;
                                enemyCount3++;
                                if( comboKind == 4 )
                                {
                                    if( accelY > 0 && accelY < 3 && accelX > 0 && accelX < 3 )
                                    {
                                        comboBroken = true;
                                        accelY = comboCount;
                                        comboKind = 0;
                                        accelX = 0;
                                        comboCount = 0;
                                    } else
                                    {
                                        comboCount++;
                                        accelX = 0;
                                    }
                                } else
                                {
                                    comboKind = 4;
                                    accelY = comboCount;
                                    comboCount = 1;
                                    accelX = 0;
                                }
                            }
                        } else
                        {
                            if( hasShield || !bossMode )
                            {
                                facingDir2 = 3;
                                canScroll = true;
                                comboBroken = false;
                                rowCount += 75;

                                if( rowCount > cellWidth )
                                {
                                    rowCount = cellWidth;
                                }
                            }
                        }
                        columnCount /= 2;
                        if( columnCount < 35 )
                        {
                            columnCount = 0;
                        }
                    }
                }
                else if( isKeyHeld( 45 ) )
                {
                    if( !fadeFlag )
                    {
                        if( !blockLocked && !attacking )
                        {
                            alertLevel = nextCell( alertLevel );
                            if( bossMode )
                            {
                                blockSwitched = true;
                            }
                        }
                        // Releasing the selected enemy also clears targetIndex to -1 and sets
                        // ballLost.
                        if( attacking && ( !bossMode || hasShield ) )
                        {
                            attacking = false;
                            enemies[activeBallIndex][3] = 0;
                            ballLost = true;
                            targetIndex = -1;
                            alertTimer = 2;
                            GameMidlet.requestTrack( 17 );
                        }
                    }
                }
                else if( isKeyHeld( 35 ) )
                {
                    // The combo resets even while a dialog is fading.
                    comboKind = 0; // stop the combo

                    if( !fadeFlag )
                    {
                        boolean autoCurl = false;

                        columnCount /= 2;
                        if( columnCount < 35 )
                        {
                            columnCount = 0;
                        }
                        rowCount /= 2;
                        if( rowCount < 35 )
                        {
                            rowCount = 0;
                        }

                        comboBroken = false;

                        for( int i = 0; i < enemyCount2; i++ )
                        {
                            // Selection sets alertTimer to 5, and every branch needs alertTimer ==
                            // 0. At most one enemy is selected or released per press: the first
                            // match in index order.
                            if( ( enemies[i][3] == 1 ) && ( alertTimer == 0 ) && ( !bossMode || enemyHitAllowed ) ) // select
                            {
                                // The previous selection is cleared before the new one is marked
                                // 2, so only one enemy is in state 2 at a time.
                                enemies[activeBallIndex][3] = 0; // deselect previous index
                                enemies[i][3] = 2;
                                autoCurl = true;
                                attacking = true;
                                ballLost = false;
                                activeBallIndex = (short)i;
                                effectCount2 = 1;
                                // The effect starts at the player position offset by half of
                                // spriteData[154] and spriteData[155].
                                effectData[0][0] = (short)( playerX + GameMidlet.spriteData[154] / 2 );
                                effectData[0][1] = (short)( playerY2 + GameMidlet.spriteData[155] / 2 );
                                if( facingDir2 == 1 )
                                {
                                    aimAngle = 0;
                                }
                                if( facingDir2 == 3 )
                                {
                                    aimAngle = 16;
                                }
                                if( facingDir2 == 0 )
                                {
                                    aimAngle = 32;
                                }
                                if( facingDir2 == 2 )
                                {
                                    aimAngle = 48;
                                }
                                shotPower = 10;
                                alertTimer = 5;
                                chargeTicks = 0;
                                enemyCount3 = 0;
                                comboTimer = 0;
                                effectType = 0;
                                GameMidlet.requestTrack( 8 );
                            }
                            else if( ( enemies[i][3] == 3 ) && ( alertTimer == 0 ) ) // deselect
                            {
                                enemies[i][3] = 0;
                                autoCurl = true;
                                attacking = false;
                                // After release activeBallIndex is 0, not -1, so later uses of
                                // enemies[activeBallIndex] address row 0.
                                activeBallIndex = 0;
                                alertTimer = 5;
                            }
                        }
                        if( autoFill && ( !bossMode || entering ) )
                        {
                            alertTimer = 5;
                            // Rows 0 to 2 must exist in blockGrid. When all three have a non-zero
                            // type the scene advances; otherwise the menu is laid out.
                            if( ( blockGrid[0][0] != 0 )
                                && ( blockGrid[1][0] != 0 )
                                && ( blockGrid[2][0] != 0 ) )
                            {
                                bossPhase = 106;
                                beginScene();
                                GameMidlet.releaseAll();
                                GameMidlet.requestTrack( 4 );
                            } else
                            {
                                layoutMenu();
                                GameMidlet.releaseAll();
                                GameMidlet.requestTrack( 5 );
                                triggerAction( 84 );
                            }
                        } else if( attacking && ( alertTimer == 0 ) )
                        {
                            if( shotPower == 10 )
                            {
                                GameMidlet.requestTrack( 7 );
                            }
                            // Charge grows by 2 * comboTimer for the first four frames, then by 8
                            // per frame. From 10 it goes 10, 12, 16, 22, 30, 38. Because the first
                            // step adds 0, shotPower is still 10 on the second frame, so track 7
                            // is requested on both of the first two charge frames.
                            if( comboTimer < 4 )
                            {
                                shotPower += 2 * comboTimer;
                            } else
                            {
                                shotPower += 8;
                            }
                            // Column 2 drops by friction each charge frame but never below the
                            // floor stored in column 4.
                            enemies[activeBallIndex][2] -= friction;
                            if( enemies[activeBallIndex][2] < enemies[activeBallIndex][4] )
                            {
                                enemies[activeBallIndex][2] = enemies[activeBallIndex][4];
                            }
                            // This caps shotPower, never raises it, by the selected enemy's column
                            // 2 value v. The cap is piecewise: v >= 10000 gives 100 + (v - 10000)
                            // / 30, so 13000 caps at 200. For 2000 < v < 10000 it is 100 - (10000
                            // - v) / 125, so 6000 caps at 68. At or below 2000 it is 36 - (2000 -
                            // v) / 75, so 500 caps at 16.
                            if( enemies[activeBallIndex][2] >= 10000 )
                            {
                                if( shotPower > 100 + ( enemies[activeBallIndex][2] - 10000 ) / 30 )
                                {
                                    shotPower = (short)( 100 + ( enemies[activeBallIndex][2] - 10000 ) / 30 );
                                }
                            }
                            if( ( enemies[activeBallIndex][2] > 2000 ) && ( enemies[activeBallIndex][2] < 10000 ) )
                            {
                                if( shotPower > 100 - ( 10000 - enemies[activeBallIndex][2] ) / 125 )
                                {
                                    shotPower = (short)( 100 - ( 10000 - enemies[activeBallIndex][2] ) / 125 );
                                }
                            }
                            if( enemies[activeBallIndex][2] <= 2000 )
                            {
                                if( shotPower > 36 - ( 2000 - enemies[activeBallIndex][2] ) / 75 )
                                {
                                    shotPower = (short)( 36 - ( 2000 - enemies[activeBallIndex][2] ) / 75 );
                                }
                            }
                            bonusPoints = 0;
                            chargeTicks = 0;
                            enemyCount3 = 0;
                            comboTimer++;
                            if( bossMode )
                            {
                                bounceCount++;
                            }
                        } else if( !autoCurl && ( alertTimer == 0 ) && ( alertLevel > 0 ) && ( !bossMode || blockHitAllowed ) )
                        {
                            // alertLevel is a 1-based cursor into blockGrid, and 0 means no cell,
                            // which the alertLevel > 0 test above excludes. Column 0 holds the
                            // cell type and column 3 its state. The type checks below are separate
                            // ifs, so exactly one matches a given cell.
                            if( ( blockGrid[alertLevel - 1][3] == 1 )
                                || ( blockGrid[alertLevel - 1][0] == 1 ) )
                            {
                                if( bossMode )
                                {
                                    blockHit = true;
                                }
                                if( blockGrid[alertLevel - 1][0] == 2 )
                                {
                                    blockGrid[alertLevel - 1][3] = 66;
                                    int slot = findNearestSlot( 10, playerX, playerY2, true );
                                    if( slot >= 0 )
                                    {
                                        blockGrid[alertLevel - 1][4] = (short)slot;
                                        insertSorted( (short)( slot + 100 ) );
                                        itemTable[slot][3] = 100;
                                    }
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( blockGrid[alertLevel - 1][0] == 3 )
                                {
                                    blockGrid[alertLevel - 1][3] = 66;
                                    // The offsets multiply before dividing to keep integer
                                    // precision: frameTick 10 with scaleDivisor 4 gives +10 and
                                    // +20. scaleDivisor must be non-zero or this throws
                                    // ArithmeticException.
                                    int slot = createEntity( playerX + 4 * frameTick / scaleDivisor,
                                                             playerY2 + 8 * frameTick / scaleDivisor, alertLevel - 1 );

                                    if( slot >= 0 )
                                    {
                                        blockGrid[alertLevel - 1][4] = (short)slot;
                                        insertSorted( (short)( slot + 0 ) );
                                        moveTowardNearest( slot );
                                    }
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( blockGrid[alertLevel - 1][0] == 6 )
                                {
                                    blockGrid[alertLevel - 1][3] = 66;
                                    bonusTimer += blockGrid[alertLevel - 1][1];
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( blockGrid[alertLevel - 1][0] == 8 )
                                {
                                    blockGrid[alertLevel - 1][3] = 66;
                                    bonusAttack += blockGrid[alertLevel - 1][1];
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( blockGrid[alertLevel - 1][0] == 7 )
                                {
                                    blockGrid[alertLevel - 1][3] = 66;
                                    flashTimer = 20;
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( blockGrid[alertLevel - 1][0] == 5 )
                                {
                                    blockGrid[alertLevel - 1][3] = 66;
                                    ammoAmount = 20;
                                    GameMidlet.requestTrack( 12 );
                                }
                                if( blockGrid[alertLevel - 1][0] == 1 )
                                {
                                    blockGrid[alertLevel - 1][3] = 64;
                                    gameOverFlag = true;

                                    shakeTimer++;
                                    if( shakeTimer > 10 )
                                    {
                                        shakeTimer = 10;
                                    }
                                }
                                // Only the code 66 (bit value 2 set) moves the cursor on to the
                                // next cell. Pickups of types 2, 3, 5, 6, 7 and 8 therefore
                                // advance it, while type 1 writes 64 and leaves the cursor on the
                                // same cell.
                                if( ( blockGrid[alertLevel - 1][3] & 2 ) == 2 )
                                {
                                    alertTimer = 5;
                                    alertLevel = nextCell( alertLevel );
                                }
                            }
                        }
                    } else if( alertTimer == 0 && !actionHeld )
                    {
                        if( canAdvance && fadeAlpha > 10 )
                        {
                            fadeAlpha = 30;
                        } else if( canRetreat && fadeAlpha < 20 )
                        {
                            fadeAlpha = 2;
                        } else if( !canAdvance && !canRetreat )
                        {
                            layoutSprites();
                        }

                        alertTimer = 2;
                    }
                    // actionHeld stays true until a frame with no key in case 81, so the dialog
                    // branch above fires once per press, not once per frame.
                    actionHeld = true;
                }
                else
                {
                    canScroll = false;
                    // Without a direction key, speeds are only halved, not zeroed at 35, so they
                    // fall gradually toward 0 by integer division.
                    rowCount /= 2;
                    columnCount /= 2;
                    accelX++;
                    actionHeld = false;
                    accelY = comboCount;
                    comboCount = 0;
                    comboBroken = false;
                }
                break;
            case 84:
                if( isKeyHeld( 57 ) )
                {
                    menuOffset--;
                    if( menuOffset < 0 )
                    {
                        menuOffset++;
                        slotOffset--;
                        // menuOffset is the cursor inside a window of levelCount rows and
                        // slotOffset is the window's start. Their sum stays within 0 to 7. For
                        // example, with levelCount 4, menuOffset 3 and slotOffset 4, pressing down
                        // leaves menuOffset at 3 and tries slotOffset 5, which would make the sum
                        // 8, so it returns to 4.
                        if( menuOffset + slotOffset < 0 )
                        {
                            slotOffset++;
                        }
                    }
                    buildMenuPanel();
                }
                if( isKeyHeld( 58 ) )
                {
                    menuOffset++;
                    if( menuOffset >= levelCount )
                    {
                        menuOffset--;
                        slotOffset++;
                        if( menuOffset + slotOffset == 8 )
                        {
                            slotOffset--;
                        }
                    }
                    buildMenuPanel();
                }
                if( isKeyHeld( 20 ) && menuSprites != null )
                {
                    scrollBy( menuSprites,
                              GameMidlet.fontHeight( 2 ) / 2 );
                    scrollBy( menuSprites, -1 );
                }
                if( isKeyHeld( 15 ) && menuSprites != null )
                {
                    scrollBy( menuSprites,
                              -GameMidlet.fontHeight( 2 ) / 2 );
                    scrollBy( menuSprites, 1 );
                }

                if( isKeyHeld( 65 ) && !menuVisible && !fireHeld )
                {
                    spawnItem();
                }
                break;
            case 97:
                if( !isKeyHeld( 65 ) && !isKeyHeld( 80 ) )
                {
                    break;
                }

                // Each press advances one stage and stops. The first press sets drainRate to 100,
                // the second ends the timer and records the score in infoIndex, and once the timer
                // is 0 the next press triggers action 80, or action 112 beyond level 30.
                if( timer > 0 && drainRate < 100 )
                {
                    drainRate = 100;
                    break;
                }
                if( timer > 0 && drainRate == 100 )
                {
                    timer = 0;
                    infoIndex = currentScore;
                    break;
                }
                if( currentLevel2 <= 30 )
                {
                    triggerAction( 80 );
                    break;
                }
                keyCode = 107;
                triggerAction( 112 );
                break;

            case 113:
                if( isKeyHeld( 65 ) && !isAltMode && alertTimer == 0 )
                {
                    layoutSprites();
                    alertTimer = 5;
                }
                // Confirming here sets bonusFlag true, while the back key at the same point with
                // keyCode 102 sets it false.
                if( isKeyHeld( 80 ) && isAltMode && alertTimer == 0 )
                {
                    if( keyCode == 102 )
                    {
                        layoutSprites();
                        alertTimer = 5;
                        bonusFlag = true;
                    }
                    if( ( keyCode == 103 ) || ( keyCode == 104 ) )
                    {
                        layoutSprites();
                        actionType = 40;
                        alertTimer = 5;
                    }
                }

                if( isKeyHeld( 20 ) && ( dialogSprites != null ) )
                {
                    scrollBy( dialogSprites,
                              GameMidlet.fontHeight( 2 ) / 2 );
                    scrollBy( dialogSprites, -1 );
                }
                if( isKeyHeld( 15 ) && ( dialogSprites != null ) )
                {
                    scrollBy( dialogSprites,
                              -GameMidlet.fontHeight( 2 ) / 2 );
                    scrollBy( dialogSprites, 1 );
                }
                break;
            default:
                break;
            }
        }
        updateKeys();
    }

    /**
     * Runs when the canvas leaves the screen. showNotify does not clear paused, so play resumes
     * only through a key.
     */
    public void hideNotify()
    {
        enterPause();
    }

    public void showNotify()
    {
        frameDeadline = Integer.MAX_VALUE;
    }

    /**
     * Used both at start and to resume from pause, so it clears paused itself.
     */
    public void startGame()
    {
        paused = false;
        GameMidlet.releaseTracks();
        frameDeadline = Integer.MAX_VALUE;
        resetKeys();
        clearPatternStates();
        updateKeys();
    }

    public static void enterPause()
    {

        // States 1, 2 and 9 never set paused, but they can still release or pause audio through
        // the second test.
        if( lastKey != 2 && lastKey != 1 && lastKey != 9 )
        {
            frameDeadline = Integer.MAX_VALUE;
            paused = true;
            keyBuffer = 0;
        }
        if( lastKey > 9 || GameMidlet.canReturn && GameMidlet.currentScreen != -1 )
        {
            // Audio is released entirely unless setting 1 or 3 is on, in which case tracks are
            // only paused.
            if( !GameMidlet.isSettingSet( 1 ) && !GameMidlet.isSettingSet( 3 ) )
            {
                GameMidlet.releaseAll();
            } else
            {
                GameMidlet.pauseTracks();
            }
        }
    }

    public void run()
    {
        while( running )
        {
            handleKeys();

            // Game logic is frozen while paused, and while a return screen is shown unless bit 0
            // of itemFlags is set. Input is still read every frame so unpause keys work.
            if( ( !GameMidlet.canReturn || GameMidlet.currentScreen == -1
                || ( GameMidlet.itemFlags & 1 ) != 0 ) && ( !paused ) )
            {
                update();
            }

            // A failed paint is swallowed so one bad frame does not stop the loop.
            try
            {
                repaint();
                serviceRepaints();
            } catch( Exception e )
            {
            }

            // sleepTime is really the time since the previous frame ended, covering input, update
            // and paint. The loop sleeps only for the rest of a 100 ms slot, so it runs at most
            // about 10 frames a second. A frame that takes 130 ms is followed by no sleep at all.
            long sleepTime = System.currentTimeMillis() - lastFrameTime;
            if( sleepTime < 100 )
            {
                try
                {
                    Thread.sleep( 100 - sleepTime );
                } catch( Exception e )
                {
                }
            }
            lastFrameTime = System.currentTimeMillis();

        }
        // After the loop stops, each layout entry whose slot holds 5 is changed to 10.
        for( int i = 0; i < layoutCount; i++ )
        {
            int slot = findKeyIndex( (int)layoutTable[i][0] );
            if( byteBufferA[slot] == 5 )
            {
                byteBufferA[slot] = 10;
            }
        }
    }

    public void sizeChanged( int w, int h )
    {
        screenWidth = w;
        screenHeight = h;
    }
}

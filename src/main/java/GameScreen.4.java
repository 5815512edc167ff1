/*
 * Static state and helpers for one game screen. It restores settings, race progress and records
 * from a stored byte record, gates every sound call behind one on/off flag, and runs the per-frame
 * race update that times laps, decides the result and routes to the next screen by race mode. It
 * also sets up each level's panel and lap count, and moves a cup through alternating banner and
 * race steps. For menus it keeps per-slot highlight states, draws a 5 by 7 entry board with a
 * cursor and detail view, and builds info boxes and solid colour images. It loads level sprites
 * from a resource pack on demand. All methods share the static fields, so setup calls such as
 * initFrames, initSlots and loadIcons must run before the methods that read their arrays.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds no instance state; every field is static and shared by all methods, so values persist
 * across levels until a method resets them.
 */
public final class GameScreen extends GameCanvas implements Renderable {
  static int previousState;
  static int currentState;
  static int stateTimer;
  static int menuIndex;
  static int menuCount;
  static boolean menuLocked;
  static int gridCursor;
  static int scrollOffset;
  static int scrollTarget;
  static int viewX;
  static int viewY;
  static int viewWidth;
  static int viewHeight;
  static int frameTick;
  static final int[] stateTable;
  static int transitionTimer;
  static boolean savedSettingOn;
  static int savedOption;
  static boolean looping;
  static int repeatDelay;
  /**
   * Highlight state per slot: 0 idle, 1 active, 2 done; drawSpriteAt adds this value to the base
   * frame.
   */
  static int[] slotStates;
  static long slotTimer;
  /**
   * Index of the slot currently highlighted, or -1 when none is.
   */
  static int activeSlot;
  private static Image[] overlayImages;
  static int gridSize;
  static String requirementText;
  static Cursor[] buttonParts;
  static Image buttonFill;
  static final int[] speedTable;
  static int[] levelOrder3;
  static int hudOffsetX;
  static int hudOffsetY;
  static int hudFrame;
  static int lapCount;
  static int detailMode;
  static String playerName;
  static int menuScroll;
  static String statusText;
  static int levelPick;
  static int bannerPick;
  static String dialogText;
  static int scoreBase;
  static int scoreBonus;
  static int animFrame;
  static int animTimer;
  static int itemTimer;
  static int difficultyLevel;
  static int messageTimer;
  static int messageId;
  static int endTimer;
  static int endPhase;
  static int tileCursor;
  static int bossState;
  static int panelState;
  static int bonusTier;
  static int animPhase;
  static int barValue;
  static int fallTimer;
  static final int[] slotTitles;
  static int finishPosition;
  static int panelFrame;
  static boolean winFlag;
  static boolean endFlag;
  static boolean cursorEndFlag;
  static boolean pauseFlag;
  static boolean finishFlag;
  static int savedVariant;
  static int savedTotal;
  static int savedPoints;
  static int savedCredits;
  static int savedTime;
  static int savedLaps;
  static String savedName;
  static int savedStage;
  static int savedTrack;
  static int savedCar;
  static int savedDistance;
  static int savedColor;
  static int savedGear;
  static int savedRank;
  static int savedBestTime;
  static int savedProgress;
  static int savedRaceFlag;
  static int savedDifficulty;
  static boolean savedBonusOn;
  static int savedPosition;
  static int[] savedSlots;
  static int savedRound;
  /**
   * Two ints per board cell, an id then an index into entryData, so cell n sits at n * 2.
   */
  static int[] gridEntries;
  static int savedSpeed;
  static int savedGrip;
  static int savedBrake;
  static int savedAccel;
  static int savedNitro;
  static final int[] entryData;
  static int recordCount;
  static int recordValue;
  static int[] recordSlots;
  static int shownScore;
  static int targetScore;
  static boolean pauseRequested;
  static Image[] icons;
  static Sprite[] fonts;
  static Sprite[] sprites;
  static int lapTotal;
  static int currentLevel;
  static int columns;
  static int fontsWidth;
  static int[][] levelLimits;
  static int flagLevel;
  static int[][][] animData;
  static Actor playerActor;
  static Actor[] opponents;
  static boolean specialRules;
  static int trackType;
  static int cupIndex;
  static int[] cupLevels;
  static String[] cupTitles;
  static int unlockLevel;
  static int[] opponentScores;
  static int[] opponentTimes;
  static boolean countdownActive;
  static int scaledDelta;
  static int frameCounter;
  static int raceTime;
  static boolean savedExtraOn;
  static boolean savedAltOn;
  static boolean raceEnded;
  static boolean playerWon;
  /**
   * One accumulated time per lap, indexed by lap number minus one.
   */
  static int[] lapTimes;
  static int bonusAwarded;
  static boolean showLapTime;
  static int bonusCount;
  static int bestLap;
  static int lapDelta;
  static int raceMode;
  static boolean attractMode;
  static boolean menuIconsShown;
  public static boolean iconDrawn;

  // Reads the saved record; a missing record is written fresh and reported as not loaded.
  private static boolean loadSave() throws Exception {
    byte[] record;
    if ((record = GameCanvas.readRecord("FerrariGT")) == null) {
      writeSave();
      return false;
    }
    // Bytes 0 to 7 hold settings and progress flags, 8 to 86 the race in progress, and 87 onward
    // the records; integers take four bytes, as their offsets step by four.
    savedOption = record[0];
    savedSettingOn = record[1] == 1;
    setLooping(record[2] == 1);
    Cursor.setVolume(record[3]);
    savedExtraOn = record[4] == 1;
    savedAltOn = record[5] == 1;
    savedProgress = record[6];
    savedRaceFlag = record[7];
    // The race block is read only when the stored flag is non-zero; otherwise the saved race
    // fields keep their current values.
    if (savedRaceFlag != 0) {
      savedVariant = record[8];
      savedSpeed = record[9];
      savedGrip = record[10];
      savedBrake = record[11];
      savedAccel = record[12];
      savedNitro = record[13];
      savedTotal = GameCanvas.readInt(record, 14);
      savedPoints = GameCanvas.readInt(record, 18);
      savedCredits = GameCanvas.readInt(record, 22);
      savedTime = GameCanvas.readInt(record, 26);
      savedLaps = GameCanvas.readInt(record, 30);
      savedName = new String();
      byte nameLength;
      // The name length comes from a stored byte; a negative byte makes the array allocation
      // throw, which propagates to the caller.
      byte[] nameBytes = new byte[nameLength = record[34]];
      GameCanvas.copyBytes(record, 35, nameBytes);
      savedName = new String(nameBytes);
      savedStage = record[43];
      savedTrack = record[44];
      savedCar = record[45];
      savedDistance = GameCanvas.readInt(record, 46);
      savedColor = record[50];
      savedGear = record[51];
      savedRank = record[52];
      savedBestTime = GameCanvas.readInt(record, 53);
      savedDifficulty = record[57];
      savedBonusOn = record[59] == 1;
      savedPosition = record[58];
      savedRound = record[60];

      // Twenty-six slot bytes follow at offsets 61 to 86.
      for(int slot = 0; slot < 26; ++slot) {
        savedSlots[slot] = record[61 + slot];
      }
    }

    recordCount = GameCanvas.readInt(record, 87);
    recordValue = GameCanvas.readInt(record, 91);
    // Record slots are restored only when at least one record exists.
    if (recordCount > 0) {
      for(int slot = 0; slot < 26; ++slot) {
        recordSlots[slot] = record[95 + slot];
      }
    }

    return true;
  }

  /**
   * Clearing savedRaceFlag makes the next loadSave skip the whole race block before the zeroed
   * values are written back.
   */
  private static void resetProgress() {
    savedPoints = 0;
    savedCredits = 0;
    savedLaps = 0;
    savedProgress = 0;
    savedRaceFlag = 0;
    setRedraw(false);
    writeSave();
  }

  private static void resetRecords() {
    recordCount = 0;
    recordValue = 0;
    setRedraw(false);
    writeSave();
  }

  private static void setLooping(boolean enabled) {
    looping = enabled;
  }

  private static boolean loopEnabled() {
    return looping;
  }

  /**
   * Reports a channel as free when sound is off or the query throws, so callers go on to play on
   * it.
   */
  private static boolean isBlocked(int channel) {
    if (loopEnabled()) {
      try {
        return Cursor.isPlaying(channel);
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  private static void sendCommand(int channel, int sound) {
    if (loopEnabled()) {
      try {
        Cursor.play(channel, sound, 0);
      } catch (Exception e) {
      }
    }
  }

  private static void playLevelSound(int channel, int sound, boolean loop) {
    // In the listed states other sounds keep running, and only sound 7 on channel 0 is started,
    // and only if the requested channel is idle; the sound argument is ignored there.
    if (currentState != 36 && currentState != 32 && currentState != 37 && currentState != 34 && currentState != 33 && currentState != 19 && currentState != 31) {
      releaseSound();
      if (loopEnabled()) {
        try {
          // The loop flag maps to 0 and a one-shot to 1 in the third argument.
          Cursor.playSound(channel, sound, loop ? 0 : 1, 100, 0);
        } catch (Exception e) {
        }

      }
    } else if (loopEnabled() && !isBlocked(channel)) {
      try {
        Cursor.playSound(0, 7, 0, 100, 0);
      } catch (Exception e) {
      }

    }
  }

  private static void stopChannel(int channel) {
    if (loopEnabled()) {
      try {
        Cursor.stop(channel);
      } catch (Exception e) {
      }

    }
  }

  private static void releaseSound() {
    if (loopEnabled()) {
      Cursor.stopAll();
    }

  }

  /**
   * Returns -1 when sound is off, so callers can tell that from a real channel state.
   */
  private static int soundState(int channel) {
    return loopEnabled() ? Cursor.getState(channel) : -1;
  }

  private static void tickRepeat(int channel, int sound) {
    // repeatDelay is not reset here, so once it reaches zero the sound is started again on every
    // frame the channel is idle.
    repeatDelay -= GameCanvas.frameTime;
    if (repeatDelay <= 0) {
      if (!isBlocked(channel)) {
        playLevelSound(channel, sound, true);
      }

    }
  }

  private static void updateAll() {
    setFullRedraw(false);
    if (menuIconsShown) {
      paintMenuIcons(512);
    }

    drawPanelParts();
    resetBar();
    if (raceEnded) {
      drawEndScreen();
    }

  }

  private static void updateGame() throws Exception {
    // One scaled delta per frame feeds every timer below, so all of them advance at the same rate.
    scaledDelta = scaleTime(GameCanvas.frameTime);
    // The race ends once the player passes the last lap, or in mode 5 when isPaused reports true.
    if (!raceEnded && (playerActor.currentLap > lapTotal || raceMode == 5 && isPaused())) {
      boolean won;
      // Each mode sets the result its own way: mode 0 asks checkWin, mode 3 needs the first lap
      // within bestLap, mode 2 always wins and mode 4 needs place 0; mode 1 leaves playerWon
      // unchanged.
      if (raceMode == 0) {
        won = checkWin();
        playerWon = won;
      } else if (raceMode == 5) {
        playerWon = true;
        // In mode 5 the end screen is skipped until the cursor reaches the end; handleState moves
        // on and the rest of the frame is not run.
        if (!isCursorAtEnd()) {
          handleState();
          return;
        }
      } else if (raceMode == 3) {
        won = lapTimes[0] <= bestLap;
        playerWon = won;
      } else if (raceMode == 2) {
        won = true;
        playerWon = won;
      } else if (raceMode == 4) {
        won = playerActor.place == 0;
        playerWon = won;
      }

      // A place of -1 keeps the finish position recorded earlier.
      if (playerActor.place != -1) {
        finishPosition = playerActor.place;
      }

      startEndScreen();
    }

    // Timing starts at lap 1, so lap 1 adds to lapTimes[0].
    if (!raceEnded && playerActor.currentLap > 0) {
      raceTime += scaledDelta;
      lapTimes[playerActor.currentLap - 1] += scaledDelta;
    }

    // A lap has just been completed: score it against the best lap.
    if (playerActor.lastLap != playerActor.currentLap && playerActor.currentLap > 1) {
      int lapTime;
      // The lap just finished is currentLap - 2: at currentLap 3 it is lapTimes[1]. The delta is
      // taken against the old best, so with bestLap 5000 and a 4800 lap, lapDelta is -200 and
      // bestLap then becomes 4800.
      checkBonusTier(lapTime = lapTimes[playerActor.currentLap - 2]);
      bonusAwarded = Scoring.points;
      lapDelta = lapTime - bestLap;
      if (bestLap > lapTime) {
        bestLap = lapTime;
      }
    }

    if (currentLevel == 1) {
      resetFall();
    }

    advanceFrame(scaledDelta);
    updatePanel(scaledDelta);
    tickItems(scaledDelta);
    // Mode-specific updates stop once the race has ended, while the shared updates above keep
    // running.
    if (!raceEnded) {
      if (raceMode == 1) {
        updateGameState(scaledDelta);
      } else if (raceMode == 2) {
        updateOpponents();
      }
    }

    initBars();
    // After the end, speed is forced to zero on every frame until the end sequence finishes, and
    // then handleState runs.
    if (raceEnded) {
      playerActor.speed = 0;
      if (isEndFinished()) {
        handleState();
      }
    }

    ++frameCounter;
    int key;
    // pauseRequested stops a lasting interruption from requesting the pause again on every frame.
    if ((key = GameCanvas.currentKey()) == 18 || GameCanvas.interrupted && !pauseRequested) {
      pauseRequested = true;
      setCurrentIndex(24);
    }
  }

  private static void initLevel() {
    resetAnimation();
    // Lap count comes from entry 8 of the level's animation data for the current flag level.
    lapTotal = animData[currentLevel][flagLevel][8];
    raceTime = 0;
    // lapTimes is sized before the modes below may force lapTotal to 1, so the array keeps the
    // level's full length.
    lapTimes = new int[lapTotal];
    bonusAwarded = 0;
    bonusCount = 0;
    showLapTime = true;
    // The starting best lap is the level limit times ten, scaled: a limit of 60 gives
    // scaleTime(600).
    bestLap = scaleTime(levelLimits[currentLevel][0] * 10);
    countdownActive = true;
    menuIconsShown = false;
    resetScoreState();
    resetLevelState();
    setFullRedraw(false);
    resetBoss();
    initDifficulty();
    int panelType = 0;
    int panelFlags = 0;
    // Outside attract mode, or in mode 0, the default panel type 0 with flags 23337 is used.
    if (attractMode && raceMode != 0) {
      if (raceMode == 1) {
        if (isFinished()) {
          panelType = 1;
          panelFlags = 6182;
          if (savedVariant == 1) {
            panelFlags = 6180;
          }
        } else {
          panelType = 2;
          panelFlags = 22654;
        }

        // Track rules adjust single bits of the panel flags. For trackType 1 the base 22654 gains
        // 8192 to make 30846, and bit 1 is then cleared to give 30844.
        if (specialRules) {
          panelFlags |= 1;
        }

        if (trackType == 7) {
          panelFlags |= 256;
        }

        if (trackType == 1) {
          panelFlags |= 8192;
        }

        if (trackType == 1 || trackType == 6) {
          panelFlags &= -3;
        }

        setupMessage();
        lapTotal = 1;
      } else if (raceMode == 5) {
        if (currentLevel != 5) {
          panelType = 2;
          panelFlags = 22652;
        } else {
          panelType = 3;
          panelFlags = 6328;
        }

        updateCursorTile();
      } else if (raceMode == 3) {
        panelType = 0;
        panelFlags = 22824;
        lapTotal = 1;
      } else if (raceMode == 2) {
        panelType = 0;
        panelFlags = 23337;
        // Per-opponent score and time arrays are rebuilt for each level, sized to the current
        // opponents.
        opponentScores = new int[opponents.length];
        opponentTimes = new int[opponents.length];
      } else if (raceMode == 4) {
        panelType = 0;
        panelFlags = 23337;
      }
    } else {
      panelType = 0;
      panelFlags = 23337;
    }

    startPanel(panelType, panelFlags);
    refreshPanel();
    // Uses lapTotal after any mode override, so single-lap modes get a width of one column count.
    fontsWidth = lapTotal * columns;
  }

  private static void handleState() {
    // Snaps the displayed score to its target so no count-up is left pending on the next screen.
    shownScore = targetScore;
    switch(raceMode) {
      case 1:
        setCurrentIndex(45);
        break;
      case 2:
      case 3:
      case 4:
      default:
        // Modes 2, 3, 4 and any unknown mode share this route.
        setPosition(4, 27);
        setCurrentIndex(12);
        break;
      case 5:
        // With n cup levels the steps run from 1 to 2n - 2. For n = 3, steps 1 and 3 show the
        // banners for titles 1 and 2, steps 2 and 4 load cupLevels[1] and cupLevels[2], and step 5
        // leaves the cup.
        ++cupIndex;
        // Odd steps show the banner between races, even steps load the next race.
        if (cupIndex < cupLevels.length * 2 - 1) {
          int nextScreen = 39;
          if ((cupIndex & 1) != 0) {
            currentLevel = 5;
            showBanner(cupTitles[(cupIndex >> 1) + 1], lapTotal * columns, columns, true);
            advancePick(bannerPick);
          } else {
            currentLevel = cupLevels[cupIndex >> 1];
            // Reaching the unlock level loads its rule and routes to screen 44 instead of 39.
            if (unlockLevel == currentLevel) {
              loadRule(currentLevel, false);
              nextScreen = 44;
            }

            advancePick(levelPick);
          }

          setPosition(8, nextScreen);
        } else {
          setPosition(4, 27);
        }

        setCurrentIndex(12);
    }

  }

  /**
   * Key groups match those moveCursor uses for row up, row down, left, right and select; any other
   * key gives tag 0.
   */
  private static int levelTagFor(int key) {
    byte tag;
    switch(key) {
      case 1:
      case 8:
        tag = 21;
        break;
      case 2:
      case 14:
        tag = 32;
        break;
      case 3:
      case 10:
        tag = 23;
        break;
      case 4:
      case 12:
        tag = 24;
        break;
      case 5:
      case 11:
      case 18:
        tag = 25;
        break;
      case 19:
        tag = 26;
        break;
      default:
        tag = 0;
    }

    return tag;
  }

  private static void initFrames() {
    // Six slots start at state 0; this must run before activateFrame or drawSpriteAt, which index
    // the array.
    slotStates = new int[6];
  }

  private static void clearFrames() {
    slotStates = null;
  }

  // Advances the highlight of the active slot; returns whether a slot is active.
  private static boolean tickSlot() {
    // Returns true on the frame the highlight finishes as well; the slot turns done after 120
    // accumulated frame-time units.
    if (activeSlot != -1) {
      slotTimer += (long)GameCanvas.frameTime;
      if (slotTimer >= 120L) {
        slotStates[activeSlot] = 2;
        activeSlot = -1;
      }

      return true;
    } else {
      return false;
    }
  }

  private static void activateFrame(int slot) {
    // Activating the slot that is already active does not restart its timer.
    if (slot != activeSlot) {
      if (activeSlot != -1) {
        // The slot that loses the highlight is marked done, not idle.
        slotStates[activeSlot] = 2;
      }

      activeSlot = slot;
      slotStates[activeSlot] = 1;
      slotTimer = 0L;
    }

  }

  private static int frameState(int slot) {
    return slotStates[slot];
  }

  private static void drawSpriteAt(int slot, int spriteIndex, int frame, int x, int y) {
    sprites[spriteIndex].drawFrame(GameCanvas.graphics, frame + frameState(slot), x, y, 0);
  }

  private static void setFrameFlag(int slot, boolean done) {
    slotStates[slot] = done ? 2 : 0;
  }

  /**
   * The three images are built once and kept until releaseIcons clears them.
   */
  private static void loadIcons() {
    if (overlayImages == null) {
      overlayImages = new Image[3];
      overlayImages[0] = createColorImage(176, 17, 553648127);
      overlayImages[1] = createColorImage(176, 6, 553648127);
      overlayImages[2] = createColorImage(176, 3, 436207616);
    }

  }

  private static void releaseIcons() {
    overlayImages = null;
  }

  private static void drawIcons() {
    // The bands stack without gaps from y 55 to 84 (heights 17, 3, 6, 3); anchor 20 is top-left in
    // MIDP Graphics.
    GameCanvas.drawImage(overlayImages[0], 0, 55, 20);
    GameCanvas.drawImage(overlayImages[2], 0, 72, 20);
    GameCanvas.drawImage(overlayImages[1], 0, 75, 20);
    GameCanvas.drawImage(overlayImages[2], 0, 81, 20);
    sprites[129].drawFrame(GameCanvas.graphics, 0, 10, 44, 0);
  }

  // Builds the wrapped list of requirements for the selected grid entry, or null if there are none.
  private static void buildHelpText() {
    // entryData per entry holds the type at +0, a value at +4 and eleven requirement ranks at +5
    // to +15, where -1 marks an empty rank.
    int entry = gridCursor * 2;
    int dataIndex = gridEntries[entry + 1];
    String text = GameCanvas.getText(222) + " ";
    boolean firstItem = true;

    for(int i = 0; i < 11; ++i) {
      int rank;
      if ((rank = entryData[dataIndex + 5 + i]) != -1) {
        // The marker sequences go before each rank name and between items.
        if (!firstItem) {
          text = text + "\\0, ";
        } else {
          firstItem = false;
        }

        text = text + "\\2" + GameCanvas.getText(rankOf(rank));
      }
    }

    // When no rank is set, the text is dropped so drawBoard shows no requirement line.
    if (firstItem) {
      requirementText = null;
    } else {
      requirementText = fonts[2].wrap(text, 140);
    }
  }

  private static void setPage(int cursor, int page) {
    gridCursor = cursor;
    // Usable cells per page are 28, 30 or 31 out of the 35 the board draws; unknown pages get 31.
    gridSize = rowsFor(page);
  }

  private static int rowsFor(int page) {
    byte rows;
    switch(page) {
      case 1:
        rows = 28;
        break;
      case 2:
      case 4:
      case 6:
      case 7:
      case 9:
      default:
        rows = 31;
        break;
      case 3:
      case 5:
      case 8:
      case 10:
        rows = 30;
    }

    return rows;
  }

  private static int titleIdFor(int type) {
    short titleId;
    switch(type) {
      case 0:
        titleId = 212;
        break;
      case 1:
        titleId = 213;
        break;
      case 2:
        titleId = 214;
        break;
      case 3:
        titleId = 215;
        break;
      case 4:
        titleId = 216;
        break;
      case 5:
        titleId = 217;
        break;
      default:
        titleId = 0;
    }

    return titleId;
  }

  /**
   * Returns the sprite frame for an entry type; the detail view uses that frame plus one. Unknown
   * types give -1, which drawBoard treats as no icon.
   */
  private static int gridSlotFor(int type) {
    byte slot;
    switch(type) {
      case 0:
        slot = 2;
        break;
      case 1:
        slot = 4;
        break;
      case 2:
        slot = 8;
        break;
      case 3:
        slot = 6;
        break;
      case 4:
        slot = 10;
        break;
      case 5:
        slot = 0;
        break;
      default:
        return -1;
    }

    return slot;
  }

  private static int labelIdFor(int index) {
    return 223 + index;
  }

  private static void drawBoard(int x, int y) {
    sprites[144].drawFrame(GameCanvas.graphics, 0, x, y, 0);
    // Cells start at a fixed offset from the board sprite and are 26 wide and 17 high.
    x += 14;
    y += 38;
    int cellX = x;
    int cellY = y;
    int entry = 0;

    // 5 x 7 grid; cells past the page size are crossed out.
    for(int cell = 0; cell < 35; ++cell) {
      if (cell < gridSize) {
        fonts[2].drawString(GameCanvas.graphics, "" + (cell + 1), cellX + 1, cellY + 2, 20);
        int slot = -1;
        int id = gridEntries[entry + 0];
        int dataIndex = gridEntries[entry + 1];
        if (isValidIndex(id)) {
          slot = gridSlotFor(entryData[dataIndex + 0]);
        }

        if (slot != -1) {
          sprites[143].drawFrame(GameCanvas.graphics, slot, cellX, cellY, 0);
        }
      } else {
        GameCanvas.setColor(16777215);
        GameCanvas.drawLine(cellX + 26, cellY, cellX, cellY + 17);
      }

      // After every fifth cell, cellX is set one cell left of the origin so the step below returns
      // it to column 0.
      if ((cell + 1) % 5 == 0) {
        cellX = x - 26;
        cellY += 17;
      }

      cellX += 26;
      entry += 2;
    }

    GameCanvas.setColor(16711680);
    // The cursor maps to column cursor % 5 and row cursor / 5: cursor 7 sits at x + 52, y + 17.
    int selectedX = x + gridCursor % 5 * 26;
    int selectedY = y + gridCursor / 5 * 17;
    GameCanvas.drawRect(selectedX - 1, selectedY - 1, 26, 19);
    GameCanvas.drawRect(selectedX, selectedY, 24, 17);
    drawDialog();
    if (detailMode == 2) {
      int selectedEntry = gridCursor * 2;
      int id = gridEntries[selectedEntry + 0];
      int dataIndex = gridEntries[selectedEntry + 1];
      int type = 0;
      int lineStep = fonts[2].lineHeight + fonts[2].lineSpacing;
      if (isValidIndex(id)) {
        type = entryData[dataIndex + 0];
      }

      sprites[143].drawFrame(GameCanvas.graphics, gridSlotFor(type) + 1, 1, 81, 0);
      fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(titleIdFor(type)), 21, 89, 20);
      fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(220), 36, 102, 20);
      String value = new String("-");
      if (isValidIndex(id)) {
        value = "" + entryData[dataIndex + 4];
      }

      // lastTextWidth must be read right after the label is drawn, so the value lands directly
      // after it.
      fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(221) + " ", 36, 102 + lineStep, 20);
      fonts[2].setStyle(2);
      fonts[2].drawString(GameCanvas.graphics, value, 36 + Sprite.lastTextWidth(), 102 + lineStep, 20);
      fonts[2].setStyle(0);
      if (requirementText != null) {
        // The stored text, already wrapped to 140, is wrapped again to 100 for this panel.
        String wrapped = fonts[2].wrap(requirementText, 100);
        fonts[2].drawString(GameCanvas.graphics, wrapped, 36, 118, 20);
      }

      fonts[2].setStyle(0);
    }

  }

  private static boolean moveCursor(int key) {
    // Returns true only when the cursor moves; select returns false even when it opens the dialog.
    if (key != 18 && key != 5 && key != 11) {
      if (key != 3 && key != 10) {
        if (key != 4 && key != 12) {
          if (key != 1 && key != 8) {
            // Down needs a full row below: with gridSize 28, cursor 22 moves to 27 but cursor 23
            // stays.
            if ((key == 2 || key == 14) && gridCursor < gridSize - 5) {
              gridCursor += 5;
              return true;
            }
          } else if (gridCursor >= 5) {
            gridCursor -= 5;
            return true;
          }
        } else if (gridCursor % 5 < 4 && gridCursor < gridSize - 1) {
          ++gridCursor;
          return true;
        }
      } else if (gridCursor % 5 > 0) {
        --gridCursor;
        return true;
      }
    } else {
      int entry = gridCursor * 2;
      int id;
      // Select does nothing on a cell whose id is not valid.
      if (isValidIndex(id = gridEntries[entry + 0])) {
        buildHelpText();
        playLevelSound(0, 15, false);
        openDialog(-1);
      }
    }

    return false;
  }

  private static void drawEntries(int[] entries, int count) {
    GameCanvas.setColor(4341806);
    GameCanvas.fillRect(6, 136, 75, 53);
    GameCanvas.setColor(16387082);
    GameCanvas.drawRect(0, 130, 75, 53);
    GameCanvas.setColor(2498335);
    GameCanvas.fillRect(1, 131, 74, 52);
    fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(100), 10, 137, 20);
    int lineY = 137 + fonts[2].lineHeight;
    lineY += 0;

    // count must not exceed entries.length.
    for(int i = 0; i < count; ++i) {
      fonts[2].drawString(GameCanvas.graphics, "- " + GameCanvas.getText(slotTitleFor(entries[i])), 10, lineY, 20);
      lineY += fonts[2].lineHeight;
    }

  }

  private static void initSlots() {
    // Three animated parts share sprite 140, part i using animation i; updateSlots and animated
    // info boxes need this to run first.
    buttonParts = new Cursor[3];

    for(int i = 0; i < buttonParts.length; ++i) {
      buttonParts[i] = new Cursor(sprites[140], 0, 0);
      buttonParts[i].setAnimation(0 + i, -1);
    }

    buttonFill = createColorImage(135, 14, 1524919918);
  }

  private static void updateSlots(int delta) {
    for(int i = 0; i < buttonParts.length; ++i) {
      buttonParts[i].update(delta);
    }

  }

  private static void drawInfoBox(String text, int flags, boolean animated, int x, int y) {
    fonts[2].setStyle(0);
    // Bit 30 of flags selects font style 2 and draws an icon just right of the 136-wide box.
    if ((flags & 1073741824) == 1073741824) {
      fonts[2].setStyle(2);
    }

    if ((flags & 1073741824) == 1073741824) {
      iconDrawn = BitmapLoader.drawIcon(GameCanvas.graphics, icons[0], x + 136 + 3, y - 2, 20);
    }

    if (animated) {
      for(int i = 0; i < buttonParts.length; ++i) {
        buttonParts[i].setPosition(x, y);
        buttonParts[i].paint();
      }
    } else {
      // The static box is a fill image with a bevel drawn around a 136 by 15 area.
      GameCanvas.drawImage(buttonFill, x + 1, y + 1, 20);
      GameCanvas.setColor(12190985);
      GameCanvas.drawLine(x, y, x + 136 - 1, y);
      GameCanvas.setColor(14227996);
      GameCanvas.fillRect(x, y + 15 - 2, 136, 2);
      GameCanvas.setColor(7671571);
      GameCanvas.fillRect(x + 2, y + 15, 136, 2);
      GameCanvas.fillRect(x + 136, y + 2, 2, 15);
      GameCanvas.setColor(14227996);
      GameCanvas.drawLine(x, y, x, y + 15 - 1);
    }

    GameCanvas.setColor(16777215);
    fonts[2].drawString(GameCanvas.graphics, text, x + 5, y + 3, 20);
    // Resets the style so later text is not drawn in style 2.
    fonts[2].setStyle(0);
  }

  private static Image createColorImage(int width, int height, int color) {
    // Every pixel gets the same ARGB value; createRGBImage is told to keep alpha, so the alpha
    // byte takes effect. A zero width or height makes createRGBImage throw.
    int[] pixels = new int[width * height];

    for(int i = 0; i < pixels.length; ++i) {
      pixels[i] = color;
    }
    Image image;
    return image = Image.createRGBImage(pixels, width, height, true);
  }

  // Tiles the image over the given area, restoring the previous clip afterwards.
  private static void fillTiledImage(Image image, int x, int y, int width, int height) {
    int tileWidth = image.getWidth();
    int tileHeight = image.getHeight();
    int clipX = GameCanvas.getClipX();
    int clipY = GameCanvas.getClipY();
    int clipWidth = GameCanvas.getClipWidth();
    int clipHeight = GameCanvas.getClipHeight();
    // The clip trims the tiles at the right and bottom edges; the old clip is restored so later
    // drawing is not limited.
    GameCanvas.setClip(x, y, width, height);

    for(int tileY = y; tileY < height + y; tileY += tileHeight) {
      for(int tileX = x; tileX < width + x; tileX += tileWidth) {
        GameCanvas.drawImage(image, tileX, tileY, 20);
      }
    }

    GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // Loads the sprites of the given entry and of its neighbours on both sides.
  private static void loadLevelAssets(int index) {
    // Neighbours wrap: with four entries, index 0 loads 0, 3 and 1.
    int previous = index == 0 ? levelOrder3.length - 1 : index - 1;
    int next = index == levelOrder3.length - 1 ? 0 : index + 1;
    int[] levels = new int[]{index, previous, next};
    // The pack stays open for every sprite loaded below and is closed once all are done.
    GameCanvas.openPack("/7");

    for(int i = 0; i < levels.length; ++i) {
      int level = levels[i];
      int offset = levelOrder3[level];
      int bodySprite = speedTable[offset + 3];
      int extraSprite = speedTable[offset + 4];
      int baseSprite = speedTable[offset + 5];
      int allowedMask = speedTable[offset + 9];
      // The base sprite is built first because the body and extra sprites are built from it;
      // sprites already loaded are reused.
      if (sprites[baseSprite] == null) {
        sprites[baseSprite] = makeFrames(baseSprite, 1, 255, false, false);
      }

      if (sprites[bodySprite] == null) {
        sprites[bodySprite] = buildFrames(sprites[baseSprite], bodySprite, 1, 255, false, false);
      }

      if (extraSprite != -1) {
        if (sprites[extraSprite] == null) {
          sprites[extraSprite] = buildFrames(sprites[baseSprite], extraSprite, 1, 255, false, false);
        }

        // Falls back to the first allowed frame when the current choice is not allowed.
        if ((allowedMask & 1 << getItemValue(level)) == 0) {
          for(int frame = 0; frame < sprites[baseSprite].frameCount; ++frame) {
            if ((allowedMask & 1 << frame) != 0) {
              setItemValue(level, frame);
              break;
            }
          }
        }
      }
    }

    GameCanvas.closePack();
  }
}

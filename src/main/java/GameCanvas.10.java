/*
 * Runs a racing game as a numbered state machine on a MIDP canvas. Each call to tick() turns the
 * last frame's duration into a fixed-point step where 4096 stands for one second. It then switches
 * on _gameState to a loading, menu, dialog, pause, intro, race, crash or respawn handler. Handlers
 * move between states through setMode, openScreen and returnToScreen. _subState counts progress
 * inside a state, and _stateChanged marks first-frame work. Almost everything is static and shared
 * with Car, DataReader and InputState, so the order inside one tick matters: logging and pause
 * checks run first, then the state handler, then the tick counter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field except _offlineImage and _offlineGraphics is static, so tick and the helper methods
 * all read and write one shared copy of the game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] _menuTitleIds;
    private static int[] _menuItemIds;
    /**
     * One row per track; column 1 holds the string id of the street name that the race setup shows
     * in the intro captions.
     */
    private static int[][] _trackInfo;
    private static int _scrollOffset;
    private static int _scrollLimit;
    private static int[][] _layoutTable;
    private static int _menuIndex;
    private static int[] _sceneryIds;
    private static int _menuCount;
    private static int[] _roadColors;
    private static int _menuTop;
    private static int[] _curveTable;
    private static int[] _hillTable;
    /**
     * Target of all drawing done by tick, from splash and menus to the race view and result
     * overlays.
     */
    static Graphics _screenGraphics;
    private static Image _screenImage;
    private static long _lastFrameTime;
    /**
     * Per-slot key values: positive values act as pressed for pausing, confirming and backing out.
     * Negative values are read as events in text entry and on the help page. The value 1 is tested
     * before the engine effect in the intro.
     */
    static byte[] _keyStates;
    /**
     * Exists only between text-entry states 4/7 and the end of entry. It maps a key slot index to
     * the code given to InputState.handleKey, and slots not listed keep 0.
     */
    private static byte[] _keyMap;
    private static boolean _paused;
    /**
     * Used modulo 8 for the title blink and modulo 6 for the help-page arrow bounce.
     */
    private static int _frameCounter;
    /**
     * Frame length in milliseconds; it becomes _deltaTime each tick and is added unscaled to
     * _elapsedTime in timed modes.
     */
    private static int _frameDuration;
    private static long _startTime;
    private Image _offlineImage = null;
    private Graphics _offlineGraphics;
    private static int[] _scoreDigits;
    private static int[] _bonusValues;
    /**
     * The value tick switches on; states numbered 95 and above count as in-race for mode logging
     * and for the pause key.
     */
    private static int _gameState;
    private static int _lastState;
    /**
     * Read by loader state 12 to pick the closing sound and phase, and by state 43 to decide
     * between another free-ride leg, the menu and the post-race screen.
     */
    private static int _returnState;
    /**
     * The in-race state saved when pausing; state 44 switches back to it once music has resumed.
     */
    private static int _resumeState;
    /**
     * Step counter inside one state; states 0, 1, 12, 13, 14, 42 and 43 move it on one step per
     * frame.
     */
    private static byte _subState;
    /**
     * One-shot flag: handlers do their first-frame work while it is set and then clear it. The
     * race state also sets it when slow motion ends.
     */
    static boolean _stateChanged;
    private static boolean _soundOn;
    /**
     * While set, the step is fixed, in-race states switch to the pause menu, and loaders 12 and 42
     * restart from their first step.
     */
    private static boolean _resumed;
    private static boolean _pausedInGame;
    /**
     * Frame time in seconds times 4096, so a 50 ms frame gives 204; slow motion divides it by 3
     * for the rest of the race frame.
     */
    private static int _deltaTime;
    private static Graphics _bufferGraphics;
    private static int _introPage;
    /**
     * During the splash it sums _deltaTime values. Afterwards it holds a wall-clock deadline in
     * milliseconds for the online loader, so its unit depends on the state.
     */
    private static long _timer;
    private static Image _splashImage;
    private static Sprite _backgroundSprite;
    private static byte[] _loadingText;
    private static boolean _textReady;
    /**
     * Entry 0 picks which action or page a dialog refers to; entry 1 is the highlighted item
     * inside the dialog.
     */
    private static int[] _menuSelection;
    private static boolean _confirmEnabled;
    /**
     * Dirty flags for dialogs; entry 1 makes states 46, 47 and 48 redraw their panel on the next
     * frame.
     */
    private static boolean[] _redraw;
    /**
     * Byte 0 holds the car and byte 1 the track. Byte 2 is the stage, always 0 here. Byte 4
     * chooses the crash cost and whether the intro sets the zoom target. Byte 5 cycles 0 to 2 per
     * race.
     */
    private static byte[] _raceConfig;
    static int _gameMode;
    private static int[] _trackColors;
    static boolean _raceOver;
    /**
     * Slot 13 adds up bonus payouts, slot 14 is lowered by crash penalties and slot 15 counts
     * crashes.
     */
    static int[] _statistics;
    private static String _lastMessage;
    private static int _hudX;
    private static int _hudY;
    private static boolean _quickRace;
    private static byte[][][] _trackData;
    /**
     * Indexed [track][stage][slot]: slot 5 is the theme, slots 6 to 8 the three track colours and
     * slot 9 the default lap count.
     */
    private static int[][][] _trackParams;
    private static int[] _bestTimes;
    private static boolean _musicEnabled;
    static int _money;
    private static int _targetScale;
    /**
     * Time since the race ended, in step units, advanced only while the player's finishState is 0;
     * 20480 is five seconds and 40960 ten.
     */
    private static long _endTimer;
    /**
     * _scale follows _targetScale. _slowScale trails it during slow motion, and _decayScale stays
     * above it while Car.slowdownTime runs. All three snap together once the race is over.
     */
    private static int _scale;
    private static int _slowScale;
    private static int _decayScale;
    private static int _cameraX;
    private static int _cameraHeight;
    private static int _startHeight;
    static Sprite[] _sprites;
    private static Image _challengeImage;
    private static int _passedCarCount;
    private static int _bonusTimer;
    static int _respawnTimer;
    private static Sprite[] _fonts;
    private static int _slowMotionTimer;
    private static boolean _slowMotion;
    private static String _streetName;
    /**
     * Counts load steps for the splash loader and for the progress bars of the loader states.
     */
    private static int _loadStep;
    private static int _loadIndex;
    static int _cameraDistance;
    private static int _cameraFov;
    private static int _flashTimer;
    private static int _savedSpeed;
    /**
     * Countdown from up to 6144 that sets how far the camera still is from the preset for the
     * player's view mode.
     */
    static int _cameraBlend;
    private static int _cameraTilt;
    static int _settingSound;
    static int _settingVibration;
    static int _settingMusic;
    static int _settingUnits;
    static int _settingHud;
    static int _opponentLevel;
    private static int _trackTheme;
    private static int _lapTime;
    private static byte[] _saveData;
    static short[][] _segmentTable;
    private static int _checkpointCount;
    static int[] _checkpointTimes;
    private static int _splitCount;
    static int[] _splitTimes;
    /**
     * Per-segment flags; respawn skips every segment whose top four bits equal 0x8000.
     */
    static short[] _segmentFlags;
    /**
     * Camera presets indexed by the player's viewMode, blended in while _cameraBlend runs down.
     */
    private static int[] _modeFov;
    private static int[] _modeDistance;
    private static int[] _modeTilt;
    static Car _player;
    static Car _rival;
    static int _fadeTimer;
    static Car _ghost;
    static int _position;
    private static int _elapsedTime;
    private static int _introTimer;
    /**
     * Step of the pre-race intro, 0 to 8. Step 8 starts the race, and time attack jumps from 4
     * straight to 8.
     */
    private static int _introStep;
    private static int _introZoom;
    private static int _countdown;
    static boolean _crashing;
    private static int _crashTimer;
    private static int _penaltyTime;
    static int _lapCount;
    static int _tickCount;
    private static boolean _onlineMode;
    private static String _loadingTip;
    private static int _tipIndex;
    public static int _challengeScore;
    private static int _recordFlag;
    private static String _challengeText;
    private static int _loggedMode;
    private static int _loggedChallenge;
    private static int _challengeType;
    private static int _hintTextId;
    private static int _goalTextId;
    private static String _hintText;
    private static String _goalText;
    private static String _summaryText;
    static int _highlightX;
    static int _highlightY;
    private static int _freeRideStep;
    private static int[] _freeRideTracks;
    private static boolean _ghostEnabled;
    static boolean _trafficEnabled;
    static boolean _rivalDisabled;
    static boolean _policeEnabled;
    private static int _trackId;
    private static int _musicId;
    /**
     * 0 shows the hint, 1 shows the goal after a hint, and values above 1 mean the messages are
     * done; 3 is set when one is skipped or missing.
     */
    private static int _messageStep;
    private static int _stripeOffset;
    /**
     * One accumulated time per lap, indexed by lap - 1, sized to _lapCount at race setup and again
     * at intro step 0.
     */
    private static int[] _lapTimes;
    /**
     * Seeded with lap 1's time and lowered to any shorter finished lap after that.
     */
    private static int _bestLap;
    private static int _targetTime;
    private static int _captionIndex;
    /**
     * Horizontal position of each intro caption, starting at 176 and sliding left 10 pixels a
     * frame.
     */
    private static int[] _captionX;
    private static String[] _captions;
    /**
     * The race state pays the first non-negative entry, or the last entry, when the bonus timer
     * runs out.
     */
    static final int[] _bonusTable;
    private static String _loadingTitle;
    private static String _loadingSubtitle;
    private static boolean _careerMode;
    private static Image[] _images;
    private static int _layoutId;
    static int _layoutParam;
    /**
     * Set at the finish; it picks jingle 4 or 5, the result label and whether the retry paths are
     * offered.
     */
    private static boolean _won;
    private static int _carId;
    private static int _retryCount;
    private static int _dayOfMonth;
    private static int _monthIndex;
    private static int _year;
    /**
     * Filled by appendDate and appendTime and copied out to the caption strings straight away.
     */
    private static StringBuffer _textBuffer;
    private static int _frameSkip;
    /**
     * Compared with the next free-ride track; a match restarts the leg in place instead of
     * loading.
     */
    private static int _lastTrackId;

    // Advances the current game state by one frame.
    private static void tick() {
        // The mode is printed only in states 95 and up, and again when the mode changes. In
        // challenge mode a change of _challengeType alone also prints, because _loggedChallenge is
        // updated only in that branch.
        if ((_loggedMode != _gameMode || _loggedChallenge != _challengeType && _gameMode == 1) && _gameState >= 95) {
            _loggedMode = _gameMode;
            String modeText = null;
            // An unknown mode leaves modeText null, so nothing prints, but _loggedMode still
            // records the value.
            switch (_gameMode) {
                case 0:
                    modeText = "Game mode: NORMAL";
                    break;
                case 1:
                    _loggedChallenge = _challengeType;
                    modeText = "Game mode: CHALLENGE\t\t";
                    switch (_challengeType) {
                        case 0:
                            modeText = modeText + "type: NO SCRATCH";
                            break;
                        case 1:
                            modeText = modeText + "type: REACH SPEED";
                            break;
                        case 2:
                            modeText = modeText + "type: COMPLETE DRIFTS";
                            break;
                        case 3:
                            modeText = modeText + "type: PASS CARS";
                            break;
                        case 4:
                            modeText = modeText + "type: CATCH ITEM";
                            break;
                        case 5:
                            modeText = modeText + "type: AVOID ITEM";
                            break;
                        case 6:
                            modeText = modeText + "type: DUEL";
                            break;
                        case 7:
                            modeText = modeText + "type: TIME ATTACK";
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    modeText = "Game mode: DRAG RACE";
                    break;
                case 3:
                    modeText = "Game mode: TIME ATTACK";
                    break;
                case 4:
                    modeText = "Game mode: DUEL";
                    break;
                case 5:
                    modeText = "Game mode: FREE RIDE";
                    break;
                default:
                    break;
            }

            if (modeText != null) {
                System.out.println(modeText);
            }
        }

        int scratch = 0;
        int scratchX = 0;
        int scratchY = 0;

        // While resuming, the fixed step of 273 is used instead of the measured frame length, so
        // time spent suspended does not arrive as one large step.
        if (_resumed) {
            _deltaTime = 273;
        } else {
            // Milliseconds become seconds scaled by 4096: (50 << 12) / 1000 = 204 for a 50 ms
            // frame. Every timer in tick counts in this unit, so 6144 is one and a half seconds.
            _deltaTime = (_frameDuration << 12) / 1000;
        }

        // In any state from 95 up, a positive slot 18 or a resume saves the state in _resumeState,
        // stops channel 0 and opens pause state 45. The exception is intro step 4 of state 98:
        // there the key advances the message, and a resume only restarts the race music.
        if (_gameState >= 95 && (_resumed || _keyStates[18] > 0)) {
            if (_gameState == 98 && _introStep == 4) {
                if (_keyStates[18] > 0) {
                    // The message moves from 0 to 1 only when both a hint and a goal exist. With
                    // just one of them this key does nothing, and only slot 19 in the intro
                    // drawing dismisses it.
                    if (_hintText != null && _goalText != null && _messageStep == 0) {
                        ++_messageStep;
                    }
                } else if (!DataReader.isPlaying(0)) {
                    DataReader.prepareSound(_musicId, 0);
                    DataReader.playSound(_musicId, 0, 0);
                }
            } else {
                DataReader.stopSound(0);
                _resumeState = _gameState;
                setMode(45);
                clearKeys();
            }
        }

        // A break anywhere inside a case ends the state work for this frame, and control falls to
        // the tick counter after the switch.
        switch (_gameState) {
            case 0:
                // Winds down over several frames. The first clears the screen and updates sound,
                // the next saves, and the third waits for channel 0 to stop. Then _gameState
                // becomes -1, which no case handles, so later ticks do only the common work.
                if (_subState == 0) {
                    _screenGraphics.setColor(0);
                    _screenGraphics.fillRect(0, 0, 176, 208);
                    if (DataReader.soundState[0] < 6) {
                        DataReader.updateSound();
                    }

                    ++_subState;
                } else if (_subState == 1) {
                    saveGame();
                    ++_subState;
                } else if (_subState == 2) {
                    if (!DataReader.isPlaying(0)) {
                        ++_subState;
                    }
                } else if (_subState > 2) {
                    _gameState = -1;
                }
                break;
            case 1:
                _screenGraphics.setColor(0);
                _screenGraphics.fillRect(0, 0, 176, 208);
                // A new 27-entry image array is allocated on every frame of this state. The first
                // frame only paints black; initGame and the splash load run on the second, when
                // _subState is 1.
                _images = new Image[27];
                if (_subState == 1) {
                    initGame();
                    // The splash is entry 0 of pack "/4", and the pack is closed before the loader
                    // in state 2 opens others.
                    DataReader.openPack("/4");
                    _splashImage = DataReader.loadImage(0);
                    DataReader.closePack();
                    // Restarted so state 2 can measure how long the splash has been on screen.
                    _timer = 0L;
                    setMode(2);
                }

                ++_subState;
                break;
            case 2:
                // Background and splash are repainted every frame. Shift binds looser than minus,
                // so (176 - width) >> 1 centres the image, and a 120-pixel image lands at x 28.
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                setClipRect(0, 0, 176, 208);
                _screenGraphics.setColor(16777215);
                fillClippedRect(0, 0, 176, 208);
                _screenGraphics.drawImage(_splashImage, 176 - _splashImage.getWidth() >> 1, 208 - _splashImage.getHeight() >> 1, 20);
                // One load step per frame keeps the splash on screen while loading: graphics and
                // input first, then tables from "/1", strings from "/3", then sprites and the font
                // cache from "/5". Steps 7 and 11 to 13 do nothing. "/1" and "/3" are opened in
                // one step and closed in a later one, so the order must be kept.
                switch (_loadStep) {
                    case 1:
                        initMenuGraphics();
                        initTrackGraphics();
                        initHudGraphics();
                        InputState.init(GloftFEGT.midlet, GloftFEGT.display, 176, 208);
                        break;
                    case 2:
                        DataReader.openPack("/1");
                        break;
                    case 3:
                        DataReader.loadEntries(0, -1, -1);
                        break;
                    case 4:
                        loadCurveTables();
                        DataReader.closePack();
                        break;
                    case 5:
                        DataReader.openPack("/3");
                        break;
                    case 6:
                        DataReader.loadStrings(2);
                        // Title and subtitle are built once from strings 13, 14 and 15,
                        // upper-cased and kept for later loading screens.
                        if (_loadingTitle == null || _loadingSubtitle == null) {
                            _loadingTitle = DataReader.getString(13).toUpperCase();
                            _loadingSubtitle = (DataReader.getString(14) + DataReader.getString(15)).toUpperCase();
                        }

                        DataReader.closePack();
                        break;
                    case 8:
                        DataReader.openPack("/5");
                        _sprites[42] = createSprite(42, true, 0, -1);
                        break;
                    case 9:
                        initSprite(0, 0);
                        break;
                    case 10:
                        _fonts[0].buildCache(1, 0, -1, -1);
                        break;
                    default:
                        break;
                }

                // The splash ends only after _loadStep has passed 13 and more than 12288 step
                // units, three seconds, have been summed.
                _timer += (long) _deltaTime;
                if (_loadStep <= 13) {
                    ++_loadStep;
                } else if (_timer > 12288L) {
                    _introPage = 0;
                    // Loads the text for intro page 0 and opens loader state 12 with 52, the
                    // intro, as the state to follow.
                    _loadingText = DataReader.getStringBytes(12 + _introPage);
                    openScreen(12, 52);
                    _splashImage = null;
                    // From here _timer holds a wall-clock deadline six seconds ahead, which the
                    // online branch of state 12 compares with System.currentTimeMillis().
                    _timer = System.currentTimeMillis() + 6000L;
                }
                break;
            case 4:
            case 7: {
                // Builds a 20-slot table from key slot to InputState code; several slots share a
                // code. Unlisted slots keep 0, the same value state 6 sends when no slot is
                // negative.
                _keyMap = new byte[20];
                _keyMap[0] = 0;
                _keyMap[11] = 21;
                _keyMap[12] = 32;
                _keyMap[13] = 23;
                _keyMap[14] = 24;
                _keyMap[15] = 25;
                _keyMap[3] = 21;
                _keyMap[5] = 23;
                _keyMap[6] = 25;
                _keyMap[7] = 24;
                _keyMap[9] = 32;
                _keyMap[16] = 0;
                _keyMap[18] = 25;
                _keyMap[19] = 26;
                String prompt = DataReader.getString(507);
                // Resources are freed, the game saved and state 6 opened in the same frame, so
                // this state lasts exactly one tick.
                releaseAll();
                InputState.setText(prompt, 0);
                _textReady = false;
                saveGame();
                setMode(6);
                break;
            }
            case 6:
            case 8: {
                // When several slots are negative in one frame the highest-numbered one wins,
                // because the loop keeps overwriting key.
                byte key = 0;
                for (int index = 0; index != _keyMap.length; ++index) {
                    if (_keyStates[index] < 0) {
                        key = _keyMap[index];
                    }
                }

                InputState.paint(_screenGraphics);
                boolean done = InputState.handleKey(key);
                // Once InputState reports entry finished, the map is dropped and the loader takes
                // the game to state 18.
                if (done) {
                    _keyMap = null;
                    openScreen(12, 18);
                }
                break;
            }
            case 12:
                // General loader. An offline resume throws away what was loaded and restarts from
                // _subState 0. An online resume only closes the pack and keeps its progress.
                DataReader.updateSound();
                if (_resumed) {
                    _loadIndex = 0;
                    DataReader.closePack();
                    if (!_onlineMode) {
                        releaseAll();
                        _backgroundSprite = null;
                        System.gc();
                        _subState = 0;
                    }
                }

                // The first two frames each run one load step without a progress bar. _loadIndex
                // is cleared after the second so the counted phase starts from zero.
                if (_subState == 0) {
                    if (_onlineMode) {
                        loadOnlineStep();
                    } else {
                        loadStep();
                    }

                    _subState = 1;
                } else if (_subState == 1) {
                    if (_onlineMode) {
                        loadOnlineStep();
                    } else {
                        loadStep();
                    }

                    _loadIndex = 0;
                    ++_subState;
                } else if (_subState == 2) {
                    // Marks a fresh entry into the counted phase; a garbage collection runs and
                    // both counters restart.
                    if (_stateChanged) {
                        System.gc();
                        _loadStep = 0;
                        _loadIndex = 0;
                        _stateChanged = false;
                    }

                    if (_onlineMode) {
                        loadOnlineStep();
                    } else {
                        // The last drawProgress argument differs by loading kind: 35 when
                        // returning to 37, 21 otherwise. States 13, 14 and 42 pass 14, 9 and 23.
                        drawProgress(88, 190, _loadStep, _returnState == 37 ? 35 : 21);
                    }

                    if (_onlineMode) {
                        // Online loading finishes only when stepState reports done and the
                        // wall-clock deadline in _timer has passed; _timer is then cleared.
                        if (stepState() && System.currentTimeMillis() >= _timer) {
                            clearKeys();
                            returnToScreen();
                            _timer = 0L;
                        }
                    } else if (stepLoading()) {
                        if (_returnState == 37) {
                            // For a return to 37, the frame ends early with the state unchanged
                            // until the matching phase reports done: runUnloadPhase for a quick
                            // race, runLoadPhase otherwise. Only then does it save and play sound
                            // 1.
                            if ((_quickRace || !runLoadPhase(true)) && (!_quickRace || !runUnloadPhase(true))) {
                                break;
                            }

                            saveGame();
                            DataReader.playSound(1, 0, 1);
                        } else if (_returnState != 52 && _returnState != 20) {
                            DataReader.playSound(0, 0, 1);
                        }

                        // Every return except the one to 52 leaves _confirmEnabled set for the
                        // next screen.
                        if (_returnState != 52) {
                            _confirmEnabled = true;
                        }

                        clearKeys();
                        returnToScreen();
                    }
                }
                break;
            case 13:
                DataReader.updateSound();
                // Same two-frame start and counted phase as state 12, without online or resume
                // handling; it returns once runLoadPhase(false) reports done.
                if (_subState == 0) {
                    loadStep();
                    _subState = 1;
                } else if (_subState == 1) {
                    loadStep();
                    _loadIndex = 0;
                    ++_subState;
                } else if (_subState == 2) {
                    if (_stateChanged) {
                        System.gc();
                        _loadStep = 0;
                        _loadIndex = 0;
                        _stateChanged = false;
                    }

                    drawProgress(88, 190, _loadStep, 14);
                    if (runLoadPhase(false)) {
                        clearKeys();
                        returnToScreen();
                    }
                }
                break;
            case 14:
                DataReader.updateSound();
                // Mirror of state 13 that waits on runUnloadPhase(false) instead.
                if (_subState == 0) {
                    loadStep();
                    _subState = 1;
                } else if (_subState == 1) {
                    loadStep();
                    _loadIndex = 0;
                    ++_subState;
                } else if (_subState == 2) {
                    if (_stateChanged) {
                        System.gc();
                        _loadStep = 0;
                        _loadIndex = 0;
                        _stateChanged = false;
                    }

                    drawProgress(88, 190, _loadStep, 9);
                    if (runUnloadPhase(false)) {
                        clearKeys();
                        returnToScreen();
                    }
                }
                break;
            case 15:
                // One-frame transition: the background sprite is dropped, one load step runs,
                // resources are freed and control returns at once.
                _backgroundSprite = null;
                loadStep();
                releaseAll();
                returnToScreen();
                break;
            case 17:
                setClipRect(0, 0, 176, 208);
                // The background is repainted when the counter modulo 8 is 0 or 4, and the label
                // only on 0. The label therefore shows for four frames and is wiped for four, a
                // blink with an eight-frame period. The first frame after a change paints both.
                if (_frameCounter % 8 == 0 || _frameCounter % 8 == 4 || _stateChanged) {
                    _backgroundSprite.paintFrame(_screenGraphics, 0, 0, 0, 0);
                }

                if (_frameCounter % 8 == 0 || _stateChanged) {
                    _fonts[0].palette = 1;
                    drawLabelById(31, 0, 88, 158, 33);
                }

                if (_keyStates[15] > 0 || _keyStates[6] > 0) {
                    if (_backgroundSprite != null) {
                        _backgroundSprite.release();
                        _backgroundSprite = null;
                    }

                    setMode(18);
                    clearKeys();
                }

                // Cleared after the first frame so later frames repaint only on the eight-frame
                // schedule.
                _stateChanged = false;
                break;
            case 18:
                // Exceptions from these handlers are printed and swallowed. The state stays as it
                // was and the next tick calls the handler again.
                try {
                    updateTitleMenu(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 37:
                updatePostRace(0);
                break;
            case 41: {
                // A quick race forces one setup: no traffic or police, ghost on, opponent level 7
                // and normal mode. _lapCount 0 makes the track's own lap count apply below, and
                // the rival stays only on track 4. Career free ride keeps the track-4 rule but
                // turns the ghost off and uses level 0.
                if (_quickRace) {
                    _lapCount = 0;
                    _trafficEnabled = false;
                    _policeEnabled = false;
                    _rivalDisabled = _trackId != 4;
                    _ghostEnabled = true;
                    _opponentLevel = 7;
                    _gameMode = 0;
                } else if (_careerMode && _gameMode == 5) {
                    _trafficEnabled = false;
                    _policeEnabled = false;
                    _rivalDisabled = _trackId != 4;
                    _ghostEnabled = false;
                    _opponentLevel = 0;
                }

                if (_gameMode != 1) {
                    resetState();
                }

                // Sound 6 starts only when channel 0 has no state or is not playing, so music
                // already running carries on.
                if (DataReader.soundState[0] == 0 || !DataReader.isPlaying(0)) {
                    DataReader.stopSound(0);
                    DataReader.playSound(6, 0, 1);
                }

                _raceConfig[1] = (byte) _trackId;
                _raceConfig[0] = (byte) _carId;
                _raceConfig[2] = 0;
                // Byte 5 cycles 0, 1, 2, 0 across races. The stage byte is always 0 here, so every
                // lookup below reads stage 0 of the track.
                _raceConfig[5] = (byte) ((_raceConfig[5] + 1) % 3);
                byte track = _raceConfig[1];
                byte stage = _raceConfig[2];
                _trackColors[0] = _trackParams[track][stage][6];
                _trackColors[1] = _trackParams[track][stage][7];
                _trackColors[2] = _trackParams[track][stage][8];
                // A lap count set earlier wins; 0 or less takes slot 9 of the track parameters.
                if (_lapCount <= 0) {
                    _lapCount = _trackParams[track][stage][9];
                }

                _trackTheme = _trackParams[track][stage][5];
                _streetName = DataReader.getString(_trackInfo[track][1]);
                // One slot per lap, sized after the final lap count so the race state can index it
                // with lap - 1.
                _lapTimes = new int[_lapCount];
                _bestLap = 0;
                int previousTip = _tipIndex;
                // pick a loading tip different from the last one
                while ((_tipIndex = DataReader.random(476, 489)) == previousTip) {
                }

                // The tip is wrapped to 156 pixels. One load step runs now, and loader 15 opens
                // with 42, the race loader, to follow.
                _loadingTip = wrapText(DataReader.getString(_tipIndex), 0, 156);
                loadStep();
                _loadIndex = 0;
                openScreen(15, 42);
                break;
            }
            case 42:
                DataReader.updateSound();
                // A resume restarts race loading from the first step, closing the pack and
                // rebuilding the enemies.
                if (_resumed) {
                    _subState = 0;
                    _loadIndex = 0;
                    DataReader.closePack();
                    initEnemies();
                    System.gc();
                }

                if (_subState == 0) {
                    if (_loadIndex == 0) {
                        loadStep();
                        ++_subState;
                        _loadIndex = 0;
                    }
                } else {
                    if (_stateChanged) {
                        System.gc();
                        _loadIndex = 0;
                        _loadStep = 0;
                        _stateChanged = false;
                    }

                    drawProgress(88, 190, _loadStep, 23);
                    // When loading finishes, the intro in state 98 begins and the result-stripe
                    // offset is reset for the next finish.
                    if (isLoadStepDone()) {
                        setMode(98);
                        _stripeOffset = 0;
                    }
                }
                break;
            case 43:
                // Leaves a race with one load step every frame. _subState moves from 0 to 1 only
                // once channel 0 is silent, so the next screen waits for the music to end.
                loadStep();
                if (_subState == 1) {
                    initEnemies();
                    _streetName = null;
                    // A return to 41 starts the next free-ride leg directly, after reloading
                    // string table 0 from "/3". Otherwise the loader heads to menu 18, or to
                    // post-race screen 37 when the race had finished.
                    if (_returnState == 41) {
                        setMode(41);
                        _returnState = -1;
                        DataReader.openPack("/3");
                        DataReader.loadStrings(0);
                        DataReader.closePack();
                    } else if (!_raceOver) {
                        openScreen(12, 18);
                    } else {
                        openScreen(12, 37);
                    }
                } else {
                    if (!DataReader.isPlaying(0)) {
                        ++_subState;
                    }
                }
                break;
            case 44:
                // Leaving pause. If the race ended less than 20480 units ago, five seconds, the
                // win or loss jingle (sound 4 or 5) is prepared again. Otherwise the race music is
                // prepared if the race is still on.
                setScrollState(-1, -1, false);
                if (_resumed) {
                    setMode(45);
                    clearKeys();
                } else {
                    if (_endTimer > 0L && _endTimer < 20480L) {
                        DataReader.prepareSound(_won ? 4 : 5, 0);
                    } else if (!_raceOver) {
                        DataReader.prepareSound(_musicId, 0);
                    }

                    // resume starts true, so with channel 0 busy or nothing to start the game
                    // returns to _resumeState at once. Otherwise it waits, frame after frame,
                    // until playSound reports success.
                    boolean resume = true;
                    if (!DataReader.isPlaying(0)) {
                        if (_endTimer > 0L && _endTimer < 20480L) {
                            resume = DataReader.playSound(_won ? 4 : 5, 0, 1);
                        } else if (!_raceOver) {
                            resume = DataReader.playSound(_musicId, 0, 0);
                        }
                    }

                    if (resume) {
                        setMode(_resumeState);
                        clearKeys();
                    }
                }
                break;
            case 45:
                updatePauseMenu();
                break;
            case 46:
                setScrollState(18, 17, false);
                // Confirmation dialog. When opened from a race, the race frame is drawn first so
                // the dialog sits over it. The band from y 48 to 160 is then cleared and the
                // highlight starts on item 0.
                if (_stateChanged) {
                    if (_resumed || _pausedInGame && _lastState >= 95) {
                        drawFrame();
                        renderFrame();
                    }

                    setClipRect(0, 0, 176, 208);
                    _screenGraphics.setColor(0);
                    fillClippedRect(0, 48, 176, 112);
                    _menuSelection[1] = 0;
                    _redraw[1] = true;
                    _stateChanged = false;
                }

                if (_redraw[1]) {
                    setClipRect(0, 0, 176, 208);
                    // drawPanel returns the panel's top. The title sits 14 below it and the
                    // question 18 further down. The two items follow after another 18, 12 pixels
                    // apart, and the highlight frame is drawn 7 above its item.
                    int panelY = drawPanel(4, 0, 18, 17);
                    panelY += 14;
                    // Only actions 5, 6 and 1 get a title line; any other action shows just the
                    // question.
                    if (_menuSelection[0] == 5 || _menuSelection[0] == 6 || _menuSelection[0] == 1) {
                        _fonts[1].setPalette(0);
                        drawLabelById(_menuTitleIds[_menuSelection[0]], 1, 88, panelY, 3);
                    }

                    panelY += 18;
                    _fonts[0].setPalette(1);
                    drawLabelById(12, 0, 88, panelY, 3);
                    panelY += 18;

                    for (int item = 0; item < 2; ++item) {
                        if (item == _menuSelection[1]) {
                            _sprites[30].paintFrame(_screenGraphics, 6, 50, panelY - 7 + item * 12, 0);
                            _fonts[0].setPalette(2);
                        } else {
                            _fonts[0].setPalette(1);
                        }

                        drawLabelById(item == 0 ? 14 : 15, 0, 88, panelY + 12 * item, 3);
                    }

                    _redraw[1] = false;
                }

                // Slot 19 backs out to the pause menu without choosing.
                if (_keyStates[19] > 0) {
                    setMode(45);
                } else {
                    // _confirmEnabled is false only while action 1 has item 1 highlighted, and it
                    // is set again after any confirmed choice.
                    if (_menuSelection[0] == 1 && _menuSelection[1] != 0) {
                        _confirmEnabled = false;
                    } else {
                        _confirmEnabled = true;
                    }

                    if (handleNavigation(1, 2, 11, 12, true)) {
                        _confirmEnabled = true;
                        // Item 0 goes back to pause. Item 1 clears the win and race-over flags,
                        // then either leaves through 43 (action 5) or goes to state 0 (action 6).
                        // Action 1 restarts: reset, clear the challenge score and text, rebuild
                        // the layout and replay the intro, with challenge messages starting again
                        // from the hint.
                        if (_menuSelection[1] == 0) {
                            setMode(45);
                        } else {
                            _won = false;
                            _raceOver = false;
                            if (_menuSelection[0] == 5) {
                                setMode(43);
                            } else if (_menuSelection[0] == 6) {
                                setMode(0);
                            } else if (_menuSelection[0] == 1) {
                                reset();
                                setScrollState(-1, -1, false);
                                _challengeScore = 0;
                                _challengeText = null;
                                updateStatusFlags();
                                initLayout(_layoutId, _layoutParam);
                                if (_gameMode == 1) {
                                    _messageStep = 0;
                                }

                                setMode(98);
                            }
                        }
                    }
                }
                break;
            case 47:
                // Retry prompt after a lost race: the music stops and the highlight starts on item
                // 1.
                if (_stateChanged) {
                    DataReader.stopSound(0);
                    drawFrame();
                    _menuSelection[1] = 1;
                    _redraw[1] = true;
                    _stateChanged = false;
                }

                if (_redraw[1]) {
                    setClipRect(0, 0, 176, 208);
                    int panelY = drawPanel(3, 0, -1, 17);
                    panelY += 14;
                    setScrollState(-1, 17, false);
                    // Question string 30 is wrapped to the full 176-pixel width before drawing.
                    drawTextBytes(wrapTextBytes(DataReader.getStringBytes(30), 1, 176), 1, 88, panelY, 3);
                    panelY += 18;

                    for (int item = 0; item < 2; ++item) {
                        if (item == _menuSelection[1]) {
                            _sprites[30].paintFrame(_screenGraphics, 6, 50, panelY - 7 + item * 12, 0);
                            _fonts[0].setPalette(2);
                        } else {
                            _fonts[0].setPalette(1);
                        }

                        drawLabelById(item == 0 ? 14 : 15, 0, 88, panelY + 12 * item, 3);
                    }

                    _redraw[1] = false;
                }

                // Confirm is enabled only with item 0 highlighted. Item 0 leaves through 43, and
                // item 1 resets and replays the intro.
                _confirmEnabled = _menuSelection[1] == 0;
                if (handleNavigation(1, 2, 11, 12, true)) {
                    _confirmEnabled = true;
                    if (_menuSelection[1] == 0) {
                        setMode(43);
                    } else {
                        reset();
                        setMode(98);
                    }
                }
                break;
            case 48: {
                if (_stateChanged) {
                    setScrollState(18, -1, false);
                    if (_pausedInGame) {
                        _menuSelection[1] = 0;
                    }

                    if (_resumed || _pausedInGame && _lastState >= 95) {
                        drawFrame();
                        renderFrame();
                    }

                    _redraw[1] = true;
                    _stateChanged = false;
                }

                if (_redraw[1]) {
                    // Only page 0 has text, string 24, which is wrapped to 136 pixels.
                    byte[] text = null;
                    if (_menuSelection[1] == 0) {
                        text = DataReader.getStringBytes(24);
                    }

                    byte[] wrapped = wrapTextBytes(text, 0, 136);
                    // Lines are one more than the newline bytes (value 10), so text wrapped into
                    // three lines makes a four-line panel.
                    int lines = 1;

                    for (int index = 0; index < wrapped.length; ++index) {
                        if (wrapped[index] == 10) {
                            ++lines;
                        }
                    }

                    setClipRect(0, 0, 176, 208);
                    _screenGraphics.setColor(0);
                    fillClippedRect(0, 48, 176, 112);
                    _stateChanged = false;
                    setClipRect(0, 0, 176, 208);
                    int panelY = drawPanel(lines + 1, 0, 18, -1);
                    panelY += 14;
                    _fonts[1].setPalette(0);
                    drawLabelById(_menuTitleIds[_menuSelection[0]], 1, 88, panelY, 3);
                    // Centres the text under the title: three lines put its centre 3 * 12 / 2 + 12
                    // = 30 below.
                    int textY = panelY + (lines * 12 / 2 + 12);
                    _fonts[0].setPalette(1);
                    measureTextBytes(wrapped, 0, 88, textY, 3);
                    _redraw[1] = false;
                }

                // phase runs from -3 to 2 over six frames, and bounce is its absolute value: 3, 2,
                // 1, 0, 1, 2. The arrow therefore shifts left by up to three pixels, and its
                // backing rectangle is cleared first so old copies do not remain.
                int phase = _frameCounter % 6 - 3;
                int arrowHeight = _sprites[30].getFrameHeight(9);
                int arrowWidth = _sprites[30].getFrameWidth(9);
                int bounce = phase > 0 ? phase : -phase;
                _screenGraphics.setColor(0);
                if (_menuSelection[1] >= 1) {
                    _screenGraphics.fillRect(0, 104 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    _sprites[30].paintFrame(_screenGraphics, 9, 14 - bounce, 104, 1);
                }

                if ((_keyStates[13] < 0 || _keyStates[5] < 0) && _menuSelection[1] >= 1) {
                    --_menuSelection[1];
                    _redraw[1] = true;
                }

                if ((_keyStates[14] < 0 || _keyStates[7] < 0) && _menuSelection[1] < 0) {
                    ++_menuSelection[1];
                    _redraw[1] = true;
                }

                // Slot 19 closes the page and restores the screen shown before it.
                if (_keyStates[19] > 0) {
                    restorePreviousScreen();
                }
                break;
            }
            case 52:
                try {
                    updateIntroScreen();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 53:
                try {
                    updateMenuScreen();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 59:
                try {
                    updateOptions(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 60:
                try {
                    updateLevelSelect(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 61:
                try {
                    updateDetailScreen(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 62:
                try {
                    updateMenu3(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 63:
                try {
                    updateMainMenu(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 64:
                try {
                    drawLevelSelect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // These three handlers run without the exception guard used by most neighbouring
            // states.
            case 71:
                drawRoundSummary(0);
                break;
            case 72:
                updateMenu(0);
                break;
            case 73:
                updateResultScreen(0);
                break;
            case 74:
                try {
                    updateResultScreen2(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 75:
                try {
                    updateScreen(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 76:
                try {
                    updateGameScreen(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 77:
                try {
                    updateCarSelect(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 79:
                try {
                    updateTrackSelect(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 80:
                try {
                    updateMenu4(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 82:
                try {
                    updateDetail(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 90:
                try {
                    updateTicker();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 93:
                try {
                    updateCredits();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 94:
                try {
                    updateHelp();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 95:
                // Race state. Outside free ride the race is over as soon as the player's lap
                // passes _lapCount; free ride skips this lap check.
                if (!_raceOver && _gameMode != 5) {
                    _raceOver = _player.lap > _lapCount;
                }

                // Elapsed time, in plain milliseconds, counts only in modes 3 and 4, while the
                // race is on and the player's view mode is not -1.
                if (!_raceOver && _player.viewMode != -1 && (_gameMode == 3 || _gameMode == 4)) {
                    _elapsedTime += _frameDuration;
                }

                if (_countdown >= 0) {
                    _countdown -= _deltaTime;
                }

                // Slow motion cuts the step to a third for the rest of this frame, so the updates,
                // lap timing and camera easing below all slow down; 204 becomes 68. When the timer
                // runs out or the race is over, _stateChanged forces a redraw.
                if (_slowMotionTimer > 0) {
                    if ((_slowMotionTimer -= _deltaTime) > 0 && !_raceOver) {
                        _deltaTime /= 3;
                        _slowMotion = true;
                    } else {
                        _slowMotionTimer = 0;
                        _stateChanged = true;
                        _slowMotion = false;
                    }
                }

                // When the bonus timer crosses zero, the first non-negative table entry, or the
                // last entry if none, is paid into _money and counted in statistic 13. The
                // passed-car count then restarts.
                if (_bonusTimer > 0 && (_bonusTimer -= _deltaTime) <= 0) {
                    int bonus;
                    for (bonus = 0; 0 > _bonusTable[bonus] && bonus < _bonusTable.length - 1; ++bonus) {
                    }

                    _money += _bonusTable[bonus];
                    _statistics[13] += _bonusTable[bonus];
                    _passedCarCount = 0;
                }

                // The flash fades at 200 units per second. A 204 step takes (200 * 204) >> 12 = 9
                // off, and the result is clamped at 0.
                if (_flashTimer > 0 && (_flashTimer -= 200 * _deltaTime >> 12) < 0) {
                    _flashTimer = 0;
                }

                // Cleared before the updates, so a highlight shows only when something sets it
                // again this frame.
                _highlightX = -1;
                _highlightY = -1;
                updateFrame(_deltaTime);
                updateGame(_deltaTime);
                if (!_raceOver) {
                    if (_gameMode == 1) {
                        updateGameplay();
                    } else if (_gameMode == 5) {
                        updateCountdown();
                    }

                    // Runs once, while the race is still on. Normal mode asks getCurrentReward2
                    // whether it is a win, and duels need first place (_position 0). Free ride,
                    // drag race and time attack always count as won, while challenge mode leaves
                    // _won as it was.
                    if (_player.lap > _lapCount || _gameMode == 5 && isChargeFull()) {
                        if (_gameMode == 0) {
                            _won = getCurrentReward2();
                        } else if (_gameMode == 5) {
                            _won = true;
                        } else if (_gameMode == 3) {
                            _won = true;
                        } else if (_gameMode == 2) {
                            _won = true;
                        } else if (_gameMode == 4) {
                            _won = _position == 0;
                        }

                        signalGameEnd();
                    }
                }

                // Each step is added to the current lap's slot. During lap 1 it also builds
                // _bestLap, so lap 1's time is the first best, except in challenge type 7.
                if (!_raceOver && _player.lap > 0) {
                    _lapTimes[_player.lap - 1] += _deltaTime;
                    if (_player.lap == 1 && _challengeType != 7) {
                        _bestLap += _deltaTime;
                    }
                }

                // On a lap change past 1, _lapTimes[lap - 2] is the lap just finished. Entering
                // lap 3 reads lap 2's time, which replaces _bestLap if smaller.
                if (_player.lastLap != _player.lap && _player.lap > 1) {
                    int previousLap = _lapTimes[_player.lap - 2];
                    _lapTime = Config.raceTime;
                    if (_bestLap > previousLap) {
                        _bestLap = previousLap;
                    }
                }

                updateCamera();
                // In normal play _scale jumps straight to the target, and _slowScale catches up
                // only on the next frame once _scale stops changing.
                if (_raceOver) {
                    _scale = _targetScale;
                    _slowScale = _targetScale;
                    _decayScale = _targetScale;
                } else if (!_slowMotion && Car.slowdownTime <= 0) {
                    if (_scale != _targetScale) {
                        _scale = _targetScale;
                    } else {
                        _slowScale = _scale;
                    }

                    _decayScale = _scale;
                } else {
                    _scale = _targetScale;
                    if (_slowMotion) {
                        int gap;
                        // Closes the gap in proportion to the slow motion still left, so it
                        // reaches _scale as the timer ends. A gap of 2048 with 4096 left and a
                        // step of 68 adds 68 * 2048 / 4096 = 34.
                        if ((gap = _scale - _slowScale) > 0) {
                            _slowScale += _deltaTime * gap / _slowMotionTimer;
                        }

                        if (_slowScale > _scale) {
                            _slowScale = _scale;
                        }
                    } else {
                        _slowScale = _scale;
                    }

                    if (Car.slowdownTime <= 0) {
                        _decayScale = _scale;
                    } else {
                        int gap;
                        // Lowers _decayScale linearly over the remaining slowdown: step is the gap
                        // per unit of slowdownTime times 4096, scaled by this frame's step. A
                        // clamp keeps it from dropping below _scale.
                        if ((gap = _decayScale - _scale) > 0) {
                            int step = (gap << 12) / Car.slowdownTime;
                            _decayScale -= step * _deltaTime >> 12;
                        }

                        if (_decayScale < _scale) {
                            _decayScale = _scale;
                        }
                    }
                }

                drawFrame();
                renderFrame();
                // Each frame moves FOV, distance and tilt toward the preset for the current view
                // mode, keeping the fraction _cameraBlend / 6144 of the difference. Preset 280,
                // current 480 and blend 3072 give 280 + 200 * 3072 / 6144 = 380; at blend 0 the
                // value lands on the preset.
                if (_cameraBlend > 0) {
                    if ((_cameraBlend -= _deltaTime) < 0) {
                        _cameraBlend = 0;
                    }

                    int fov = _modeFov[_player.viewMode];
                    _cameraFov = fov + (_cameraFov - fov) * _cameraBlend / 6144;
                    int distance = _modeDistance[_player.viewMode];
                    _cameraDistance = distance + (_cameraDistance - distance) * _cameraBlend / 6144;
                    int tilt = _modeTilt[_player.viewMode];
                    _cameraTilt = tilt + (_cameraTilt - tilt) * _cameraBlend / 6144;
                }

                if (_raceOver) {
                    // Free ride chains legs. Odd steps drive track 5 with layout 3, and even steps
                    // take _freeRideTracks[step >> 1], so step 2 uses entry 1. A leg on the same
                    // track as the last restarts in place through the intro; other legs load
                    // through state 43 back into 41.
                    if (_gameMode == 5 && !isFreeRideDone()) {
                        if ((++_freeRideStep & 1) != 0) {
                            _trackId = 5;
                            _layoutId = 3;
                            _layoutParam = 13496;
                        } else {
                            _trackId = _freeRideTracks[_freeRideStep >> 1];
                            if (_lastTrackId == _trackId) {
                                selectTrack(_trackId, false);
                                resetState();
                                reset();
                                _player.lap = 0;
                                _lapTime = 0;
                                _recordFlag = 0;
                                setMode(98);
                                break;
                            }

                            _layoutId = 2;
                            _layoutParam = 12414;
                            // The second assignment wins: 0x307e is 12414, and clearing bit 1
                            // leaves 12412.
                            _layoutParam = 0x307e & ~2;
                        }

                        openScreen(43, 41);
                        break;
                    }

                    // Result screen: the race view is dimmed and a banner drawn. White lines every
                    // two pixels from y 97 to 111 form the band for the result text.
                    drawResultBackground();
                    dimScreen(48, 5000);
                    drawBanner(60, 0);
                    _screenGraphics.setColor(16777215);
                    for (int lineY = 97; lineY < 112; lineY += 2) {
                        _screenGraphics.drawLine(0, lineY, 176, lineY);
                    }

                    if (_won) {
                        // A placed finish shows label 43 plus the position, free ride label 42 and
                        // a challenge label 43; a loss shows 47.
                        int label;
                        if (_gameMode != 1 && _gameMode != 5) {
                            label = 43 + _position;
                        } else if (_gameMode == 5) {
                            label = 42;
                        } else {
                            label = 43;
                        }

                        // Two stripes slide in from opposite edges, 10 pixels per frame, until the
                        // offset reaches 176. The label appears once the offset passes 98, on the
                        // tenth frame.
                        if (_stripeOffset < 176) {
                            drawResultStripe(true, _stripeOffset, 97, true);
                            drawResultStripe(false, 176 - _stripeOffset, 97, true);
                            _stripeOffset += 10;
                        }

                        if (_stripeOffset >= 98) {
                            _fonts[1].palette = 0;
                            if (_gameMode != 1 && _gameMode != 5 && _position < 3) {
                                // The podium sprite uses frame 2 - position, so first place shows
                                // frame 2 and third place frame 0.
                                _sprites[26].paintFrame(_screenGraphics, 2 - _position, 88, 104, 0);
                            }

                            drawLabelById(label, 1, 88, 104, 3);
                        }

                        if (_gameMode != 1 && _gameMode != 5) {
                        }
                    } else {
                        _fonts[1].palette = 0;
                        drawLabelById(47, 1, 88, 104, 3);
                    }

                    // Challenge results add a one-line summary, with newlines turned into spaces.
                    // It appears once the stripes finish on a win, or at once on a loss.
                    if (_gameMode == 1 && (_stripeOffset >= 176 && _won || !_won)) {
                        _screenGraphics.setClip(0, 0, 208, 176);
                        if (_challengeText == null) {
                            _summaryText = buildChallengeSummary();
                            _summaryText = _summaryText.replace('\n', ' ');
                            drawChallengeText(_summaryText, 0, 0);
                        } else {
                            _screenGraphics.drawImage(_challengeImage, 2, 2, 20);
                        }
                    }

                    // The end jingle starts only while _endTimer is still 0, music is enabled and
                    // channel 0 is idle.
                    if (_endTimer == 0L && _musicEnabled && !DataReader.isPlaying(0)) {
                        DataReader.playSound(_won ? 4 : 5, 0, 1);
                    }

                    // After five seconds with the music stopped, or after ten seconds in any case,
                    // the game moves on. A loss outside a quick race offers retry state 47 when
                    // canRetry allows, clearing checkpoint and split times first. Otherwise it
                    // leaves through 43.
                    if (_player.finishState == 0) {
                        if (!DataReader.isPlaying(0) && _endTimer > 20480L || _endTimer > 40960L) {
                            DataReader.stopSound(0);
                            _challengeText = null;
                            if (!_won && !_quickRace) {
                                if (canRetry()) {
                                    if (_checkpointTimes != null) {
                                        for (int index = 0; index < _checkpointTimes.length; ++index) {
                                            _checkpointTimes[index] = 0;
                                        }
                                    }

                                    if (_splitTimes != null) {
                                        for (int index = 0; index < _splitTimes.length; ++index) {
                                            _splitTimes[index] = 0;
                                        }
                                    }

                                    setMode(47);
                                    _recordFlag = 0;
                                    break;
                                }

                                setMode(43);
                                break;
                            }

                            // Reached after a win or a quick race. In career mode a permitted
                            // retry happens only while the incremented _retryCount stays below 2.
                            // It restores the challenge and reloads goal and hint from string
                            // table 3 before switching back to table 1. Then it replays the intro.
                            if (_careerMode && canRetry()) {
                                if (++_retryCount < 2) {
                                    restoreChallenge();
                                    reset();
                                    _player.lap = 0;
                                    _lapTime = 0;
                                    _recordFlag = 0;
                                    _hintText = null;
                                    _goalText = null;
                                    DataReader.openPack("/3");
                                    DataReader.loadStrings(3);
                                    if (_goalTextId != -1) {
                                        _goalText = DataReader.getString(_goalTextId);
                                    }

                                    if (_hintTextId != -1) {
                                        _hintText = DataReader.getString(_hintTextId);
                                    }

                                    DataReader.loadStrings(1);
                                    DataReader.closePack();
                                    resetState();
                                    setMode(98);
                                    break;
                                }

                                setMode(43);
                                break;
                            }

                            setMode(43);
                            break;
                        }

                        _endTimer += (long) _deltaTime;
                    }
                }

                // Cleared at the end of every race frame, so a value set earlier in this frame
                // does not carry into the next.
                _stateChanged = false;
                break;
            case 96:
                // The crash sequence plays until _crashTimer runs out. Then respawn state 99
                // opens, with 95, the race, passed as the state to follow.
                updateCrash();
                drawFrame();
                if ((_crashTimer -= _deltaTime) <= 0) {
                    // Slot 15 is zeroed so that key reads as not held when driving resumes.
                    _keyStates[15] = 0;
                    _crashing = false;
                    // The respawn waits 819 step units, about a fifth of a second.
                    _respawnTimer = 819;
                    openScreen(99, 95);
                    int penalty;
                    // A crash costs 1 when _raceConfig[4] is 1, otherwise half the money rounded
                    // down, so 15 becomes 7. Statistic 14 records the loss and statistic 15 counts
                    // the crash.
                    if (_raceConfig[4] == 1) {
                        penalty = 1;
                    } else {
                        penalty = _money / 2;
                    }

                    _money -= penalty;
                    _statistics[14] -= penalty;
                    ++_statistics[15];
                }
                break;
            case 98: {
                // Pre-race intro: _introTimer runs only from step 3 on. Every frame the cars
                // update, the countdown stays 0 and the player's speed is held at 200.
                if (_introStep >= 3) {
                    _introTimer += _deltaTime;
                }

                Car.updateAll(_deltaTime);
                int countdownFrame = -1;
                _countdown = 0;
                _player.speed = 200;
                // Street, date and target-time captions appear only in free ride away from track
                // 5.
                boolean showCaptions = _gameMode == 5 && _trackId != 5;
                boolean captionsMoving = false;
                // The labelled blocks route the steps. Most steps leave through break introSteps.
                // Steps 5 and 6 use a plain break to fall into the step-6 code after the switch,
                // and step 7 uses break lastStep to reach the step-7 code. The countdown sprite
                // therefore shows frame 0, 1 and 2, each for 2457 units, about 0.6 seconds.
                introSteps: {
                    lastStep: {
                        switch (_introStep) {
                            case 0:
                                // Step 0 resets per-race timing: fresh lap slots, zeroed
                                // checkpoint and split times, and the camera at Config.viewHeight.
                                _lapTimes = null;
                                _lapTimes = new int[_lapCount];
                                _bestLap = 0;

                                for (int index = 0; index < _checkpointCount; ++index) {
                                    _checkpointTimes[index] = 0;
                                }

                                for (int index = 0; index < _splitCount; ++index) {
                                    _splitTimes[index] = 0;
                                }

                                _countdown = 0;
                                ++_introStep;
                                _cameraHeight = Config.viewHeight;
                                resetState();
                                if (showCaptions) {
                                    // Five caption slots and positions are created, but only the
                                    // first three get text. All positions start at 176, the right
                                    // edge of the 176-pixel area.
                                    _captions = new String[5];
                                    _captions[0] = _streetName;
                                    // Day and month are stored counting from zero and shown
                                    // counting from one.
                                    appendDate(_dayOfMonth + 1, _monthIndex + 1, _year);
                                    _captions[1] = _textBuffer.toString();
                                    appendTime(_targetTime);
                                    _captions[2] = _textBuffer.toString();
                                    _captionX = new int[5];

                                    for (int index = 0; index < _captionX.length; ++index) {
                                        _captionX[index] = 176;
                                    }

                                    countdownFrame = -1;
                                    _captionIndex = 0;
                                }
                                break introSteps;
                            case 1:
                                // Step 1 restarts channel 0 with the race music.
                                if (DataReader.isPlaying(0)) {
                                    DataReader.stopSound(0);
                                }

                                DataReader.playSound(_musicId, 0, 0);
                                ++_introStep;
                                break introSteps;
                            case 2:
                                ++_introStep;
                                _introTimer = 0;
                                break introSteps;
                            case 3: {
                                // Step 3 narrows the field of view over 6144 units, 1.5 seconds.
                                // Progress climbs to 4096, the remaining part is squared for
                                // easing, and 800 times it is added to 280. FOV starts at 1080, is
                                // 280 + ((2048 * 2048 >> 12) * 800 >> 12) = 480 half way, and ends
                                // at 280.
                                _cameraFov = 280;
                                int progress;
                                if ((progress = (_introTimer << 12) / 6144) > 4096) {
                                    progress = 4096;
                                }

                                int remaining = 4096 - progress;
                                int eased = remaining * remaining >> 12;
                                if ((_cameraFov += eased * 800 >> 12) < 280) {
                                    _cameraFov = 280;
                                }

                                if (_player.viewMode != -1) {
                                    _player.viewMode = 0;
                                }

                                // When step 3 ends with _raceConfig[4] at 0, the zoom target and
                                // its trailing copy become 4096, which step 4 grows _scale toward.
                                if (_introTimer > 6144) {
                                    if (_raceConfig[4] == 0) {
                                        _slowScale = 4096;
                                        _targetScale = 4096;
                                    }

                                    _introTimer = 0;
                                    ++_introStep;
                                }
                                break introSteps;
                            }
                            case 4:
                                _cameraFov = 280;
                                // Step 4 first grows _scale toward _slowScale by half of each
                                // step, holding _introTimer at 0 while doing so. _introZoom grows
                                // by half a step until it reaches 3276, about 1.6 seconds of
                                // steps.
                                if (_introZoom < 3276) {
                                    if (_scale < _slowScale) {
                                        _introTimer = 0;
                                        if ((_scale += _deltaTime >> 1) > _slowScale) {
                                            _scale = _slowScale;
                                        }

                                        _decayScale = _scale;
                                    }

                                    _introZoom += _deltaTime >> 1;
                                    break introSteps;
                                }

                                // After 2457 units, and once any hint or goal is done, captions
                                // slide left one after another until each is at x 20 or less. From
                                // 176 that takes 16 frames each. With all five done the intro
                                // moves on, or jumps to step 8 in mode 3, skipping the countdown.
                                if (_introTimer > 2457 && (_hintText == null && _goalText == null || _messageStep > 1)) {
                                    if (showCaptions) {
                                        captionsMoving = true;
                                        if (_captionIndex < 5) {
                                            _captionX[_captionIndex] -= 10;
                                            if (_captionX[_captionIndex] <= 20) {
                                                ++_captionIndex;
                                            }
                                            break introSteps;
                                        }
                                    }

                                    _introTimer = 0;
                                    if (_gameMode == 3) {
                                        _introStep = 8;
                                    } else {
                                        ++_introStep;
                                    }
                                }
                                break introSteps;
                            case 5:
                                _cameraFov = 280;
                                countdownFrame = 0;
                                if (_introTimer > 2457) {
                                    _introTimer = 0;
                                    ++_introStep;
                                    break;
                                }
                                break introSteps;
                            case 6:
                                break;
                            case 7:
                                break lastStep;
                            case 8: {
                                // Step 8 starts the race: lap time is cleared and the countdown
                                // set to 3000. In modes 0, 1, 2 and 4 the player's finishState is
                                // reset.
                                _lapTime = 0;
                                startRace();
                                countdownFrame = -1;
                                if (_gameMode == 1 || _gameMode == 4 || _gameMode == 0 || _gameMode == 2) {
                                    _player.finishState = 0;
                                }

                                _countdown = 3000;
                                int heightRatio;
                                // The zoom target becomes 4096 only when the start height is 256
                                // to 512 above Config.viewHeight. A gap of 384 gives (384 << 12) /
                                // 512 = 3072, inside the 2048 to 4096 range.
                                if ((heightRatio = (_startHeight - Config.viewHeight << 12) / 512) >= 2048 && heightRatio <= 4096) {
                                    _targetScale = 4096;
                                }

                                // Switches to race state 95 and rebuilds the layout, then draws
                                // one loading frame unless flag 2 is set.
                                setMode(95);
                                updateStatusFlags();
                                initLayout(_layoutId, _layoutParam);
                                if (!isFlagSet(2)) {
                                    drawLoadingFrame(1);
                                }
                                break introSteps;
                            }
                            default:
                                break introSteps;
                        }

                        _cameraFov = 280;
                        countdownFrame = 1;
                        if (_introTimer <= 2457) {
                            break introSteps;
                        }

                        _introTimer = 0;
                        ++_introStep;
                    }

                    // Step 7 switches the view to mode 1 for the last countdown frame. When it
                    // times out the sprite is hidden and step 8 runs on the next frame.
                    if (_player.viewMode != -1) {
                        _player.viewMode = 1;
                    }

                    countdownFrame = 2;
                    if (_introTimer > 2457) {
                        _introTimer = 0;
                        ++_introStep;
                        countdownFrame = -1;
                    }
                }

                // Time attack also runs the frame update during the intro, on top of Car.updateAll
                // above.
                if (_gameMode == 3) {
                    updateFrame(_deltaTime);
                }

                drawFrame();
                renderFrame();
                if (countdownFrame != -1 && _player.viewMode != -1) {
                    _sprites[26].paintFrame(_screenGraphics, countdownFrame, 88, 104, 0);
                }

                // Step 4 message box. _messageStep 0 shows the hint, or the goal when there is no
                // hint, and step 1 shows the goal after a hint. Missing or empty text jumps to 3,
                // which counts as done. Slot 19 dismisses at once.
                if ((_hintText != null || _goalText != null) && _introStep == 4) {
                    String message = null;
                    if (_messageStep == 0) {
                        if (_hintText != null && !"".equals(_hintText)) {
                            message = _hintText;
                        } else if (_goalText != null && !"".equals(_goalText)) {
                            message = _goalText;
                        } else {
                            _messageStep = 3;
                        }
                    } else if (_messageStep == 1) {
                        if (_hintText != null && !"".equals(_hintText)) {
                            if (_goalText != null && !"".equals(_goalText)) {
                                message = _goalText;
                            } else {
                                _messageStep = 3;
                            }
                        } else {
                            _messageStep = 3;
                        }
                    }

                    if (message != null) {
                        // The scroll state gets 175 as its second argument only while a hint is
                        // shown with a goal still to follow.
                        if (_hintText != null && _goalText != null && _messageStep == 0) {
                            setScrollState(19, 175, false);
                        } else {
                            setScrollState(19, -1, false);
                        }

                        _screenGraphics.setColor(16777215);
                        _screenGraphics.fillRect(0, 36, 176, 49);
                        DataReader.fillGradient(_screenGraphics, 0, 38, 176, 45, 4653570, 15155778);
                        _fonts[0].setPalette(1);
                        // The message is wrapped to 164 pixels and centred at (88, 60) inside the
                        // gradient band.
                        measureText(wrapText(message, 0, 164), 0, 88, 60, 3);
                        if (_keyStates[19] > 0) {
                            _messageStep = 3;
                        }
                    }
                }

                if (showCaptions && (captionsMoving || _introStep > 4)) {
                    setScrollState(-1, -1, false);
                    int caption = 0;
                    int captionY = 6;
                    // Captions sit 9 pixels apart from y 6, each at its own sliding x.
                    while (caption < 3) {
                        drawText(_captions[caption], 0, _captionX[caption], captionY, 20);
                        ++caption;
                        captionY += 9;
                    }

                    // Once the fourth position starts moving, two pairs of white lines grow. The
                    // top pair runs from the left edge to 176 - x and the bottom pair from x to
                    // the right edge, so both lengthen as x slides left.
                    if (_captionIndex >= 3) {
                        setDrawColor(16777215);
                        drawLine(0, 1, 176 - _captionX[3], 1);
                        drawLine(0, 3, 176 - _captionX[3], 3);
                        drawLine(_captionX[3], 34, 176, 34);
                        drawLine(_captionX[3], 32, 176, 32);
                    }
                }

                // After step 4 the player may rev before the start. With none of slots 15, 11, 6
                // and 3 positive, the camera height eases back to Config.viewHeight by min(3 *
                // step, 4096) / 4096 of the gap, 612 / 4096 for a 204 step, and the frame ends.
                // Holding one accelerates the player and eases the height toward 0 instead, and a
                // value of 1 plays effect 18.
                if (_introStep > 4) {
                    setScrollState(-1, -1, false);
                    if (_keyStates[15] <= 0 && _keyStates[11] <= 0 && _keyStates[6] <= 0 && _keyStates[3] <= 0) {
                        _cameraHeight += Math.min(Math.max(_deltaTime * 3, 0), 4096) * (Config.viewHeight - _cameraHeight) >> 12;
                        break;
                    }

                    if (_keyStates[15] == 1 || _keyStates[11] == 1 || _keyStates[6] == 1 || _keyStates[3] == 1) {
                        Car.playEffect(18, 4096, false, 10);
                    }

                    _player.accelerate(_deltaTime);
                    _cameraHeight += Math.min(Math.max(_deltaTime * 3, 0), 4096) * (0 - _cameraHeight) >> 12;
                }
                break;
            }
            case 99:
                // The screen stays black until _respawnTimer goes negative. The player is then
                // placed back at its lap, segment and offset.
                _screenGraphics.setColor(0);
                setClipRect(0, 0, 176, 208);
                _screenGraphics.fillRect(0, 0, 176, 208);
                if ((_respawnTimer -= _deltaTime) < 0) {
                    _player.placeAt(_player.lap, _player.segment, _player.offset, 0);
                    // move forward past segments flagged as not drivable
                    while ((_segmentFlags[_player.segment] & 0xf000) == 32768) {
                        // Moves 1024 along the track per pass until the segment's top four flag
                        // bits are no longer 0x8000.
                        _player.advance(1024);
                    }

                    // Speed at respawn is kept in _savedSpeed. Crash, drift and sideways motion
                    // are cleared, along with the shared slowdown and target index.
                    _savedSpeed = _player.speed;
                    _player.crashed = false;
                    _player.drifting = false;
                    _player.sideSpeed = 0;
                    Car.slowdownTime = 0;
                    Car.targetIndex = -1;
                    Car.resetAll();
                    // An enabled, active ghost outside time attack is placed at the same point,
                    // with 9216 as the last argument, and its motion is reset.
                    if (_ghostEnabled && _gameMode != 3 && _ghost.active) {
                        _ghost.placeAt(_player.lap, _player.segment, _player.offset, 9216);
                        _ghost.finishState = 0;
                        _ghost.speed = 0;
                        _ghost.bumpTimer = 0;
                        _ghost.resetMotion();
                    }

                    // Duels add 30 to the penalty time for a respawn before lap 2.
                    if (_gameMode == 4 && _player.lap < 2) {
                        _penaltyTime += 30;
                    }

                    if (_rivalDisabled && _gameMode != 3) {
                        _rival.active = false;
                    }

                    // _fadeTimer starts at 16384, four seconds of step units.
                    _fadeTimer = 16384;
                    clearKeys();
                    returnToScreen();
                }
                break;
            default:
                break;
        }

        // Counted once per tick whatever the state, since every case leaves the switch by a break.
        ++_tickCount;
    }
}

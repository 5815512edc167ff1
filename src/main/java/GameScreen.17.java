/*
 * Loads, builds and resets what a game screen needs. loadPhaseAssets does one loading step per
 * call, chosen by menuState; it opens a resource package, loads sprites, fonts, palettes or
 * cursors from it, and closes it in a later step. releaseAssets drops those references and
 * restores the key mapping. buildSpriteFrame composes a sprite frame, plus an optional overlay
 * frame, into a flat ARGB array by drawing each module through fillPixelRows, with itemDefs as the
 * scratch buffer. All state is static and shared, so the order of calls matters: labels before
 * initMenuItems, and the player before setupButtons.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
	static int tickCount;
	static int menuState;
	static int loadStep;
	static int fadeLevel;
	static String[] menuTexts;
	static int menuSelection;
	/**
	 * Read in records of five ints; the int at offset 1 of a record is a sprite id, or -1 when
	 * that record has no sprite to load or release.
	 */
	static final int[] levelTable;
	static int scoreTotal;
	static int scoreBest;
	static int timerValue;
	static int timerLimit;
	static int messageIndex;
	static int messageTimer;
	static Sprite backgroundFrame;
	static Sprite titleSprite;
	static int menuTop;
	static int menuLeft;
	static int menuWidth;
	static int menuHeight;
	static int menuItemHeight;
	static int menuScroll;
	static int menuCursor;
	static int menuFirst;
	static int menuLast;
	static int menuCount;
	static int menuAnim;
	static int menuDelay;
	static Image titleImage;
	static int[] levelIds;
	static Sprite optionSprite;
	static int popupTimer;
	static int popupType;
	static boolean doubleBuffered;
	static boolean isNextHit;
	static int lastKey;
	private static String[] buttonNames;
	static final int[] jumpSizes;
	static int[] itemOffsets;
	static boolean soundOn;
	static boolean vibrateOn;
	static boolean autoAdvance;
	static String resourcePath;
	static Image[] effectImages;
	static Sprite[] fonts;
	static Sprite[] sprites2;
	static Sprite[] buttonSprites;
	static int cameraDistance;
	static int cameraTilt;
	static int cameraX2;
	static int cameraHeight;
	static int baseOffset2;
	static int anchorIndex;
	static int dropDelta;
	static int anchorZ;
	static int mapHeight;
	static int scrollStep2;
	static int scrollSpeed;
	static int horizonY;
	static int initialScroll;
	static int currentLevel;
	static int columns;
	static int flagLevel;
	/**
	 * Indexed by [currentLevel][flagLevel]; holds records of five ints, and bossData at the same
	 * indices gives how many records are in use.
	 */
	static int[][][] hitboxData;
	static int[][] bossData;
	static int rightHudOffsetY;
	static int hitX;
	static int ghostCount;
	static int ghostTimer;
	static int ghostIndex;
	static int scrollPos;
	static Actor player;
	static Actor[] sprites;
	static Actor camera;
	static int pageStart;
	static int pageCount2;
	static int pageOffset;
	static int hudSpriteA;
	static int hudSpriteB;
	static int downSprite;
	static int hudSpriteD;
	static int hudLayer;
	static boolean clipped;
	static boolean multiPlayer;
	static int gameState;
	static int resultCode2;
	/**
	 * After loading step 2 this refers to Sprite.pixelBuffer itself, so writes here also change
	 * that shared buffer; fillPixelRows reads module pixels from it.
	 */
	static int[] itemDefs;
	/**
	 * Per built slot: one frame of {width, height, x, y}, where x and y are the top-left of the
	 * composed box relative to the sprite origin.
	 */
	static int[][][] spriteFrames;
	static int[][] spritePixels;
	static int bottomMargin;
	static boolean isPaused;
	static int levelState;
	static boolean animating;
	static Image backdropImage;
	static int[] rankTable;

	private static void resetLevelState() {
		cameraDistance = 140;
		isPaused = false;
		Actor.resetAll();
		Actor.stopped = false;
		player.state = 0;
		player.visible = true;
		player.direction = 1;
		scrollPos = LevelConfig.startScroll;
		Actor.globalTimer = 0;
		Actor.globalScore = 0;
		camera.visible = false;
		baseOffset2 = 0;
		scrollStep2 = 0;
		scrollSpeed = 0;
		doubleBuffered = false;
		isNextHit = false;
		lastKey = -1;
		pageCount2 = 0;
		cameraTilt = initialScroll;
		mapHeight = 0;
		cameraHeight = 0;
		anchorZ = player.z;
		horizonY = bottomMargin;
		cameraX2 = 0;
		pageOffset = 0;
		// Wraps the offset into a column index and a remainder in 0..1023. For pageOffset -2000:
		// -2000 % 1024 gives -976, plus 1024 gives 48; -2000 / 1024 gives -1, which becomes
		// columns - 1. Here pageOffset was just set to 0, so both end at 0.
		dropDelta = pageOffset % 1024;
		anchorIndex = pageOffset / 1024;
		if(dropDelta < 0) {
			dropDelta += 1024;
		}

		if(anchorIndex < 0) {
			anchorIndex += columns;
		}

		hitX = 0;
		rightHudOffsetY = 0;
		initBars();
		Actor.resetPositions();
		Actor.resetStates();
		resetBars();
		resultCode2 = 0;
		Actor.globalCounter = 0;
		pageStart = 0;
		ghostCount = -1;
		ghostTimer = 0;
		ghostIndex = 0;

		// Clears field 4 of every in-use record for this level and flag; the record count comes
		// from bossData.
		for(int entry = 0; entry < bossData[currentLevel][flagLevel]; ++entry) {
			hitboxData[currentLevel][flagLevel][entry * 5 + 4] = 0;
		}

		clipped = false;
	}

	/**
	 * Builds a single frame with no overlay; the two -1 arguments skip the overlay lookup.
	 */
	private static void addSprite(int index, int spriteIndex, int frame) {
		buildSpriteFrame(index, spriteIndex, frame, -1, -1, false);
	}

	/**
	 * fromButtons takes the base sprite from buttonSprites and ignores any overlay. Otherwise an
	 * overlayIndex other than -1 adds a second frame from sprites2, drawn after the base so its
	 * opaque pixels cover the base's.
	 */
	private static void buildSpriteFrame(int index, int spriteIndex, int frame, int overlayIndex, int overlayFrame, boolean fromButtons) {
		Object unused = null;
		Sprite overlay = null;
		Sprite base;
		if(fromButtons) {
			base = buttonSprites[spriteIndex];
		} else {
			base = sprites2[spriteIndex];
			if(overlayIndex != -1) {
				overlay = sprites2[overlayIndex];
			}
		}

		int[] bounds = new int[4];
		base.getFrameBounds(bounds, frame, 0, 0, 0);
		int x = bounds[0];
		int y = bounds[1];
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		int[] pixels;
		if(overlay != null) {
			int[] overlayBounds = new int[4];
			overlay.getFrameBounds(overlayBounds, overlayFrame, 0, 0, 0);
			// combined bounding box of both frames
			int left = GameCanvas.min(bounds[0], overlayBounds[0]);
			int top = GameCanvas.min(bounds[1], overlayBounds[1]);
			int right = GameCanvas.max(bounds[2], overlayBounds[2]);
			int bottom = GameCanvas.max(bounds[3], overlayBounds[3]);
			x = left;
			y = top;
			width = right - left;
			height = bottom - top;
		}

		// Runs just before allocating the width*height buffer, which can be large.
		collectGarbage();
		pixels = new int[width * height];
		pixels = fillPixelRows(pixels, base, frame, x, y, width);
		if(overlay != null) {
			pixels = fillPixelRows(pixels, overlay, overlayFrame, x, y, width);
		}

		// The slot now owns this pixel array and a one-frame size record; any earlier content of
		// the slot is replaced.
		spritePixels[index] = pixels;
		spriteFrames[index] = new int[1][4];
		spriteFrames[index][0][0] = width;
		spriteFrames[index][0][1] = height;
		spriteFrames[index][0][2] = x;
		spriteFrames[index][0][3] = y;
	}

	// Draws every module of a frame into the target pixel array, skipping fully transparent pixels.
	private static int[] fillPixelRows(int[] target, Sprite sprite, int frame, int originX, int originY, int targetWidth) {
		for(int module = 0; module < sprite.getModuleCount(frame); ++module) {
			int moduleId = sprite.getModuleId(frame, module);
			int moduleX = sprite.getModuleX(frame, module) - originX;
			int moduleY = sprite.getModuleY(frame, module) - originY;
			int flags = sprite.getModuleFlags(frame, module);
			int moduleWidth = sprite.getModuleWidth(frame, module);
			int moduleHeight = sprite.getModuleHeight(frame, module);
			boolean flipX = false;
			if((flags & 1) != 0) {
				flipX = true;
			}

			boolean flipY = false;
			if((flags & 2) != 0) {
				flipY = true;
			}

			if(sprite.moduleData != null) {
				sprite.decodeModule(moduleId);
			} else if(sprite.getModuleImage(moduleId, sprite.currentPalette) != null) {
				// Here width equals moduleWidth and startIndex is 0, so shiftPixelRows reads the
				// module into itemDefs row by row and returns without moving anything.
				shiftPixelRows(sprite.getModuleImage(moduleId, sprite.currentPalette), itemDefs, 0, moduleWidth, 0, 0, moduleWidth, moduleHeight);
			}

			int source = 0;
			int row;
			int endRow;
			int step;
			// A vertical flip walks destination rows from the bottom up while the source still
			// reads forward, row by row.
			if(flipY) {
				row = moduleHeight - 1;
				endRow = -1;
				step = -1;
			} else {
				row = 0;
				endRow = moduleHeight;
				step = 1;
			}

			while(row != endRow) {
				int dest = (moduleY + row) * targetWidth + moduleX;
				if(!flipX) {
					for(int col = moduleWidth; col-- > 0; ++dest) {
						if((itemDefs[source] & -16777216) != 0) {
							target[dest] = itemDefs[source];
						}

						++source;
					}
				} else {
					// A horizontal flip jumps source to the end of the row and reads it backwards;
					// the ++source after the loop moves it to the next row. Example with width 3
					// starting at 0: it reads 2, 1, 0 and then continues at 3.
					source += moduleWidth - 1;

					for(int col = 0; col < moduleWidth; ++col) {
						if((itemDefs[source - col] & -16777216) != 0) {
							target[dest] = itemDefs[source - col];
						}

						++dest;
					}

					++source;
				}

				row += step;
			}
		}

		return target;
	}

	private static Image loadImage(int imageIndex) throws Exception {
		byte[] imageData = GameCanvas.loadData(imageIndex);
		Image img = Image.createImage(imageData, 0, imageData.length);
		collectGarbage();
		return img;
	}

	/**
	 * getRGB packs the region at regionWidth pixels per row from index 0. Each row r is then moved
	 * to r*width + startIndex. Example: width 5, a 3-by-2 region, start 0: pitch is 2, and row 1
	 * moves from index 3 to index 5.
	 */
	private static void shiftPixelRows(Image image, int[] pixels, int startIndex, int width, int offsetX, int offsetY, int regionWidth, int regionHeight) {
		image.getRGB(pixels, 0, regionWidth, offsetX, offsetY, regionWidth, regionHeight);
		int pitch = width - regionWidth;
		int index = pitch * regionHeight + startIndex;
		
		// Zero happens only when width equals regionWidth and startIndex is 0, meaning the rows
		// already sit where they belong.
		if(index == 0) {
			return;
		}

		// Rows go from the bottom up because each destination is at or after its source, so lower
		// rows must move out before upper rows are copied.
		for(int row = regionHeight - 1; row >= 0; --row) {
			index -= pitch;
			int rowOffset = row * regionWidth;
			for(int col = 0; col < regionWidth; col++) {
				pixels[rowOffset + index + col] = pixels[rowOffset + col];
				pixels[rowOffset + col] = 0;
			}
		}
	}

	/**
	 * The slot count depends on levelState (and for state 1 also on gameState and multiPlayer),
	 * and an unlisted state keeps 1. sprites and itemOffsets get the same length; Actors are
	 * created for every slot but the last, e.g. 3 of 4 when levelState is 2.
	 */
	private static void initBuffers() {
		int count = 1;
		switch(levelState) {
			case 0:
				count = 8;
				break;
			case 1:
				if(gameState == 3) {
					count = 8;
				} else {
					count = multiPlayer ? 2 : 1;
				}
				break;
			case 2:
				count = 4;
				break;
			case 3:
				count = 1;
				break;
			case 4:
				count = 2;
				break;
			case 5:
				count = 1;
				break;
			case 6:
				count = 1;
				break;
			default:
				break;
			}

		sprites = new Actor[count];
		itemOffsets = new int[count];

		for(int i = 0; i < count - 1; ++i) {
			sprites[i] = new Actor();
		}

	}

	/**
	 * Turns the text for an id into initial, dot, space and the text after the first space. If
	 * there is no space, indexOf gives -1 and the whole name follows the initial.
	 */
	private static String abbreviateName(int value) {
		String fullName = GameCanvas.getText(value);
		int spaceIndex = fullName.indexOf(" ");
		char firstInitial = fullName.charAt(0);
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(firstInitial);
		buffer.append(". ");
		
		String lastName = fullName.substring(spaceIndex + 1);
		buffer.append(lastName);
		
		return buffer.toString();
	}

	/**
	 * Each slot but the last takes a text id of 386 plus an unused index. It starts at a random
	 * index and probes forward modulo count, so no index is used twice: with count 4, a start of 2
	 * and 2 already used, it takes 3.
	 */
	private static void shuffleLabels(int count) {
		buttonNames = new String[count];
		boolean[] used = new boolean[count];
		GameCanvas.seedRandom(GameCanvas.randomSeed());
		for(int i = 0; i < buttonNames.length - 1; ++i) {
			int idx = 0 + GameCanvas.random(0, count);
			for(int j = 0; j < buttonNames.length; ++j) {
				int check = (idx + j) % count;
				if(!used[check]) {
					buttonNames[i] = abbreviateName(386 + check);
					used[check] = true;
					break;
				}
			}
		}
	}

	/**
	 * Creates a one-slot array only when none exists yet, so in that case only index 0 is valid.
	 */
	private static void setLabel(int index, int value) {
		if(buttonNames == null) {
			buttonNames = new String[1];
		}
		buttonNames[index] = abbreviateName(value);
	}

	/**
	 * Replaces the Actors made in initBuffers. buttonNames must already hold at least
	 * sprites.length - 1 names, so shuffleLabels or setLabel has to run first.
	 */
	private static void initMenuItems() {
		for(int i = 0; i < sprites.length - 1; ++i) {
			sprites[i] = new Actor();
			sprites[i].index = i;
			sprites[i].setup(i);
			sprites[i].name = buttonNames[i];
		}
	}

	/**
	 * hudSpriteB of -1 means there is no overlay sprite. In that case Actor.overlaySprite keeps
	 * whatever value it had before. player must be set and its characterId must be within
	 * jumpSizes.
	 */
	private static void setupButtons() throws Exception {
		sprites2[hudSpriteA].setPalette(hudLayer);
		if(hudSpriteB != -1) {
			copyFrames(sprites2[hudSpriteA], sprites2[hudSpriteB]);
			sprites2[hudSpriteB].setPalette(hudLayer);
		}

		sprites2[hudSpriteA].setPalette(hudLayer);
		sprites2[hudSpriteA].buildCache(hudLayer, 0, -1, -1);
		if(hudSpriteB != -1) {
			sprites2[hudSpriteB].setPalette(hudLayer);
			sprites2[hudSpriteB].buildCache(hudLayer, 0, -1, -1);
		}

		sprites2[hudSpriteD].setPalette(0);
		sprites2[hudSpriteD].buildCache(0, 0, -1, -1);
		sprites2[downSprite].setPalette(0);
		sprites2[downSprite].buildCache(0, 0, -1, -1);
		Actor.baseSprite = sprites2[hudSpriteA];
		if(hudSpriteB != -1) {
			Actor.overlaySprite = sprites2[hudSpriteB];
		}

		Actor.lowerSprite = sprites2[downSprite];
		Actor.hudSprite = sprites2[hudSpriteD];
		Actor.effectSprite = sprites2[103];
		Actor.markerSprite = sprites2[101];
		Actor.jumpSize = jumpSizes[player.characterId];
	}

	/**
	 * Slot i takes palette (start + i) modulo paletteCount, so neighbouring slots differ until the
	 * palettes wrap: with 5 palettes and a start of 3 the slots use 3, 4, 0. Each slot fills
	 * frames 2i and 2i+1 from sprite frames 4 and 1.
	 */
	private static void buildRandomSprites() throws Exception {
		int baseIndex = hudSpriteA;
		int overlayIndex = hudSpriteB;
		int loopCount = sprites2[baseIndex].paletteCount;
		int startIndex = 0 + GameCanvas.random(0, loopCount);

		for(int i = 0; i < sprites.length - 1; ++i) {
			int src = (startIndex + i) % loopCount;
			sprites2[baseIndex].setPalette(src);
			if(overlayIndex != -1) {
				sprites2[overlayIndex].setPalette(src);
			}

			int left = i * 2;
			buildSpriteFrame(left, baseIndex, 4, overlayIndex, 4, false);
			int right = i * 2 + 1;
			buildSpriteFrame(right, baseIndex, 1, overlayIndex, 1, false);
		}

		addSprite(17, 101, 4);
	}

	/**
	 * Fills slots 18 to 21 with frames 0 to 3 of sprite 18 in palette 0.
	 */
	private static void setupHudSprites() throws Exception {
		sprites2[18].setPalette(0);
		addSprite(18, 18, 0);
		addSprite(19, 18, 1);
		addSprite(20, 18, 2);
		addSprite(21, 18, 3);
	}

	/**
	 * Performs one loading step, selected by menuState.
	 */
	private static void loadPhaseAssets() throws Exception {
		// The caller advances menuState between calls. Loads must fall between the matching open
		// and close steps: 3-5 for /7, 8-11 for /4 and 12-14 for /6.
		animating = false;

		switch(menuState) {
			case 0:
				releaseStage(true);
				releaseAssets();
				break;

			case 1:
				GameCanvas.loadPackage(resourcePath, 1);
				loadZones();
				break;

			case 2:
				GameCanvas.openPackage("/8");
				if(!autoAdvance) {
					effectImages[0] = loadImage(0);
				}

				GameCanvas.closePackage();
				// From here, writes to itemDefs also change Sprite.pixelBuffer.
				itemDefs = Sprite.pixelBuffer;

				// Fills a strip 14 rows tall and one screen wide with one ARGB value, then builds
				// an image with alpha from it.
				for(int i = 0; i < 14 * GameCanvas.getScreenWidth(); ++i) {
					itemDefs[i] = -1728053248;
				}

				backdropImage = Image.createRGBImage(itemDefs, getScreenWidth(), 14, true);
				initHud();
				break;

			case 3:
				GameCanvas.openPackage("/7");
				break;

			case 4:
				// autoAdvance picks a fixed set of sprites; otherwise the sprites listed in
				// levelTable are loaded. The sprites after this branch are loaded in both cases.
				if(autoAdvance) {
					sprites2[121] = loadSprite(121, 1, 255, true, true);
					sprites2[4] = loadSprite(4, 1, 255, false, false);
					sprites2[141] = loadSprite(141, 1, 255, true, true);
					sprites2[142] = loadSprite(142, 1, 255, true, true);
					sprites2[143] = loadSprite(143, 1, 255, true, true);
					sprites2[144] = loadSprite(144, 1, 255, false, false);
					sprites2[145] = loadSprite(145, 1, 255, true, true);
					sprites2[127] = loadSprite(127, 1, 255, false, false);
					sprites2[16] = loadSprite(16, 1, 255, false, false);
					sprites2[153] = loadSprite(153, 7, 255, true, true);
				} else {
					sprites2[130] = loadSprite(130, 1, 255, true, true);
					sprites2[129] = loadSprite(129, 1, 255, true, true);

					for(int entry = 0; entry < levelTable.length; entry += 5) {
						int spriteId = levelTable[entry + 1];
						if(spriteId != -1) {
							sprites2[spriteId] = loadSprite(spriteId, 1, 255, true, true);
						}
					}
				}

				sprites2[2] = loadSprite(2, 1, 255, false, false);
				sprites2[105] = loadSprite(105, 1, 255, false, false);
				sprites2[106] = loadSprite(106, 1, 255, false, false);
				sprites2[1] = loadSprite(1, 3, 255, true, true);
				sprites2[3] = loadSprite(3, 1, 255, true, true);
				sprites2[99] = loadSprite(99, 1, 255, true, true);
				sprites2[100] = loadSprite(100, 1, 255, true, true);
				sprites2[104] = loadSprite(104, 1, 255, true, true);
				sprites2[114] = loadSprite(114, 1, 255, true, false);
				sprites2[119] = loadSprite(119, 1, 255, true, true);
				sprites2[120] = loadSprite(120, 1, 255, true, true);
				sprites2[122] = loadSprite(122, 1, 255, true, true);
				sprites2[123] = loadSprite(123, 1, 255, true, true);
				sprites2[124] = loadSprite(124, 1, 255, true, true);
				sprites2[125] = loadSprite(125, 1, 255, true, false);
				sprites2[126] = loadSprite(126, 1, 255, true, true);
				sprites2[128] = loadSprite(128, 1, 255, true, true);
				sprites2[139] = loadSprite(139, 1, 255, false, false);
				sprites2[140] = loadSprite(140, 1, 255, true, true);
				sprites2[151] = loadSprite(151, 1, 255, true, true);
				sprites2[152] = loadSprite(152, 1, 255, true, true);
				loadGameSprites();
				break;

			case 5:
				GameCanvas.closePackage();
				break;

			case 6:
				loadOverlayAssets();
				// Remaps number keys 2, 4, 6, 8 and 5 for play; releaseAssets maps them back to
				// their menu values.
				GameCanvas.mapKey(false, 50, 8);
				GameCanvas.mapKey(false, 52, 10);
				GameCanvas.mapKey(false, 54, 12);
				GameCanvas.mapKey(false, 56, 14);
				GameCanvas.mapKey(false, 53, 11);
				break;

			case 7:
				loadStage(0);
				break;

			case 8:
				GameCanvas.openPackage("/4");
				break;

			case 9:
				fonts[0] = loadSprite(0, 1, 255, true, true);
				fonts[1] = loadSprite(1, 7, 255, true, true);
				fonts[2] = loadSprite(2, 15, 255, true, true);
				break;

			case 10:
				// Needs the fonts loaded in step 9 and the /4 package still open.
				short[] palette = (short[]) GameCanvas.loadResourceObject(4);
				fonts[0].setPaletteData(palette);
				palette = (short[]) GameCanvas.loadResourceObject(5);
				fonts[1].setPaletteData(palette);
				palette = (short[]) GameCanvas.loadResourceObject(6);
				fonts[2].setPaletteData(palette);
				break;

			case 11:
				GameCanvas.closePackage();
				break;

			case 12:
				GameCanvas.openPackage("/6");
				break;

			case 13:
				Cursor.load("/6", 5);
				Cursor.load("/6", 7);
				Cursor.load("/6", 8);
				Cursor.load("/6", 9);
				Cursor.load("/6", 13);
				Cursor.load("/6", 15);
				break;

			case 14:
				GameCanvas.closePackage();
				break;

			case 15:
				BitmapLoader.init(GloftFEGT.midlet, GameCanvas.instance, getScreenWidth(), GameCanvas.getScreenHeight());
				// Entries that are not set here stay 0.
				rankTable = new int[20];
				rankTable[0] = 0;
				rankTable[1] = 21;
				rankTable[2] = 32;
				rankTable[3] = 23;
				rankTable[4] = 24;
				rankTable[5] = 25;
				rankTable[16] = 0;
				rankTable[18] = 25;
				rankTable[19] = 26;
				break;

			default:
				break;
			}

	}

	/**
	 * Clears every sprites2 slot that step 4 can fill, in either branch, as well as the levelTable
	 * sprites. It also releases the cursor ids loaded in step 13. collectGarbage runs last, after
	 * all references are dropped.
	 */
	private static void releaseAssets() throws Exception {
		clearItems();
		backgroundFrame = null;
		sprites2[1] = null;
		sprites2[2] = null;
		sprites2[3] = null;
		sprites2[4] = null;
		sprites2[16] = null;
		sprites2[99] = null;
		sprites2[100] = null;
		sprites2[104] = null;
		sprites2[105] = null;
		sprites2[106] = null;
		sprites2[114] = null;
		sprites2[119] = null;
		sprites2[120] = null;
		sprites2[121] = null;
		sprites2[122] = null;
		sprites2[123] = null;
		sprites2[124] = null;
		sprites2[125] = null;
		sprites2[126] = null;
		sprites2[127] = null;
		sprites2[128] = null;
		sprites2[129] = null;
		sprites2[130] = null;
		sprites2[139] = null;
		sprites2[140] = null;
		sprites2[141] = null;
		sprites2[142] = null;
		sprites2[143] = null;
		sprites2[144] = null;
		sprites2[145] = null;
		sprites2[151] = null;
		sprites2[152] = null;
		sprites2[153] = null;
		titleImage = null;
		levelIds = null;
		optionSprite = null;

		for(int entry = 0; entry < levelTable.length; entry += 5) {
			int spriteId = levelTable[entry + 1];
			if(spriteId != -1) {
				sprites2[spriteId] = null;
			}
		}

		effectImages[0] = null;
		releaseMapAssets();
		releaseMenu();
		releaseLevelAssets();
		releaseAnimFrames();
		clearInputBuffer();
		GameCanvas.mapKey(false, 50, 1);
		GameCanvas.mapKey(false, 52, 3);
		GameCanvas.mapKey(false, 54, 4);
		GameCanvas.mapKey(false, 56, 2);
		GameCanvas.mapKey(false, 53, 5);
		Cursor.release(5);
		Cursor.release(7);
		Cursor.release(8);
		Cursor.release(9);
		Cursor.release(13);
		Cursor.release(15);
		collectGarbage();
	}

	/**
	 * Reads red, green and blue bytes in that order and forces full alpha: the bytes 0x12, 0x34,
	 * 0x56 give 0xFF123456.
	 */
	private static int readArgb() throws Exception {
		int argb = 0;
		argb = argb | -16777216;
		argb |= (GameCanvas.readByte() & 255) << 16;
		argb |= ((GameCanvas.readByte() & 255) & 255) << 8;
		argb |= (GameCanvas.readByte() & 255) & 255;
		return argb;
	}

	// Reads a 16-bit two's complement value.
	private static int readSignedShort() {
		int raw = GameCanvas.readShort();
		// Only the low 16 bits are used. For a raw value of 0xFFFE: ~raw & 0x7FFF is 1, plus 1 is
		// 2, so the result is -2. 0x8000 gives -32768, and 0x1234 gives 4660.
		int sign = (raw & 0x8000) >> 15;
		int value;
		if(sign == 1) {
			value = ((~raw & 32767) + 1) * -1;
		} else {
			value = raw & 32767;
		}

		return value;
	}
}

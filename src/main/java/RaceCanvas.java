/*
 * Runs the per-frame race logic and part of the HUD drawing for a fixed 176x220 screen, all
 * through static state shared between methods. updateRace advances the player, the rival and the
 * replay car, works out the race place, and derives camera, parallax and shake values for drawing.
 * updateState then uses crashCount and the bits of flags2 to pick which HUD values to advance:
 * panel slide, counter, fuel bar, bonus score, message queue, gauges and camera sway. Messages
 * pass through queueMessage, which credits their points to the bonus score through addBonus, and
 * the draw helpers render the results.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RaceCanvas extends Canvas implements Runnable {
	private static int[] cellCodes;

	static Graphics screenGraphics;

	private static byte[] resourceData;

	static boolean paused;

	private static int frameDelta;

	static boolean needsRedraw2;

	private static int decayRate;

	private static byte[] spriteData;

	private static boolean[] flags;

	private static byte[] trackData;

	static int gameMode;

	private static int[] hitBoxes;

	static boolean paused2;

	static int[] colorIndex;

	private static String caption;

	private static byte[][][] frameTables;

	private static int[][][] carTuning;

	private static int lastPlace;

	private static int cameraX2;

	private static int cameraY;

	static Sprite[] sprites;

	private static Graphics overlayGraphics;

	private static Sprite[] fonts;

	private static boolean crashed;

	private static int camOffset;

	private static int angleIndex;

	private static int rowIndex;

	private static int segIndex;

	private static int segDelta;

	private static int chosenCar;

	private static int offsetA;

	private static int smoothRate;

	static int offsetX;

	static int navDirection;

	static int horizon;

	private static int offsetB;

	private static int baseX;

	private static int drawX;

	private static int offsetC;

	private static int baseY;

	private static int drawY;

	private static int colorAccent;

	private static int colorShadow;

	private static int cameraPitch;

	private static int bincode;

	static int scrollX;

	static int segmentCount;

	static int[] entryAngles;

	static int[] columnCounts;

	static int currentPage2;

	static Sprite2 player;

	static Sprite2 enemySprite;

	static boolean fastFlag;

	static Sprite2 ghost;

	static int placeIndex;

	private static int bonus;

	static long distance;

	private static int bonusTimer2;

	static int maxLaps;

	static int frame;

	static boolean nearFinish;

	private static int messageType;

	private static int messagePriority;

	private static int messageX;

	private static int messageY;

	private static int messageFlag;

	private static int messageTimeout;

	private static int lastPlaceCache;

	/**
	 * Bit mask read by updateState and set by updateRace: 0x1 place changed, 0x2 counter, 0x8
	 * fuel, 0x10 bonus score, 0x80 gauge, 0x400 idle ticks, 0x800 messages, 0x1000 camera sway.
	 */
	public static int flags2;

	private static int lastSegment;

	private static int panelOffsetBase;

	private static int barWidth;

	private static int barX;

	/**
	 * Selects the updateState phase: 1 slides the panel away, then moves to state 2; 2 runs the
	 * HUD updates chosen by flags2.
	 */
	private static int crashCount;

	private static boolean bonusArmed;

	/**
	 * -1 means no place recorded yet, so the next message update takes the current place as its
	 * baseline.
	 */
	private static int bestPlace;

	private static long bonusDeadline;

	private static int lastBonusSeg;

	private static int bonusCount;

	private static int bonusTotal;

	private static int lastRivalSeg;

	private static int rivalPasses;

	private static int bestScore;

	private static int msgPriority;

	private static int msgTimer;

	private static int msgTicks;

	private static int msgAge;

	private static int msgType;

	static boolean showIntro;

	private static int colorGrayB;

	private static int fuelShown;

	private static int fuel;

	private static int fuelIndex;

	private static int barWidthA;

	private static int barWidthB;

	private static CursorSprite fontCache;

	private static String statusText;

	private static int timerLimit;

	private static int popupY;

	private static int cursorPos;

	private static int stepPhase;

	private static int modeIndex;

	private static int stageScore;

	private static int gaugeLimit;

	private static int goalValue;

	private static int stageBudget;

	private static String popSound;

	private static boolean autoStop;

	private static boolean leftover;

	private static int barAnimOffset;

	private static int bonusShown;

	private static int bonusTarget;

	private static int bonusStep;

	private static CursorSprite digitRenderer;

	private static int gaugeAmount;

	private static int idleTicks;

	private static int idleLimit;

	private static int referenceValue;

	private static int bestValue;

	private static int shownPlace;

	private static boolean ghostEnabled;

	static boolean canLoad;

	private static int[] lapSplits;

	private static int hintScroll;

	private static boolean doubleCheck;

	private static void updateState(int step) {
		// m_flag is true only on the first update in a new segment, so the per-segment counters
		// below tick once per segment and not once per frame.
		boolean m_flag = player.segment != lastSegment;
		if (m_flag)
			lastSegment = player.segment;
		switch (crashCount) {
			case 1:
				// The panel offset shrinks by the frame step, and bar width and x are scaled from
				// its 0..800 range; for example 400 gives barWidth 50 and barX 80.
				panelOffsetBase -= step;
				barWidth = panelOffsetBase * 100 / 800;
				barX = panelOffsetBase * 160 / 800;
				if (panelOffsetBase <= 0) {
					panelOffsetBase = 0;
					setGameState(2);
				}
				break;
			case 2:
				if ((flags2 & 2) != 0) {
					int delta = step;
					switch (modeIndex) {
						case 0:
							// Mode 0 drains the score unless autoStop is set; modes 1 and 2 move
							// by gaugeLimit toward goalValue and stop exactly on it.
							if (!autoStop && (stageScore -= delta) < 0)
								stageScore = 0;
							break;
						case 1:
							if (goalValue > stageScore)
								if ((stageScore += gaugeLimit) >= goalValue)
									stageScore = goalValue;
							break;
						case 2:
							if (goalValue < stageScore)
								if ((stageScore -= gaugeLimit) <= goalValue)
									stageScore = goalValue;
							break;
					}
					if (barAnimOffset > 0)
						barAnimOffset -= delta;
				}
				if ((flags2 & 0x8) != 0) {
					// frameDelta is floored at 1 so the per-frame fill and drain rates never
					// divide by zero.
					int fps = (frameDelta > 0) ? frameDelta : 1;
					int energy = barWidthA / fps;
					int intRate = barWidthB / fps;
					if (player.wrecked) {
						fuelShown = fuel = 0;
					} else {
						if (!player.braking && player.bumpTimer == 0) {
							// Below colorGrayB the fill is scaled by speed; for example energy 10
							// at half that speed adds 5 per update.
							if (player.speed < colorGrayB) {
								fuel += energy * player.speed / colorGrayB;
							} else {
								fuel += energy;
							}
							if (fuel > Utils.toFixed(fuelIndex))
								fuel = Utils.toFixed(fuelIndex);
						} else {
							// Braking drains the fuel twice as fast as a bump does, and the value
							// is floored at 0.
							int factor = (player.braking) ? 2 : 1;
							if ((fuel -= intRate * factor) < 0)
								fuel = 0;
						}
						fuelShown = fuel;
					}
					if (isFuelFull())
						fontCache.advance();
				}
				if ((flags2 & 0x10) != 0) {
					if (bonusTarget > bonusShown)
						if ((bonusShown += bonusStep) > bonusTarget)
							bonusShown = bonusTarget;
				}
				if ((flags2 & 0x800) != 0 && !paused2) {
					// Messages raised here last three times the normal message duration.
					int base1 = (Settings.messageDuration << 1) + Settings.messageDuration;
					// Dropping below top speed disarms the top-speed bonus, so it can be earned
					// again.
					if (player.speed < player.topSpeed) {
						bonusArmed = false;
						bonusDeadline = 0L;
					}
					if (player.airTime <= 0) {
						rivalPasses = 0;
					}
					if (bestPlace == -1)
						bestPlace = placeIndex;
					if (player.drift == 0) {
						bonusCount = 0;
					}
					// Only the first matching branch in this chain queues a message per update, so
					// the intro beats a place gain, which beats air time, drift and top speed.
					if (showIntro) {
						if (doubleCheck) {
							queueMessage(4, "", base1, -250, 2);
						} else {
							queueMessage(4, Utils.getText(57) + " ", base1, -250, 2);
						}
						showIntro = false;
					} else if (placeIndex < bestPlace) {
						bestPlace = placeIndex;
						queueMessage(0, Utils.getText(55) + "\\0", Settings.messageDuration, 50, 1);
					} else if (player.airTime > 0 && !player.wrecked) {
						if (player.segment != lastRivalSeg) {
							lastRivalSeg = player.segment;
							rivalPasses++;
							queueMessage(1, "", Settings.messageDuration, 50, 2);
						}
					} else if (player.drift != 0) {
						if (player.segment != lastBonusSeg) {
							lastBonusSeg = player.segment;
							bonusCount++;
							bonusTotal++;
							int bonus = (player.speed > bestScore) ? 100 : 50;
							queueMessage(2, "", Settings.messageDuration, bonus, 2);
						}
					} else if (player.speed >= player.topSpeed && !bonusArmed) {
						// The top-speed bonus fires only after top speed has been held for 3000 ms
						// since the deadline was set.
						if (bonusDeadline == 0L)
							bonusDeadline = System.currentTimeMillis() + 3000L;
						if (System.currentTimeMillis() >= bonusDeadline) {
							bonusArmed = true;
							queueMessage(3, "", Settings.messageDuration, 50, 1);
						}
					}
					// When the message timer runs out, any points it gathered go to the bonus
					// score and the slot is freed for messages of any priority.
					if (msgTimer > 0) {
						msgTimer -= decayRate;
					} else {
						if ((flags2 & 0x10) != 0 && msgTicks > 0) {
							addBonus(msgTicks);
							msgTicks = 0;
						}
						msgPriority = -1;
						msgType = -1;
					}
				}
				if ((flags2 & 0x80) != 0 && m_flag && --gaugeAmount <= 0)
					gaugeAmount = 0;
				if ((flags2 & 0x400) != 0 && m_flag &&
						++idleTicks >= idleLimit)
					idleTicks = idleLimit;
				if ((flags2 & 0x1000) != 0) {
					cameraX2 = Settings.cameraStartX;
					// Gear values below 1 are treated as gear 1, so the gearSpeeds indexes below
					// never go negative.
					int m_i = (Sprite2.gear < 1) ? 1 : Sprite2.gear;
					int segTop = player.gearSpeeds[m_i - 1];
					int segBot = player.gearSpeeds[m_i];
					// Above gear 1 the band's lower edge is moved halfway down toward the previous
					// gear speed; with speeds 100, 200, 300 in gear 2 the band becomes 150..300.
					if (m_i > 1)
						segTop -= (segTop - player.gearSpeeds[m_i - 2]) / 2;
					int speedRef = (0 - Settings.cameraStartX);
					// Maps speed within the band onto 0..-cameraStartX; with cameraStartX -40 and
					// speed 225 in the band above, (225-150)*40/150 gives 20.
					int speedRatio = (player.speed - segTop) * speedRef / (
							segBot - segTop);
					if (speedRatio > speedRef) {
						speedRatio = speedRef;
					} else if (speedRatio < 0)
						speedRatio = 0;
					cameraX2 += speedRatio;
					// The result is eased from cameraY toward the target with weight step*5,
					// clamped by interpolate.
					cameraX2 = interpolate(cameraY, cameraX2, step * 5);
					// shake the camera when close to the top of the current gear
					int margin = (Sprite2.gear == 0) ?
							4096 : (player.gearSpeeds[Sprite2.gear] - ((Sprite2.gear == 1) ?
							player.gearSpeeds[Sprite2.gear - 1] :
							player.gearSpeeds[Sprite2.gear - 1] - ((
									player.gearSpeeds[Sprite2.gear - 1] - player.gearSpeeds[Sprite2.gear -
								2]) >>
									1))) * 6 / 100;
					// Within the margin of the band top the sway adds (frame*8)%64, a jitter of 0
					// to 56 in steps of 8.
					if (player.speed >= segBot - margin)
						cameraX2 += (frame << 3) % 64;
					if (isFuelFull())
						digitRenderer.advance();
				}
				break;
		}
	}


	private static void drawPlaceHud(int x, int y) {
		sprites[52].drawFrame(screenGraphics, 2, x, y, 0);
		// Anchor 24 is RIGHT|TOP and 20 is LEFT|TOP, so the labels end at x+48 and the values
		// start at x+50.
		fonts[0].drawString(screenGraphics, Utils.getText(31), x + 48, y + 2, 24);
		fonts[0].drawString(screenGraphics, Utils.getText(32), x + 48, y + 14, 24);
		fonts[0].drawString(screenGraphics, scale(referenceValue) + "", x + 50, y + 14, 20);
		int cen = scale(player.speed);
		if (cen < 0)
			cen = 0;
		// The value area is redrawn only at low speed, after a jump of 10 or more, or when a
		// redraw is forced.
		if (cen <= 30 || Math.abs(cen - lastPlaceCache) >= 10 || needsRedraw2) {
			// The clip limits the redraw to a 20-pixel-wide strip over the upper half of the
			// frame, and the full-screen clip is restored afterwards.
			screenGraphics.setClip(x + 50, y + 2 - 2, 20, sprites[52].frameHeight(2) / 2);
			sprites[52].drawFrame(screenGraphics, 2, x, y, 0);
			fonts[0].drawString(screenGraphics, scale(bestValue) + "", x + 50, y + 2, 20);
			shownPlace = bestValue;
			screenGraphics.setClip(0, 0, 176, 220);
		}
	}

	private static int drawMenuFrame(int option_count, int option_height, int title_index, int subtitle_index) {
		// Each option plus one extra row takes 12 pixels, plus 16 of margin; 3 options give 64,
		// centred at y 78.
		int panel_h = 12 * (option_count + 1) + 16;
		int panel_y = (220 - panel_h) / 2;
		int panel_x = 0;
		int panel_w = 176;
		screenGraphics.setColor(0);
		fillClippedRect(panel_x, panel_y, panel_w, panel_h);
		// The bottom 15 rows of the screen are also cleared to black.
		fillClippedRect(panel_x, 205, panel_w, 15);
		// the texts are only looked up here; lookup failures are ignored
		try {
			if (subtitle_index >= 0) {
				Utils.getText(subtitle_index);
			}
			if (title_index >= 0) {
				Utils.getText(title_index);
			}
		} catch (Exception e) {}
		return panel_y;
	}

	private static void chooseRandom(int[] a) {
		// Picks one element of a through Utils.randomInt with bounds 0 and a.length.
		hintScroll = a[Utils.randomInt(0, a.length)];
	}

	private static int currentPitch() {
		// Before lap 1 the value is 0, and laps beyond maxLaps reuse the last split; for example
		// maxLaps 3 and lap 5 read lapSplits[2].
		if (player.lap < 1)
			return 0;
		if (player.lap > maxLaps)
			return lapSplits[maxLaps - 1];
		return lapSplits[player.lap - 1];
	}

	private static void resetMessages() {
		msgPriority = -1;
		msgTimer = 0;
		msgTicks = 0;
		msgAge = 0;
		msgType = -1;
		// Setting bestPlace to -1 makes the next message update take the current place as the new
		// baseline.
		bestPlace = -1;
		bonusDeadline = 0L;
		bonusCount = 0;
		bonusTotal = 0;
		rivalPasses = 0;
		lastRivalSeg = 0;
		showIntro = false;
	}

	private static void queueMessage(int kind, String text, int duration, int points, int priority) {
		// A message of lower priority than the current one is dropped, while an equal or higher
		// one replaces it and restarts its timer.
		if (priority < msgPriority)
			return;
		// A change of kind first credits the old kind's points, and repeats of the same kind add
		// up, so two drift messages of 50 are credited once as 100.
		if (kind != msgType) {
			if ((flags2 & 0x10) != 0 && msgTicks > 0)
				addBonus(msgTicks);
			msgTicks = 0;
		}
		msgType = kind;
		msgAge = 0;
		msgTicks += points;
		msgTimer = duration;
		msgPriority = priority;
	}

	public static boolean isFuelFull() {
		// True only on exact equality; this works because the fuel update clamps fuel to this same
		// cap.
		return (fuel == Utils.toFixed(fuelIndex));
	}

	public static void showPopup(String text, int duration, int maxWidth) {
		statusText = text;
		popupY = 0;
		timerLimit = duration;
		// With null text the timer and position still reset, but nothing is drawn into the
		// overlay.
		if (statusText != null) {
			// The overlay is drawn once here as a 172x36 gradient box with a border, and the
			// wrapped text is centred in it.
			Utils.fillGradient(overlayGraphics, 0, 0, 172, 36, 4653570, 15155778);
			overlayGraphics.drawRect(0, 0, 171, 35);
			statusText = wrapText(statusText, 0, 171);
			fonts[0].drawString(overlayGraphics, statusText, 86, 18, 3);
		}
	}

	private static void resetCounter(int phase) {
		stepPhase = 0;
		modeIndex = phase;
		stageScore = 0;
		goalValue = 0;
		stageBudget = Utils.toFixed(100);
		// autoStop keeps mode 0 from draining the score in updateState.
		autoStop = true;
		leftover = true;
		popSound = null;
		stepPhase = 0;
	}

	private static void setupCounter(int total, int tick) {
		resetCounter(1);
		stageScore = Utils.toFixed(0);
		stageBudget = Utils.toFixed(tick);
		// The per-update climb is cursorPos percent of the budget, and goalValue starts equal to
		// the score, so nothing moves until adjustCounter raises the goal.
		gaugeLimit = Utils.fixedMul(cursorPos, stageBudget) / 100;
		goalValue = stageScore;
	}

	private static void adjustCounter(int s) {
		// The goal moves in fixed-point units and never falls below 0, and updateState moves
		// stageScore toward it.
		goalValue += Utils.toFixed(s);
		if (goalValue < 0)
			goalValue = 0;
	}

	private static void addBonus(int amount) {
		bonusTarget += amount;
	}


	private static void drawCounterLabel(int y, int amount) {
		screenGraphics.setColor(bincode);
		// The first argument is used as the right edge x and the second as the top y: a 50x14 box
		// left of that edge is cleared, then bonusShown and its suffix are drawn right-anchored.
		fillClippedRect(y - 50, amount - 2, 50, 14);
		fonts[1].drawString(screenGraphics, new StringBuffer().append(bonusShown).append(Utils
				.getText(174)).toString(), y, amount, 24);
	}

	private static int interpolate(int start, int end, int step) {
		int phase = step;
		// The weight is clamped to 0..4096, so the result stays between start and end.
		phase = Utils.max(phase, 0);
		phase = Utils.min(phase, 4096);
		return start + Utils.fixedMul(phase, end - start);
	}

	private static void updateRace(int step) {
		nearFinish = false;
		if (entryAngles[player.segment] != 0) {
			int found = 0;
			// The flag is set when the current segment's angle is non-zero and all 8 following
			// segments, wrapping by segmentCount, bend the same way, so every product stays
			// positive.
			for (int i = 1; i <= 8; i++)
				if (entryAngles[(player.segment + i) % segmentCount] * entryAngles[
						player.segment] <= 0) {
					found = 1;
					break;
				}
			if (found == 0)
				nearFinish = true;
		}
		// Input and movement run before the other cars move and before bounds and contact are
		// applied, so contact is resolved against this frame's positions.
		player.updateInput(step);
		player.move(step);
		if (canLoad && gameMode != 3) {
			enemySprite.updateAi(step);
			enemySprite.move(step);
		}
		if (ghostEnabled && gameMode != 3) {
			ghost.updateReplay(step);
			ghost.move(step);
		}
		player.applyBounds();
		// Contact with the replay car or the rival is skipped while the player is wrecked.
		if (!player.wrecked) {
			if (ghostEnabled && gameMode != 3 && ghost.active) {
				ghost.applyBounds();
				ghost.resolveContact();
			}
			if (canLoad && gameMode != 3 && enemySprite.active)
				enemySprite.resolveContact();
		}
		if (ghostEnabled) {
			if (!paused2) {
				if (gameMode == 4) {
					if (ghost.active) {
						placeIndex = 0;
						if (ghost.distanceTo(player) > -100)
							placeIndex++;
					} else if (ghost.lapLead() > 0) {
						placeIndex = 1;
					} else {
						placeIndex = 0;
					}
				} else if (gameMode == 3) {
					// Mode 3 ranks distance*1000+bonus against ascending thresholds; with hitBoxes
					// 1000, 2000, 3000 a value of 1500 gives place 1, and anything at or beyond
					// the third threshold gives 3.
					if (distance * 1000L + bonus < hitBoxes[2]) {
						for (int i = 0; i < 3; i++) {
							int m_i = hitBoxes[i + 0];
							if (distance * 1000L + bonus <= m_i) {
								placeIndex = i;
								break;
							}
						}
					} else
						placeIndex = 3;
					if (lastPlace != placeIndex)
						needsRedraw2 = true;
				} else {
					placeIndex = ghost.rank;
					if (ghost.active && ghost.distanceTo(player) > -100)
						placeIndex++;
				}
			}
		} else {
			placeIndex = 0;
		}
		if (lastPlace != placeIndex) {
			// A change of place sets bit 0x1 so the HUD can react to it.
			flags2 |= 0x1;
			lastPlace = placeIndex;
		}
		horizon = 132 + (cameraPitch >> 1);
		offsetA = 0;
		// smoothRate moves toward airTime by step*5/4096 of the gap each frame; step 100 closes
		// about 12 percent.
		smoothRate += (
				Math.min(Math.max(step * 5, 0), 4096) * (player.airTime - smoothRate)) >> 12;
		segIndex = player.segment;
		// Segments are 1024 units long; the camera sits 640+camOffset units behind the player, so
		// a negative result moves it into the previous segment, for example position 300 gives 684
		// there.
		if ((segDelta = player.segmentPos - (640 +
				camOffset)) < 0) {
			segDelta += 1024;
			if (--segIndex < 0)
				segIndex += segmentCount;
			angleIndex = -(entryAngles[player.segment] * player.segmentPos) >> 10;
			chosenCar = player.xPos;
			// Table indexes are 512 minus the angle, masked to 0..2047 so negative values wrap
			// inside the table.
			chosenCar -= (Utils.sinTable[512 - angleIndex & 0x7ff] << 10) >> 12;
			chosenCar -= Utils.sinTable[512 - (angleIndex + entryAngles[player.segment]) & 0x7ff]
					* player.segmentPos >> 12;
		} else {
			angleIndex = entryAngles[player.segment] * (1024 - player.segmentPos) >> 10;
			chosenCar = player.xPos;
			chosenCar -= Utils.sinTable[512 - angleIndex & 0x7ff] * player.segmentPos >> 12;
		}
		chosenCar = chosenCar;
		rowIndex += (
				Math.min(Math.max(step * 3, 0), 4096) * (columnCounts[segIndex] - rowIndex)) >> 12;
		int m_i = offsetX + (entryAngles[player.segment] * player.segmentPos >> 10);
		// Two parallax offsets from the same track position, divided by different values, are
		// wrapped to 0..2047 and scaled to the 176-pixel width, so the layers scroll at different
		// speeds.
		offsetB = 176 * ((m_i << 7) / colorAccent & 0x7ff) >> 11;
		offsetC = 176 * ((m_i << 7) / colorShadow & 0x7ff) >> 11;
		m_i = navDirection + (columnCounts[player.segment] * player.segmentPos >> 10);
		int dx = (Utils.sinTable[512 - rowIndex & 0x7ff] << 13) / colorAccent >> 12;
		dx += cameraPitch;
		int dy = (Utils.sinTable[512 - rowIndex & 0x7ff] << 13) / colorShadow >> 12;
		dy += cameraPitch;
		drawX = baseX + (m_i << 2) / colorAccent + dx;
		drawY = baseY + (m_i << 2) / colorShadow + dy;
		int d = step;
		if (!crashed && messagePriority > 0) {
			// The shake size shrinks as messagePriority counts down, and its sign flips every
			// frame; the origin is reset once the count reaches zero.
			m_i = messagePriority * messageTimeout << 12;
			m_i /= messageType;
			setOrigin((messageX * m_i >> 12) * messageFlag,
					(messageY * m_i >> 12) * messageFlag);
			messageFlag = -messageFlag;
			if ((messagePriority -= d) <= 0)
				setOrigin(0, 0);
		}
		if (gameMode == 4) {
			// Only on the first frame of lap 2 is the replay car switched on beside the player at
			// the player's speed.
			if (player.lap == 2 && player.lap != player.previousLap) {
				ghost.active = true;
				ghost.placeNear(player, bonusTimer2 <<
						10);
				ghost.state = 2;
				ghost.speed = player.speed;
				if (canLoad)
					fastFlag = false;
			}
		}
	}

}

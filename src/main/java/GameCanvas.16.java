/*
 * Runs a car shop screen and a car detail screen, plus helpers for text entry, an opening icon box
 * and intro state, all over shared static state. Each update method runs once per frame. On its
 * first frame (screenInit) it builds its lists and state. After that it redraws only when dirty or
 * fullRedraw is set, then reads the keys array and either moves a cursor or changes state. Buy and
 * sell lists hold offsets into carData, whose rows are ten ints wide: name text at 0, car id at 2,
 * sprite at 3, buy price at 8 and sell value at 9. Money changes are shown by stepping
 * displayedMoney toward targetMoney over several frames.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   private static int[] workTable;
   private static int[] lookupTable;
   private static int[] indexTable;
   /**
    * Index into whichever of buyList or sellList is on screen; reset to 0 whenever a list is
    * rebuilt or the shop switches lists.
    */
   private static int cursor;
   private static int stateTimer;
   static Graphics graphics;
   /**
    * Per-key press values indexed by key code; a key counts as pressed when its value is above
    * zero.
    */
   static byte[] keys;
   private static byte[] rawKeys;
   private static boolean active;
   private static int elapsed;
   private static int frameDelta;
   private static int[] intBuffer;
   private static int stateValue;
   static boolean enabled;
   private static boolean visible;
   /**
    * Forces the same full redraw as dirty, but is never cleared by the update methods shown.
    */
   private static boolean fullRedraw;
   private static boolean busy;
   private static boolean screenInit;
   private static Sprite mainSprite;
   private static byte[] dataBytes;
   static int gameMode;
   private static int tick;
   private static int phase;
   private static int step;
   private static int level;
   private static int score;
   private static int bonus;
   static Sprite[] sprites;
   private static byte[][] buffers;
   private static Graphics bufferGraphics;
   static int layer;
   private static Sprite[] fonts;
   private static int selection;
   static int currentItem;
   static int itemCount;
   private static Image[] images;
   private static Image backBuffer;
   private static short[][][] mapData;
   static int[] itemValues;
   static int[] itemStats;
   static int[] itemIds;
   static int[] itemFlags;
   private static short[] shortData;
   private static int[] colorChoices;
   private static String playerName;
   static boolean unlocked;
   private static int currentTrack;
   private static int[] trackOrder;
   private static int nextScreen;
   private static int returnScreen;
   private static Image[] uiImages;
   /**
    * Set whenever something visible changed; the update methods redraw their whole screen while it
    * is true and clear it afterwards.
    */
   private static boolean dirty;
   private static int[] menuEntries;
   private static int panelWidth;
   private static int arrowMode;
   private static int selectedItem;
   /**
    * One bit per car id; selling a car clears that car's bit.
    */
   private static int ownedMask;
   private static int money;
   private static int selectedSlot;
   /**
    * Flat table of ten-int rows; list entries are row offsets, so row n starts at n * 10.
    */
   private static int[] carData;
   private static int carIndex;
   /**
    * Full length of the box opening; progress is transitionFrames minus transitionTime.
    */
   private static final int transitionFrames;
   private static int[] messageFrames;
   private static int scrollPos;
   private static int[] shopMenuSequence;
   private static int[] buyList;
   private static int[] sellList;
   /**
    * Shop state. 0 browses cars to buy, 1 shows one car, 2 is the purchase popup and 3 browses
    * owned cars. 4 is entered when one or no car is owned, 5 and 6 confirm and finish a sale, and
    * 7 is the not-enough-money popup.
    */
   private static int shopState;
   private static int displayedMoney;
   /**
    * Amount displayedMoney counts toward; moneyStep is added each frame until it is reached.
    */
   private static int targetMoney;
   private static int moneyStep;
   private static StringBuffer labelBuffer;
   private static int[] garageMenuSequence;
   private static int colorChoice;
   private static int colorCount;
   private static boolean confirmPending;
   private static int highlightedIcon;
   private static int transitionState;
   private static int transitionTime;
   private static int transitionWidth;
   private static int transitionHeight;
   /**
    * Time after a key press during which pressing the same key again cycles its letter instead of
    * adding a new one.
    */
   private static final int multiTapDelay;
   private static final int cursorBlinkPeriod;
   private static int inputTimer;
   private static boolean numericInput;
   private static StringBuffer inputText;
   private static int lastKey;
   private static int charIndex;
   /**
    * Letters per phone key, indexed by the key number that handleTypedKey derives from keys.
    */
   private static char[][] keyChars;
   private static int introState;
   private static int introTimer;
   private static int introX;
   private static int introY;
   private static int introDelay;
   private static int[] slotData;
   private static int lastTrack;

   /**
    * Enters a shop state: runs that state's one-time action, then hands the chosen mode and label
    * to setScrollState and marks the screen dirty.
    */
   private static void setState(int state) {
      // Passed to startScroll so the money count after a purchase or sale is timed from this
      // frame's delta.
      int ticks = toSeconds(frameDelta);
      int label = -1;
      // Defaults used when a case leaves them alone: mode 2 and no label; the message and refusal
      // states use mode -1 instead.
      int mode = 2;
      switch(state) {
      case 0:
         // Drops any money count still in progress so the buy list opens on the final amount.
         displayedMoney = targetMoney;
         scrollPos = 0;
         if(buyList.length > 0) {
            label = 130;
         }
         break;
      case 1:
         label = 130;
         break;
      case 2: {
         int entry = buyList[cursor];
         // A purchase takes buyList[cursor]; cursor must still point into the list as it was
         // before the rebuild below.
         int carId = carData[entry + 2];
         int price = carData[entry + 8];
         startPopup(89, 114, 140, 40, DataReader.getText(125), 4);
         // New balance is worked from displayedMoney, e.g. 800 shown minus a 500 price stores 300
         // in money before saving.
         int remaining = displayedMoney - price;
         money = remaining;
         saveGame();
         // Marks the car as achieved so the rebuilt lists move it from the buy list to the sell
         // list.
         setAchievedBit(carId);
         buildVisibleList();
         buildOrderedList();
         startScroll(remaining, ticks);
         // Cursor returns to the top because both lists were just rebuilt and may be shorter.
         cursor = 0;
         label = 1;
         saveGame();
         break;
      }
      case 3:
         scrollPos = 0;
         displayedMoney = targetMoney;
         label = 131;
         break;
      case 4:
         startMessage(132);
         mode = -1;
         label = 1;
         break;
      case 5:
         startPopup(89, 114, 140, 40, DataReader.getText(128), 4);
         label = 6;
         saveGame();
         break;
      case 6: {
         int entry = sellList[cursor];
         int carId = carData[entry + 2];
         int value = carData[entry + 9];
         startPopup(89, 114, 140, 40, DataReader.getText(126), 4);
         // Sale adds the row's sell value (column 9), not its buy price.
         int remaining = displayedMoney + value;
         money = remaining;
         saveGame();
         // Clears bit carId, e.g. car id 3 removes the value 8 from ownedMask.
         ownedMask &= ~(1 << carId);
         buildVisibleList();
         buildOrderedList();
         startScroll(remaining, ticks);
         cursor = 0;
         label = 1;
         saveGame();
         break;
      }
      case 7:
         startPopup(89, 114, 140, 40, DataReader.getText(127), 4);
         mode = -1;
         label = 1;
         break;
      default:
         break;
      }

      // Every state ends here, so shopState is only updated after the case's own actions have run.
      setScrollState(mode, label, false);
      shopState = state;
      dirty = true;
   }

   /**
    * Draws one list row: background frame 2 and, when selected, frame 3 offset 77 right and 2 up.
    * The name is drawn 28 to the right and the cost near x + 141.
    */
   private static void drawEntry(int posX, int posY, int nameId, int cost, boolean selected) {
      sprites[36].drawFrame(graphics, 2, posX, posY, 0);
      if(selected) {
         sprites[36].drawFrame(graphics, 3, posX + 77, posY - 2, 0);
      }

      // long names are cut to ten characters
      String name;
      // For example, a 13-character name is drawn as its first 10 characters plus ".".
      if(DataReader.getText(nameId).length() > 10) {
         name = (new StringBuffer()).append(DataReader.getText(nameId).substring(0, 10)).append(".").toString();
      } else {
         name = DataReader.getText(nameId);
      }

      fonts[0].drawString(graphics, name, posX + 28, posY, 20);
      // A cost of -1 draws the name alone; otherwise the amount formatted by appendLabel is
      // followed by text 26.
      if(cost != -1) {
         appendLabel(cost, -1);
         fonts[0].drawString(graphics, (new StringBuffer()).append(labelBuffer.toString()).append(DataReader.getText(26)).toString(), posX + 141, posY, 24);
      }
   }

   /**
    * Rebuilds sellList with the carData offset of every car id 0 to 7 for which hasAchieved is
    * true, scanning ids in order.
    */
   private static void buildVisibleList() {
      int count = 0;
      int owned = 0;

      // First pass only counts, so sellList can be sized exactly before it is filled.
      for(int car = 0; car < 8; ++car) {
         if(hasAchieved(car)) {
            ++owned;
         }
      }

      sellList = new int[owned];

      for(int car = 0; car < 8; ++car) {
         if(hasAchieved(car)) {
            boolean found = false;

            int offset;
            for(offset = 0; offset < carData.length; offset += 10) {
               // Takes the first row whose id column matches this car.
               if(car == carData[offset + 2]) {
                  found = true;
                  break;
               }
            }

            if(found) {
               sellList[count++] = offset;
            }
         }
      }
   }

   // Fills the buy list with cars not yet owned, grouped by price, picking randomly within each price group.
   private static void buildOrderedList() {
      // Builds the list in four steps: find price levels, keep unowned priced rows, order them by
      // price level, then draw up to ten picks.
      int rows = carData.length / 10;
      int[] prices = new int[rows];
      int priceCount = 0;
      int lastPrice = 0;

      for(int offset = 0; offset < carData.length; offset += 10) {
         int price = carData[offset + 8];
         // A price is recorded when it is positive and differs from the previous recorded one,
         // e.g. column 8 values 0,500,500,800 record 500 and 800.
         if(price > 0 && price != lastPrice) {
            prices[priceCount++] = price;
            lastPrice = price;
         }
      }

      int[] candidates = new int[rows];
      int candidateCount = 0;

      for(int offset = 0; offset < carData.length; offset += 10) {
         int carId = carData[offset + 2];
         int price = carData[offset + 8];
         // Candidates are rows not yet achieved with a price above zero; rows priced 0 are never
         // for sale.
         if(!hasAchieved(carId) && price > 0) {
            candidates[candidateCount++] = offset;
         }
      }

      Vector sorted = new Vector();

      // Unused trailing slots of prices stay 0, which no candidate matches because every
      // candidate's price is above zero.
      for(int i = 0; i < prices.length; ++i) {
         for(int j = 0; j < candidateCount; ++j) {
            int offset = candidates[j];
            if(carData[offset + 8] == prices[i]) {
               sorted.addElement(new Integer(offset));
            }
         }
      }

      for(int i = 0; i < sorted.size(); ++i) {
         ((Integer)sorted.elementAt(i)).intValue();
      }

      // The buy list shows at most ten cars even when more are available.
      buyList = new int[DataReader.min(sorted.size(), 10)];
      int groupEnd = 0;

      for(int slot = 0; slot < buyList.length && sorted.size() != 0; ++slot) {
         int groupStart = groupEnd;
         // Each slot starts a group at groupEnd and reads that group's price from its first
         // element.
         int groupPrice = carData[((Integer)sorted.elementAt(groupEnd)).intValue() + 8];

         // Moves groupEnd to the first element with a different price, so groupStart and groupEnd
         // bound one price group.
         for(; groupEnd < sorted.size(); ++groupEnd) {
            int offset = ((Integer)sorted.elementAt(groupEnd)).intValue();
            if(carData[offset + 8] != groupPrice) {
               break;
            }
         }

         int picked = DataReader.randomBetween(groupStart, groupEnd);
         int offset = ((Integer)sorted.elementAt(picked)).intValue();
         buyList[slot] = offset;
         // Removing the pick keeps it from being drawn twice; later elements shift down by one.
         sorted.removeElementAt(picked);
         // Once the scan nears the end of the remaining elements, groupEnd goes back to 0 so the
         // next slot starts from the cheapest group left.
         if(groupEnd >= sorted.size() - 1) {
            groupEnd = 0;
         }
      }
   }

   /**
    * Per-frame shop update. It draws the money and the current list or car, lets popups and
    * messages run, counts money, and turns key presses into cursor moves or setState calls.
    */
   private static void updateScreen(int unused) {
      // First frame: both lists are built before setState(0), because state 0 checks buyList's
      // length.
      if(screenInit) {
         setHeader(1, 121, 122);
         setScrollState(2, 0, false);
         setSlotState(0, true);
         setSlotState(1, true);
         nextScreen = -1;
         cursor = 0;
         buildVisibleList();
         buildOrderedList();
         // Shown and target money both start at the saved amount, so no count runs on entry.
         targetMoney = displayedMoney = money;
         setState(0);
         startMenuSequence(3, shopMenuSequence);
         dirty = true;
      }

      if(dirty | fullRedraw) {
         setRootSlots(true);
         // Gradient fills the 176 by 208 screen below the header sprite's height.
         int top = 0 + sprites[28].frameHeight(0);
         DataReader.fillGradient(graphics, 0, top, 176, 208 - top, 4653570, 15155778);
         fonts[0].setPalette(1);
         appendLabel(displayedMoney, -1);
         fonts[0].drawString(graphics, (new StringBuffer()).append(labelBuffer.toString()).append(DataReader.getText(26)).toString(), 150, 6, 24);
         // States 3 to 6 belong to the sell side and show sellList; the others show buyList.
         boolean selling = shopState == 3 || shopState == 5 || shopState == 4 || shopState == 6;
         int[] list;
         int posX;
         int posY;
         if(selling) {
            sprites[36].drawFrame(graphics, 1, 78, 123, 0);
            fonts[0].drawString(graphics, DataReader.getText(124), 30, 86, 20);
            fonts[0].drawString(graphics, DataReader.getText(123), 7, 61, 20);
            list = sellList;
            posX = 15;
            posY = 100;
         } else {
            sprites[36].drawFrame(graphics, 0, 78, 123, 0);
            fonts[0].drawString(graphics, DataReader.getText(123), 7, 61, 20);
            list = buyList;
            posX = -8;
            posY = 75;
         }

         switch(shopState) {
         case 1: {
            int entry = list[cursor];
            int nameId = carData[entry];
            int price = carData[entry + 8];
            fonts[0].setPalette(0);
            drawEntry(posX, posY, nameId, price, false);
            // Detail data is six ints per car row, e.g. offset 30 (row 3) gives info index 18.
            int infoIndex = entry / 10 * 6;
            drawCarInfo(infoIndex, 44, 98, 44, 134);
            fonts[0].setPalette(1);
            break;
         }
         default:
            if(list != null) {
               fonts[0].setPalette(0);

               for(int i = 0; i < list.length; ++i) {
                  int entry = list[i];
                  // The cost column is 9 (sell value) on the sell side and 8 (price) on the buy
                  // side; rows stack by the height of the selection frame.
                  drawEntry(posX, posY, carData[entry], carData[entry + (selling ? 9 : 8)], cursor == i);
                  posY += sprites[36].frameHeight(3);
               }
            }
            break;
         }

         // Overlay per state: switch arrows on the two browse states and the popup on 2, 5, 6 and
         // 7.
         switch(shopState) {
         case 0:
            if(getSlotState(0) != 1 || getSlotState(1) == 1) {
               drawSwitchArrow(1, 30, 4, 148, 123);
            }
            break;
         case 2:
         case 5:
         case 6:
         case 7:
            drawPopup();
            break;
         case 3:
         case 4:
            if(getSlotState(0) == 1 || getSlotState(1) != 1) {
               drawSwitchArrow(0, 30, 0, 26, 123);
            }
            break;
         default:
            break;
         }

         sprites[28].drawFrame(graphics, 2, 0, 179, 0);
         fonts[0].setPalette(1);
         drawMessage();
         dirty = false;
      }

      updateSoftKeys(false, 7);
      int ticks = toSeconds(frameDelta);
      boolean selling = shopState == 3 || shopState == 5 || shopState == 4 || shopState == 6;
      int[] list = selling ? sellList : buyList;
      // While a message is still running, only the money line and message are redrawn and all key
      // handling is skipped.
      if(!advanceMessage(ticks)) {
         dirty = true;
         setRootSlots(true);
         sprites[28].frameHeight(0);
         fonts[0].setPalette(1);
         appendLabel(displayedMoney, -1);
         fonts[0].drawString(graphics, (new StringBuffer()).append(labelBuffer.toString()).append(DataReader.getText(26)).toString(), 150, 6, 24);
         drawMessage();
         return;
      }

      if(isChargeFull()) {
         dirty = true;
      }

      // the shown amount runs towards the target amount
      if(displayedMoney != targetMoney) {
         // For example, shown 1000, target 700 and step -50 give 950, 900 … 700; any overshoot is
         // clamped to the target.
         displayedMoney += moneyStep;
         if(moneyStep < 0 && displayedMoney <= targetMoney || moneyStep > 0 && displayedMoney >= targetMoney) {
            displayedMoney = targetMoney;
         }

         dirty = true;
      }

      switch(shopState) {
      case 2:
      case 5:
      case 6:
      case 7:
         if(tickPopup(ticks)) {
            dirty = true;
         }
         break;
      // State 4 only lasts one frame after its message finishes and then drops back to the sell
      // list.
      case 4:
         setState(3);
         break;
      default:
         break;
      }

      // Keys 11 or 3 move up and keys 12 or 9 move down. In state 1 they scroll the car details
      // instead of the list.
      if(keys[11] > 0 || keys[3] > 0) {
         if(shopState == 1) {
            updateScrollVertical();
         } else if(list != null && cursor > 0) {
            --cursor;
            dirty = true;
         }
      } else if(keys[12] > 0 || keys[9] > 0) {
         if(shopState == 1) {
            updateScrollVertical();
         } else if(list != null && cursor < list.length - 1) {
            ++cursor;
            dirty = true;
         }
      }

      // Keys 13 or 5 switch from the sell list to the buy list, and keys 14 or 7 switch the other
      // way, each only from the matching browse state.
      if(keys[13] > 0 || keys[5] > 0) {
         if(shopState == 3) {
            cursor = 0;
            selectSlot(0);
            setState(0);
            dirty = true;
         }
      } else if(keys[14] > 0 || keys[7] > 0) {
         if(shopState == 0) {
            cursor = 0;
            selectSlot(1);
            setState(3);
            dirty = true;
         }
      } else if(keys[18] > 0 || keys[15] > 0 || keys[6] > 0) {
         // Sound failures are swallowed so the key press is still handled.
         try {
            if(!DataReader.isPlaying(0)) {
               DataReader.playSound(6, 0, 1);
            }
         } catch (Exception e) {
            ;
         }

         switch(shopState) {
         case 0:
            if(buyList.length > 0) {
               setState(1);
            }
            break;
         case 1: {
            int entry = buyList[cursor];
            int price = carData[entry + 8];
            // Buying needs the shown amount to cover the price, e.g. a 900 price with 800 shown
            // goes to state 7.
            setState(price > displayedMoney ? 7 : 2);
            break;
         }
         case 2:
            setState(0);
            break;
         case 3:
            // Selling is only offered when more than one car is owned; otherwise state 4 shows
            // message 132.
            if(sellList.length > 1) {
               setState(5);
            } else {
               setState(4);
            }
            break;
         case 5:
            setState(6);
            break;
         case 6:
            setState(3);
            break;
         case 7:
            setState(0);
            break;
         default:
            break;
         }
      } else if(keys[19] > 0) {
         switch(shopState) {
         case 0:
         case 3:
            // Back key leaves to screen 82 when the shop was opened from there (updateDetail sets
            // that), otherwise to screen 60.
            if(returnScreen == 82) {
               nextScreen = 82;
            } else {
               nextScreen = 60;
               returnScreen = -1;
            }
            break;
         case 1:
         case 2:
            setState(0);
            break;
         case 5:
         case 6:
            setState(3);
            break;
         default:
            break;
         }
      }

      if(nextScreen != -1) {
         setScreen(nextScreen);
      }
   }

   /**
    * Per-frame car detail update. It shows one car with its colour, panels and lock overlay.
    * Confirming checks the selected slot and ownership, then loads a level and moves to screen 41.
    */
   private static void updateDetail(int unused) {
      if(screenInit) {
         carIndex = 0;
         buildMenu(0, false, false, false);
         // Colour choice and colour count are read for the entry at carIndex each time the screen
         // opens.
         colorChoice = colorChoices[carIndex];
         colorCount = getEntryWidth(carIndex);
         setHeader(6, 133, currentItemA());
         setScrollState(2, 0, false);
         startMenuSequence(6, garageMenuSequence);
         confirmPending = false;
         setSlotStates(true);
         dirty = true;
         nextScreen = -1;
      }

      if(dirty | fullRedraw) {
         setRootSlots(true);
         int top = 0 + sprites[28].frameHeight(0);
         DataReader.fillGradient(graphics, 0, top, 176, 208 - top, 4653570, 15155778);
         drawImage(uiImages[26], 0, top + 54, 20);
         sprites[28].drawFrame(graphics, 2, 0, 179, 0);
         // Hint text 502 appears only for an owned car with more than one colour.
         if(colorCount > 1 && hasAchieved(carData[menuEntries[carIndex] + 2])) {
            fonts[0].drawString(graphics, DataReader.getText(502), 88, 181, 17);
         }

         int entry = menuEntries[carIndex];
         int carId = carData[entry + 2];
         int spriteId = carData[entry + 3];
         // The choice is written back on every redraw, so it stays with that car id when the
         // screen is left.
         colorChoices[carId] = colorChoice;
         sprites[spriteId].setPalette(colorChoices[carId]);
         sprites[spriteId].drawFrame(graphics, 0, 88, 130, 0);
         // Cars for which hasAchieved is false get sprites[32] drawn over them.
         if(!hasAchieved(carId)) {
            sprites[32].drawFrame(graphics, 0, 88, 120, 0);
         }

         drawSmallPanel(panelWidth, 41, 134, 4, carData[entry + 4], 2, false);
         drawInfoPanel(176 - panelWidth, 41, 4, carData[entry + 5], carData[entry + 6], carData[entry + 7], 5, false);
         drawStatsRow(carIndex * 6, 130);
         if(arrowMode == 1) {
            drawSideArrows(35, 104);
         }

         dirty = false;
      }

      drawMessage();
      updateSoftKeys(false, 7);
      graphics.setColor(14499390);
      graphics.fillRect(0, 196, 176, 12);
      if(!advanceMessage(toSeconds(frameDelta))) {
         // Message 504 set confirmPending. Confirming opens screen 75 with returnScreen 82, so the
         // shop returns here, and the back key cancels the question.
         if(confirmPending) {
            if(keys[18] > 0 || keys[15] > 0 || keys[6] > 0) {
               setScreen(75);
               returnScreen = 82;
               return;
            }

            if(keys[19] > 0) {
               setScrollState(2, 0, false);
               dirty = true;
               confirmPending = false;
               messageFrames = null;
               return;
            }
         }

         dirty = true;
         if(messageFrames == null) {
            return;
         }

         setRootSlots(true);
         drawMessage();
         return;
      }

      if(nextScreen != -1) {
         setScreen(nextScreen);
         return;
      }

      // When handleInput reports a change, the header text is refreshed. colorChoice is wrapped,
      // e.g. choice 2 with a count of 2 becomes 0.
      if(handleInput()) {
         setMessageText(currentItemA());
         dirty = true;
         if(colorChoice > colorCount - 1) {
            colorChoice = 0;
         }
      }

      // Confirm and back keys are only read once the input delay has passed or the screen changed
      // this frame.
      if(!inputDelayElapsed(frameDelta) && !dirty) {
         return;
      }

      if(keys[18] <= 0 && keys[15] <= 0 && keys[6] <= 0) {
         if(keys[19] > 0) {
            nextScreen = 60;
            confirmPending = false;
         }
         return;
      }

      boolean slotReady;
      if(selectedSlot != -1) {
         int slot = selectedSlot;
         // Slot data is five ints per slot; a slot is ready only when its first int is 2.
         slotReady = slotData != null && slotData[slot * 5] == 2;
      } else {
         slotReady = false;
      }

      if(!slotReady) {
         startMessage(150);
         return;
      }

      // For a car not yet owned, message 504 offers the shop when pending bit 3 is set; otherwise
      // message 505 is shown.
      if(!hasAchieved(carData[menuEntries[carIndex] + 2])) {
         if(hasPendingBit(3)) {
            startMessage(504);
            setScrollState(7, 6, false);
            confirmPending = true;
         } else {
            startMessage(505);
         }
         return;
      }

      try {
         if(!DataReader.isPlaying(0)) {
            DataReader.playSound(6, 0, 1);
         }
      } catch (Exception e) {
         ;
      }

      // In game mode 5, a level for the same track as last time is loaded with currentTrack;
      // otherwise every mode loads with -1 and true.
      if(gameMode == 5) {
         if(lastTrack == currentTrack) {
            loadLevel(currentTrack, false);
         } else {
            loadLevel(-1, true);
         }
      } else {
         resetOptionStates();
         loadLevel(-1, true);
         pickRandom(trackOrder);
      }

      // The chosen item is recorded before switching to screen 41 on the next frame.
      selectedItem = currentItemC();
      nextScreen = 41;
   }

   /**
    * Starts text entry; maxLength becomes the buffer's capacity, which handleTypedKey uses as the
    * length limit.
    */
   private static void beginInput(String initial, boolean numeric, int maxLength) {
      inputTimer = 0;
      numericInput = numeric;
      inputText = new StringBuffer(maxLength);
      inputText.append(initial);
   }

   /**
    * Numeric text is drawn steadily. Letter text hides its last character on every other blink
    * period while that character can still be cycled.
    */
   private static void drawInput(int x, int y, int anchor) {
      if(numericInput) {
         fonts[0].drawString(graphics, inputText.toString(), x, y, anchor);
      } else if(inputText.length() > 0) {
         String s1 = inputText.toString();
         String s2 = s1.substring(0, s1.length() - 1);
         // the last character blinks while it can still be changed
         if(inputTimer == 0 || inputTimer / cursorBlinkPeriod % 2 == 0) {
            fonts[0].drawString(graphics, inputText.toString(), x, y, anchor);
         } else if(s2.length() > 0) {
            fonts[0].drawString(graphics, s2, x, y, anchor);
         }
      }
   }

   /**
    * Applies this frame's key presses to inputText and counts down the multi-tap timer by
    * timeDelta, never below 0.
    */
   private static boolean handleTypedKey(int timeDelta) {
      inputTimer -= timeDelta;
      if(inputTimer < 0) {
         inputTimer = 0;
      }

      int key;
      char typed;
      if(!numericInput) {
         // multi-tap: pressing the same key again in time cycles through its letters
         for(key = 1; key < 9; ++key) {
            if(keys[key + 2] > 0) {
               if(key == lastKey && inputTimer > 0) {
                  // Same key within the delay steps to the next letter and replaces the last
                  // character, e.g. index 2 on a three-letter key wraps to 0.
                  charIndex = (charIndex + 1) % keyChars[lastKey].length;
                  inputText = inputText.deleteCharAt(inputText.length() - 1);
               } else if(inputText.length() < inputText.capacity()) {
                  lastKey = key;
                  charIndex = 0;
               }

               if(inputText.length() < inputText.capacity()) {
                  typed = keyChars[lastKey][charIndex];
                  // The first character of the text is always upper case.
                  if(inputText.length() == 0) {
                     typed = Character.toUpperCase(typed);
                  }

                  inputText.append(typed);
                  inputTimer = multiTapDelay;
                  return true;
               }
               break;
            }
         }
      } else if(keys[1] > 0) {
         if(inputText.length() > 0) {
            if(inputText.length() < inputText.capacity()) {
               inputText.append('0');
            } else if(inputText.charAt(inputText.length() - 1) != '0') {
               inputText.delete(0, 1);
               inputText.append('0');
            }
         }
      } else {
         // Digit keys are keys[1] to keys[10]; when full, the oldest digit is dropped so the
         // newest always appears.
         for(key = 0; key < 10; ++key) {
            if(keys[key + 1] > 0) {
               if(inputText.length() < inputText.capacity()) {
                  inputText.append(key);
               } else {
                  inputText.delete(0, 1);
                  inputText.append(key);
               }
            }
         }
      }

      // Keys 13 delete the last character and end any multi-tap cycle.
      if(keys[13] > 0 && inputText.length() > 0) {
         inputText = inputText.deleteCharAt(inputText.length() - 1);
         inputTimer = 0;
         return true;
      } else if(inputTimer >= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Opens a black box from the screen centre in proportion to elapsed time. Once full width, it
    * draws 11 icons in rows of three, highlights highlightedIcon and sets transitionState to 2.
    */
   private static void drawTransition() {
      if(transitionState != 0) {
         int progress = transitionFrames - transitionTime;
         // For example, with half of transitionFrames elapsed, the box is half of transitionWidth
         // wide and half of transitionHeight high.
         int width = progress * transitionWidth / transitionFrames;
         int height = progress * transitionHeight / transitionFrames;
         // Subtraction binds before the shift, so a width of 100 gives a left edge of (176 - 100)
         // / 2 = 38.
         int left = 176 - width >> 1;
         int top = 208 - height >> 1;
         graphics.setColor(0);
         fillClippedRect(left - 1, top - 1, width + 1, height + 1);
         graphics.setColor(14695477);
         drawIconSlotFrame(left, top, width, height);
         if(width == transitionWidth) {
            int iconWidth = sprites[34].frameWidth(0);
            int iconHeight = sprites[34].frameHeight(0);
            int iconX = left + 4;
            top += 4;

            // icons are laid out three per row
            for(int icon = 0; icon < 11; ++icon) {
               sprites[34].drawFrame(graphics, icon, iconX, top, 0);
               if(icon == highlightedIcon) {
                  graphics.setColor(16777215);
                  // The highlight is filled after the icon, over that icon's area.
                  fillClippedRect(iconX - 1, top - 1, iconWidth + 1, iconHeight + 1);
               }

               // After icons 2, 5 and 8 the row restarts at the left edge, one icon height plus 4
               // lower.
               if((icon + 1) % 3 == 0) {
                  iconX = left + 4;
                  top += iconHeight + 4;
               } else {
                  iconX += iconWidth + 4;
               }
            }

            transitionState = 2;
         }
      }
   }

   /**
    * Sets the intro timers and positions for the given mode and records it in introState last;
    * mode 0 also resets position and delay, and unknown modes change only introState.
    */
   private static void setMode(int mode) {
      switch(mode) {
      case 0:
         setScrollState(-1, -1, false);
         introTimer = 500;
         introX = 0;
         introY = 0;
         introDelay = 80;
         break;
      case 1:
         introTimer = 700;
         break;
      case 2:
         setScrollState(-1, 3, false);
         introTimer = 700;
         break;
      case 3:
         introTimer = 700;
         break;
      case 4:
         introX = 130;
         introTimer = 700;
         break;
      case 5:
         introTimer = 1000;
         introY = 50;
         break;
      case 6:
         introTimer = 0;
         introX = 130;
         introY = 50;
         introDelay = 0;
         break;
      default:
         break;
      }

      introState = mode;
   }
}

/*
 * Turns pointer taps and holds into menu commands and simulated key presses by keeping a table of
 * rectangular touch areas that is rebuilt on each handleInput call. handleInput chooses by
 * StreamOpener.gameState: in state 50 it calls buildLayout and then matches the pointer against
 * the areas for the current menu type. In state 60 it calls buildHudLayout and dispatchItems for
 * the on-screen pad, three action buttons and the soft keys. Each area carries a command and an
 * id: negative ids mark soft keys (-1, -2) and arrows (-3 to -6), and non-negative ids carry item
 * indexes, grid cells, option rows or button numbers. releaseKeys removes the key bits left by a
 * held pad cell, and paintItems draws the pad from the same table, so it depends on the order in
 * which buildHudLayout fills it.
 */
import javax.microedition.lcdui.Graphics;

final class SoftKeyMenu {
    /**
     * Touch areas for the current screen. Only the first itemCount entries belong to the latest
     * layout. The array is reallocated only while layoutReady is false; otherwise its TouchArea
     * objects are reset in place with set, so slots past itemCount may still hold areas from an
     * earlier layout.
     */
    private static TouchArea[] touchItems = null;
    /**
     * While false, the next buildLayout or buildHudLayout call clears the table and allocates an
     * array sized for the current screen. Both builders set it true when they finish, and later
     * calls reuse that array at its old length, so a screen that needs more slots than the current
     * array has needs this flag false first.
     */
    static boolean layoutReady = false;
    /**
     * Number of areas filled by the latest build. Each build resets it to zero and uses it as the
     * write index; the hit-test loops use it as their bound.
     */
    private static int itemCount = 0;
    /**
     * Time of the last command fired by holding an area on a type 1 menu. Zero means none has
     * fired yet, and handleInput then fires the first one without waiting.
     */
    private static long lastRepeatTime = 0L;
    /**
     * Mask that applyKeyMask last ORed into StreamOpener.keyState. It holds only the most recent
     * mask, not a union of all held cells, so releaseKeys clears just that one.
     */
    private static long heldKeyMask = 0L;
    /**
     * Set when a focused row of a type 0 or 8 menu is tapped a second time. While it is set,
     * handleInput ignores taps on that menu and counts blinkTick up until it passes 10, then runs
     * selectedCommand.
     */
    static boolean actionPending = false;
    /**
     * Frame counter read by isBlinkOn. Within this class it only advances while actionPending is
     * set.
     */
    static int blinkTick = 0;
    /**
     * Command that the delayed activation of a type 0 or 8 menu runs once blinkTick passes 10.
     */
    private static int selectedCommand;
    /**
     * Time of the last throttled arrow press from pressKeyThrottled. Presses arriving within
     * 300 ms of it are dropped.
     */
    private static long lastClickTime = 0L;

    /**
     * Called once per input frame. It reads StreamOpener.pointerX, pointerY and pointerAction:
     * pointerAction 3 drives one-shot actions and 1 drives actions that repeat while held. Every
     * hit-test loop covers only the first itemCount areas, skips null slots and does not stop at
     * the first hit, so overlapping areas all act.
     */
    static void handleInput() {
        switch (StreamOpener.gameState) {
        case 40:
            // State 40 has no areas. Any tap that ends with pointerAction 3 presses 524288,
            // wherever it lands.
            if (StreamOpener.pointerAction == 3) {
                StreamOpener.pressKey(524288L, 524288L);
            }
            break;
        case 50:
            // The layout is rebuilt before hit-testing so the areas match this frame's menu and
            // scroll position. For type 2 menus buildLayout returns at once and leaves the old
            // table. The switch below has no case for type 2, so nothing is matched against those
            // areas.
            buildLayout();
            if (touchItems != null) {
                if (StreamOpener.pointerAction == 3) {
                    // The two 60 by 60 corner squares are tested against raw screen coordinates,
                    // not against areas. They only set bits 2 and 4 in cornerTouchFlags, so the
                    // same tap can still hit an area lying underneath.
                    if (StreamOpener.pointerX >= 0 && StreamOpener.pointerX <= 60 && StreamOpener.pointerY >= 0 && StreamOpener.pointerY <= 60) {
                        StreamOpener.cornerTouchFlags |= 2;
                    }
                    if (StreamOpener.pointerX >= StreamOpener.screenWidth - 60 && StreamOpener.pointerX <= StreamOpener.screenWidth && StreamOpener.pointerY >= 0 && StreamOpener.pointerY <= 60) {
                        StreamOpener.cornerTouchFlags |= 4;
                    }
                }
                // Menu types without a case here, such as 2 or 7, ignore the pointer entirely.
                switch (StreamOpener.getMenuType(StreamOpener.menuId)) {
                // Type 6 picker: -3 and -4 press 131072 and 262144, ids 131 and 132 press 32768
                // and 65536, and -2 presses 532480. buildLayout gives type 6 no area with id -1,
                // so the -1 test used by other types is not needed here.
                case 6:
                    if (StreamOpener.pointerAction == 3) {
                        for (int i = 0; i < itemCount; i++) {
                            if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {
                                if (touchItems[i].id == -2) {
                                    StreamOpener.pressKey(532480L, 532480L);
                                } else if (touchItems[i].id == 131) {
                                    StreamOpener.pressKey(32768L, 32768L);
                                } else if (touchItems[i].id == 132) {
                                    StreamOpener.pressKey(65536L, 65536L);
                                } else if (touchItems[i].id == -3) {
                                    StreamOpener.pressKey(131072L, 131072L);
                                } else if (touchItems[i].id == -4) {
                                    StreamOpener.pressKey(262144L, 262144L);
                                }
                            }
                        }
                    }
                    // Called on every type 6 frame, whether or not anything was hit. Types 3 to 6
                    // all end this way, while types 0, 8 and 1 return without it.
                    StreamOpener.resetPointer();
                    break;
                // Type 5 dialog: ids 0 and 1 are the two option rows. Tapping one writes its id
                // into toggleState unless toggleState is 3, which keeps the current value. Ids 131
                // and 132 are the side arrows; buildLayout leaves them out when toggleState is 2
                // or 3.
                case 5:
                    if (StreamOpener.pointerAction == 3) {
                        for (int i = 0; i < itemCount; i++) {
                            if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {
                                if (touchItems[i].id == -1) {
                                    StreamOpener.pressKey(4096L, 4096L);
                                } else if (touchItems[i].id == -2) {
                                    StreamOpener.pressKey(532480L, 532480L);
                                } else if (touchItems[i].id == 0) {
                                    if (StreamOpener.toggleState != 3) {
                                        StreamOpener.toggleState = 0;
                                    }
                                } else if (touchItems[i].id == 1) {
                                    if (StreamOpener.toggleState != 3) {
                                        StreamOpener.toggleState = 1;
                                    }
                                } else if (touchItems[i].id == 131) {
                                    StreamOpener.pressKey(32768L, 32768L);
                                } else if (touchItems[i].id == 132) {
                                    StreamOpener.pressKey(65536L, 65536L);
                                }
                            }
                        }
                    }
                    StreamOpener.resetPointer();
                    break;
                // Type 4 uses select-then-confirm. A tap on a cell or row that is not selected
                // only stores its id. A tap on the one already selected presses 4096, the same key
                // the left soft key sends. For example, with gridSelection 2, tapping cell 5 sets
                // gridSelection to 5, and tapping cell 5 again presses 4096.
                case 4:
                    if (StreamOpener.pointerAction == 3) {
                        for (int i = 0; i < itemCount; i++) {
                            if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {
                                if (touchItems[i].id == -1) {
                                    StreamOpener.pressKey(4096L, 4096L);
                                } else if (touchItems[i].id == -2) {
                                    StreamOpener.pressKey(532480L, 532480L);
                                } else if (StreamOpener.pageMode == 1) {
                                    if (touchItems[i].id == StreamOpener.gridSelection) {
                                        StreamOpener.pressKey(4096L, 4096L);
                                    } else {
                                        StreamOpener.gridSelection = touchItems[i].id;
                                    }
                                } else if (StreamOpener.pageMode == 2) {
                                    if (touchItems[i].id == StreamOpener.listSelection) {
                                        StreamOpener.pressKey(4096L, 4096L);
                                    } else {
                                        StreamOpener.listSelection = touchItems[i].id;
                                    }
                                } else if (StreamOpener.variant == 0x3
                                        && StreamOpener.pageMode == 4) {
                                    // A second tap on the already selected entry confirms it
                                    if (touchItems[i].id == StreamOpener.optionSelection) {
                                        StreamOpener.pressKey(4096L, 4096L);
                                    } else {
                                        StreamOpener.optionSelection = touchItems[i].id;
                                    }
                                }
                            }
                        }
                    }
                    StreamOpener.resetPointer();
                    break;
                // Type 3 has only the two soft-key areas. Each hit runs that area's own command
                // directly instead of pressing a key.
                case 3:
                    if (StreamOpener.pointerAction == 3) {
                        for (int i = 0; i < itemCount; i++) {
                            if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {
                                StreamOpener.runCommand(touchItems[i].command);
                            }
                        }
                    }
                    StreamOpener.resetPointer();
                    break;
                case 0:
                case 8:
                    // While activation is pending, taps are not read. Each frame increments
                    // blinkTick, and the command runs once the incremented value exceeds 10;
                    // starting from 0, that is the eleventh pending frame. Until then isBlinkOn
                    // can flash the row.
                    if (actionPending) {
                        if (++blinkTick > 10) {
                            StreamOpener.runCommand(selectedCommand);
                        }
                    } else {
                        if (StreamOpener.pointerAction == 3) {
                            for (int i = 0; i < itemCount; i++) {
                                if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {
                                    // In types 0 and 8 both soft keys carry id -1, so this branch
                                    // runs whichever soft key's own command was hit, instead of
                                    // pressing a fixed key as the other types do.
                                    if (touchItems[i].id == -1) {
                                        StreamOpener.runCommand(touchItems[i].command);
                                    } else if (touchItems[i].id == -3) {
                                    } else if (touchItems[i].id == -4) {
                                    } else {
                                        // The first tap on a row only moves focusedItem to that
                                        // row's item index. A second tap on the focused row arms
                                        // the delayed activation.
                                        if (touchItems[i].id == StreamOpener.focusedItem) {
                                            // Rows with command 53 or 54 first call confirmOption
                                            // with 0 or 1. Only if it returns true is activation
                                            // armed, and then it runs the left soft key's command
                                            // from menuCommands[menuId][menuItems.length - 2], not
                                            // the row's own command.
                                            if (touchItems[i].command == 53) {
                                                if (StreamOpener
                                                        .confirmOption(0)) {
                                                    selectedCommand = StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2];
                                                    actionPending = true;
                                                }
                                            } else if (touchItems[i].command == 54) {
                                                if (StreamOpener
                                                        .confirmOption(1)) {
                                                    selectedCommand = StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2];
                                                    actionPending = true;
                                                }
                                            } else {
                                                selectedCommand = touchItems[i].command;
                                                actionPending = true;
                                            }
                                        } else {
                                            StreamOpener.focusedItem = touchItems[i].id;
                                        }
                                    }
                                }
                            }
                        }
                        // Held-pointer scrolling follows. Any pointerAction other than 1,
                        // including the 3 handled above, ends the frame here.
                        if (StreamOpener.pointerAction != 1) {
                            break;
                        }
                        for (int i = 0; i < itemCount; i++) {
                            if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {
                                // Menu 33 scrolls on every held frame without throttling. Other
                                // menus go through pressKeyThrottled and scroll at most once
                                // per 300 ms.
                                if (StreamOpener.menuId == 33) {
                                    if (touchItems[i].id == -3)
                                        StreamOpener.pressKey(131072L, 131072L);
                                    else if (touchItems[i].id == -4)
                                        StreamOpener.pressKey(262144L, 262144L);
                                } else if (touchItems[i].id == -3)
                                    pressKeyThrottled(131072L, 131072L);
                                else if (touchItems[i].id == -4)
                                    pressKeyThrottled(262144L, 262144L);
                            }
                        }
                    }
                    // Types 0 and 8 leave the pointer state untouched, unlike the single-tap types
                    // above.
                    return;
                // Type 1 text page: when the tap ends on a soft key or an arrow, the matching key
                // is pressed and the method returns. The hold handling below runs only for
                // pointerAction 1.
                case 1:
                    if (StreamOpener.pointerAction == 3) {
                        for (int i = 0; i < itemCount; i++) {
                            if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {
                                if (touchItems[i].id == -1) {
                                    StreamOpener.pressKey(4096L, 4096L);
                                } else if (touchItems[i].id == -2) {
                                    StreamOpener.pressKey(532480L, 532480L);
                                } else if (touchItems[i].id == -3) {
                                    StreamOpener.pressKey(131072L, 131072L);
                                } else if (touchItems[i].id == -4) {
                                    StreamOpener.pressKey(262144L, 262144L);
                                }
                            }
                        }
                        return;
                    }
                    if (StreamOpener.pointerAction != 1) {
                        break;
                    }
                    // While the pointer is held, an arrow presses its key on every frame.
                    // Separately, every area except the right soft key (-2) also runs its command
                    // under the repeat timer, so holding an arrow does both. For example, holding
                    // -3 presses 131072 each frame and runs command 133 at most once per delay.
                    for (int i = 0; i < itemCount; i++) {
                        if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {
                            if (touchItems[i].id == -3) {
                                StreamOpener.pressKey(131072L, 131072L);
                            } else if (touchItems[i].id == -4) {
                                StreamOpener.pressKey(262144L, 262144L);
                            }
                            if (touchItems[i].id != -2) {
                                // The delay is 50 ms for type 2 menus and 300 ms otherwise. This
                                // case is entered with type 1, so the delay is 300 ms unless a
                                // runCommand earlier in this loop switched menuId to a type 2
                                // menu.
                                int repeatDelay = StreamOpener.getMenuType(StreamOpener.menuId) == 2
                                        ? 50
                                        : 300;
                                // The first held command fires at once. After that one fires only
                                // when more than repeatDelay ms have passed since the last. With
                                // 300 ms and the last at 1000, frames at 1200 are skipped and one
                                // at 1301 fires. The timer is shared by all areas and is not reset
                                // when the pointer is released.
                                if (lastRepeatTime == 0L) {
                                    StreamOpener.runCommand(touchItems[i].command);
                                    lastRepeatTime = System.currentTimeMillis();
                                } else if (System.currentTimeMillis()
                                        - lastRepeatTime > repeatDelay) {
                                    StreamOpener.runCommand(touchItems[i].command);
                                    lastRepeatTime = System.currentTimeMillis();
                                }
                            }
                        }
                    }

                    return;
                }
            }
            return;
        case 60:
            // The HUD table is rebuilt from current key state on every call, then dispatchItems
            // hit-tests against it.
            buildHudLayout();
            dispatchItems();
            break;
        }
    }

    /**
     * Undoes pointer effects for the current game state. State 40 resets the pointer, and state 60
     * removes from keyState the bits applyKeyMask recorded, then falls through into the empty case
     * 50.
     */
    static void releaseKeys() {
        switch (StreamOpener.gameState) {
        case 40:
            StreamOpener.resetPointer();
            break;
        case 60:
            // Only the mask recorded by applyKeyMask is removed. Keys sent through
            // StreamOpener.pressKey are not tracked here. Zeroing heldKeyMask afterwards means a
            // second call clears nothing.
            StreamOpener.keyState &= ~heldKeyMask;
            heldKeyMask = 0L;
        case 50:
        }
    }

    /**
     * Drops every area and then the array itself, so the next build must allocate a fresh array.
     * itemCount is zeroed even when no array existed.
     */
    private static void clearItems() {
        if (touchItems != null) {
            for (int i = 0; i < touchItems.length; i++) {
                touchItems[i] = null;
            }
            touchItems = null;
        }
        itemCount = 0;
    }

    /**
     * Fills touchItems for the menu StreamOpener.menuId according to its type, writing areas from
     * index 0. Each area gets x, y, width, height, a flag (false in every area here), a command
     * and an id. The bottom-left soft-key area takes the command at
     * menuCommands[menuId][menuItems.length - 2]. The bottom-right one mostly takes the one at
     * length - 1; type 6 instead puts the length - 2 command there.
     */
    static void buildLayout() {
        TextEngine.getTextById(29 + 630);
        // arrowHeight is the arrow frame height raised to at least 60. arrowPadding is half the
        // gap between the frame height and 60, made positive. A frame height of 40 gives 60 and
        // 10; a height of 80 gives 80, and (60 - 80) / 2 = -10 becomes 10; a height of 45 gives 15
        // / 2 = 7 by integer division.
        int arrowWidth = StreamOpener.arrowSprite.getFrameWidth(0);
        int arrowHeight = StreamOpener.arrowSprite.getFrameHeight(0) >= 60 ? StreamOpener.arrowSprite.getFrameHeight(0)
                : 60;
        int arrowPadding = (60 - StreamOpener.arrowSprite.getFrameHeight(0)) / 2 > 0
                ? (60 - StreamOpener.arrowSprite.getFrameHeight(0)) / 2
                : -((60 - StreamOpener.arrowSprite.getFrameHeight(0)) / 2);
        // Default top for the type 0 up arrow. It moves down by the header and title heights when
        // the header is not compact.
        int upArrowY = StreamOpener.listTop;
        // Type 2 returns before clearing and without setting layoutReady, so its table is whatever
        // the previous call left.
        if (StreamOpener.getMenuType(StreamOpener.menuId) == 2) {
            return;
        }

        if (!layoutReady) {
            clearItems();
        }
        // Reset on every call, even when the array is reused, so areas are always rewritten from
        // slot 0.
        itemCount = 0;
        switch (StreamOpener.getMenuType(StreamOpener.menuId)) {
        case 0: {
            // Rows start below itemsTop by the absolute gap between the arrow frame height and 60.
            int rowY = StreamOpener.itemsTop
                    + (60 - StreamOpener.arrowSprite.getFrameHeight(0) > 0
                            ? 60 - StreamOpener.arrowSprite.getFrameHeight(0)
                            : -(60 - StreamOpener.arrowSprite.getFrameHeight(0)));
            if (!layoutReady) {
                // The menuItems.length + 1 slots are enough for this layout. With scrollIndex 0
                // there are at most length - 2 rows, 2 soft keys and a down arrow: length + 1. The
                // up arrow needs scrollIndex of at least 2, which leaves at most length - 4 rows,
                // so the total is at most length.
                touchItems = new TouchArea[StreamOpener.menuItems.length + 1];
            }
            int shown = 0;
            // Walks items from scrollIndex, leaving out the last two entries, which hold the
            // soft-key commands. It stops after visibleItems shown rows.
            for (int itemIndex = StreamOpener.scrollIndex; itemIndex < StreamOpener.menuItems.length - 2
                    && (shown < StreamOpener.visibleItems); itemIndex++) {
                // A row is shown only if it is unlocked (allItemsUnlocked, or its index is at most
                // lastUnlockedItem) and not flagged 0x1000. Skipped items do not use up a visible
                // slot.
                if ((StreamOpener.allItemsUnlocked || itemIndex <= StreamOpener.lastUnlockedItem)
                        && (StreamOpener.menuItems[itemIndex] & 0x1000) == 0) {
                    shown++;
                    if (touchItems[itemCount] == null) {
                        touchItems[itemCount] = new TouchArea();
                    }
                    // Each row is full screen width and 60 high, centred on its text line. With
                    // lineHeight 20 the area starts 20 above rowY and ends 40 below it. The area
                    // id is the item index, which is what focusedItem is compared against.
                    touchItems[itemCount].set(0,
                            rowY - (60 - StreamOpener.lineHeight) / 2,
                            StreamOpener.screenWidth, 60, false, StreamOpener.menuCommands[StreamOpener.menuId][itemIndex],
                            itemIndex);
                    itemCount++;
                    // The step is lineHeight + (60 - lineHeight), which is always 60, so rows sit
                    // at a fixed 60 pixel pitch whatever the font height.
                    rowY += StreamOpener.lineHeight
                            + (60 - StreamOpener.lineHeight);
                }
            }
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            // Soft-key areas are bottom-aligned, as wide as the soft-key frame and at least 60
            // high. In type 0 both soft keys get id -1; handleInput then runs each one's own
            // command.
            touchItems[itemCount].set(0,
                    StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60),
                    StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], -1);
            itemCount++;
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(StreamOpener.screenWidth
                    - StreamOpener.softKeySprite.getFrameWidth(0),
                    StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60),
                    StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], -1);
            itemCount++;
            // The up arrow appears only when scrollIndex is at least 2, centred horizontally, with
            // command 133 and id -3.
            if (StreamOpener.scrollIndex > 1) {
                if (!StreamOpener.compactHeader) {
                    upArrowY = StreamOpener.listTop + StreamOpener.headerHeight + StreamOpener.titleHeight;
                }
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set((StreamOpener.screenWidth >> 1) - arrowWidth / 2,
                        upArrowY - arrowPadding + 2,
                        arrowWidth, arrowHeight, false, 133, -3);
                itemCount++;
            }
            // Items flagged 0x1000 are hidden and do not count towards the scroll range
            int hiddenCount = 0;
            // Counts hidden items from index 1 up to menuItems.length - 4. Index 0 and the last
            // three entries are not counted.
            for (int idx = 1; idx < StreamOpener.menuItems.length - 3; idx++) {
                if ((StreamOpener.menuItems[idx] & 0x1000) != 0) {
                    hiddenCount++;
                }
            }
            // The down arrow shows while more rows remain below. With 12 entries, 5 visible and 1
            // hidden item, 12 - 2 - 5 - 1 = 4, so it shows while scrollIndex is below 4.
            if (StreamOpener.scrollIndex < (StreamOpener.menuItems.length - 2 - StreamOpener.visibleItems
                    - hiddenCount)) {
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                // The down arrow sits just above the footer, with command 134 and id -4.
                touchItems[itemCount].set((StreamOpener.screenWidth >> 1) - arrowWidth / 2,
                        StreamOpener.screenHeight - StreamOpener.footerHeight - arrowHeight
                                + arrowPadding - 2,
                        arrowWidth, arrowHeight, false, 134, -4);
                itemCount++;
            }
            break;
        }
        case 8: {
            // Popup rows start below the popup header by half a line plus the absolute gap between
            // the arrow frame height and 60.
            int rowY = StreamOpener.popupY + StreamOpener.popupHeaderHeight + (StreamOpener.lineHeight >> 1)
                    + (60 - StreamOpener.arrowSprite.getFrameHeight(0) > 0
                            ? 60 - StreamOpener.arrowSprite.getFrameHeight(0)
                            : -(60 - StreamOpener.arrowSprite.getFrameHeight(0)));
            if (!layoutReady) {
                touchItems = new TouchArea[StreamOpener.menuItems.length + 1];
            }
            // The popup arrows follow the same scrollIndex rules as type 0, but are centred on the
            // popup, with the down arrow flush with the popup's bottom edge.
            if (StreamOpener.scrollIndex > 1) {
                // 浮层组建的up和down
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(StreamOpener.popupX + (StreamOpener.popupWidth >> 1) - (arrowWidth >> 1),
                        StreamOpener.popupY + StreamOpener.popupHeaderHeight - arrowPadding,
                        arrowWidth, arrowHeight, false, 133, -3);
                itemCount++;
            }
            // Items flagged 0x1000 are hidden and do not count towards the scroll range
            int hiddenCount = 0;
            for (int idx = 1; idx < StreamOpener.menuItems.length - 3;
                    idx++) {
                if ((StreamOpener.menuItems[idx] & 0x1000) != 0) {
                    hiddenCount++;
                }
            }
            if (StreamOpener.scrollIndex < (StreamOpener.menuItems.length - 2 - StreamOpener.visibleItems
                    - hiddenCount)) {
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(StreamOpener.popupX
                        + (StreamOpener.popupWidth >> 1) - (arrowWidth >> 1),
                        StreamOpener.popupY + StreamOpener.popupHeight - arrowHeight,
                        arrowWidth, arrowHeight, false, 134, -4);
                itemCount++;
            }
            // What fills the popup body depends on the menu itself: menu 33 gets text-scroll
            // areas, and menus 9, 36, 37 and 39 get selectable rows.
            switch (StreamOpener.menuId) {
            case 33:
                // The scroll areas exist only when the text has more lines than fit in the popup.
                if (StreamOpener.lineCount > StreamOpener.visibleLines) {
                    int textY = (StreamOpener.popupY + StreamOpener.popupHeaderHeight
                            + StreamOpener.popupTextOffset);
                    // The two text areas have equal height and meet where the upper one ends. With
                    // visibleLines 6, cellHeight 20 and arrowHeight 60, the height is 60 + 120 =
                    // 180: the upper area covers textY - 120 to textY + 60, and the lower one
                    // covers textY + 60 to textY + 240.
                    int scrollAreaHeight = (StreamOpener.visibleLines * TextEngine.cellHeight / 2 + (arrowHeight << 1));

                    if (!layoutReady) {
                        // The six slots cover the two text areas, the two arrows below and the two
                        // soft keys.
                        touchItems = new TouchArea[6];
                    }
                    if (touchItems[itemCount] == null) {
                        touchItems[itemCount] = new TouchArea();
                    }
                    touchItems[itemCount].set(24, textY - 2 * arrowHeight,
                            StreamOpener.textWidth, scrollAreaHeight, false, 133, 0);
                    itemCount++;
                    if (touchItems[itemCount] == null) {
                        touchItems[itemCount] = new TouchArea();
                    }
                    touchItems[itemCount].set(24,
                            textY + scrollAreaHeight - (arrowHeight << 1),
                            StreamOpener.textWidth, scrollAreaHeight, false, 134, 1);
                    itemCount++;

                    if (touchItems[itemCount] == null) {
                        touchItems[itemCount] = new TouchArea();
                    }
                    // These arrows sit 9 pixels inside the popup's top and bottom edges, adjusted
                    // by arrowPadding. Like the arrows above they use ids -3 and -4, which
                    // handleInput scrolls while the pointer is held.
                    touchItems[itemCount].set((StreamOpener.popupX
                            + (StreamOpener.popupWidth >> 1) - (arrowWidth >> 1)),
                            StreamOpener.popupY + StreamOpener.popupHeaderHeight
                                    + 3 + 6 - arrowPadding,
                            arrowWidth, arrowHeight, false, 133, -3);
                    itemCount++;

                    if (touchItems[itemCount] == null) {
                        touchItems[itemCount] = new TouchArea();
                    }
                    touchItems[itemCount].set((StreamOpener.popupX
                            + (StreamOpener.popupWidth >> 1) - (arrowWidth >> 1)),
                            StreamOpener.popupY + StreamOpener.popupHeight
                                    - 3 - 6 - arrowHeight
                                    + arrowPadding,
                            arrowWidth, arrowHeight, false, 134, -4);
                    itemCount++;
                } else {
                    // When the text fits, only the two soft keys are added, so two slots are
                    // allocated.
                    if (!layoutReady) {
                        touchItems = new TouchArea[2];
                    }
                }
                break;
            case 9:
            case 36:
            case 37:
            case 39:
                // Same row geometry as type 0, but with no unlock check: every item not flagged
                // 0x1000 is shown.
                int shown = 0;
                for (int itemIndex = StreamOpener.scrollIndex; itemIndex < StreamOpener.menuItems.length - 2
                        && (shown < StreamOpener.visibleItems); itemIndex++) {
                    if ((StreamOpener.menuItems[itemIndex] & 0x1000) != 0) {
                        continue;
                    }
                    shown++;
                    if (touchItems[itemCount] == null) {
                        touchItems[itemCount] = new TouchArea();
                    }
                    touchItems[itemCount].set(0,
                            rowY - (60 - StreamOpener.lineHeight) / 2,
                            StreamOpener.screenWidth, 60, false, StreamOpener.menuCommands[StreamOpener.menuId][itemIndex],
                            itemIndex);
                    itemCount++;
                    rowY += StreamOpener.lineHeight
                            + (60 - StreamOpener.lineHeight);
                }
                break;
            default:
                break;
            }
            // The popup soft keys both use id -1, as in type 0, so a tap runs each one's own
            // command.
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(0,
                    StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60),
                    StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], -1);
            itemCount++;
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(StreamOpener.screenWidth
                    - StreamOpener.softKeySprite.getFrameWidth(0),
                    StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60),
                    StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], -1);
            itemCount++;
            break;
        }
        case 1:
            // A text page gets scroll areas and arrows only when lineCount exceeds visibleLines;
            // otherwise it falls to the soft-key-only block after this if.
            if (StreamOpener.lineCount > StreamOpener.visibleLines) {
                // The same split as the popup text: two equal areas of height visibleLines *
                // cellHeight / 2 + 2 * arrowHeight, meeting at textTop plus half the visible text
                // height, with ids 0 and 1.
                int scrollAreaHeight = (StreamOpener.visibleLines * TextEngine.cellHeight / 2
                        + (arrowHeight << 1));

                if (!layoutReady) {
                    touchItems = new TouchArea[6];
                }
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(24, StreamOpener.textTop - (arrowHeight << 1),
                        StreamOpener.textWidth, scrollAreaHeight, false, 133, 0);
                itemCount++;
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(24, StreamOpener.textTop + scrollAreaHeight
                        - (arrowHeight << 1), StreamOpener.textWidth, scrollAreaHeight, false, 134, 1);
                itemCount++;

                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                // The up arrow sits 3 pixels below textTop, and the down arrow below the text
                // block plus 60, each adjusted by arrowPadding.
                touchItems[itemCount].set((StreamOpener.screenWidth >> 1) - (arrowWidth >> 1),
                        3 + StreamOpener.textTop
                                - arrowPadding,
                        arrowWidth, arrowHeight, false, 133, -3);
                itemCount++;

                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set((StreamOpener.screenWidth >> 1) - (arrowWidth >> 1),
                        StreamOpener.textTop + StreamOpener.textHeight + 60 - 3 - arrowHeight
                                + arrowPadding, arrowWidth, arrowHeight, false, 134, -4);
                itemCount++;

                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                // Unlike types 0 and 8, the soft keys here get distinct ids, -1 and -2.
                // handleInput type 1 presses 4096 for -1 and 532480 for -2, and leaves -2 out of
                // the hold repeats.
                touchItems[itemCount].set(0,
                        StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60),
                        StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], -1);
                itemCount++;
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(StreamOpener.screenWidth
                        - StreamOpener.softKeySprite.getFrameWidth(0),
                        StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60),
                        StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], -2);
                itemCount++;
                break;
            }
            // Only reached when the text fits, since the scrolling branch breaks out. Just the two
            // soft keys are built.
            if (!layoutReady) {
                touchItems = new TouchArea[2];
            }
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(0,
                    StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60),
                    StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], -1);
            itemCount++;
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(StreamOpener.screenWidth
                    - (StreamOpener.softKeySprite.getFrameWidth(0)),
                    StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60),
                    StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], -2);
            itemCount++;
            break;
        // Type 3 has only the two soft keys, whose commands handleInput runs directly.
        case 3:
            if (!layoutReady) {
                touchItems = new TouchArea[2];
            }
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(0,
                    StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60),
                    StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], -1);
            itemCount++;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(StreamOpener.screenWidth
                    - (StreamOpener.softKeySprite.getFrameWidth(0)),
                    StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60),
                    StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], -2);
            itemCount++;
            break;
        case 4:
            // Every list row is one width: the measured width of text 660 plus 1 pixel.
            int rowWidth = TextEngine.measureText(TextEngine.getTextById(660)) + 1;

            // Also reallocates when the table is null. The 13 slots hold the nine grid cells and
            // two soft keys with two to spare; list rows use the same slots.
            if (!layoutReady || touchItems == null) {
                touchItems = new TouchArea[13];
            }
            // The grid is built for pageMode 1, or pageMode 4 when variant is 3 or gridMode is
            // set.
            if (StreamOpener.pageMode == 1 || (StreamOpener.variant == 0x3
                    && StreamOpener.pageMode == 4 || StreamOpener.gridMode
                            && StreamOpener.pageMode == 4)) {
                // Cells get ids 0 to 8, the values handleInput compares with gridSelection or
                // optionSelection. Each cell's x adds its per-cell offset to its base x.
                for (int i = 0; i < 9; i++) {
                    if (touchItems[itemCount] == null) {
                        touchItems[itemCount] = new TouchArea();
                    }
                    touchItems[itemCount].set(StreamOpener.cellX[i] + StreamOpener.cellOffsetX[i],
                            StreamOpener.cellY[i], StreamOpener.cellWidth,
                            StreamOpener.cellHeight, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2],
                            i);
                    itemCount++;
                }
            }
            if (StreamOpener.pageMode == 2) {
                // The entry count is recomputed on every build. Rows are added only once
                // isGroupReady reports the group ready.
                StreamOpener.listEntryCount = StreamOpener.countListEntries(StreamOpener.listGroup, StreamOpener.listSource);
                if (StreamOpener.isGroupReady(StreamOpener.listGroup)) {
                    int i = 0;
                    for (; i < StreamOpener.listEntryCount; i++) {
                        if (touchItems[itemCount] == null) {
                            touchItems[itemCount] = new TouchArea();
                        }
                        // Rows are centred as one block. With screenHeight 320, 4 entries and
                        // lineHeight 20, the block is 4 * 21 = 84 high, its top is (320 - 84) / 2
                        // = 118, and rows start at 119, 139, 159 and 179.
                        touchItems[itemCount].set((StreamOpener.screenWidth
                                - rowWidth)
                                >> 1,
                                ((StreamOpener.screenHeight
                                        - StreamOpener.listEntryCount * (StreamOpener.lineHeight + 1))
                                        >> 1)
                                        + i * StreamOpener.lineHeight
                                        + 1,
                                rowWidth,
                                StreamOpener.lineHeight, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], i);
                        itemCount++;
                    }
                }
            }
            // pageMode 0 gets no soft-key areas, and since no other branch runs for it either, the
            // table stays empty.
            if (StreamOpener.pageMode > 0) {
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(0,
                        StreamOpener.screenHeight
                                - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                        ? StreamOpener.softKeySprite.getFrameHeight(0)
                                        : 60),
                        StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], -1);
                itemCount++;
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(StreamOpener.screenWidth
                        - StreamOpener.softKeySprite.getFrameWidth(0),
                        StreamOpener.screenHeight
                                - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                        ? StreamOpener.softKeySprite.getFrameHeight(0)
                                        : 60),
                        StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], -2);
                itemCount++;
            }
            break;
        case 5:
            int firstRowY;
            // The first option row's reference line sits below two title frames plus a line when
            // the title sprite is shown, and at 60 otherwise. The second reference line is one
            // line lower.
            if (StreamOpener.hasTitleSprite) {
                firstRowY = (StreamOpener.titleSprite.getFrameHeight(3)
                        + StreamOpener.titleSprite.getFrameHeight(1)
                        + StreamOpener.lineHeight * 1);
            } else
                firstRowY = 60 + StreamOpener.lineHeight * 0;
            int secondRowY = firstRowY + StreamOpener.lineHeight * 1;

            // Without an active dialog nothing is built, and itemCount stays 0.
            if (StreamOpener.activeDialog != null) {
                if (!layoutReady || touchItems == null) {
                    // The slot count is the dialog entry count plus 8.
                    touchItems = new TouchArea[6 + StreamOpener.activeDialog.entries.count()
                            - 1 + 3];
                }
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                // Both option rows span the middle half of the screen, x from screenWidth/4 for
                // screenWidth/2, and are at least 60 high. The second row starts at secondRowY -
                // lineHeight, which equals firstRowY.
                touchItems[itemCount].set(StreamOpener.screenWidth >> 2, firstRowY
                        - 60,
                        StreamOpener.screenWidth >> 1,
                        StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60,
                        false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], 0);
                itemCount++;
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(StreamOpener.screenWidth >> 2,
                        secondRowY - StreamOpener.lineHeight,
                        StreamOpener.screenWidth >> 1,
                        StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60,
                        false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], 1);
                itemCount++;

                // The side arrows are left out while toggleState is 2 or 3. They are laid out
                // rotated: arrowHeight wide and arrowWidth tall.
                if (StreamOpener.toggleState != 3
                        && StreamOpener.toggleState != 2) {
                    if (touchItems[itemCount] == null) {
                        touchItems[itemCount] = new TouchArea();
                    }
                    touchItems[itemCount].set(((StreamOpener.screenWidth >> 1) >> 2)
                            - arrowPadding,
                            StreamOpener.sliderY - arrowWidth,
                            arrowHeight, arrowWidth, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1],
                            131);
                    itemCount++;
                    if (touchItems[itemCount] == null) {
                        touchItems[itemCount] = new TouchArea();
                    }
                    // The right arrow mirrors the left one, sitting an eighth of the screen width
                    // in from the right edge less the arrow frame height and arrowPadding.
                    touchItems[itemCount].set(StreamOpener.screenWidth
                            - ((StreamOpener.screenWidth >> 1) >> 2)
                            - StreamOpener.arrowSprite.getFrameHeight(0)
                            - arrowPadding,
                            StreamOpener.sliderY - arrowWidth,
                            arrowHeight, arrowWidth, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1],
                            132);
                    itemCount++;
                }
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(0,
                        StreamOpener.screenHeight
                                - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                        ? StreamOpener.softKeySprite.getFrameHeight(0)
                                        : 60),
                        StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], -1);
                itemCount++;
                if (touchItems[itemCount] == null) {
                    touchItems[itemCount] = new TouchArea();
                }
                touchItems[itemCount].set(StreamOpener.screenWidth
                        - StreamOpener.softKeySprite.getFrameWidth(0),
                        StreamOpener.screenHeight
                                - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                        ? StreamOpener.softKeySprite.getFrameHeight(0)
                                        : 60),
                        StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                                ? StreamOpener.softKeySprite.getFrameHeight(0)
                                : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], -2);
                itemCount++;
            }
            break;
        case 6:
            if (!layoutReady) {
                // Five slots, exactly the areas built below.
                touchItems = new TouchArea[5];
            }

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            // Only one soft-key area is built: at the bottom-right corner, with id -2 and the
            // command at length - 2. handleInput type 6 presses 532480 for it.
            touchItems[itemCount].set(StreamOpener.screenWidth
                    - StreamOpener.softKeySprite.getFrameWidth(0),
                    StreamOpener.screenHeight - (StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60),
                    StreamOpener.softKeySprite.getFrameWidth(0), StreamOpener.softKeySprite.getFrameHeight(0) >= 60
                            ? StreamOpener.softKeySprite.getFrameHeight(0)
                            : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], -2);
            itemCount++;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            // Up and down arrows sit above and below the picker box, centred horizontally.
            touchItems[itemCount].set((StreamOpener.screenWidth >> 1) - (arrowWidth >> 1),
                    StreamOpener.pickerTop - StreamOpener.arrowSprite.getFrameHeight(1) - 1
                            - arrowPadding,
                    arrowWidth, arrowHeight, false, 133,
                    -3);
            itemCount++;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set((StreamOpener.screenWidth >> 1) - (arrowWidth >> 1),
                    StreamOpener.pickerTop + StreamOpener.pickerHeight
                            + StreamOpener.arrowSprite.getFrameHeight(1) + 1
                            - (arrowWidth >> 1),
                    arrowWidth, arrowHeight, false, 134,
                    -4);
            itemCount++;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            // Left and right areas (ids 131 and 132) hug the screen edges at mid-height, rotated
            // like the dialog arrows.
            touchItems[itemCount].set(0, (StreamOpener.screenHeight >> 1)
                    - (arrowWidth >> 1),
                    arrowHeight, arrowWidth, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], 131);
            itemCount++;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(StreamOpener.screenWidth - arrowHeight,
                    (StreamOpener.screenHeight >> 1) - (arrowWidth >> 1),
                    arrowHeight, arrowWidth, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], 132);
            itemCount++;
            break;
        }
        // Not reached for type 2, which returned early.
        layoutReady = true;
    }

    /**
     * Fills touchItems for play state 60. It builds either skill-page arrows or the six pad cells
     * and three buttons, and then always appends the left and right soft keys last. paintItems
     * relies on this order: pad cells first, then the three buttons, then the two soft keys.
     */
    public static void buildHudLayout() {
        if (!layoutReady) {
            clearItems();
        }
        itemCount = 0;

        if (!layoutReady) {
            // Slots: 11 plus two per skill slot plus one.
            touchItems = new TouchArea[11
                    + (StreamOpener.skillSlots.length << 1) + 1];
        }
        short bottomInset = 0;
        // By default the pad is lifted above a soft-key strip at least 60 high. When screenHeight
        // differs from fullHeight, the pad sits on the bottom edge instead, and the soft keys are
        // raised by the pad frame height.
        short softKeyInset = StreamOpener.softKeySprite.frameHeights[0] >= 60
                ? StreamOpener.softKeySprite.frameHeights[0]
                : 60;

        if (StreamOpener.screenHeight != StreamOpener.fullHeight) {
            bottomInset = StreamOpener.hudSprite.frameHeights[0];
            softKeyInset = 0;
        }
        // Skill scenes (50, 110, 170), a hidden HUD or action mode 16 replace the pad with skill
        // arrows. dispatchItems and paintItems test the same conditions.
        if (StreamOpener.sceneId == 50
                || StreamOpener.sceneId == 110
                || StreamOpener.sceneId == 170
                || StreamOpener.hudHidden || StreamOpener.actionMode == 16) {
            // 技能按钮
            if (!StreamOpener.hudHidden) {
                // skillTop is half the screen height less one text cell, but never less than five
                // cells. With screenHeight 320 and cellHeight 16, 160 - 16 = 144 beats 80.
                int skillTop = (StreamOpener.screenHeight >> 1) - TextEngine.cellHeight >= (TextEngine.cellHeight * 5)
                        ? (StreamOpener.screenHeight >> 1) - TextEngine.cellHeight
                        : TextEngine.cellHeight * 5;
                short arrowW = StreamOpener.arrowSprite.frameWidths[0];
                short arrowH = StreamOpener.arrowSprite.frameHeights[0] >= 60
                        ? StreamOpener.arrowSprite.frameHeights[0]
                        : 60;
                // The same arrow sizing as buildLayout: height at least 60 and padding equal to
                // half the gap to 60, made positive.
                int arrowPad = (60 - StreamOpener.arrowSprite.frameHeights[0]) / 2 > 0
                        ? (60 - StreamOpener.arrowSprite.frameHeights[0]) / 2
                        : -((60 - StreamOpener.arrowSprite.frameHeights[0]) / 2);

                itemCount = 0;
                if (StreamOpener.skillPage == 0) {
                    // Nothing here depends on the slot index, so every slot adds the same four
                    // rectangles.
                    for (int slot = 0;
                            slot < StreamOpener.skillSlots.length;
                            slot++) {
                        if (touchItems[itemCount] == null) {
                            touchItems[itemCount] = new TouchArea();
                        }
                        touchItems[itemCount].set(
                                (StreamOpener.screenWidth >> 1) - arrowW / 2,
                                skillTop + 96 + 4,
                                arrowW, arrowH, false, 133, -3);
                        itemCount++;
                        if (touchItems[itemCount] == null) {
                            touchItems[itemCount] = new TouchArea();
                        }
                        // If the down arrow's computed bottom would pass the screen height, it is
                        // pinned to the bottom edge instead.
                        if (skillTop + 96 + 4 + arrowPad * 3
                                + 2 * StreamOpener.arrowSprite.frameHeights[0]
                                + arrowPad / 2 > StreamOpener.screenHeight) {
                            touchItems[itemCount].set(
                                    (StreamOpener.screenWidth >> 1) - arrowW / 2,
                                    (StreamOpener.screenHeight) - arrowH, arrowW,
                                    arrowH, false, 134, -4);
                        } else {
                            touchItems[itemCount].set(
                                    (StreamOpener.screenWidth >> 1) - arrowW / 2,
                                    skillTop + 96 + 4 + arrowPad * 3
                                            + 2 * StreamOpener.arrowSprite.frameHeights[0]
                                            + arrowPad / 2 - arrowH
                                            + arrowPad,
                                    arrowW, arrowH, false, 134, -4);
                        }
                        itemCount++;
                        if (touchItems[itemCount] == null) {
                            touchItems[itemCount] = new TouchArea();
                        }
                        // The left and right arrows (ids -5 and -6) sit at the screen edges,
                        // rotated, level with the area just below skillTop + 96.
                        touchItems[itemCount].set(0, skillTop + 96 + 8 + 2
                                - arrowW / 2,
                                arrowH, arrowW, false, 131, -5);
                        itemCount++;
                        if (touchItems[itemCount] == null) {
                            touchItems[itemCount] = new TouchArea();
                        }
                        touchItems[itemCount].set((StreamOpener.screenWidth) - arrowH,
                                skillTop + 96 + 8 + 2 - arrowW / 2,
                                arrowH, arrowW, false, 132, -6);
                        itemCount++;
                    }
                }
            }
        } else {
            // 摇杆
            int padTop = (StreamOpener.screenHeight - StreamOpener.hudSprite.frameHeights[0]) - softKeyInset;
            // The pad frame is divided into thirds, each rounded up by one pixel. A frame 150 wide
            // gives cells 51 wide.
            int padCellWidth = StreamOpener.hudSprite.frameWidths[0] / 3 + 1;
            int padCellHeight = StreamOpener.hudSprite.frameHeights[0] / 3 + 1;
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            // Six cells are built: the whole top row, left and right in the middle row, and the
            // centre of the bottom row. Their commands 1 to 6 pick both the key dispatchItems
            // sends and the sprite frame paintItems overlays. The fifth argument receives whether
            // the matching key is currently held.
            touchItems[itemCount].set(0, padTop, padCellWidth, padCellHeight,
                    StreamOpener.isKeyHeld(2L, 2L), 6, 0);

            itemCount++;
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(padCellWidth, padTop, padCellWidth, padCellHeight,
                    StreamOpener.isKeyHeld(131072L, 131072L), 1, 0);
            itemCount++;
            int padLeft = 0;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(padLeft + (padCellWidth << 1), padTop, padCellWidth,
                    padCellHeight, StreamOpener.isKeyHeld(8L, 8L), 5, 0);
            itemCount++;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(0, padTop + padCellHeight, padCellWidth,
                    padCellHeight, StreamOpener.isKeyHeld(32768L, 32768L),
                    4, 0);
            itemCount++;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(padLeft + (padCellWidth << 1),
                    padTop + padCellHeight, padCellWidth, padCellHeight,
                    StreamOpener.isKeyHeld(65536L, 65536L), 3, 0);
            itemCount++;
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            touchItems[itemCount].set(padCellWidth, padTop + (padCellHeight << 1),
                    padCellWidth, padCellHeight,
                    StreamOpener.isKeyHeld(262144L, 262144L), 2, 0);
            itemCount++;

            // The three action buttons take their size from HUD frame 7 and share command 7. Their
            // ids 1, 2 and 3 pick the key.
            short buttonWidth = StreamOpener.hudSprite.frameWidths[7];
            short buttonHeight = StreamOpener.hudSprite.frameHeights[7];
            // 右下角偏上按钮
            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            // Button 1 sits at the right edge, level with the top of the pad.
            touchItems[itemCount].set(StreamOpener.screenWidth - buttonWidth,
                    StreamOpener.screenHeight - StreamOpener.hudSprite.frameHeights[0]
                            - softKeyInset,
                    buttonWidth, buttonHeight, StreamOpener.isKeyHeld(16416L, 16416L), 7, 1);
            itemCount++;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            // Button 2 sits two button widths plus a fifth to the left of the right edge,
            // vertically centred on the pad strip.
            touchItems[itemCount].set(StreamOpener.screenWidth - (buttonWidth << 1)
                    - buttonWidth / 5,
                    StreamOpener.screenHeight - StreamOpener.hudSprite.frameHeights[0]
                            / 2 - softKeyInset
                            - StreamOpener.hudSprite.frameHeights[7] / 2,
                    buttonWidth, buttonHeight, StreamOpener.isKeyHeld(128L, 128L), 7, 2);
            itemCount++;

            if (touchItems[itemCount] == null) {
                touchItems[itemCount] = new TouchArea();
            }
            // Button 3 sits at the right edge, flush with the bottom of the pad strip.
            touchItems[itemCount].set(StreamOpener.screenWidth - buttonWidth,
                    StreamOpener.screenHeight - StreamOpener.hudSprite.frameHeights[7] - softKeyInset,
                    buttonWidth, buttonHeight, StreamOpener.isKeyHeld(512L, 512L), 7, 3);
            itemCount++;
        }
        // The left soft key is raised by bottomInset, which is nonzero only when screenHeight
        // differs from fullHeight.
        if (touchItems[itemCount] == null) {
            touchItems[itemCount] = new TouchArea();
        }
        touchItems[itemCount].set(0, StreamOpener.screenHeight - (StreamOpener.softKeySprite.frameHeights[0] >= 60
                ? StreamOpener.softKeySprite.frameHeights[0]
                : 60) - bottomInset,
                StreamOpener.softKeySprite.frameWidths[0], StreamOpener.softKeySprite.frameHeights[0] >= 60
                        ? StreamOpener.softKeySprite.frameHeights[0]
                        : 60, false, StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 2], -1);
        itemCount++;
        short rightInset = 0;
        int rightX = (StreamOpener.screenWidth - StreamOpener.softKeySprite.frameWidths[0]);
        short rightWidth = StreamOpener.softKeySprite.frameWidths[0];
        // The right soft key is at least 60 high and at least as high as HUD frame 10.
        short rightHeight = StreamOpener.softKeySprite.frameHeights[0] >= 60
                ? StreamOpener.softKeySprite.frameHeights[0]
                : 60;

        rightHeight = rightHeight >= StreamOpener.hudSprite.frameHeights[10] ? rightHeight
                : StreamOpener.hudSprite.frameHeights[10];
        // In normal play, outside the skill conditions and panel 8, the right soft-key area is
        // centred on the screen with the width of HUD frame 10.
        if ((StreamOpener.gameState == 60 && !(StreamOpener.sceneId == 50 || StreamOpener.sceneId == 110 || StreamOpener.sceneId == 170 || StreamOpener.panelId == 8 || StreamOpener.hudHidden || StreamOpener.actionMode == 16)))
        {
            rightX = ((StreamOpener.screenWidth >> 1)
                    - (StreamOpener.hudSprite.frameWidths[10] >> 1));
            rightWidth = StreamOpener.hudSprite.frameWidths[10];
        }
        if (StreamOpener.screenHeight != StreamOpener.fullHeight) {
            rightInset = StreamOpener.hudSprite.frameHeights[0];
        }
        if (touchItems[itemCount] == null) {
            touchItems[itemCount] = new TouchArea();
        }
        touchItems[itemCount].set(rightX, StreamOpener.screenHeight - rightInset - rightHeight,
                rightWidth, rightHeight, false,
                StreamOpener.menuCommands[StreamOpener.menuId][StreamOpener.menuItems.length - 1], -2);
        itemCount++;
        layoutReady = true;
    }

    /**
     * Acts on the HUD table. Ending a tap clears every pressed flag and triggers the soft keys
     * (plus arrows in skill mode). A held or moving pointer (1 or 2) triggers each pad cell or
     * button once until the next tap end clears its flag.
     */
    private static void dispatchItems() {
        // A tap in the top-left 60 by 60 square sets bit 1 of cornerTouchFlags, alongside whatever
        // area it hits.
        if (StreamOpener.pointerAction == 3 && StreamOpener.pointerX >= 0 && StreamOpener.pointerX <= 60 && StreamOpener.pointerY >= 0 && StreamOpener.pointerY <= 60) {
            StreamOpener.cornerTouchFlags |= 1;
        }
        if (StreamOpener.sceneId == 50
                || StreamOpener.sceneId == 110
                || StreamOpener.sceneId == 170
                || StreamOpener.hudHidden || StreamOpener.actionMode == 16) {
            // In skill mode the arrow ids map to keys when the tap ends: -3 and -4 to 131072 and
            // 262144, -5 and -6 to 32768 and 65536.
            if (StreamOpener.pointerAction == 3) {
                for (int i = 0; i < itemCount; i++) {
                    touchItems[i].pressed = false;
                    if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {

                        if (touchItems[i].id == -1) {
                            StreamOpener.pressKey(4096L, 4096L);
                        } else if (touchItems[i].id == -2) {
                            StreamOpener.pressKey(532480L, 532480L);
                        } else if (touchItems[i].id == -3) {
                            StreamOpener.pressKey(131072L, 131072L);
                        } else if (touchItems[i].id == -4) {
                            StreamOpener.pressKey(262144L, 262144L);
                        } else if (touchItems[i].id == -5) {
                            StreamOpener.pressKey(32768L, 32768L);
                        } else if (touchItems[i].id == -6) {
                            StreamOpener.pressKey(65536L, 65536L);
                        }
                    }
                }
            }
        } else if (StreamOpener.pointerAction == 3) {
            // In normal play, only the soft keys act when a tap ends. Clearing pressed first lets
            // the pad cells fire again on the next hold.
            for (int i = 0; i < itemCount; i++) {
                touchItems[i].pressed = false;
                if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY)) {
                    if (touchItems[i].id == -1) {
                        StreamOpener.pressKey(4096L, 4096L);
                    } else if (touchItems[i].id == -2) {
                        StreamOpener.pressKey(532480L, 532480L);
                    }
                }
            }
        } else if (StreamOpener.pointerAction == 1 || StreamOpener.pointerAction == 2) {
            // Only areas with id 0 or more, which are the pad cells and buttons, are considered.
            // The pressed flag stops a cell from firing again on every frame of the same hold.
            for (int i = 0; i < itemCount; i++) {
                if (touchItems[i] != null && touchItems[i].contains(StreamOpener.pointerX, StreamOpener.pointerY) && touchItems[i].id >= 0
                        && !touchItems[i].pressed) {
                    touchItems[i].pressed = true;
                    switch (touchItems[i].command) {
                    // The top-middle cell goes through pressKey, so heldKeyMask is not updated for
                    // it. The other five cells use applyKeyMask, which releaseKeys can undo.
                    case 1:
                        StreamOpener.pressKey(131072L, 131072L);
                        break;
                    case 3:
                        applyKeyMask(65536L, 65536L);
                        break;
                    case 6:
                        applyKeyMask(2L, 2L);
                        break;
                    case 5:
                        applyKeyMask(8L, 8L);
                        break;
                    case 4:
                        applyKeyMask(32768L, 32768L);
                        break;
                    case 2:
                        applyKeyMask(262144L, 262144L);
                        break;
                    // Buttons share command 7 and are told apart by id: 1 presses 16416, 2 presses
                    // 128 and 3 presses 512.
                    case 7:
                        if (touchItems[i].id == 1) {
                            StreamOpener.pressKey(16416L, 16416L);
                        } else if (touchItems[i].id == 2) {
                            StreamOpener.pressKey(128L, 128L);
                        } else if (touchItems[i].id == 3) {
                            StreamOpener.pressKey(512L, 512L);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws the pad and the three buttons from the areas buildHudLayout placed. It draws nothing
     * in skill mode or while panel 4, 5, 7, 8, 11 or 12 is open.
     */
    public static void paintItems(Graphics graphics) {
        if (StreamOpener.sceneId == 50
                || StreamOpener.sceneId == 110
                || StreamOpener.sceneId == 170
                || StreamOpener.panelId == 4
                || StreamOpener.panelId == 7
                || StreamOpener.panelId == 5
                || StreamOpener.panelId == 11
                || StreamOpener.panelId == 12
                || StreamOpener.panelId == 8
                || StreamOpener.hudHidden || StreamOpener.actionMode == 16) {
            return;
        }
        SpriteSheet sprite;
        // In portrait, a black bar as high as the pad frame is painted across the bottom, and the
        // portrait HUD sprite is used.
        if (StreamOpener.screenWidth < StreamOpener.screenHeight) {
            short barHeight = StreamOpener.hudSprite.frameHeights[0];

            graphics.setColor(0);
            graphics.fillRect(0, StreamOpener.screenHeight - barHeight, StreamOpener.screenWidth, barHeight);
            sprite = StreamOpener.hudSpritePortrait;
        } else {
            sprite = StreamOpener.hudSprite;
        }
        // Area 0 is the pad's top-left cell, so its position is the pad frame's origin.
        sprite.drawFrame(graphics, 0, touchItems[0].x, touchItems[0].y, 0);

        int i;
        // With 6 pad cells, 3 buttons and 2 soft keys, itemCount - 5 is 6, so this loop covers
        // exactly the pad cells. Each pressed cell overlays the sprite frame numbered by its
        // command at the pad origin while the pointer is active.
        for (i = 0; i < itemCount - 5; i++) {
            if (touchItems[i].pressed && StreamOpener.pointerAction != 0) {
                sprite.drawFrame(graphics, touchItems[i].command, touchItems[0].x,
                        touchItems[0].y, 0);
            }
        }
        // i now indexes the first button. Buttons use frame 8 while pressed with the pointer
        // active and frame 7 otherwise, and are labelled A, C and B in table order.
        sprite.drawFrame(graphics, (touchItems[i].pressed && StreamOpener.pointerAction != 0 ? 8
                : 7), touchItems[i].x, touchItems[i].y, 0);
        TextEngine.setFrame(0);
        TextEngine.drawString(graphics, "A",
                touchItems[i].x
                        + (sprite.frameHeights[8] / 2
                                + (TextEngine.cellHeight >> 4)),
                touchItems[i].y
                        + (sprite.frameHeights[8] >> 1)
                        - (TextEngine.cellHeight >> 2),
                3);
        i++;
        sprite.drawFrame(graphics, (touchItems[i].pressed && StreamOpener.pointerAction != 0 ? 8
                : 7), touchItems[i].x, touchItems[i].y, 0);
        TextEngine.drawString(graphics, "C",
                touchItems[i].x
                        + (sprite.frameHeights[8] / 2
                                + (TextEngine.cellHeight >> 4)),
                touchItems[i].y
                        + (sprite.frameHeights[8] >> 1)
                        - (TextEngine.cellHeight >> 2),
                3);
        i++;
        sprite.drawFrame(graphics, (touchItems[i].pressed && StreamOpener.pointerAction != 0 ? 8
                : 7), touchItems[i].x, touchItems[i].y, 0);
        TextEngine.drawString(graphics, "B",
                touchItems[i].x + (sprite.frameHeights[8] / 2 + (TextEngine.cellHeight >> 4)),
                touchItems[i].y + (sprite.frameHeights[8] >> 1) - (TextEngine.cellHeight >> 2),
                3);
    }

    /**
     * Sets the bits in both keyState and keyPressed and records them in heldKeyMask for
     * releaseKeys. keyMode 1 picks bitValue and any other mode picks mask; every call in this
     * class passes the same value for both.
     */
    private static void applyKeyMask(long mask, long bitValue) {
        if (StreamOpener.keyMode == 1) {
            StreamOpener.keyState |= bitValue;
            StreamOpener.keyPressed |= bitValue;
            heldKeyMask = bitValue;
        } else {
            StreamOpener.keyState |= mask;
            StreamOpener.keyPressed |= mask;
            heldKeyMask = mask;
        }
    }

    /**
     * Drops any press within 300 ms of the last accepted one. Accepted at 1000, a call at 1200 is
     * dropped and one at 1301 goes through. Dropped calls do not move the timestamp.
     */
    private static void pressKeyThrottled(long mask, long bitValue) {
        if (System.currentTimeMillis() - lastClickTime > 300L) {
            lastClickTime = System.currentTimeMillis();
            StreamOpener.pressKey(mask, bitValue);
        }
    }

    /**
     * The cycle is five ticks long: ticks 0 and 1 are off and ticks 2, 3 and 4 are on, so
     * blinkTick 7 gives 7 % 5 = 2, which is on.
     */
    public static boolean isBlinkOn() {
        return blinkTick % 5 >= 2;
    }
}

package com.game.core;
import javax.microedition.lcdui.Image;

public class GameEngine {

    /*
     * Runs the arena and menu screens of a J2ME game: picking a challenger and its sub menu, a
     * scrolling map list with a typed-out description, a save menu, a small animated battle menu that
     * follows the player's posture, and a pool of floating number effects. Key handlers such as
     * handleKey, handleTab, moveScroll, handleMenuKey3 and handleSaveMenu only change shared cursor
     * fields (focusArea, challengeStage, mapIndex, menuIndex2 and others) and then move the scene on
     * through changeState or setState. Per-tick methods (tickSlots, advanceCursor, tickEffects,
     * updateBattleMenu) read those same fields to move sprites and text. When a dialog is open
     * (lockState >= 0), the handlers send every key to dispatchDialogKey instead of acting on it.
     */

    /**
     * Resets every arena cursor to 0 before building the sprites. The reset must come first
     * because the sprite ids below use unlockIds[challengeStage]. The cursor starts hidden from
     * updates (cursorTarget -1), and the screen then moves to state 35.
     */
    private void initSlots() {
        this.challengeStage = 0;
        this.inSubMenu = 0;
        this.focusArea = 0;
        this.pageIndex2 = 0;
        this.charClass = 0;
        this.slots = new Effect[3];
        int[] slotPos = null;
        // slotPos holds three x values followed by three y values. Sprite idx is placed at
        // (slotPos[idx], slotPos[3 + idx]). For example, on a 320-wide screen with centerX 160 the
        // sprites go to (155,120), (90,110) and (110,145).
        if (this.screenWidth >= 320) {
            slotPos = new int[]{centerX - 5, 90, 110, 120, 110, 145};
        } else {
            slotPos = new int[]{centerX - 5, 50, 75, 120, 110, 145};
        }
        for (int idx = 0; idx < this.slots.length; idx++) {
            this.slots[idx] = new Effect();
            // Gives the three sprites the ids base, base+8 and base+16, where base is the first
            // unlock id. layoutSlots uses the same spacing.
            this.slots[idx].initEffect(this.unlockIds[this.challengeStage] + idx * 8, 0, slotPos[idx], slotPos[3 + idx], 0);
        }
        this.cursorTarget = -1;
        this.cursorIndex2 = -1;
        this.cursor = new Effect();
        if (this.screenWidth >= 320) {
            this.cursor.initEffect(54, 0, 130, 130, 0);
        } else {
            // On narrow screens the cursor is centred: with centerX 120 it sits at x 88.
            this.cursor.initEffect(54, 0, this.centerX - 32, 141, 0);
        }
        refreshEquipment();
        changeState(35, 2);
    }
    public void unlockBySpecial(int index, int level) {
        // In debug builds nothing is unlocked or announced by this path.
        if (Control.GameCanvas.debug) {
            return;
        }
        // Index 35 at level 11 opens the last entry of flagBytes, whatever unlockIds holds there.
        // The message is queued only on the first change from -1, so repeat calls stay silent.
        if (index == 35 && level == 11) {
            int last = this.flagBytes.length - 1;
            if (this.flagBytes[last] != -1) {
                return;
            }
            this.flagBytes[last] = 0;
            // The challenger's name comes from challengeTexts with an offset of 3, so entry i always
            // reads challengeTexts[3 + i].
            Data.messages[12] = "\u7ade\u6280\u573a [ " + challengeTexts[3 + last] + " ] \u5f00\u542f";
            queueCommand(12);
        } else {
            // Every entry whose id matches and is still locked is opened. If ids repeat, several
            // entries can open in one call and each queues its own message.
            for (int idx = 0; idx < this.unlockIds.length; idx++) {
                if (this.unlockIds[idx] == index && this.flagBytes[idx] == -1) {
                    this.flagBytes[idx] = 0;
                    Data.messages[12] = "\u7ade\u6280\u573a [ " + challengeTexts[3 + idx] + " ] \u5f00\u542f";
                    queueCommand(12);
                }
            }
        }
    }

    public void showEntries() {
        for (int idx = 0; idx < enterList.length; idx++) {
            loadTileData(this.enterList[idx]);
        }
    }

    /**
     * Resets Data with 80 and then loads tile set 63. exitArena uses this before showing its
     * confirm screen.
     */
    public void openMenuScreen() {
        Data.reset(80);
        loadTileData(63);
    }

    /**
     * Clears slots and cursor before leaving for state 4, so tickSlots must not run again until
     * initSlots rebuilds them.
     */
    private void exitArena() {
        openMenuScreen();
        showConfirmScreen();
        this.slots = null;
        this.cursor = null;
        changeState(4, 2);
    }

    /**
     * Key codes 0 to 6 are handled. At the top level, keys 0 and 1 move between the three rows and
     * wrap, keys 2 and 3 change the focused row's value, 4 and 5 confirm, and 6 opens tips. In the
     * sub menu, keys 0 and 1 step focusArea by two and clamp, keys 2 and 3 step it by one and
     * wrap.
     */
    private void handleKey(int key) {
        // While a dialog is open it takes every key, so no menu cursor moves underneath it.
        if (this.lockState >= 0) {
            dispatchDialogKey(key);
            return;
        }

        if (this.inSubMenu == 0) {
            switch (key) {
                case 0:
                    this.focusArea--;
                    if (this.focusArea < 0) {
                        this.focusArea = 2;
                    }
                    break;
                case 1:
                    this.focusArea++;
                    if (this.focusArea > 2) {
                        this.focusArea = 0;
                    }
                    break;
                case 2:
                    // Row 0 steps through challengers within 0 to unlockIds.length-1 without
                    // wrapping. It then points the cursor and sprites at the new unlock id.
                    if (this.focusArea == 0) {
                        if (this.challengeStage > 0) {
                            this.challengeStage--;
                            if (this.challengeStage < 0) {
                                this.challengeStage = 0;
                            }
                            selectSlot(this.unlockIds[this.challengeStage]);
                            layoutSlots(this.unlockIds[this.challengeStage]);
                        }
                        break;
                    }
                    if (this.focusArea == 1) {
                        // Row 1 cycles pageIndex2 through 0 to 2 for challengers below 13 and
                        // through 0 to 4 otherwise. For example, with challengeStage 14 and
                        // pageIndex2 0, key 2 gives 4.
                        if (this.challengeStage < 13) {
                            this.pageIndex2--;
                            if (this.pageIndex2 < 0) {
                                this.pageIndex2 = 2;
                            }
                            break;
                        } else {
                            this.pageIndex2--;
                            if (this.pageIndex2 < 0) {
                                this.pageIndex2 = 4;
                            }
                            break;
                        }
                    }
                    if (this.focusArea == 2) {
                        // Row 2 cycles charClass through 0 to 5.
                        this.charClass--;
                        if (this.charClass < 0) {
                            this.charClass = 5;
                        }
                    }
                    break;
                case 3:
                    if (this.focusArea == 0) {
                        if (this.challengeStage < unlockIds.length - 1) {
                            this.challengeStage++;
                            if (this.challengeStage > unlockIds.length) {
                                this.challengeStage = (byte) (unlockIds.length - 1);
                            }
                            selectSlot(unlockIds[challengeStage]);
                            layoutSlots(this.unlockIds[this.challengeStage]);
                        }
                        break;
                    }
                    if (this.focusArea == 1) {
                        if (this.challengeStage < 13) {
                            this.pageIndex2++;
                            if (this.pageIndex2 > 2) {
                                this.pageIndex2 = 0;
                            }
                            break;
                        } else {
                            this.pageIndex2++;
                            if (this.pageIndex2 > 4) {
                                this.pageIndex2 = 0;
                            }
                            break;
                        }
                    }
                    if (this.focusArea == 2) {
                        this.charClass++;
                        if (this.charClass > 5) {
                            this.charClass = 0;
                        }
                    }
                    break;
                case 4:
                case 5:
                    // The sub menu opens only for an unlocked challenger (flagBytes 0), with focus
                    // starting on item 4. A locked one queues message 11 instead.
                    if (this.flagBytes[this.challengeStage] == 0) {
                        this.inSubMenu = 1;
                        this.focusArea = 4;
                        break;
                    } else {
                        Data.messages[11] = "\u6311\u6218\u4eba\u7269\u672a\u5f00\u542f";
                        queueCommand(11);
                        break;
                    }
                case 6:
                    loadTips(18);
                    break;
            }
        } else {
            switch (key) {
                case 0:
                    // Item 1 ignores key 0. Other items drop by 2 and clamp at 0, so 4 goes to 2
                    // and then to 0, and 3 goes to 1.
                    if (this.focusArea == 1) {
                        this.focusArea = 1;
                        break;
                    } else {
                        this.focusArea -= 2;
                        if (this.focusArea <= 0) {
                            this.focusArea = 0;
                        }
                    }
                    break;
                case 1:
                    // Adds 2 and caps at 4, so 3 becomes 4 and 4 stays 4.
                    this.focusArea += 2;
                    if (this.focusArea > 4) {
                        this.focusArea = 4;
                    }
                    break;
                case 2:
                    this.focusArea--;
                    if (this.focusArea < 0) {
                        this.focusArea = 4;
                    }
                    break;
                case 3:
                    this.focusArea++;
                    if (this.focusArea > 4) {
                        this.focusArea = 0;
                    }
                    break;
                case 4:
                case 5:
                    // Item 4 needs an equipped weapon and opens dialog 13. Item 0 starts the
                    // battle setup. Items 1 to 3 become selectItem(0) to selectItem(2).
                    if (this.focusArea == 4) {
                        if (this.leftLane < 0) {
                            Data.messages[11] = "\u8bf7\u4f69\u6234\u6b66\u5668\u8fdb\u5165\u6218\u573a";
                            queueCommand(11);
                            return;
                        }
                        openDialog(13);
                        break;
                    } else if (this.focusArea == 0) {
                        prepareBattle();
                        break;
                    } else {
                        selectItem(this.focusArea - 1);
                        break;
                    }
                case 6:
                    // Back from the sub menu returns focus to row 0 of the challenger list.
                    this.focusArea = 0;
                    this.inSubMenu = 0;
                    break;
            }
        }
    }

    /**
     * A negative map entry returns early and leaves the cursor on its old animation. Because
     * cursorTarget stays negative, tickSlots also stops updating the cursor.
     */
    public void selectSlot(byte param) {
        this.cursorTarget = this.slotIndexMap[param];
        if (this.cursorTarget < 0) {
            return;
        }
        this.cursor.animId = this.cursorTarget;
        this.cursor.startAnim(this.cursor.animId);
    }

    /**
     * Ids below 25 show all three sprites as param, param+8 and param+16, with sprite 0 put back
     * at (centerX-5, 120). Ids 25 and above show only sprite 0 and set cursorIndex2 to param-30.
     * Ids up to 35 use their own sprite, and 36 or more reuse sprite 35 with animation 17. For
     * example, 33 gives cursorIndex2 3, and 40 gives cursorIndex2 10 drawn as sprite 35.
     */
    public void layoutSlots(byte param) {
        if (param < 25) {
            this.slots[0].y = 120;
            this.slots[0].x = centerX - 5;
            for (int idx = 0; idx < this.slots.length; idx++) {
                this.slots[idx].type = (byte) (param + idx * 8);
                this.slots[idx].animId = 0;
                this.slots[idx].onScreen = true;
                this.slots[idx].startAnim(this.slots[idx].animId);
            }
            this.cursorIndex2 = -1;
        } else {
            this.cursorIndex2 = (byte) (param - 30);
            this.slots[1].onScreen = false;
            this.slots[2].onScreen = false;
            if (param < 36) {
                this.slots[0].type = param;
                this.slots[0].animId = 0;
            } else {
                this.slots[0].type = 35;
                this.slots[0].animId = 17;
            }
            if (this.screenWidth >= 320) {
                this.slots[0].y = 130;
                this.slots[0].x = 130;
            } else {
                this.slots[0].x = 90;
                this.slots[0].y = 140;
            }
            this.slots[0].startAnim(this.slots[0].animId);
        }
        
        // pageIndex2 values 3 and 4 only exist for challengers from 13 upward, matching the range
        // handleKey cycles, so lower challengers are sent back to 0.
        if (this.challengeStage >= 13 || this.pageIndex2 <= 2) {
        } else {
            this.pageIndex2 = 0;
        }
        // Counting down by 2, the flash runs 9, 7, 5, 3, 1, 0 and so lasts five ticks.
        this.flashTimer2 = 9;
    }

    /**
     * menuView must be set when this runs. Once its phase-1 animation has exploded, it switches
     * to phase 2 with duration -1, becomes visible again and sets battleStage to 2.
     */
    private void tickSlots() {
        if (((Missile) this.menuView).animId == 1 && this.menuView.exploded) {
            this.battleStage = 2;
            ((Missile) this.menuView).animId = 2;
            this.menuView.duration = -1;
            this.menuView.exploded = false;
            this.menuView.onScreen = true;
        }

        updateCurrentScreen();
        for (int idx = 0; idx < 3; idx++) {
            this.slots[idx].update();
        }
        if (this.flashTimer2 > 0) {
            this.flashTimer2 -= 2;
            if (this.flashTimer2 < 0) {
                this.flashTimer2 = 0;
            }
        }
        // The cursor is updated only after selectSlot has found a valid animation.
        if (this.cursorTarget < 0) {
            return;
        }
        this.cursor.update();
    }

    private void prepareBattle() {
        if (isKeyPressed(1)) {
            setKeyAction(1);
        }
        if (isKeyPressed(34)) {
            setKeyAction(34);
        }
        // The tile sets 0 and 39 are loaded only when image 0 is not cached yet.
        if (controller.picCache[0] == null) {
            loadTileData(0);
            loadTileData(39);
        }
        // refreshTeam reads player2's current position and direction. The fixed start position
        // (57,90), facing 0, is set afterwards, and then the scene enters state 10.
        refreshTeam(0);
        player2.x = 57;
        player2.y = 90;
        player2.direction = 0;
        this.optionIndex = 0;
        setState(10);
    }

    /**
     * escapeScene is the state to return to. It starts at -1, so it must be set before this runs.
     */
    private void returnToMenu() {
        changeState(escapeScene, 2);
    }

    /**
     * Actions 0/2 and 1/3 cycle optionIndex through 0 to 3 only while nothing is selected. Either
     * move restarts idleTicks and marqueeOffset.
     */
    private void handleTab(int action) {
        switch (action) {
            case 0:
            case 2:
                if (this.selectedOption < 0) {
                    this.optionIndex--;
                    if (this.optionIndex < 0) {
                        this.optionIndex = 3;
                    }
                }

                this.idleTicks = 0;
                this.marqueeOffset = 0;
                break;
            case 1:
            case 3:
                if (this.selectedOption < 0) {
                    this.optionIndex++;
                    if (this.optionIndex > 3) {
                        this.optionIndex = 0;
                    }
                }

                this.idleTicks = 0;
                this.marqueeOffset = 0;
                break;
            case 4:
                // Confirm locks in the option only if it has something to use. Option 0 needs
                // hpLimit > 0, option 1 needs availableCount > 0, and options 2 and 3 need a
                // non-negative column 0 in entityRewards row 0 or 1.
                if (this.selectedOption >= 0) {
                    break;
                }
                switch (this.optionIndex) {
                    case 0:
                        if (this.hpLimit <= 0) {
                            break;
                        }
                        this.selectedOption = optionIndex;
                        break;
                    case 1:
                        if (this.availableCount <= 0) {
                            break;
                        }
                        this.selectedOption = optionIndex;
                        break;
                    case 2:
                        if (entityRewards[0][0] < 0) {
                            break;
                        }
                        this.selectedOption = optionIndex;
                        break;
                    case 3:
                        if (entityRewards[1][0] < 0) {
                            break;
                        }
                        this.selectedOption = optionIndex;
                        break;
                }
                break;
            case 6:
                // Back first clears a selection. Only a second back, with nothing selected, leaves
                // through returnToMenu.
                if (this.selectedOption >= 0) {
                    this.selectedOption = -1;
                }
                else{
                    returnToMenu();
                }
                break;
        }
    }

    private void refreshCursor() {
        // Runs player2's current act and then redraws.
        player2.updateTick(this.player2.act);
        updateCurrentScreen();
    }

    /**
     * Prepares the map list and enters state 11. Normally the selection and pageCount both start
     * at the index of the first -1 in teamCounts. When active, teamCounts is zeroed first, so no
     * -1 is found and pageCount becomes maxItems.
     */
    private void loadPageState() {
        clearCommands();
        if (this.active) {
            IoUtil.fillArray(this.teamCounts, 0);
        }

        this.pageCursor = 0;
        int firstIdx = indexOf2(this.teamCounts, -1);
        // For example, with teamCounts {5, 3, -1, -1} and maxItems 4, mapIndex and pageCount are
        // both 2. After the scroll loops below the selection ends on 1, because moveScroll stops
        // one short of pageCount.
        this.mapIndex = pageCount = (byte) (firstIdx < 0 ? 0 : firstIdx);
        if (this.mapIndex > this.maxItems - 1) {
            this.mapIndex = (byte) (this.maxItems - 1);
        }
        if (this.active) {
            this.pageCount = this.maxItems;
        }

        // Only a 240-wide screen fits rows to cellHeight. With cellHeight 20 that gives 110/20 = 5
        // rows.
        if (screenWidth != 240) {
            pageRows2 = 6;
        } else {
            pageRows2 = (byte) (110 / cellHeight);
        }
        // Raises the row count to at least maxItems-1. With maxItems 8, for example, five rows
        // become seven.
        if (pageRows2 < this.maxItems - 1) {
            pageRows2 = (byte) (this.maxItems - 1);
        }
        int tarPos = this.mapIndex;
        // 先滚到最上面，再向下滚到选中的地图
        for (int idx = 0; idx < Data.maps.length; idx++) {
            // Data.maps.length upward steps take mapIndex down to 0 and reset pageTop and
            // pageCursor. The downward steps then move the window along with the selection.
            moveScroll(0);
        }
        for (int idx = 0; idx < tarPos; idx++) {
            moveScroll(1);
        }
        resetStats2();
        changeState(11, 2);
    }

    private void reloadDesc() {
        loadTips(2);
    }

    /**
     * Direction 0 moves up and 1 moves down, 4 and 5 open the selected map's description, and 6
     * shows tips.
     */
    private void moveScroll(int dir) {
        switch (dir) {
            case 0:
                this.mapIndex--;
                if (this.mapIndex < 0) {
                    this.mapIndex = 0;
                    this.pageTop = 0;
                    this.pageCursor = 0;
                } else {
                    // Moving above the first visible row pulls pageTop up to the selection.
                    if (this.pageTop > this.mapIndex) {
                        this.pageTop = this.mapIndex;
                        if (this.pageCursor > 0) {
                            this.pageCursor--;
                        }
                    }
                }
                break;
            case 1:
                this.mapIndex++;
                // mapIndex stays below pageCount.
                if (this.mapIndex >= this.pageCount) {
                    this.mapIndex--;
                } else {
                    // Moving below the last visible row scrolls the window so the selection is its
                    // bottom row. With pageRows2 6, going from 5 to 6 sets pageTop to 1, and with
                    // maxItems 8 pageCursor becomes 2.
                    if (this.pageTop < this.mapIndex - this.pageRows2 + 1) {
                        this.pageTop = (byte) (this.mapIndex - this.pageRows2 + 1);
                        this.pageCursor = (byte) (this.maxItems - this.mapIndex);
                    }
                }
                break;
            case 4:
            case 5:
                effectPhase = 0;
                this.charIndex = 0;
                this.typedChars = 0;
                this.lineIndex = 0;
                loadWarDesc();
                break;
            case 6:
                reloadDesc();
                break;
        }
    }

    private void redraw() {
        updateCurrentScreen();
    }

    /**
     * Reads warDesc.tx and keeps only line mapIndex. The text box geometry depends on screen
     * width. It then arms the typewriter pause (aiMode 0, dropIndex 30), loads sprites from
     * levelTable and enters state 12.
     */
    private void loadWarDesc() {
        Data.lines = loadLines("/data/other/warDesc.tx");
        this.pageText = Data.lines[this.mapIndex];
        // Drops the reference to the whole file once the one line is copied out.
        Data.lines = null;

        if (screenWidth == 320) {
            setText(pageText, textX, 65, textY, 128, 10, 9, 0);
        } else if (screenWidth == 360) {
            setText(pageText, textX, panelX + 20, textY, panelWidth - 30, 10, 9, 0);
        } else {
            setText(pageText, 116, 57, 105, 200, 10, 9, 0);
        }
        this.aiMode = 0;
        this.dropIndex = 30;
        refreshEquipment();
        loadSprites(levelTable);
        changeState(12, 2);
    }

    /**
     * Clears the text and the typewriter counters so the next description starts from its first
     * character, then goes back to the list in state 11.
     */
    private void clearDesc() {
        this.pageText = null;
        effectPhase = 0;
        this.charIndex = 0;
        this.typedChars = 0;
        this.lineIndex = 0;
        changeState(11, 2);
    }

    /**
     * Reuses effectPhase as the cursor into menuIndexes and wraps at both ends.
     */
    private void handleMenuKey3(int key) {
        if (this.lockState >= 0) {
            dispatchDialogKey(key);
            return;
        }

        switch (key) {
            case 0:
                effectPhase--;
                if (effectPhase < 0) {
                    effectPhase = this.menuIndexes.length - 1;
                }
                break;
            case 1:
                effectPhase++;
                if (effectPhase >= this.menuIndexes.length) {
                    effectPhase = 0;
                }
                break;
            case 4:
            case 5:
                // Value 0 needs a weapon and opens dialog 12. Value 1 starts battle setup, 5 opens
                // dialog 9, 6 closes the description, and 2 to 4 select items 0 to 2.
                if (this.menuIndexes[effectPhase] == 0) {
                    if (this.leftLane < 0) {
                        Data.messages[12] = "\u8bf7\u4f69\u6234\u6b66\u5668\u8fdb\u5165\u6218\u573a";
                        queueCommand(12);
                        return;
                    }
                    openDialog(12);
                } else if (this.menuIndexes[effectPhase] == 1) {
                    prepareBattle();
                } else if (this.menuIndexes[effectPhase] == 5) {
                    openDialog(9);
                } else if (this.menuIndexes[effectPhase] == 6) {
                    clearDesc();
                } else {
                    selectItem(this.menuIndexes[effectPhase] - 2);
                }
                break;
            case 6:
                // Back closes the description only on 320- or 360-wide screens. On other widths
                // key 6 does nothing here.
                if (!(screenWidth == 320 || screenWidth == 360)) {
                    break;
                }
                clearDesc();
                break;
        }
    }
    
    private void showDescLines() {
        // Passes the current line's length and the last line's index in mode 1. In that mode
        // lineIndex always goes back to 0 after the last line, so it stays a valid descLines
        // index.
        advanceCursor(descLines[lineIndex].length(), 20, (byte) (descLines.length - 1), 1);
        updateCurrentScreen();

    }

    /**
     * Acts only once typedChars has reached chars; typedChars itself is advanced elsewhere. aiMode then
     * counts ticks until it passes dropIndex, and the next line starts with typedChars 0.
     */
    public void advanceCursor(int chars, int speed, byte lines, int mode) {
        // Mode 0 stops after the last line. It sets charIndex 1 and leaves typedChars at chars, so
        // the final line stays fully shown.
        if (mode == 0) {
            if (this.typedChars == chars) {
                this.aiMode++;
                if (this.aiMode > dropIndex) {
                    if (this.lineIndex < lines) {
                        this.lineIndex++;
                        this.typedChars = 0;
                        dropIndex = 10;
                        this.aiMode = 0;
                    } else {
                        dropIndex = 10;
                        this.charIndex = 1;
                        this.typedChars = chars;
                        this.aiMode = 0;
                    }
                }
            }
        } else {
            if (this.typedChars == chars) {
                this.aiMode++;
                if (this.aiMode > dropIndex) {
                    if (this.lineIndex == lines - 1) {
                        this.lineIndex++;
                        this.typedChars = 0;
                        dropIndex = 60;
                        this.aiMode = 0;
                    } else {
                        if (this.lineIndex < lines) {
                            this.lineIndex++;
                            this.typedChars = 0;
                            dropIndex = 30;
                            this.aiMode = 0;
                        } else {
                            dropIndex = 30;
                            this.charIndex = 1;
                            this.typedChars = 0;
                            this.lineIndex = 0;
                            this.aiMode = 0;
                        }
                    }
                }
            }
        }
    }

    private void openWarMenu() {
        setKeyAction(31);
        changeState(15, 2);
    }

    /**
     * menuIndex2 wraps between 0 and goalFlag, and confirm acts on menuActions[menuIndex2]. Back
     * goes to the state in seqIcons[0].
     */
    private void handleSaveMenu(int key) {
        if (this.lockState >= 0) {
            dispatchDialogKey(key);
            return;
        }
        if (key == 0) {
            this.menuIndex2--;
            if (this.menuIndex2 < 0) {
                this.menuIndex2 = this.goalFlag;
            }
        } else if (key == 1) {
            this.menuIndex2++;
            if (this.menuIndex2 > this.goalFlag) {
                this.menuIndex2 = 0;
            }
        } else if (key == 5 || key == 4) {
            if (this.menuActions[this.menuIndex2] == 4) {
                openDialog(14);
            } else if (this.menuActions[this.menuIndex2] == -1) {
                dirIndex = 1;
                // On map 0 of kind 0, the record is written with reward row 0 taken from
                // Data.heroIds[13]. Afterwards the row is put back to the one for 57, which
                // refreshTeam also uses for this map. Data.teams[2][0] is cleared on both sides of
                // the write.
                if (this.extraByte68 == 0 && this.mapIndex == 0) {
                    entityRewards[0] = copyRow(Data.heroIds[13] - baseLevel2);
                    Data.teams[2][0] = 0;
                }
                writeRecord();
                if (this.extraByte68 == 0 && this.mapIndex == 0) {
                    entityRewards[0] = copyRow(57 - baseLevel2);
                    Data.teams[2][0] = 0;
                }
                Data.messages[12] = "\u4fdd\u5b58\u6210\u529f";
                queueCommand(12);
            } else if (this.menuActions[this.menuIndex2] == 17) {
                // Difficulty 0 leads to state 17 and any other value to 34, the same choice
                // openModeMenu makes.
                if (this.difficulty2 == 0) {
                    changeState(17, 2);
                } else {
                    changeState(34, 2);
                }
            } else {
                changeState(this.menuActions[this.menuIndex2], 2);
            }
        } else if (key == 6) {
            changeState(this.seqIcons[0], 2);
        }
    }

    /**
     * Sets bgIndex to 40 for tickResult. It counts down to -1 over 41 ticks, and the next tick
     * opens the mode menu.
     */
    private void openLevelSelect() {
        changeState(16, 2);
        this.bgIndex = 40;
    }

    private void openModeMenu() {
        if (this.difficulty2 == 0) {
            changeState(17, 2);
        } else {
            changeState(34, 2);
        }
    }

    public void tickFrame() {
        this.animFrame2++;
    }

    /**
     * countdown counts down to 0. While hitEffectTimer is above 0 it is counted down first and the
     * end is held back. Once both are 0, countdown becomes -1 and animFrame2 restarts, so this end
     * step happens only once. For example, countdown 2 with hitEffectTimer 1 ends on the second
     * tick.
     */
    public void tickCountdown() {
        if (this.countdown > 0) {
            this.countdown--;
        }
        if (this.hitEffectTimer > 0) {
            this.hitEffectTimer--;
        } else if (this.countdown == 0) {
            this.countdown = -1;
            this.animFrame2 = 0;
        }
    }

    public void tickEffects() {
        // Only live effects count down, and a timer of 0 becomes -1, which frees the entry. With
        // extraByte21 10 the timer goes 9, 8, 7, so y starts rising by 2 per tick from the third
        // tick.
        for (int idx = 0; idx < 60; idx += 5) {
            if (this.effects[idx] >= 0) {
                this.effects[idx]--;
                if (this.effects[idx] < this.extraByte21 - 2) {
                    this.effects[idx + 3] -= 2;
                }
            }
        }
    }

    public void decayEffects() {
        // Decrements every timer, including free ones, which just stay negative.
        for (int idx = 0; idx < 60; idx += 5) {
            this.effects[idx]--;
        }
    }

    // 每个效果占5个整数：计时、数值、x、y、图片
    public void addEffect(int value, int x, int y, int picIdx) {
        // Adds random jitter scaled to the value. For 25, sign is 2 and randomRange2(0, 2) is
        // added. Values below 10, including negative ones, get no jitter.
        int sign = value / 10;
        if (sign > 0) {
            value += randomRange2(0, sign);
        }
        int idx = 0;
        for (idx = 0; idx < 60; idx += 5) {
            if (this.effects[idx] < 0) {
                break;
            }
        }
        // When all twelve entries are live, entry 0 is overwritten.
        if (idx >= 60) {
            idx = 0;
        }
        this.effects[idx] = this.extraByte21;
        this.effects[idx + 1] = value;
        // The stored x is moved 10 left of the given point.
        this.effects[idx + 2] = x - 10 + this.scrollX;
        this.effects[idx + 3] = y + this.cameraY;
        this.effects[idx + 4] = picIdx;
    }

    private void skipTurn(int flag) {
    }

    private void tickFlag() {
        // Counts down to -1 and then stops.
        if (this.waitTicks >= 0) {
            this.waitTicks--;
        }
    }

    private void tickResult() {
        if (this.bgIndex >= 0) {
            this.bgIndex--;
        } else {
            openModeMenu();
        }
    }

    /**
     * Rebuilds the stage and team, clears menuView and creates a new battle menu. player2 is
     * placed from row mapIndex of cardTable, read as x, y and direction.
     */
    private void loadHeroStats() {
        resetLists();
        resetStage();
        refreshTeam(0);
        this.menuView = null;
        this.goalX = cardTable[mapIndex][0];
        this.goalY = cardTable[mapIndex][1];
        this.player2.x = this.goalX;
        this.player2.y = this.goalY;
        this.player2.direction = (byte) cardTable[mapIndex][2];
        createBattleMenu();
    }

    private void startArena() {
        setState(17);
    }

    public void scrollTo(int speed) {
        // Changes nothing unless player2's posture is 2 and the target differs from scrollX. A
        // larger target lowers cardTotal by 2 and a smaller one raises it by 2, while scrollX
        // itself is left as it is.
        if (speed == this.scrollX || this.player2.state != 2) {
            return;
        }
        if (speed > this.scrollX) {
            int current = this.scrollX;
            this.cardTotal -= 2;
        } else {
            int current = this.scrollX;
            this.cardTotal += 2;
        }
    }

    private void createBattleMenu() {
        this.battleMenu = new Missile();
        this.battleMenu.initMissileFull(62, 0, 160, 160, 1, 0, 0, 0, 0, 0);
    }

    /**
     * Mode sets phase and animation to the same number: difficulty 0 maps modes 0 to 3 to phases
     * 1, 3, 2, 4, and other difficulties to 6, 8, 7, 9. Modes 0 and 1 set duration and
     * remainingLife to -1 (loop). Modes 2 and 3 set them to 1, so the animation ends and
     * updateBattleMenu sees exploded.
     */
    public void setMenuMode(int mode) {
        if (this.difficulty2 == 0) {
            switch (mode) {
                case 0:
                    ((Missile) this.battleMenu).animId = 1;
                    this.battleMenu.duration = -1;
                    this.battleMenu.remainingLife = -1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(1);
                    break;
                case 1:
                    ((Missile) this.battleMenu).animId = 3;
                    this.battleMenu.duration = -1;
                    this.battleMenu.remainingLife = -1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(3);
                    break;
                case 2:
                    ((Missile) this.battleMenu).animId = 2;
                    this.battleMenu.duration = 1;
                    this.battleMenu.remainingLife = 1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(2);
                    break;
                case 3:
                    ((Missile) this.battleMenu).animId = 4;
                    this.battleMenu.duration = 1;
                    this.battleMenu.remainingLife = 1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(4);
                    break;
            }
        } else {
            switch (mode) {
                case 0:
                    ((Missile) this.battleMenu).animId = 6;
                    this.battleMenu.duration = -1;
                    this.battleMenu.remainingLife = -1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(6);
                    break;
                case 1:
                    ((Missile) this.battleMenu).animId = 8;
                    this.battleMenu.duration = -1;
                    this.battleMenu.remainingLife = -1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(8);
                    break;
                case 2:
                    ((Missile) this.battleMenu).animId = 7;
                    this.battleMenu.duration = 1;
                    this.battleMenu.remainingLife = 1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(7);
                    break;
                case 3:
                    ((Missile) this.battleMenu).animId = 9;
                    this.battleMenu.duration = 1;
                    this.battleMenu.remainingLife = 1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(9);
                    break;
            }
        }
    }

    /**
     * Postures 0, 1, 3 and 17 drive the menu through the one-shot mode 3 into loop mode 0. Other
     * postures drive it through one-shot mode 2 into loop mode 1. For example, at difficulty 0
     * with phase 1 and posture 2, it goes to phase 2, and when that explodes, to phase 3.
     */
    private void updateBattleMenu() {
        if (this.difficulty2 == 0) {
            if (((Missile) this.battleMenu).animId != 0) {
                if (this.player2.state == 0 || this.player2.state == 1 || this.player2.state == 3 || this.player2.state == 17) {
                    if (((Missile) this.battleMenu).animId != 1 && ((Missile) this.battleMenu).animId != 4) {
                        setMenuMode(3);
                    }
                } else if (((Missile) this.battleMenu).animId != 2 && ((Missile) this.battleMenu).animId != 3) {
                    setMenuMode(2);
                }
            }
            // Phase 0 (or 5) only waits for its animation to finish before entering loop mode 0.
            if (((Missile) this.battleMenu).animId == 0 && this.battleMenu.exploded) {
                setMenuMode(0);
            } else if (((Missile) this.battleMenu).animId == 2 && this.battleMenu.exploded) {
                setMenuMode(1);
            } else if (((Missile) this.battleMenu).animId == 4 && this.battleMenu.exploded) {
                setMenuMode(0);
            }
        } else {
            if (((Missile) this.battleMenu).animId != 5) {
                if (this.player2.state == 0 || this.player2.state == 1 || this.player2.state == 3 || this.player2.state == 17) {
                    if (((Missile) this.battleMenu).animId != 6 && ((Missile) this.battleMenu).animId != 9) {
                        setMenuMode(3);
                    }
                } else if (((Missile) this.battleMenu).animId != 7 && ((Missile) this.battleMenu).animId != 8) {
                    setMenuMode(2);
                }
            }
            if (((Missile) this.battleMenu).animId == 5 && this.battleMenu.exploded) {
                setMenuMode(0);
            } else if (((Missile) this.battleMenu).animId == 7 && this.battleMenu.exploded) {
                setMenuMode(1);
            } else if (((Missile) this.battleMenu).animId == 9 && this.battleMenu.exploded) {
                setMenuMode(0);
            }
        }
        // Runs after any phase change, so a new animation advances in the same tick.
        this.battleMenu.update();
    }

    private void moveCell(int forward, int height, int layer, int part) {
        // Passes part, height and layer to init in a different order from this method's
        // parameters. refreshStats must run before the two stats are copied into player2.
        this.player2.init(forward, part, 0, height, layer, 0, -1, -1);
        refreshStats();
        this.player2.setMaxHp(this.viewX);
        this.player2.setMaxEnergy(this.viewY);

    }

    private void refreshTeam(int mode) {
        moveCell(0, this.player2.x, this.player2.y, this.player2.direction);
        if (this.leftLane >= 0) {
            // The weapon comes from column 2 of item row hpLimit, minus 9. For example, a stored
            // 11 gives weaponIndex 2 and key action 9.
            this.weaponIndex = Data.items[this.hpLimit * Data.itemStride + 2] - 9;
            this.player2.setWeapon(this.weaponIndex);
        }

        // States 12 and 35 stop here. Every other state also sets up the weapon controls and the
        // minions.
        if (this.sceneState != 12 && this.sceneState != 35) {
            if (this.leftLane >= 0){
                applyControl(7);
                applyControl(8);
                applyControl(9);
                applyControl(10);
                this.weaponIndex = Data.items[this.hpLimit * Data.itemStride + 2] - 9;
                this.setKeyAction(7 + this.weaponIndex);
                this.player2.setWeapon(this.weaponIndex);
            }
            // The minion ids are read before the map-0 override. Only aMinion is read again after
            // row 0 is replaced.
            byte aMinion = this.entityRewards[0][2];
            byte bMinion = this.entityRewards[1][2];

            // On map 0 of kind 0, unless escapeScene is 35, reward row 0 is always the one copied
            // for 57, and the stats are recomputed.
            if (this.mapIndex == 0 && this.extraByte68 == 0 && this.escapeScene != 35) {
                int[] stats = Data.teams[2];
                this.entityRewards[0][0] = 57;
                stats[0] = 57;
                this.entityRewards[0] = copyRow(57 - this.baseLevel2);
                aMinion = this.entityRewards[0][2];
                this.computeStats();
            }
            // A minion id of 0 or more loads tile set 44 + id and key action 11 + id. The same
            // minion can therefore be loaded twice when both rows share it.
            if (aMinion >= 0) {
                this.loadTileData(44 + aMinion);
                this.setKeyAction(11 + aMinion);
            }
            if (bMinion >= 0) {
                this.loadTileData(44 + bMinion);
                this.setKeyAction(11 + bMinion);
            }
        }
    }

    /**
     * Resets camera, difficulty and boss values, then enters state 17 or 34 depending on
     * difficulty2, the same choice openModeMenu makes.
     */
    private void resetMenuState() {
        this.shopIndex = 0;
        this.shopIndex = 4;
        this.difficulty = 0;
        this.flagY = 0;
        this.bossTimer3 = 1;
        if (this.difficulty2 == 0) {
            setState(17);
        } else {
            setState(34);
        }
    }
}

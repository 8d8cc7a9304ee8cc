/*
 * Draws every screen of the game onto the Graphics held by the TextPainter base class: menus, shop
 * and item lists, map and battle scenes, dialogue, cutscenes, HUD and loading bars. All state is
 * read from the GameEngine given to the constructor, and images come from the controller's
 * picCache[set][index] table. Each screen method paints a backdrop first (a scene, the menu sprite
 * or a colour fill), then frames from drawWindowFrame and translucent fills from drawPanel, then
 * text and images, so later calls cover earlier ones. Sprites are built part by part in
 * drawSprite, which picks drawRegion or the directGraphics path and mirrors parts through the flip
 * and transform tables. Some engine fields are written while drawing (typedChars, marqueeOffset,
 * panelFillColor, panelPixels), so calling a method more often than once per frame speeds up
 * typing and scrolling.
 */
package com.game.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends TextPainter; graphics, directGraphics, font and the panelX..titleHeight fields used
 * below are inherited, not declared here.
 */
public class ScreenRenderer extends TextPainter {
    /**
     * Engine whose fields every draw method reads and a few of them write; set once in the
     * constructor.
     */
    GameEngine game;
    /**
     * Image store indexed as picCache[set][index]; a set can be null until loaded, which
     * drawSoftKeysRaw and drawSoftKeysAt check for set 54.
     */
    Control.GameCanvas imageBank;
    /**
     * The screen size and centre are copied from the engine once in the constructor, so later
     * changes to the engine's values are not seen here.
     */
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Text cell size: the width of one CJK glyph plus 2 px, and the font height. Both are stored
     * through byte casts and are also shared with the engine as cellWidth and cellHeight.
     */
    public int charWidth;
    public int lineHeight;
    /**
     * Anchor values are sums of MIDP Graphics constants (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8,
     * TOP 16, BOTTOM 32), so 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT, 33
     * BOTTOM|HCENTER, 17 TOP|HCENTER and 3 the centre. The methods below pass the literal numbers.
     */
    public final int anchorTopLeft = 20;
    public final int anchorTopRight = 24;
    public final int anchorBottomLeft = 36;
    public final int anchorBottomRight = 40;
    public final int anchorBottomCenter = 33;
    public final int anchorTopCenter = 17;
    public final int anchorCenter = 3;
    public final int anchorRightMiddle = 10;
    public final int anchorLeftMiddle = 6;
    /**
     * Indexed by the flip flag, 0 or 1. Column 0 is XORed into a part's transform, and column 2
     * multiplies the part's x offset, so flip 1 mirrors offsets around the sprite's origin.
     */
    private short[][] directFlipTable;
    private short[][] regionFlipTable;
    /**
     * Transform values for the directGraphics path, indexed by a sprite part's transform index
     * 0..7. regionTransforms holds the matching drawRegion codes, which are the MIDP game Sprite
     * TRANS constants 0..7.
     */
    private int[] directTransforms;
    int[] regionTransforms;
    /**
     * Anchor per flip row and part transform index. Row 1 swaps left and right (20 with 24, 36
     * with 40), so a mirrored part extends away from its mirrored offset rather than back across
     * it.
     */
    public int[][] transformAnchors;
    // Renderer-only state, touched by no engine logic: the colour-cycle indexes of the pulsing
    // cursor bars and item-slot fills, and the scratch values of drawSprite and drawWindowFrame.
    int colorCycle;
    int slotColorIndex;
    int transform;
    int spriteCursor;

    /**
     * Needs the engine's screen size, centre and controller to be set before it runs, and pushes
     * the text cell metrics back into the engine.
     */
    public ScreenRenderer(GameEngine game) {
        // Row 0 adds nothing to the transform, and its multiplier of -1 turns the subtraction in
        // drawSprite into an addition of dx. Row 1 adds the direct flip value and subtracts dx.
        this.directFlipTable = new short[][]{{0, 20, -1}, {8192, 24, 1}};
        // Same layout as directFlipTable, but column 0 is the drawRegion mirror transform, so the bit
        // can be XORed with regionTransforms values.
        this.regionFlipTable = new short[][]{{0, 20, -1}, {2, 24, 1}};
        this.directTransforms = new int[]{0, 8372, 8192, 180, 8462, 90, 270, 8282};
        // Identity table: a part's transform index is already the drawRegion transform code.
        this.regionTransforms = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        this.transformAnchors = new int[][]{
            {20, 36, 24, 40, 20, 36, 24, 40},
            {24, 40, 20, 36, 24, 40, 20, 36}
        };
        this.game = game;
        this.screenWidth = this.game.screenWidth;
        this.screenHeight = this.game.screenHeight;
        this.centerX = this.game.centerX;
        this.centerY = this.game.centerY;
        this.imageBank = this.game.controller;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Measuring a CJK glyph gives the full-width cell that drawWrappedText and
        // drawVerticalText step by for every character, including narrow ones.
        this.charWidth = (byte)(this.font.charWidth('国') + 2);
        this.lineHeight = (byte)this.font.getHeight();
        // The engine lays out its own text with the same cell size, so both sides agree on line
        // breaks.
        this.game.cellWidth = this.charWidth;
        this.game.cellHeight = this.lineHeight;
    }

    /**
     * Loading screen driven by game.idleTicks, with the bar filling over 90 ticks.
     */
    public void drawLoading() {
        // Nothing is drawn until the base class has a Graphics to draw on.
        if (this.graphics == null) {
            return;
        }
        this.clearScreen(0);
        this.drawWindowFrame(20, this.screenHeight - 40, this.screenWidth - 40, 15, 3);
        // 182 px spread over 90 ticks: idleTicks 45 gives 182*45/90 = 91 px. Larger tick counts
        // would run past the track, and the clip set next keeps the fill inside it.
        int currentProgress = 182 * this.game.idleTicks / 90;
        // 进度条背景与填充
        this.graphics.setClip(29, 284, 182, 6);
        this.drawBar(29, 284, 182, 6, 0);
        this.drawBar(29, 284, currentProgress, 6, 1947898);
        // The full-screen clip is restored before the label so the text above the bar is not cut.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawStringColored("加载中...", this.centerX, this.screenHeight - 50, 33, this.game.textColor);
    }

    /**
     * Sound question over the colorGreen backdrop from drawBackdrop type 0: the prompt is centred,
     * "yes" sits at the bottom-left and "no" at the bottom-right.
     */
    public void drawSoundPrompt() {
        this.drawBackdrop(0, 0, 0, 0);
        this.graphics.setColor(16777215);
        this.graphics.drawString("是否开启声音?", this.centerX, this.centerY, 33);
        this.graphics.drawString("是", 0, this.screenHeight - 3, 36);
        this.graphics.drawString("否", this.screenWidth, this.screenHeight - 3, 40);
    }

    /**
     * Menu backdrop with the press-5 hint, shown only while battleStage is 2.
     */
    public void drawEnterHint() {
        this.drawMenuBackdrop();
        if (this.game.battleStage == 2) {
            this.graphics.setColor(16775065);
            // Blinks: the hint is drawn only when game.mod(tick >> 1, 3) is 0. Halving the tick
            // first makes each visible phase last two ticks.
            if (this.game.mod(this.game.tick >> 1, 3) == 0) {
                this.drawOutlinedText("按5键进入", this.centerX, this.screenHeight - 35, 17, 0, 16775065);
            }
        }
    }

    /**
     * Main-menu carousel: the current option's icon in a clipped window between two arrows, plus a
     * bobbing pointer pair once menuReady is set.
     */
    public void drawBottomButtons() {
        int centerX = this.screenWidth / 2;
        this.drawMenuBackdrop();
        // The clip is 2*menuArrowOffset wide and centred, so as the offset changes the frame and
        // icon show only between the arrow positions.
        this.graphics.setClip(centerX - this.game.menuArrowOffset, this.screenHeight - 45, this.game.menuArrowOffset * 2, 30);
        this.graphics.drawImage(this.imageBank.picCache[31][10], this.screenWidth / 2, this.screenHeight - 30, 3);
        // The icon comes from mainMenuIcons[mainMenuIndex] in set 31, drawn over the frame image
        // 31/10.
        this.graphics.drawImage(this.imageBank.picCache[31][this.game.mainMenuIcons[this.game.mainMenuIndex]], this.screenWidth / 2, this.screenHeight - 21, 33);
        // The arrows are drawn after the clip reset so they are never cut by the window.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(this.imageBank.picCache[31][9], centerX - this.game.menuArrowOffset, this.screenHeight - 30, 3);
        this.graphics.drawImage(this.imageBank.picCache[31][11], centerX + this.game.menuArrowOffset, this.screenHeight - 30, 3);
        if (this.game.menuReady) {
            // The same image 3/32 is drawn twice, mirrored by drawImageAt mode 1 at x 180 and
            // plain at x 53. On every fourth animTick both move 1 px outward, to 181 and 52.
            this.drawImageAt(this.imageBank.picCache[3][32], 180 + ((this.game.animTick % 4 == 0) ? 1 : 0), this.screenHeight - 38, 1);
            this.drawImageSafe(3, 32, 53 - ((this.game.animTick % 4 == 0) ? 1 : 0), this.screenHeight - 20, 33);
        }
    }

    /**
     * Yes/no dialog over the menu backdrop. confirmMode 0 asks about restarting with the save
     * cleared; any other value asks about quitting.
     */
    public void drawExitConfirm() {
        this.drawMenuBackdrop();
        // 绘制确认框
        this.drawWindowFrame(25, 110, this.screenWidth - 50, this.screenHeight - 220, 3);
        // 显示提示文本
        this.graphics.setColor(this.game.textColor);
        if (this.game.confirmMode == 0) {
            // Each line is drawn twice; the second copy sits 1 px right and down in the fixed
            // colour 1118481 over the first.
            this.drawStringColored("重新开始，存档清空?", this.centerX, 140, 33, this.game.textColor);
            this.drawStringColored("重新开始，存档清空?", this.centerX + 1, 141, 33, 1118481);
        }
        else {
            this.drawStringColored("确定退出游戏?", this.centerX, 140, 33, this.game.textColor);
            this.drawStringColored("确定退出游戏?", this.centerX + 1, 141, 33, 1118481);
        }
        // 显示是/否选项
        this.drawStringColored("是", this.centerX - 40, 200, 33, this.game.textColor);
        this.drawStringColored("否", this.centerX + 40, 200, 33, this.game.textColor);
        // 高亮选中的选项
        if (this.game.soundOn == 0) {
            this.drawStringColored("是", this.centerX - 39, 201, 33, this.game.highlightColor);
            this.drawStringColored("否", this.centerX + 41, 201, 33, 1118481);
        }
        else {
            this.drawStringColored("是", this.centerX - 39, 201, 33, 1118481);
            this.drawStringColored("否", this.centerX + 41, 201, 33, this.game.highlightColor);
        }
    }

    /**
     * escapeScene 4 uses the menu backdrop; any other value redraws the map scene behind the
     * settings window.
     */
    public void drawVolumeSetting() {
        if (this.game.escapeScene == 4) {
            this.drawMenuBackdrop();
        }
        else {
            this.drawMapScene();
        }
        this.drawWindowFrame(4, 10, this.screenWidth - 8, this.screenHeight - 15, 0);
        // Title plate in style 3, with heading image 31/3 centred at the top.
        this.drawWindowFrame(65, 3, 109, 28, 3);
        this.graphics.drawImage(this.imageBank.picCache[31][3], this.centerX, 8, 17);
        this.drawWindowFrame(61, 176, 118, 19, 3);
        this.drawStringColored("音量：" + this.game.volume, this.centerX, 150, 17, this.game.textColor);
        // The bar width comes from game.scaleValue(volume, 100, 101) and starts at x 70 inside the
        // 118 px frame placed at x 61.
        this.drawBar(70, 180, this.game.scaleValue(this.game.volume, 100, 101), 11, 1947898);
        // Only the right soft key is shown, because the empty left label skips the left key.
        this.drawSoftKeys("", "cancel");
    }

    /**
     * Help pages selected by menuIndex. Page 8 is the item list drawn here; the other pages are
     * wrapped text from GameData.pages.
     */
    public void drawHelpPage() {
        if (this.game.escapeScene == 4) {
            this.drawMenuBackdrop();
        }
        else {
            this.drawMapScene();
        }
        this.drawWindowFrame(4, 10, this.screenWidth - 8, this.screenHeight - 15, 0);
        this.drawWindowFrame(65, 3, 109, 28, 3);
        this.graphics.drawImage(this.imageBank.picCache[31][4], this.centerX, 8, 17);
        int itemY = 65;
        int itemIndex = 0;
        // Rows are 30 px apart from y 65: itemIndex 3 puts the row at 65 + 90 = 155. The
        // pre-increment on each later step moves to the next row before it is drawn.
        int startY = itemY + itemIndex * 30;
        // 绘制道具页面内容
        if (this.game.menuIndex == 8) {
            this.drawStringColored("道具介绍:", 15, 40, 20, this.game.textColor);
            // Item icons come from set 43 with a top-left anchor (0); their x varies between 35
            // and 42 per icon, while every description starts at x 65.
            this.drawImageSafe(43, 0, 40, startY, 0);
            this.drawStringColored("恢复20%生命", 65, startY, 20, this.game.textColor);
            startY = itemY + ++itemIndex * 30;
            this.drawImageSafe(43, 1, 35, startY, 0);
            this.drawStringColored("恢复40%生命", 65, startY, 20, this.game.textColor);
            startY = itemY + ++itemIndex * 30;
            this.drawImageSafe(43, 5, 35, startY, 0);
            this.drawStringColored("恢复60%生命", 65, startY, 20, this.game.textColor);
            startY = itemY + ++itemIndex * 30;
            this.drawImageSafe(43, 2, 42, startY, 0);
            this.drawStringColored("恢复20%真气", 65, startY, 20, this.game.textColor);
            startY = itemY + ++itemIndex * 30;
            this.drawImageSafe(43, 7, 40, startY, 0);
            this.drawStringColored("恢复40%真气", 65, startY, 20, this.game.textColor);
            startY = itemY + ++itemIndex * 30;
            this.drawImageSafe(43, 3, 40, startY, 0);
            this.drawStringColored("恢复60%真气", 65, startY, 20, this.game.textColor);
            startY = itemY + ++itemIndex * 30;
            this.drawImageSafe(43, 8, 40, startY, 0);
            this.drawStringColored("解毒", 65, startY, 20, this.game.textColor);
        }
        else {
            // The text box is 30 px narrower and 60 px shorter than the screen; '$' and '|' in a
            // page act as described at drawWrappedText.
            this.drawWrappedText(GameData.pages[this.game.menuIndex], 12, 40, this.screenWidth - 30, this.screenHeight - 60, this.game.textColor);
        }
        // 绘制分页信息
        this.drawWindowFrame(78, 295, 80, 25, 9);
        // The page total is fixed at 11, so menuIndex must stay in 0..10.
        this.drawOutlinedText("←" + (this.game.menuIndex + 1) + "/" + 11 + "→", this.centerX, this.screenHeight - 20, 17, 1118481, 16775065);
        this.drawSoftKeys("", "cancel");
    }

    /**
     * Stores the panel geometry in the inherited panel fields, then draws the frame, the title
     * plate centred on it, and GameData.aboutLines one lineHeight apart.
     */
    public void drawAboutScreen() {
        if (this.game.escapeScene == 4) {
            this.drawMenuBackdrop();
        }
        else {
            this.drawMapScene();
        }
        this.panelX = 4;
        // panelWidth leaves 4 px on each side; panelHeight leaves 10 px above the panel and 5 px
        // below it.
        this.panelWidth = this.screenWidth - this.panelX * 2;
        this.panelY = 10;
        this.panelHeight = this.screenHeight - this.panelY - 5;
        this.titleWidth = 109;
        this.titleHeight = 28;
        // 绘制面板背景
        this.drawWindowFrame(this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0);
        // 绘制标题框
        this.drawWindowFrame(this.centerX - this.titleWidth / 2, this.panelY - 7, this.titleWidth, this.titleHeight, 3);
        this.graphics.drawImage(this.imageBank.picCache[31][5], this.centerX, 8, 17);
        for (int i = 0; i < GameData.aboutLines.length; i++) {
            // Lines start 60 px below the panel top, so every about line needs its own row;
            // nothing wraps here.
            this.drawStringColored(GameData.aboutLines[i], this.panelX + 10, this.panelY + 60 + i * this.lineHeight, 20, this.game.textColor);
        }
        this.drawSoftKeys("", "cancel");
    }

    /**
     * Character sheet: hero portrait and level, six stat boxes, the equipment rows, a magic
     * description marquee, and a detail popup chosen by selectedOption.
     */
    public void drawStatusPanel() {
        this.drawMenuBackdrop();
        this.drawWindowFrame(4, 10, this.screenWidth - 8, this.screenHeight - 20, 0);
        this.drawWindowFrame(65, 3, 109, 28, 3);
        this.drawWindowFrame(100, 37, 125, 60, 11);
        this.drawWindowFrame(123, 31, 80, 25, 3);
        this.drawImageSafe(51, 1, this.centerX, 8, 17);
        // Zero offsets are passed, so the hero's render position is used without any camera
        // scroll.
        this.drawHero(0, 0);
        // 绘制角色状态
        int posX = 100;
        int posY = 10;
        this.drawImageSafe(51, 18, posX + 63, posY + 41, 33);
        this.drawImageSafe(51, 11, posX + 25, posY + 70, 36);
        // Level is shown as heroLevel + 1, the same as the HUD in drawPlayerStatus.
        this.drawNumber(20, this.game.heroLevel + 1, posX + 75, posY + 58, 20);
        int statX = 15;
        int statY = 100;
        int statWidth = 100;
        int statHeight = 22;
        // Three stat boxes per column, 23 px apart. Values are right-aligned against x + 85
        // through drawStatValue's anchor 24, and icons sit at the left of each box.
        this.drawWindowFrame(statX, statY, statWidth, statHeight, 4);
        this.drawWindowFrame(statX, statY + 23, statWidth, statHeight, 4);
        this.drawWindowFrame(statX, statY + 46, statWidth, statHeight, 4);
        // The left column shows HP, attackValue and defenseValue; the right column shows energy,
        // attackPower and critRate.
        this.drawStatValue(this.game.heroActor.curHp, statX + 85, statY + 2, 12634540);
        this.drawImageSafe(51, 5, statX + 11, statY + 5, 20);
        this.drawStatValue(this.game.attackValue, statX + 85, statY + 25, 12634540);
        this.drawImageSafe(51, 7, statX + 7, statY + 28, 20);
        this.drawStatValue(this.game.defenseValue, statX + 85, statY + 48, 12634540);
        this.drawImageSafe(51, 8, statX + 7, statY + 51, 20);
        this.drawWindowFrame(statX + 110, statY, statWidth, statHeight, 4);
        this.drawWindowFrame(statX + 110, statY + 23, statWidth, statHeight, 4);
        this.drawWindowFrame(statX + 110, statY + 46, statWidth, statHeight, 4);
        this.drawImageSafe(51, 6, statX + 121, statY + 5, 20);
        this.drawStatValue(this.game.heroActor.energy, statX + 195, statY + 2, 12634540);
        this.drawImageSafe(51, 9, statX + 117, statY + 28, 20);
        this.drawStatValue(this.game.attackPower, statX + 195, statY + 25, 12634540);
        this.drawImageSafe(51, 10, statX + 117, statY + 51, 20);
        this.drawStatValue(this.game.critRate, statX + 195, statY + 48, 12634540);
        // 装备栏
        int slotX = 20;
        int slotY = 170;
        int slotWidth = 200;
        int slotHeight = 30;
        // Equipment rows are 2 px apart at y 170, 202 and 234. The fourth frame at 266, with a
        // black bar under it, holds the magic description marquee.
        this.drawWindowFrame(slotX, slotY, slotWidth, slotHeight, 5);
        this.drawWindowFrame(slotX, slotY + slotHeight + 2, slotWidth, slotHeight, 5);
        this.drawWindowFrame(slotX, slotY + 2 * slotHeight + 4, slotWidth, slotHeight, 5);
        this.drawBar(slotX + 2, slotY + 3 * slotHeight + 8, slotWidth - 6, slotHeight - 6, 0);
        this.drawWindowFrame(slotX, slotY + 3 * slotHeight + 6, slotWidth, slotHeight, 2);
        this.drawImageSafe(51, 13, slotX + 8, slotY + 23, 36);
        this.drawWeaponButton(slotX + 70, slotY + 3, this.game.weaponId);
        this.drawStringColored(GameData.itemNames[this.game.weaponId], slotX + 100, slotY + 24, 36, 16777215);
        this.drawImageSafe(51, 14, slotX + 8, slotY + 55, 36);
        this.drawArmorButton(slotX + 70, slotY + slotHeight + 5, this.game.armorId);
        // Armour name index: a positive armorId maps to armorId + armorIdOffset - 1; 0 is used as
        // it is.
        this.drawStringColored(GameData.itemNames[(this.game.armorId > 0) ? (this.game.armorId + this.game.armorIdOffset - 1) : this.game.armorId], slotX + 100, slotY + 56, 36, 16777215);
        this.drawImageSafe(51, 15, slotX + 8, slotY + 87, 36);
        // entityRewards holds the two bound magic slots. Entry 0 is the id given to
        // drawMagicButton, and a negative value means empty. Entry 2 selects names at itemNames
        // offsets 82, 72 and 77.
        byte firstSkillId = this.game.entityRewards[0][0];
        this.drawMagicButton(slotX + 70, slotY + 2 * slotHeight + 7, firstSkillId, 2, 0);
        if (firstSkillId >= 0) {
            this.drawStringColored(GameData.itemNames[this.game.entityRewards[0][2] + 82], slotX + 98, slotY + 88, 36, 16777215);
        }
        byte secondSkillId = this.game.entityRewards[1][0];
        this.drawMagicButton(slotX + 120, slotY + 2 * slotHeight + 7, secondSkillId, 3, 1);
        if (secondSkillId >= 0) {
            this.drawStringColored(GameData.itemNames[this.game.entityRewards[1][2] + 82], slotX + 147, slotY + 88, 36, 16777215);
        }
        this.drawImageSafe(51, 12, slotX + 7, slotY + 118, 36);
        // Stays empty unless the cursor, optionIndex 2 or 3, is on a filled magic slot.
        String magicInfo = "";
        if (firstSkillId >= 0 && this.game.optionIndex == 2) {
            magicInfo = "7键魔法：[" + GameData.itemNames[this.game.entityRewards[0][2] + 72] + "] 作用：" + GameData.itemNames[this.game.entityRewards[0][2] + 77];
        }
        if (secondSkillId >= 0 & this.game.optionIndex == 3) {
            magicInfo = "9键魔法：[" + GameData.itemNames[this.game.entityRewards[1][2] + 72] + "] 作用：" + GameData.itemNames[this.game.entityRewards[1][2] + 77];
        }
        // 过长时滚动显示
        if (this.font.stringWidth(magicInfo) > 160 && this.game.tick > 10) {
            this.game.marqueeOffset -= 2;
            if (this.game.marqueeOffset < -this.font.stringWidth(magicInfo)) {
                this.game.marqueeOffset = 200;
            }
        }
        // The clip keeps the scrolling text inside the fourth row.
        this.graphics.setClip(56, 270, 156, 25);
        this.drawStringColored(magicInfo, slotX + 35 + this.game.marqueeOffset, slotY + 120, 36, 16777215);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int skillX = 95;
        int skillY = 115;
        // selectedOption 0..3 opens the detail popup for weapon, armour, and the first or second magic
        // slot. Any other value draws no popup.
        switch (this.game.selectedOption) {
            case 0: {
                // Each popup dims the screen with panelColors[10], then draws a style 7 frame, a
                // title plate with heading 51/28, the slot's button and its detail lines in mode
                // 0.
                this.drawOverlay(this.game.panelColors[10]);
                this.drawWindowFrame(60, 80, 120, 168, 7);
                this.drawWindowFrame(76, 70, 88, 27, 3);
                this.drawImageSafe(51, 28, this.centerX, 83, 3);
                this.drawWeaponButton(110, 104, this.game.weaponId);
                // bound is 0, so the weapon's name and stats always take the bound colour and
                // marker.
                this.drawWeaponSlot(this.game.weaponId, 0, skillX, skillY + 20, 0);
                break;
            }
            case 1: {
                this.drawOverlay(this.game.panelColors[10]);
                this.drawWindowFrame(57, 55, 130, 220, 7);
                this.drawWindowFrame(76, 45, 88, 27, 3);
                this.drawImageSafe(51, 28, this.centerX, 58, 3);
                this.drawArmorButton(110, 75, this.game.armorId);
                // The armour id is passed already offset; drawArmorSlot only tests that the sum is
                // positive.
                this.drawArmorSlot(this.game.armorId + this.game.armorIdOffset, 0, skillX, skillY, 0);
                break;
            }
            case 2: {
                this.drawOverlay(this.game.panelColors[10]);
                this.drawWindowFrame(60, 95, 120, 155, 7);
                this.drawWindowFrame(76, 85, 88, 27, 3);
                this.drawImageSafe(51, 28, this.centerX, 98, 3);
                this.drawMagicButton(110, 120, this.game.entityRewards[0][0], this.game.selectedOption, 0);
                // itemId 0 is passed, which drawMagicSlot treats as bound unless sceneState is 26.
                this.drawMagicSlot(this.game.entityRewards[0][2], 0, skillX, skillY + 50, 0);
                break;
            }
            case 3: {
                this.drawOverlay(this.game.panelColors[10]);
                this.drawWindowFrame(60, 95, 120, 155, 7);
                this.drawWindowFrame(76, 85, 88, 27, 3);
                this.drawImageSafe(51, 28, this.centerX, 98, 3);
                this.drawMagicButton(110, 120, this.game.entityRewards[1][0], this.game.selectedOption, 1);
                this.drawMagicSlot(this.game.entityRewards[1][2], 0, skillX, skillY + 50, 0);
                break;
            }
            default:
                break;
        }
        this.drawSoftKeys("", "cancel");
    }

    /**
     * Chapter select: a scrolling name list, a highlighted cursor row, scroll markers on both
     * sides and the selected chapter's picture.
     */
    public void drawChapterList() {
        this.drawMenuBackdrop();
        // 绘制章节列表背景
        this.drawWindowFrame(4, 10, this.screenWidth - 8, this.screenHeight - 15, 0);
        // 绘制章节框
        this.drawWindowFrame(34, 53, 170, 135, 1);
        // 绘制标题
        this.drawWindowFrame(65, 3, 109, 28, 3);
        // 绘制选中章节背景
        this.drawCursorPanel(45, 64 + this.lineHeight * (this.game.mapIndex - this.game.pageTop), 148, this.lineHeight + 2, 16369296, 1);
        this.drawImageSafe(51, 0, this.centerX, 8, 17);
        // 绘制章节名称
        this.graphics.setClip(45, 65, 143, 108);
        for (int i = 0; i < GameData.chapterNames.length; i++) {
            // A negative teamCounts entry draws that chapter's name in disabledColor instead of
            // textColor.
            if (this.game.teamCounts[i] >= 0) {
                this.drawStringColored(GameData.chapterNames[i], this.centerX, 68 + i * this.lineHeight - this.game.pageCursor * this.lineHeight, 17, this.game.textColor);
            }
            else {
                this.drawStringColored(GameData.chapterNames[i], this.centerX, 68 + i * this.lineHeight - this.game.pageCursor * this.lineHeight, 17, this.game.disabledColor);
            }
        }
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // 绘制章节滚动条
        this.drawBar(37, 67 + this.game.scaleValue(this.game.mapIndex, this.game.maxItems, 125), 3, 10, this.game.textColor);
        this.drawBar(198, 67 + this.game.scaleValue(this.game.mapIndex, this.game.maxItems, 125), 3, 10, this.game.textColor);
        // 绘制选中章节名称
        this.drawOutlinedText(GameData.chapterNames[this.game.mapIndex], this.centerX, 68 + this.lineHeight * (this.game.mapIndex - this.game.pageTop), 17, 1118481, 16775065);
        // 绘制选中章节图标
        this.graphics.drawImage(this.imageBank.picCache[41][this.game.mapIndex], 119, 216, 17);
        this.drawWindowFrame(49, 213, 140, 64, 6);
        // These two calls draw only the right key and then only the left key, so together they
        // show both soft keys.
        this.drawSoftKeys("", "cancel");
        this.drawSoftKeys("ok", "");
    }

    /**
     * Party menu with typed description text and up to seven option rows, each labelled
     * partyLabels[menuIndexes[i]].
     */
    public void drawPartyPanel() {
        this.drawMenuBackdrop();
        this.drawWindowFrame(0, 10, this.screenWidth, this.screenHeight - 10, 0);
        this.drawWindowFrame(106, 37, 125, 228, 11);
        this.drawWindowFrame(129, 28, 80, 28, 2);
        this.drawWindowFrame(65, 0, 109, 28, 3);
        // Row 0 is the wide bottom option at y 275. Rows 1..6 are stacked at x 9 and spaced about
        // 38 px apart. menuIndexes must have no more than 7 entries.
        int[] rowY = {275, 43, 80, 118, 156, 194, 232};
        int[] rowX = {60, 9, 9, 9, 9, 9, 9};
        int[] textBox = this.game.paramsBuf;
        // paramsBuf holds the text box as x, y, width and height; drawTypingTextByLine reveals one
        // box-width of characters every fifth tick.
        this.drawTypingTextByLine(this.game.descLines, textBox[0], textBox[1], textBox[2], textBox[3], 1, this.game.textColor);
        // 绘制标题
        this.drawImageSafe(51, 16, this.centerX + 50, 35, 17);
        // Two clip windows, each 35 px wide, show only a slice of images 51/16 and 51/1 around the
        // title plate.
        this.graphics.setClip(85, 4, 35, 18);
        this.drawImageSafe(51, 16, this.centerX - 1, 6, 17);
        this.graphics.setClip(120, 6, 35, 18);
        this.drawImageSafe(51, 1, this.centerX, 5, 17);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < this.game.menuIndexes.length; i++) {
            int w = 90;
            // Row 0 is 120 px wide and the others 90. The cursor row uses style 12 with a cycling
            // fill, 7 px wider and taller and shifted 3 px left and 4 px up, and its label is
            // outlined.
            if (i == 0) {
                w = 120;
            }
            if (this.game.partyMenuCursor == i) {
                this.drawWindowFrame(rowX[i], rowY[i] - 6, w + 7, 42, 12);
                this.drawOutlinedText(this.game.partyLabels[this.game.menuIndexes[i]], rowX[i] + w / 2 + 5, rowY[i] + 8, 17, 1118481, 16775065);
            }
            else {
                this.drawWindowFrame(rowX[i] + 3, rowY[i] - 2, w, 35, 13);
                this.drawStringColored(this.game.partyLabels[this.game.menuIndexes[i]], rowX[i] + w / 2 + 3, rowY[i] + 7, 17, this.game.textColor);
            }
        }
    }

    /**
     * Draws the board title at the top centre and the right soft key.
     */
    public void drawRankBoard() {
        this.drawStringColored("龙虎榜", this.centerX, 7, 17, this.game.textColor);
        this.drawNothing("4、6键翻页，右软键返回");
        this.drawSoftKeys("", "cancel");
    }

    /**
     * Quest log popup over the map or challenge scene, with a list view and a detail view.
     */
    public void drawQuestPanel() {
        if (this.game.escapeScene == 17) {
            this.drawMapScene();
        }
        else if (this.game.escapeScene == 34) {
            this.drawChallengeScene();
        }
        // scrollLine picks which panelRects record gives the popup's rectangle.
        byte questIdx = this.game.scrollLine;
        int textX = 7;
        int y = 135;
        // panelRects is a flat array of [x, y, w, h, ...] records, each pageSize entries
        // long.
        int x = this.game.panelRects[questIdx * this.game.pageSize];
        int windowY = this.game.panelRects[questIdx * this.game.pageSize + 1];
        int w = this.game.panelRects[questIdx * this.game.pageSize + 2];
        int h = this.game.panelRects[questIdx * this.game.pageSize + 3];
        // A negative listFlag draws nothing. State 0 draws only the frame, and state 1
        // also draws the contents.
        if (this.game.listFlag >= 0) {
            // Style 7 popup frame; the translucent content panel is inset 4 px and starts 30 px
            // below the frame top.
            this.drawWindowFrame(x, windowY, w, h, 7);
            if (this.game.listFlag == 1) {
                this.drawPanel(x + 4, windowY + 30, w - 9, h - 56, this.game.panelColors[12]);
                // currentTrack 0 is the list view; any other value shows the detail text of the
                // chosen quest.
                if (this.game.currentTrack == 0) {
                    // Both tab labels are first drawn in disabledColor; the branch below redraws
                    // the active tab in textColor.
                    this.drawStringColored("已接", textX, y - 30, 20, this.game.disabledColor);
                    this.drawStringColored("完成", textX + this.charWidth * 2, y - 30, 20, this.game.disabledColor);
                    byte page = this.game.pageCol;
                    byte visibleRows = this.game.pageRows;
                    // This is the absolute quest index of the cursor: page * pageRows +
                    // cursor. It is compared with each row to choose the highlight.
                    byte questNo = (byte)(page * visibleRows + this.game.listRow);
                    // listMode 0 lists bagSlots under the 已接 tab, and other values list equipSlots
                    // under 完成. Negative slots are empty and leave a gap. Example: pageCol 1,
                    // pageRows 5 and listRow 2 give questNo 7, so only row 2 of page 1 is drawn in
                    // textColor.
                    if (this.game.listMode == 0) {
                        for (int rowIdx = 0; rowIdx < visibleRows; rowIdx++) {
                            if (this.game.bagSlots[rowIdx + page * visibleRows] >= 0) {
                                int rowColor;
                                if (questNo == rowIdx + page * visibleRows) {
                                    rowColor = this.game.textColor;
                                }
                                else {
                                    rowColor = this.game.disabledColor;
                                }
                                this.drawStringColored(GameData.questNames[this.game.bagSlots[rowIdx + page * visibleRows]], textX, y + rowIdx * this.lineHeight, 20, rowColor);
                            }
                        }
                        this.drawStringColored("已接", textX, y - 30, 20, this.game.textColor);
                        // The 详情 (details) hint appears only in the bagSlots list.
                        this.drawStringColored("详情", textX, y + h - 40, 36, this.game.textColor);
                    }
                    else {
                        for (int rowIdx = 0; rowIdx < visibleRows; rowIdx++) {
                            if (this.game.equipSlots[rowIdx + page * visibleRows] >= 0) {
                                int rowColor;
                                if (questNo == rowIdx + page * visibleRows) {
                                    rowColor = this.game.textColor;
                                }
                                else {
                                    rowColor = this.game.disabledColor;
                                }
                                this.drawStringColored(GameData.questNames[this.game.equipSlots[rowIdx + page * visibleRows]], textX, y + rowIdx * this.lineHeight, 20, rowColor);
                            }
                        }
                        this.drawStringColored("完成", textX + this.charWidth * 2, y - 30, 20, this.game.textColor);
                    }
                }
                else {
                    int clipX = x + 4;
                    int clipY = windowY + 30;
                    int clipWidth = w - 6;
                    int clipHeight = h - 60;
                    // taskText[7] is the heading drawn in the tab row, and taskText[1] is the
                    // scrolled body.
                    this.drawStringColored(this.game.taskText[7], textX, y - 30, 20, this.game.textColor);
                    this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    // Scrolls the detail text by whole clip heights (minus 3 px of overlap) per
                    // subCursor step.
                    this.drawWrappedText(this.game.taskText[1], textX, y - this.game.subCursor * (clipHeight - 3), 165, 130, this.game.textColor);
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // The bar is placed at x clipWidth - 5 and treats subCount - 1 as the page
                    // count, so it appears only when subCount is 3 or more.
                    this.drawScrollBar(11695618, this.game.textColor, clipWidth - 5, clipY + 5, 8, clipHeight - 10, this.game.subCursor, this.game.subCount - 1);
                }
                // 返回 (back) sits at the bottom-right. The two white lines at windowY + 30 and y +
                // h - 60 mark the top and bottom of the content area.
                this.drawStringColored("返回", textX + w - 14, y + h - 40, 40, this.game.textColor);
                this.graphics.setColor(16777215);
                this.graphics.drawLine(3, windowY + 30, w - 5, windowY + 30);
                this.graphics.drawLine(3, y + h - 60, w - 5, y + h - 60);
            }
        }
    }

    /**
     * Pause menu made of images over the map or challenge scene. Rows are 30 px apart from centerY
     * - 70. The chosen row takes optionImages[5 + pauseMenuIndex], so highlighted images are
     * expected from index 5 onward.
     */
    public void drawImageList() {
        if (this.game.challengeMode == 0) {
            this.drawMapScene();
        }
        else {
            this.drawChallengeScene();
        }
        this.drawWindowFrame(20, 60, this.screenWidth - 40, this.screenHeight - 120, 0);
        for (int i = 0; i < this.game.optionImages.length / 2; i++) {
            if (i == this.game.pauseMenuIndex) {
                this.graphics.drawImage(this.imageBank.picCache[31][this.game.optionImages[5 + this.game.pauseMenuIndex]], this.screenWidth / 2, this.screenHeight / 2 - 70 + this.game.pauseMenuIndex * 30, 3);
            }
            else {
                this.graphics.drawImage(this.imageBank.picCache[31][this.game.optionImages[i]], this.screenWidth / 2, this.screenHeight / 2 - 70 + i * 30, 3);
            }
        }
    }

    /**
     * Scene without tile layers: a flash or black background, shadows, actors, then the HUD unless
     * sceneState is 30.
     */
    public void drawMapLayer() {
        // While transitionFlashTimer is under 10 the background alternates black and white on each step;
        // from 10 onward it stays black.
        if (this.game.transitionFlashTimer >= 10) {
            this.clearScreen(0);
        }
        else {
            this.clearScreen((this.game.transitionFlashTimer % 2 == 0) ? 0 : 16777215);
        }
        int offsetX = this.game.scrollX;
        int offsetY = this.game.cameraY;
        // Every shadow is drawn before any actor sprite, so no shadow covers a sprite.
        this.drawShadowsAndAuras(this.game.drawList, offsetX, offsetY);
        if (this.game.showExtraActors) {
            this.drawShadowsAndAuras(this.game.extraActors, offsetX, offsetY);
        }
        this.drawActorSprites(offsetX, offsetY);
        if (this.game.sceneState != 30) {
            this.drawBattleHud(offsetX, offsetY, 0, 0);
        }
    }

    /**
     * Main world view. The draw order matters: back layer, parallax middle layer, ground layer,
     * shadows, actors, the front layer over the actors, then the HUD.
     */
    public void drawMapScene() {
        int offsetX = this.game.scrollX;
        int offsetY = this.game.cameraY;
        int localX = 0;
        int localY = 0;
        if (this.game.shakeTimer > 0) {
            // 屏幕震动效果
            localX = 0;
            offsetX += 0;
            // Only the camera's y jitters, by -1 or +1 depending on game.mod(shakeTimer, 2); x is
            // unchanged.
            offsetY += localY = (this.game.mod(this.game.shakeTimer, 2) == 0) ? -1 : 1;
        }
        this.drawBar(0, 0, this.screenWidth, this.screenHeight, 0);
        // Staged start: while the battle is not running and tick is above 0, the screen stays
        // black on tick 1 and shows only the hero from tick 2, then returns before any layers are
        // drawn.
        if (!this.game.battleRunning && this.game.tick > 0) {
            if (this.game.heroActor != null && this.game.tick > 1) {
                this.drawHero(offsetX, offsetY);
            }
            return;
        }
        // A non-negative cutsceneMode skips every tile layer and draws only shadows and actors.
        if (this.game.cutsceneMode >= 0) {
            this.drawShadowsAndAuras(this.game.drawList, offsetX, offsetY);
            this.drawActorSprites(offsetX, offsetY);
        }
        else {
            // 绘制地图
            this.drawTileLayer(this.game.animation, this.game.backLayerFrame, 0, offsetY, this.graphics);
            this.drawMiddleLayer(this.game.animation, this.game.midLayerFrame, this.game.midLayerScrollX, 0, offsetY, this.graphics);
            this.drawTileLayer(this.game.animation, this.game.groundLayerFrame, offsetX, offsetY, this.graphics);
            this.drawShadowsAndAuras(this.game.drawList, offsetX, offsetY);
            if (this.game.showExtraActors) {
                this.drawShadowsAndAuras(this.game.extraActors, offsetX, offsetY);
            }
            this.drawActorSprites(offsetX, offsetY);
            this.drawTileLayer(this.game.animation, this.game.frontLayerFrame, offsetX, offsetY, this.graphics);
            if (this.game.sceneState != 30 && this.game.sceneState != 28) {
                // The HUD gets -1 when the scene shifted down and +1 otherwise, including frames
                // without shake. sceneState 28 and 30 hide the HUD.
                this.drawBattleHud(offsetX, offsetY, localX, localY > 0 ? -1 : 1);
            }
        }
    }

    /**
     * Redraws the scene behind a popup: escapeScene 17 is the map and 34 the challenge scene.
     * Other values leave whatever is already on screen.
     */
    public void drawBackground() {
        if (this.game.escapeScene == 17) {
            this.drawMapScene();
        }
        else if (this.game.escapeScene == 34) {
            this.drawChallengeScene();
        }
    }

    /**
     * Title and respawn page. respawnState above 2 shows the chapter or challenge title, and 2 or
     * less shows the respawn countdown. fadeAlpha is added to y as an offset that slides the title
     * text and images.
     */
    public void drawStoryPage() {
        int localX = 0;
        int localY = 0;
        int scrollOffset = this.game.fadeAlpha;
        if (this.game.shakeTimer > 0) {
            // 屏幕震动
            localX += ((this.game.mod(this.game.shakeTimer, 2) == 0) ? 1 : -1);
            localY += ((this.game.mod(this.game.shakeTimer, 2) == 0) ? 1 : 0);
        }
        this.drawBar(0, 0, this.screenWidth, this.screenHeight, 0);
        if (this.game.screenFlashTimer > 0) {
            // A positive screenFlashTimer alternates white and black fills by its parity.
            this.clearScreen((this.game.screenFlashTimer % 2 == 0) ? 0 : 16777215);
        }
        if (this.game.respawnState > 2) {
            // Style 14 has no fill and only tiles its border images. It is placed at -localX,
            // -localY, opposite to the text's shake.
            this.drawWindowFrame(-localX, -localY, this.screenWidth, this.screenHeight, 14);
            if (this.game.challengeMode == 0) {
                // 普通章节
                this.drawStringColored("第" + this.game.chapterNumbers[this.game.mapIndex] + "章", localX + this.centerX, localY - 56 + scrollOffset, 17, this.game.textColor);
                this.drawStringColored(GameData.chapterNames[this.game.mapIndex], localX + this.centerX, localY - 36 + scrollOffset, 17, this.game.textColor);
            }
            else {
                // 挑战模式
                String diffText;
                // Stages below 13 take the difficulty name from challengeTexts 29 + difficulty,
                // and later stages from 32 + difficulty. The stage name is challengeTexts[3 +
                // stage].
                if (this.game.challengeStage < 13) {
                    diffText = this.game.challengeTexts[29 + this.game.challengeDifficulty];
                }
                else {
                    diffText = this.game.challengeTexts[32 + this.game.challengeDifficulty];
                }
                String stageText = this.game.challengeTexts[3 + this.game.challengeStage];
                this.drawStringColored("挑  战  " + diffText + "  " + stageText, localX + this.centerX, localY - 30 + scrollOffset, 17, this.game.textColor);
            }
            // drawSoftKeysRaw uses the label images 54/3 and 54/4 instead of the standard 54/1 and
            // 54/0.
            this.drawSoftKeysRaw("", "exit");
            this.drawHero(localX, localY);
        }
        else {
            this.drawWindowFrame(0, 0, this.screenWidth, this.screenHeight, 14);
            // The countdown uses digit images from base 0, right-anchored 19 px right of centre.
            this.drawNumber(0, this.game.respawnCountdown, this.centerX + 19 + localX, this.centerY + 30 + localY, 40);
            this.drawSoftKeysRaw("live", "exit");
            this.drawHero(0, 0);
        }
        if (this.game.challengeMode == 0) {
            // Title images 46/4 to 46/7 take +localX or -localX in turn, so a shake spreads them
            // apart instead of moving them together. Challenge mode shows only two of them.
            this.graphics.drawImage(this.imageBank.picCache[46][7], 178 + localX, 42 + scrollOffset + localY, 20);
            this.graphics.drawImage(this.imageBank.picCache[46][6], 122 - localX, 40 + scrollOffset - localY, 20);
            this.graphics.drawImage(this.imageBank.picCache[46][5], 66 + localX, 40 + scrollOffset + localY, 20);
            this.graphics.drawImage(this.imageBank.picCache[46][4], 8 - localX, 40 + scrollOffset - localY, 20);
        }
        else {
            this.graphics.drawImage(this.imageBank.picCache[46][7], 140 + localX, 42 + scrollOffset + localY, 20);
            this.graphics.drawImage(this.imageBank.picCache[46][6], 50 - localX, 40 + scrollOffset - localY, 20);
        }
    }

    /**
     * Dialogue over the map (escapeScene 17 or 29) or a cutscene step (27), under letterbox bars.
     * textMode 5 is the sliding portrait box, 4 a fixed bottom box, and any other value the boxed
     * layout at y 133.
     */
    public void drawDialogueBox() {
        if (this.game.escapeScene == 17 || this.game.escapeScene == 29) {
            this.drawMapScene();
        }
        if (this.game.escapeScene == 27) {
            this.drawCutsceneStep();
        }
        this.drawLetterbox();
        if (this.game.textMode == 5) {
            // scriptDelays is used here to choose the portrait: 0 puts the portrait on the left
            // and the name box on the right, while 1 to 8 put the portrait on the right and the
            // name on the left.
            byte portrait = this.game.scriptDelays[this.game.scriptStep];
            int nameLen = this.font.stringWidth(this.game.scriptLabels[this.game.scriptStep]);
            // dialogLayout acts as a 0 to 2 slide. With 2, dialogX is 5; with 0 it is 5 - nameLen,
            // off the left edge.
            int dialogX = this.game.dialogLayout * (nameLen / 2) - nameLen + 5;
            // 绘制角色肖像
            if (portrait >= 0 && portrait <= 8) {
                if (this.imageBank.picCache[32] != null) {
                    if (this.imageBank.picCache[32][0] != null) {
                        int imgWidth = this.imageBank.picCache[32][0].getWidth();
                        if (portrait == 0) {
                            // With layout 2 the portrait's left edge is at -w + w = 0 (1 px
                            // further left for an odd width); with layout 0 it is a full width off
                            // screen.
                            this.drawImageSafe(32, 0, -imgWidth + this.game.dialogLayout * (imgWidth / 2), this.screenHeight - 60, 36);
                            // The name box is mirrored to the right: layout 2 gives screenWidth -
                            // nameLen - 25 for an even nameLen.
                            dialogX = this.screenWidth - this.game.dialogLayout * (nameLen / 2) - 25;
                        }
                        else {
                            this.drawImageSafe(32, 0, this.screenWidth - this.game.dialogLayout * (imgWidth / 2), this.screenHeight - 60, 36);
                        }
                    }
                }
            }
            // 绘制名称框
            this.drawBevelBox(dialogX, this.screenHeight - 80, this.font.stringWidth(this.game.scriptLabels[this.game.scriptStep]) + 20, 20, this.game.textColor);
            this.drawOutlinedText(this.game.scriptLabels[this.game.scriptStep], dialogX + 10, this.screenHeight - 60, 36, 16777215, 0);
            // The window grows with dialogLayout: layout 2 gives y screenHeight - 60 and height
            // 60, and layout 1 gives y screenHeight - 50 and height 40.
            this.drawWindowFrame(0, this.screenHeight - (40 + this.game.dialogLayout * 10), this.screenWidth, 20 + this.game.dialogLayout * 20, 3);
            if (this.game.dialogLayout == 2) {
                // Typing text appears only once the slide reaches layout 2.
                this.drawTypingText(this.game.descLines, 10, this.screenHeight - 50, this.screenWidth - 20, 40, 1, 0);
            }
        }
        else if (this.game.textMode == 4) {
            // Fixed layout: portrait 32/0 bottom-left, then a 48 px window over the bottom with
            // GameData.dialogTexts[scriptStep] wrapped inside.
            this.graphics.drawImage(this.imageBank.picCache[32][0], 0, this.screenHeight - 48, 36);
            this.drawWindowFrame(0, this.screenHeight - 48, this.screenWidth, 48, 3);
            this.drawWrappedText(GameData.dialogTexts[this.game.scriptStep], 10, this.screenHeight - 44, this.screenWidth - 20, 48, 0);
        }
        else {
            // In the boxed layout a portrait is shown only for values 0 to 7.
            if (this.game.scriptDelays[this.game.scriptStep] >= 0 && this.game.scriptDelays[this.game.scriptStep] < 8) {
                this.drawImageSafe(32, 0, 174, 150, 40);
            }
            // 绘制对话框名称
            this.drawStringColored(this.game.scriptLabels[this.game.scriptStep], 50, 133, 17, 0);
            // 绘制对话内容
            this.drawWrappedText(GameData.dialogTexts[this.game.scriptStep], 10, 152, this.screenWidth - 20, 64, 0);
        }
        // Every mode except 5 shows the press-5 continue text; mode 5 shows the animated key
        // prompt once fully open.
        if (this.game.textMode != 5) {
            this.drawStringColored("按5键继续", this.centerX, this.screenHeight - 2, 33, 0);
        }
        if (this.game.dialogLayout == 2) {
            this.drawKeyPrompt(113, 270, 5);
        }
    }

    /**
     * Tutorial overlay over a cutscene step. tutorialStep chooses the key text and where the key
     * prompt is placed; steps without a case, such as 8, draw only the scene and letterbox.
     */
    public void drawKeyHint() {
        this.drawCutsceneStep();
        this.drawLetterbox();
        switch (this.game.tutorialStep) {
            case 2:
                this.drawStringColored("按[2]键或上方向鍵", this.screenWidth / 2, this.screenHeight - 5, 33, 16777215);
                this.drawKeyPrompt(50, 115, 2);
                break;
            case 3:
                this.drawStringColored("按[8]键或下方向鍵", this.screenWidth / 2, this.screenHeight - 5, 33, 16777215);
                this.drawKeyPrompt(50, 80, 8);
                break;
            case 4:
                this.drawStringColored("按[4]键或左方向鍵", this.screenWidth / 2, this.screenHeight - 5, 33, 16777215);
                this.drawKeyPrompt(85, 115, 4);
                break;
            case 5:
                this.drawStringColored("按[6]键或右方向鍵", this.screenWidth / 2, this.screenHeight - 5, 33, 16777215);
                this.drawKeyPrompt(50, 115, 6);
                break;
            case 6:
                this.drawStringColored("按住[5]键或确认键", this.screenWidth / 2, this.screenHeight - 5, 33, 16777215);
                this.drawKeyPrompt(50, 115, 5);
                break;
            case 7:
                this.drawStringColored("按[7]键使用魔法", this.screenWidth / 2, this.screenHeight - 5, 33, 16777215);
                this.drawKeyPrompt(50, 115, 7);
                break;
            case 9:
                this.drawStringColored("按[9]键使用魔法", this.screenWidth / 2, this.screenHeight - 5, 33, 16777215);
                this.drawKeyPrompt(50, 115, 9);
                break;
            default:
                break;
        }
    }

    /**
     * Loading bar tied to an animation slot: progress = 182*frameIndex/(frames - 1), capped at
     * 182. With 11 frames, frameIndex 5 gives 91 px. A slot with a single frame divides by zero.
     */
    public void drawLoadingProgress() {
        this.clearScreen(0);
        this.drawWindowFrame(20, this.screenHeight - 40, this.screenWidth - 40, 15, 3);
        this.drawBar(29, 284, 182, 6, 0);
        int currentProgress = 182 * this.game.frameIndex / (this.game.slotFrames[this.game.animSlot].length - 1);
        if (currentProgress > 182) {
            currentProgress = 182;
        }
        // 绘制进度条
        this.drawBar(29, 284, currentProgress, 6, 1947898);
        this.drawStringColored("加载中...", this.centerX, this.screenHeight - 50, 33, this.game.textColor);
        // tipText is wrapped in the area above the bar.
        this.drawWrappedText(this.game.tipText, 10, 50, this.screenWidth - 20, 200, this.game.textColor);
    }

    // 属性加点UI
    public void drawCharacterStats() {
        if (this.game.escapeScene == 17) {
            this.drawMapScene();
        }
        else if (this.game.escapeScene == 34) {
            this.drawChallengeScene();
        }
        this.drawWindowFrame(35, 70, this.screenWidth - 70, this.screenHeight - 140, 7);
        // colorCycle is shared with the cursor panels, which wrap it by cursorColors' length. The
        // second test resets it at once when it is out of range for cycleColors; otherwise it
        // advances every third animTick.
        if (this.game.animTick % 3 == 0 || this.colorCycle > this.game.cycleColors[0].length - 1) {
            // 颜色过渡动画
            this.colorCycle = ++this.colorCycle > this.game.cycleColors[0].length - 1 ? 0 : this.colorCycle;
        }
        // The title is drawn twice: a copy in a fixed colour 1 px right and down, then the cycling
        // colour on top.
        this.drawStringColored("人物升级", this.centerX + 1, 79, 17, 9013641);
        this.drawStringColored("人物升级", this.centerX, 78, 17, this.game.cycleColors[0][this.colorCycle]);
        int lineOffset = 0;
        // Rows are 20 px apart from y 102. Each shows the old value, an arrow and the new value
        // through drawLabelValue.
        this.drawLabelValue("等级：", 50, 102 + lineOffset++ * 20, this.game.heroLevel, this.game.heroLevel + 1);
        this.drawLabelValue("攻击：", 50, 102 + lineOffset++ * 20, this.game.attackPrev, this.game.attackNext);
        this.drawLabelValue("防御：", 50, 102 + lineOffset++ * 20, this.game.defensePrev, this.game.defenseBase);
        this.drawLabelValue("生命：", 50, 102 + lineOffset++ * 20, this.game.lifePrev, this.game.lifeNext);
        this.drawLabelValue("魔法：", 50, 102 + lineOffset++ * 20, this.game.magicPrev, this.game.magicNext);
        this.drawLabelValue("幸运：", 50, 102 + lineOffset++ * 20, this.game.luckPrev, this.game.luckNext);
        this.drawLabelValue("暴击：", 50, 102 + lineOffset++ * 20, this.game.critPrev, this.game.critNext);
    }

    /**
     * Equipment list for the current category tab, with a detail area below for the item under the
     * cursor.
     */
    public void drawEquipmentList() {
        this.drawMenuBackdrop();
        this.drawWindowFrame(4, 10, this.screenWidth - 8, this.screenHeight - 15, 0);
        this.drawWindowFrame(65, 3, 109, 28, 3);
        this.drawWindowFrame(17, 38, 207, 150, 1);
        this.drawWindowFrame(17, 193, 207, 96, 7);
        // Scroll markers over a 135 px track, computed as scaleValue(itemCursor, 10, 135).
        this.drawBar(20, 51 + this.game.scaleValue(this.game.itemCursor, 10, 135), 3, 10, this.game.textColor);
        this.drawBar(218, 51 + this.game.scaleValue(this.game.itemCursor, 10, 135), 3, 10, this.game.textColor);
        // Heading: category tab image 51/(category + 2) next to image 51/27.
        this.drawImageSafe(51, this.game.category + 2, this.centerX - 18, 8, 17);
        this.drawImageSafe(51, 27, this.centerX + 16, 8, 17);
        this.drawCursorPanel(28, 45 + this.lineHeight * (this.game.itemCursor - this.game.scrollTop), 185, this.lineHeight + 2, 16369296, 0);
        this.graphics.setClip(29, 45, 183, 130);
        // The cursor row is skipped here and redrawn outlined after the clip reset. Every row
        // draws a divider above it, and the last row also one below.
        for (int j = 0; j < this.game.itemCount; j++) {
            if (j != this.game.itemCursor) {
                // The rows scroll by scrollOffset lines, while the cursor panel and outlined name
                // use scrollTop.
                int offset = j * this.lineHeight - this.game.scrollOffset * this.lineHeight;
                this.drawStringColored(GameData.itemNames[GameData.inventory[this.game.category][j]], this.centerX, 48 + offset, 17, this.game.textColor);
                this.graphics.setColor(this.game.disabledColor);
                if (j == this.game.itemCount - 1) {
                    this.graphics.drawLine(28, 47 + offset + this.lineHeight, 220, 47 + offset + this.lineHeight);
                }
                this.graphics.drawLine(28, 47 + offset, 220, 47 + offset);
            }
        }
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawTopBottomLines(28, 45 + this.lineHeight * (this.game.itemCursor - this.game.scrollTop), 185, this.lineHeight + 2, 16369296);
        this.drawOutlinedText(GameData.itemNames[GameData.inventory[this.game.category][this.game.itemCursor]], this.centerX, 48 + this.lineHeight * (this.game.itemCursor - this.game.scrollTop), 17, 1118481, 16775065);
        int centerItemX = 70;
        int centerItemY = 200;
        switch (this.game.category) {
            case 0:
                // A button shows only for a positive id. The slot text is drawn either way, and
                // shows the "none" text for ids of 0 or less.
                if (GameData.inventory[this.game.category][this.game.itemCursor] > 0) {
                    this.drawWeaponButton(centerItemX, centerItemY, this.game.weaponId);
                }
                // bound is 1 here, so the bound marker depends only on weaponCursor matching
                // itemCursor.
                this.drawWeaponSlot(GameData.inventory[this.game.category][this.game.itemCursor], 2, centerItemX, centerItemY, 1);
                break;
            case 1:
                if (GameData.inventory[this.game.category][this.game.itemCursor] > 0) {
                    this.drawArmorButton(centerItemX, centerItemY, this.game.armorId);
                }
                this.drawArmorSlot(GameData.inventory[this.game.category][this.game.itemCursor], 2, centerItemX, centerItemY, 1);
                break;
            case 2: {
                // Magic entries are converted to a magicTable row by subtracting magicItemBase. A
                // non-positive result passes -1 to drawMagicSlot, which is shown as "no magic
                // root".
                int icon = GameData.inventory[this.game.category][this.game.itemCursor] - this.game.magicItemBase;
                if (GameData.inventory[this.game.category][this.game.itemCursor] > 0) {
                    this.drawMagicButton(centerItemX, centerItemY, icon - 1, 1, 1);
                }
                this.drawMagicSlot((icon > 0) ? (int) GameData.magicTable[icon * GameData.magicStride + 2] : -1, 2, centerItemX, centerItemY, GameData.inventory[this.game.category][this.game.itemCursor]);
                break;
            }
            default:
                break;
        }
        this.drawSoftKeys("ok", "cancel");
    }

    /**
     * Spoils list: the same layout as drawEquipmentList, but fed by spoilsSlots with menuCount
     * rows, and itemKind chooses the detail.
     */
    public void drawInventory() {
        this.drawMenuBackdrop();
        this.drawWindowFrame(4, 10, this.screenWidth - 8, this.screenHeight - 15, 0);
        this.drawWindowFrame(65, 3, 109, 28, 3);
        this.drawWindowFrame(17, 38, 207, 150, 1);
        this.drawWindowFrame(17, 193, 207, 96, 7);
        this.drawImageSafe(51, 19, this.centerX, 10, 17);
        this.drawBar(20, 51 + this.game.scaleValue(this.game.spoilsCursor, 10, 135), 3, 10, this.game.textColor);
        this.drawBar(218, 51 + this.game.scaleValue(this.game.spoilsCursor, 10, 135), 3, 10, this.game.textColor);
        this.drawCursorPanel(28, 45 + this.lineHeight * (this.game.spoilsCursor - this.game.menuTop), 185, this.lineHeight + 2, 16369296, 0);
        this.graphics.setClip(29, 45, 183, 130);
        // The cursor row is skipped and drawn outlined after the clip reset; rows scroll by
        // menuScroll, while the cursor panel uses menuTop.
        for (int j = 0; j < this.game.menuCount; j++) {
            if (j != this.game.spoilsCursor) {
                int offset = j * this.lineHeight - this.game.menuScroll * this.lineHeight;
                this.drawStringColored(GameData.itemNames[this.game.spoilsSlots[j]], this.centerX, 48 + offset, 17, this.game.textColor);
                this.graphics.setColor(this.game.disabledColor);
                // This compares against itemCount rather than menuCount, so the closing divider
                // follows the equipment list length.
                if (j == this.game.itemCount - 1) {
                    this.graphics.drawLine(28, 47 + offset + this.lineHeight, 220, 47 + offset + this.lineHeight);
                }
                this.graphics.drawLine(28, 47 + offset, 220, 47 + offset);
            }
        }
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawTopBottomLines(28, 45 + this.lineHeight * (this.game.spoilsCursor - this.game.menuTop), 185, this.lineHeight + 2, 16369296);
        this.drawOutlinedText(GameData.itemNames[this.game.spoilsSlots[this.game.spoilsCursor]], this.centerX, 48 + this.lineHeight * (this.game.spoilsCursor - this.game.menuTop), 17, 1118481, 16775065);
        int centerItemX = 70;
        int centerItemY = 200;
        // A non-positive slot at the cursor shows 没有物品 (no item) instead of details.
        if (this.game.spoilsSlots[this.game.spoilsCursor] > 0) {
            switch (this.game.itemKind) {
                case 0:
                    if (this.game.spoilsSlots[this.game.spoilsCursor] > 0) {
                        this.drawWeaponButton(centerItemX, centerItemY, this.game.spoilsWeaponId);
                    }
                    this.drawWeaponSlot(this.game.spoilsSlots[this.game.spoilsCursor], 1, centerItemX, centerItemY, 1);
                    break;
                case 1:
                    if (this.game.spoilsSlots[this.game.spoilsCursor] > 0) {
                        this.drawArmorButton(centerItemX, centerItemY, this.game.bagArmorId);
                    }
                    this.drawArmorSlot(this.game.spoilsSlots[this.game.spoilsCursor], 1, centerItemX, centerItemY, 1);
                    break;
                case 2: {
                    int icon = this.game.spoilsSlots[this.game.spoilsCursor] - this.game.magicItemBase;
                    if (this.game.spoilsSlots[this.game.spoilsCursor] > 0) {
                        // The button id is based on magicIconBase, while the magicTable row uses
                        // magicItemBase.
                        this.drawMagicButton(centerItemX, centerItemY, this.game.spoilsSlots[this.game.spoilsCursor] - this.game.magicIconBase, 1, 1);
                    }
                    this.drawMagicSlot((icon > 0) ? (int) GameData.magicTable[icon * GameData.magicStride + 2] : -1, 2, centerItemX, centerItemY, this.game.spoilsSlots[this.game.spoilsCursor]);
                    break;
                }
                default:
                    break;
            }
        }
        else {
            this.drawStringColored("没有物品", this.centerX, centerItemY + 30, 17, this.game.textColor);
        }
        this.drawSoftKeys("ok", "cancel");
    }

    /**
     * Draws one cutscene step over black, chosen by stepType: 0 is text or a flash, 1 a still
     * image, 2 an animated frame of sprites, and 3 an image with vertical text.
     */
    public void drawCutsceneStep() {
        this.clearScreen(0);
        switch (this.game.stepType) {
            case 0: {
                // The first 6 step ticks flash black and white while cutsceneTimer is above 30;
                // after that the typed text shows.
                if (this.game.stepTimer < 6 && this.game.cutsceneTimer > 30) {
                    this.clearScreen((this.game.stepTimer % 2 == 0) ? 0 : 16777215);
                    break;
                }
                int[] textBox = this.game.paramsBuf;
                // textBox[4] is the typing mode: negative draws a single centred line, and other
                // values wrap inside the box.
                this.drawTypingText(this.game.descLines, textBox[0], textBox[1], textBox[2], textBox[3], textBox[4], this.game.textColor);
                break;
            }
            case 1: {
                // Image 49/0 is centred at stepX, stepY.
                this.graphics.drawImage(this.imageBank.picCache[49][0], this.game.stepX, this.game.stepY, 3);
                break;
            }
            case 2: {
                int frame = this.game.stepTimer;
                // cutsceneFrames[stepTimer] holds records of 5 shorts: wave slot, frame index,
                // flip flag, x and y.
                int length = this.game.cutsceneFrames[frame].length;
                if (length >= 5) {
                    for (int i = 0; i < length; i += 5) {
                        // waveTable turns the slot into a sprite id for the current chapter.
                        int spriteId = this.game.waveTable[this.game.mapIndex][this.game.cutsceneFrames[frame][i]];
                        short frameIndex = this.game.cutsceneFrames[frame][i + 1];
                        int flip = this.game.cutsceneFrames[frame][i + 2] == 0 ? 0 : 1;
                        short x = this.game.cutsceneFrames[frame][i + 3];
                        short y = this.game.cutsceneFrames[frame][i + 4];
                        // Ids 64 to 69 are tile layers. drawTileLayer adds 160 to each coordinate,
                        // so subtracting 160 puts the layer at x, y.
                        if (spriteId >= 64 && spriteId <= 69) {
                            this.drawTileLayer(this.game.animation, frameIndex, x - 160, y - 160, this.graphics);
                        }
                        else {
                            // Other ids use partIndex[id][frame] and [frame + 1] as the start and
                            // end offsets into spriteParts.
                            this.drawSprite(new int[] { spriteId, GameData.partIndex[spriteId][frameIndex], GameData.partIndex[spriteId][frameIndex + 1], x, y, flip });
                        }
                    }
                    break;
                }
                // A frame shorter than 5 entries is a command: 8 clears to black and 9 to white;
                // other values leave the black fill from the start.
                if (length > 0) {
                    if (this.game.cutsceneFrames[frame][0] == 8) {
                        this.clearScreen(0);
                        break;
                    }
                    if (this.game.cutsceneFrames[frame][0] == 9) {
                        this.clearScreen(16777215);
                    }
                }
                break;
            }
            case 3: {
                this.graphics.drawImage(this.imageBank.picCache[49][0], this.game.stepX, this.game.stepY, 3);
                // Vertical text: textRight is the first column's x, and boxWidth and lineSpacing
                // are passed as the width and height.
                this.drawVerticalTypingText(this.game.lines, this.game.textRight, this.game.textTop, this.game.boxWidth, this.game.lineSpacing, this.game.textColor);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Map-puzzle overlay: dims the scene, outlines active cells, fills the cursor and selected
     * cells in cycling colours, numbers cells, draws slice marks, then adds four direction
     * buttons.
     */
    public void drawMiniMap() {
        this.drawMapScene();
        this.drawPanel(0, 0, this.screenWidth, this.screenHeight, this.game.panelColors[8]);
        this.drawWindowFrame(25, 45, this.screenWidth - 50, this.screenHeight - 88, 6);
        this.graphics.setClip(28, 50, 183, 222);
        // Puzzle cells are records of mapTileStride shorts: [slice, x, y, w, h, active]. Active
        // cells with slice 0 get a three-ring outline.
        for (int cell = 0; cell < this.game.puzzleCells.length; cell += this.game.mapTileStride) {
            if (this.game.puzzleCells[cell + 5] > 0 && this.game.puzzleCells[cell] == 0) {
                int x = this.game.puzzleCells[cell + 1] + this.game.mapViewX;
                int y = this.game.puzzleCells[cell + 2] + this.game.mapViewY;
                short width = this.game.puzzleCells[cell + 3];
                short height = this.game.puzzleCells[cell + 4];
                this.drawRectOutline(x, y, width, height, 9204510);
                this.drawRectOutline(x + 1, y + 1, width - 2, height - 2, 15397592);
                this.drawRectOutline(x + 2, y + 2, width - 4, height - 4, 3221005);
            }
        }
        // Advances every second animTick, or resets at once when colorCycle is past the end of
        // cycleColors.
        if (this.game.animTick % 2 == 0 || this.colorCycle > this.game.cycleColors[0].length - 1) {
            this.colorCycle = ++this.colorCycle > this.game.cycleColors[0].length - 1 ? 0 : this.colorCycle;
        }
        // The cursor cell index is currentMap. It is filled with the cycling colour only when that
        // cell is active.
        int cursorCell = this.game.currentMap * this.game.mapTileStride;
        int cursorX = this.game.puzzleCells[cursorCell + 1] + this.game.mapViewX;
        int cursorY = this.game.puzzleCells[cursorCell + 2] + this.game.mapViewY;
        short cursorWidth = this.game.puzzleCells[cursorCell + 3];
        short cursorHeight = this.game.puzzleCells[cursorCell + 4];
        if (this.game.puzzleCells[cursorCell + 5] > 0) {
            this.drawBar(cursorX + 3, cursorY + 3, cursorWidth - 5, cursorHeight - 5, this.game.cycleColors[1][this.colorCycle]);
        }
        // A negative puzzleSelected means nothing is selected.
        if (this.game.puzzleSelected >= 0) {
            int selectedCell = this.game.puzzleSelected * this.game.mapTileStride;
            this.drawBar(this.game.puzzleCells[selectedCell + 1] + this.game.mapViewX + 3, this.game.puzzleCells[selectedCell + 2] + this.game.mapViewY + 3, this.game.puzzleCells[selectedCell + 3] - 5, this.game.puzzleCells[selectedCell + 4] - 5, this.game.cycleColors[0][this.colorCycle]);
        }
        for (int cell = 0; cell < this.game.puzzleCells.length; cell += this.game.mapTileStride) {
            int x = this.game.puzzleCells[cell + 1] + this.game.mapViewX;
            int y = this.game.puzzleCells[cell + 2] + this.game.mapViewY;
            short width = this.game.puzzleCells[cell + 3];
            short height = this.game.puzzleCells[cell + 4];
            if (this.game.puzzleCells[cell + 5] > 0 && this.game.puzzleCells[cell] == 0) {
                // The label is the cell's record number: offset 18 with stride 6 gives 3.
                // numberShift centres it, 5 px for one digit and 12 for two.
                int number = (cell == 0) ? 0 : (cell / this.game.mapTileStride);
                int numberShift = (number < 10) ? 5 : 12;
                this.drawNumber(20, number, x + width / 2 - numberShift, y + height / 2 - 5, 20);
            }
            // Slice cells, with a positive first field, are filled solid. Slice 1 adds lines above
            // and below the cell, and slice 2 adds lines to its left and right.
            short sliceIndex = this.game.puzzleCells[cell];
            if (this.game.puzzleCells[cell + 5] > 0 && sliceIndex > 0) {
                this.drawBar(x, y, width, height, 15397592);
                switch (sliceIndex) {
                    case 1:
                        this.graphics.setColor(9204510);
                        this.graphics.drawLine(x + 1, y - 1, x + width - 2, y - 1);
                        this.graphics.drawLine(x + 1, y + height, x + width - 2, y + height);
                        break;
                    case 2:
                        this.graphics.setColor(9204510);
                        this.graphics.drawLine(x - 1, y + 1, x - 1, y + height - 2);
                        this.graphics.drawLine(x + width, y + 1, x + width, y + height - 2);
                        break;
                    default:
                        break;
                }
            }
        }
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // 方向箭头
        int arrowBase = (this.game.animTick % 5 < 3) ? 20 : 30;
        this.drawOval(110, 21, 18, 18, this.game.textColor, 1);
        this.drawImageTransformed(29, arrowBase + 2, 114, 25, 0, 0);
        this.drawOval(110, 280, 18, 18, this.game.textColor, 1);
        this.drawImageTransformed(29, arrowBase + 8, 114, 284, 0, 0);
        this.drawOval(2, 147, 18, 18, this.game.textColor, 1);
        this.drawImageTransformed(29, arrowBase + 4, 6, 151, 0, 0);
        this.drawOval(217, 145, 18, 18, this.game.textColor, 1);
        this.drawImageTransformed(29, arrowBase + 6, 221, 149, 0, 0);
        this.drawSoftKeys("", "cancel");
    }

    /**
     * Mission status popup over the scene. The frame shows while fadeState is 0 or more, and the
     * content once fadeState is 1. missionResult indexes the status texts, with 3 for failed and 4
     * for done.
     */
    public void drawTaskPanel() {
        if (this.game.escapeScene == 17) {
            this.drawMapScene();
        }
        else if (this.game.escapeScene == 34) {
            this.drawChallengeScene();
        }
        if (this.game.fadeState >= 0) {
            // panelRects is read with a stride of 4 here, starting at missionRectIndex * 4.
            int tx = this.game.panelRects[this.game.missionRectIndex * 4];
            int ty = this.game.panelRects[this.game.missionRectIndex * 4 + 1];
            int tw = this.game.panelRects[this.game.missionRectIndex * 4 + 2];
            int th = this.game.panelRects[this.game.missionRectIndex * 4 + 3];
            // Results below 2 get a frame tight around the rectangle; from 2 on the frame is 22 px
            // wider and 26 px taller.
            if (this.game.missionResult < 2) {
                this.drawWindowFrame(tx - 4, ty - 8, tw + 8, th + 18, 0);
            }
            else {
                this.drawWindowFrame(tx - 14, ty - 2 - 20, tw + 30, th + 4 + 40, 0);
            }
        }
        if (this.game.fadeState == 1) {
            String[] infoText = new String[] { "初始化", "任务进行中", "任务进行中", "任务失败", "任务完成" };
            if (this.game.missionResult > 2) {
                // The status text blinks: highlightColor on ticks not divisible by 5, while on the
                // others it keeps the colour last set.
                if (this.game.tick % 5 != 0) {
                    this.graphics.setColor(this.game.highlightColor);
                }
                this.graphics.drawString(infoText[this.game.missionResult], this.centerX, this.centerY + 25, 17);
            }
            if (this.game.missionResult == 4) {
                // Challenge rewards come from lastHp and heroBonusDamage. Story rewards are parsed
                // from missionInfo[5] and [6], which must be decimal integers or parseInt throws.
                if (this.game.escapeScene == 34) {
                    this.drawOutlinedText("挑战成功", this.centerX, this.centerY - 35, 17, 0, this.game.textColor);
                    this.drawNumberLabel("经验 + ", this.game.lastHp, 20, this.centerY - 5, 16775065, this.game.textColor);
                    this.drawNumberLabel("金钱 + ", this.game.heroBonusDamage, 140, this.centerY - 5, 16775065, this.game.textColor);
                }
                else {
                    this.drawOutlinedText(GameData.missionInfo[7], this.centerX, this.centerY - 35, 17, 0, this.game.textColor);
                    this.drawNumberLabel("经验 + ", Integer.parseInt(GameData.missionInfo[5]), 20, this.centerY - 5, 16775065, this.game.textColor);
                    this.drawNumberLabel("金钱 + ", Integer.parseInt(GameData.missionInfo[6]), 140, this.centerY - 5, 16775065, this.game.textColor);
                }
            }
            else if (this.game.missionResult == 3) {
                String infoLabel = GameData.missionInfo[8];
                // The same marquee as the status panel, but with a 194 px threshold; the clip
                // keeps the text inside the popup.
                if (this.font.stringWidth(infoLabel) > 194 && this.game.tick > 10) {
                    this.game.marqueeOffset -= 2;
                    if (this.game.marqueeOffset < -this.font.stringWidth(infoLabel)) {
                        this.game.marqueeOffset = 200;
                    }
                }
                this.drawOutlinedText(GameData.missionInfo[7], this.centerX, this.centerY - 35, 17, 0, this.game.textColor);
                this.graphics.setClip(12, 140, 220, 100);
                this.drawOutlinedText(infoLabel, this.centerX + this.game.marqueeOffset, this.centerY - 5, 17, 0, this.game.colorShade);
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            else {
                String infoLabel = GameData.missionInfo[8];
                if (this.font.stringWidth(infoLabel) > 194 && this.game.tick > 10) {
                    this.game.marqueeOffset -= 2;
                    if (this.game.marqueeOffset < -this.font.stringWidth(infoLabel)) {
                        this.game.marqueeOffset = 200;
                    }
                }
                this.drawOutlinedText(GameData.missionInfo[7], this.centerX, this.centerY - 22, 17, 0, this.game.textColor);
                this.graphics.setClip(22, 140, 195, 100);
                this.drawOutlinedText(infoLabel, this.centerX + this.game.marqueeOffset, this.centerY + 3, 17, 0, 16775065);
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        }
    }

    /**
     * Chapter intro and results: tile layers without actors behind a full-screen dimming frame,
     * the hero, then lines that appear by introStage.
     */
    public void drawChapterDetail() {
        int ty = this.game.cameraY;
        int tx = this.game.scrollX;
        this.drawTileLayer(this.game.animation, this.game.backLayerFrame, 0, ty, this.graphics);
        this.drawMiddleLayer(this.game.animation, this.game.midLayerFrame, this.game.midLayerScrollX, 0, ty, this.graphics);
        this.drawTileLayer(this.game.animation, this.game.groundLayerFrame, tx, ty, this.graphics);
        this.drawTileLayer(this.game.animation, this.game.frontLayerFrame, tx, ty, this.graphics);
        // Style 8 ignores the rectangle and dims the whole screen with panelColors[8].
        this.drawWindowFrame(0, 0, this.screenWidth, this.screenHeight, 8);
        this.graphics.setColor(this.game.textColor);
        int localX = 0;
        int localY = 0;
        if (this.game.shakeTimer > 0) {
            localX += ((this.game.mod(this.game.shakeTimer, 2) == 0) ? 1 : -1);
            localY += ((this.game.mod(this.game.shakeTimer, 2) == 0) ? 1 : 0);
        }
        this.drawHero(0, 0);
        switch (this.game.introStage) {
            case 0:
                // Stage 0 draws a white rule at y 40 while introStageTick is 0 to 2, and the
                // chapter number afterwards.
                if (this.game.introStageTick < 3) {
                    this.drawBar(0, localY + 40, this.screenWidth, 2, 16777215);
                    break;
                }
                if (this.game.introStageTick == 2) {
                    break;
                }
                this.drawStringColored("第" + this.game.chapterNumbers[this.game.mapIndex] + "章", localX + this.centerX, localY + 44, 17, this.game.textColor);
                break;
            case 1:
                this.drawStringColored("第" + this.game.chapterNumbers[this.game.mapIndex] + "章", localX + this.centerX, localY + 44, 17, this.game.textColor);
                // Stage 1 tests game.tick for its window, and stage 2 tests introStageTick.
                // Outside the window a white rule is drawn instead of the next line.
                if (this.game.tick >= 3 && this.game.tick <= this.game.introLength - 3) {
                    if (this.game.introStageTick != 2 && this.game.introStageTick != this.game.introLength - 3) {
                        this.drawStringColored(GameData.chapterNames[this.game.mapIndex], localX + this.centerX, localY + 64, 17, this.game.textColor);
                    }
                    break;
                }
                this.drawBar(0, localY + 70, this.screenWidth, 2, 16777215);
                break;
            case 2:
                this.drawStringColored("第" + this.game.chapterNumbers[this.game.mapIndex] + "章", localX + this.centerX, localY + 44, 17, this.game.textColor);
                this.drawStringColored(GameData.chapterNames[this.game.mapIndex], localX + this.centerX, localY + 64, 17, this.game.textColor);
                if (this.game.introStageTick >= 3 && this.game.introStageTick <= this.game.introLength - 3) {
                    if (this.game.introStageTick != 2 && this.game.introStageTick != this.game.introLength - 3) {
                        // Stats appear in the order 2, 3, 4, 1, 0, 25 px apart. Labels are left of
                        // centre and rectangle-digit values start at centerX + 40.
                        this.drawStringColored(this.game.statNames[2], localX + this.centerX - 40, localY + 100, 17, this.game.textColor);
                        this.drawDigitString(this.game.scoreTable[2], localX + this.centerX + 40, localY + 112, 36);
                        this.drawStringColored(this.game.statNames[3], localX + this.centerX - 40, localY + 125, 17, this.game.textColor);
                        this.drawDigitString(this.game.scoreTable[3], localX + this.centerX + 40, localY + 137, 36);
                        this.drawStringColored(this.game.statNames[4], localX + this.centerX - 40, localY + 150, 17, this.game.textColor);
                        this.drawDigitString(this.game.scoreTable[4], localX + this.centerX + 40, localY + 162, 36);
                        this.drawStringColored(this.game.statNames[1], localX + this.centerX - 40, localY + 175, 17, this.game.textColor);
                        this.drawDigitString(this.game.scoreTable[1], localX + this.centerX + 40, localY + 187, 36);
                        this.drawStringColored(this.game.statNames[0], localX + this.centerX - 40, localY + 200, 17, this.game.textColor);
                        this.drawDigitString(this.game.scoreTable[0], localX + this.centerX + 40, localY + 212, 36);
                    }
                    break;
                }
                // Outside the window five white rules are drawn at the stat rows.
                this.drawBar(0, localY + 105, this.screenWidth, 2, 16777215);
                this.drawBar(0, localY + 130, this.screenWidth, 2, 16777215);
                this.drawBar(0, localY + 155, this.screenWidth, 2, 16777215);
                this.drawBar(0, localY + 180, this.screenWidth, 2, 16777215);
                this.drawBar(0, localY + 205, this.screenWidth, 2, 16777215);
                break;
            case 3:
                this.drawStringColored("第" + this.game.chapterNumbers[this.game.mapIndex] + "章", localX + this.centerX, localY + 44, 17, this.game.textColor);
                this.drawStringColored(GameData.chapterNames[this.game.mapIndex], localX + this.centerX, localY + 64, 17, this.game.textColor);
                this.drawStringColored(this.game.statNames[2], localX + this.centerX - 40, localY + 100, 17, this.game.textColor);
                this.drawDigitString(this.game.scoreTable[2], localX + this.centerX + 40, localY + 112, 36);
                this.drawStringColored(this.game.statNames[3], localX + this.centerX - 40, localY + 125, 17, this.game.textColor);
                this.drawDigitString(this.game.scoreTable[3], localX + this.centerX + 40, localY + 137, 36);
                this.drawStringColored(this.game.statNames[4], localX + this.centerX - 40, localY + 150, 17, this.game.textColor);
                this.drawDigitString(this.game.scoreTable[4], localX + this.centerX + 40, localY + 162, 36);
                this.drawStringColored(this.game.statNames[1], localX + this.centerX - 40, localY + 175, 17, this.game.textColor);
                this.drawDigitString(this.game.scoreTable[1], localX + this.centerX + 40, localY + 187, 36);
                this.drawStringColored(this.game.statNames[0], localX + this.centerX - 40, localY + 200, 17, this.game.textColor);
                this.drawDigitString(this.game.scoreTable[0], localX + this.centerX + 40, localY + 212, 36);
                break;
            case 4:
                this.drawStringColored("第" + this.game.chapterNumbers[this.game.mapIndex] + "章", localX + this.centerX, localY + 44, 17, this.game.textColor);
                this.drawStringColored(GameData.chapterNames[this.game.mapIndex], localX + this.centerX, localY + 64, 17, this.game.textColor);
                // Stage 4 adds images 46/0 to 46/3 along y 124.
                this.graphics.drawImage(this.imageBank.picCache[46][3], localX + 183, localY + 124, 20);
                this.graphics.drawImage(this.imageBank.picCache[46][2], localX + 130, localY + 124, 20);
                this.graphics.drawImage(this.imageBank.picCache[46][1], localX + 68, localY + 124, 20);
                this.graphics.drawImage(this.imageBank.picCache[46][0], localX + 6, localY + 124, 20);
                break;
            default:
                break;
        }
        this.drawSoftKeys("", "cancel");
    }

    /**
     * Shop: tradeMode 0 buys from tradeStock and 1 sells from GameData.inventory; tradeTab picks
     * weapons, armour or magic.
     */
    public void drawShop() {
        this.drawMenuBackdrop();
        this.drawWindowFrame(4, 10, this.screenWidth - 8, this.screenHeight - 20, 0);
        this.drawWindowFrame(65, 3, 109, 28, 3);
        this.drawWindowFrame(17, 38, 207, 150, 1);
        this.drawWindowFrame(17, 193, 207, 96, 7);
        byte cursor = this.game.tradeRow;
        int track = 127;
        // tradeRowLimits has three entries per mode, and count is the stored last row index plus
        // 1. The marker track is 127 px when buying and 136 px when selling.
        int count = this.game.tradeRowLimits[this.game.tradeMode * 3 + this.game.tradeTab] + 1;
        if (this.game.tradeMode == 1) {
            track = 136;
        }
        this.drawBar(20, 52 + this.game.scaleValue(cursor, count, track), 3, 10, this.game.textColor);
        this.drawBar(218, 52 + this.game.scaleValue(cursor, count, track), 3, 10, this.game.textColor);
        this.drawCursorPanel(28, 46 + this.lineHeight * (cursor - this.game.tradeTopRow), 185, this.lineHeight + 2, 16369296, 0);
        this.drawImageSafe(51, this.game.tradeTab + 2, this.centerX - 18, 8, 17);
        int itemId;
        if (this.game.tradeMode == 0) {
            this.drawImageSafe(51, 20, this.centerX + 16, 8, 17);
            this.graphics.setClip(29, 45, 183, 130);
            int length = this.game.tradeStock[this.game.tradeTab].length;
            for (int i = 0; i < length; i++) {
                byte item = this.game.tradeStock[this.game.tradeTab][i];
                // Negative stock entries are empty and skipped. The cursor row is redrawn outlined
                // after the clip reset.
                if (item >= 0 && i != cursor) {
                    int offset = i * this.lineHeight - this.game.tradeScroll * this.lineHeight;
                    this.drawStringColored(GameData.itemNames[item], this.centerX, 48 + offset, 17, this.game.textColor);
                    this.graphics.setColor(this.game.disabledColor);
                    if (i == length - 1) {
                        this.graphics.drawLine(28, 48 + offset + this.lineHeight, 220, 48 + offset + this.lineHeight);
                    }
                    this.graphics.drawLine(28, 48 + offset, 220, 48 + offset);
                }
            }
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            itemId = this.game.tradeStock[this.game.tradeTab][cursor];
        }
        else {
            this.drawImageSafe(51, 21, this.centerX + 16, 8, 17);
            this.graphics.setClip(29, 45, 183, 130);
            int length = GameData.inventory[this.game.tradeTab].length;
            for (int i = 0; i < length; i++) {
                int item = GameData.inventory[this.game.tradeTab][i];
                if (item >= 0 && i != cursor) {
                    int offset = i * this.lineHeight - this.game.tradeScroll * this.lineHeight;
                    this.drawStringColored(GameData.itemNames[item], this.centerX, 48 + offset, 17, this.game.textColor);
                    this.graphics.setColor(this.game.disabledColor);
                    if (i == length - 1) {
                        this.graphics.drawLine(28, 48 + offset + this.lineHeight, 220, 48 + offset + this.lineHeight);
                    }
                    this.graphics.drawLine(28, 48 + offset, 220, 48 + offset);
                }
            }
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            itemId = GameData.inventory[this.game.tradeTab][cursor];
        }
        this.drawTopBottomLines(28, 46 + this.lineHeight * (cursor - this.game.tradeTopRow), 185, this.lineHeight + 2, 16369296);
        this.drawOutlinedText(GameData.itemNames[itemId], this.centerX, 48 + this.lineHeight * (cursor - this.game.tradeTopRow), 17, 1118481, 16775065);
        int itemX = 70;
        int itemY = 200;
        // 金钱
        if (this.game.goldAmount < 100000) {
            this.drawWindowFrame(75, 293, 91, 25, 7);
            this.drawNumber(20, this.game.goldAmount, 159, 310, 40);
            this.drawImageTransformed(43, 26, 83, 299, 0, 0);
        }
        else {
            this.drawWindowFrame(70, 293, 100, 25, 7);
            this.drawNumber(20, this.game.goldAmount, 162, 310, 40);
            this.drawImageTransformed(43, 26, 75, 299, 0, 0);
        }
        // Details show when buying, or when selling an entry with a positive id; otherwise 没有物品
        // (no item) is shown.
        if (this.game.tradeMode != 0 && (this.game.tradeMode != 1 || GameData.inventory[this.game.tradeTab][cursor] <= 0)) {
            this.drawStringColored("没有物品", this.centerX, itemY + 30, 17, this.game.textColor);
        }
        else {
            switch (this.game.tradeTab) {
                case 0:
                    this.drawWeaponButton(itemX, itemY, itemId);
                    this.drawStringColored(GameData.itemNames[itemId], this.centerX - 20, itemY + 5, 20, this.game.textColor);
                    // weaponStatTable has 4 entries per weapon, indexed by itemId-1; entries 1..3 are
                    // attack, luck and critical.
                    this.drawNumberLabel("攻击+", GameData.weaponStatTable[(itemId - 1) * 4 + 1], 35, itemY + 30, this.game.textColor, this.game.textColor);
                    this.drawNumberLabel("幸运+", GameData.weaponStatTable[(itemId - 1) * 4 + 2], this.centerX + 20, itemY + 30, this.game.textColor, this.game.textColor);
                    this.drawNumberLabel("暴击+", GameData.weaponStatTable[(itemId - 1) * 4 + 3], 35, itemY + 50, this.game.textColor, this.game.textColor);
                    if (this.game.tradeMode == 0) {
                        // The buy price is itemPrices[id*2] times 100, and the sell price is
                        // itemPrices[id*2 + 1] as stored. Example: id 5 buys at itemPrices[10]*100
                        // and sells at itemPrices[11].
                        this.drawNumberLabel("价格+", GameData.itemPrices[itemId * 2] * 100, this.centerX + 5, itemY + 50, this.game.highlightColor, this.game.highlightColor);
                        break;
                    }
                    this.drawNumberLabel("价格+", GameData.itemPrices[itemId * 2 + 1], this.centerX + 5, itemY + 50, this.game.highlightColor, this.game.highlightColor);
                    break;
                case 1: {
                    this.drawArmorButton(itemX, itemY, itemId - this.game.itemOffset);
                    this.drawStringColored(GameData.itemNames[itemId], this.centerX - 20, itemY + 5, 20, this.game.textColor);
                    // armorStats has 6 entries per armour, indexed from itemOffset. Entries
                    // 1..5 are life, magic, defence, luck and heavy hit; luck and heavy hit are
                    // drawn in swapped order.
                    int armorIndex = itemId - 1 - this.game.itemOffset;
                    this.drawNumberLabel("生命+", GameData.armorStatTable[armorIndex * 6 + 1], 35, itemY + 25, this.game.textColor, this.game.textColor);
                    this.drawNumberLabel("魔法+", GameData.armorStatTable[armorIndex * 6 + 2], this.centerX + 20, itemY + 25, this.game.textColor, this.game.textColor);
                    this.drawNumberLabel("防御+", GameData.armorStatTable[armorIndex * 6 + 3], 35, itemY + 45, this.game.textColor, this.game.textColor);
                    this.drawNumberLabel("重击+", GameData.armorStatTable[armorIndex * 6 + 5], this.centerX + 20, itemY + 45, this.game.textColor, this.game.textColor);
                    this.drawNumberLabel("幸运+", GameData.armorStatTable[armorIndex * 6 + 4], 35, itemY + 65, this.game.textColor, this.game.textColor);
                    if (this.game.tradeMode == 0) {
                        this.drawNumberLabel("价格+", GameData.itemPrices[itemId * 2] * 100, this.centerX + 5, itemY + 65, this.game.highlightColor, this.game.highlightColor);
                        break;
                    }
                    this.drawNumberLabel("价格+", GameData.itemPrices[itemId * 2 + 1], this.centerX + 5, itemY + 65, this.game.highlightColor, this.game.highlightColor);
                    break;
                }
                case 2: {
                    this.drawMagicButton(itemX, itemY, itemId - this.game.magicItemBase - 1, 1, 1);
                    this.drawStringColored(GameData.itemNames[itemId], this.centerX - 20, itemY + 5, 20, this.game.textColor);
                    // The magicTable row is itemId - magicItemBase. Entry 1 is the level and entry
                    // 2 the type, which names itemNames 72 + type and 77 + type.
                    byte magicType = GameData.magicTable[(itemId - this.game.magicItemBase) * GameData.magicStride + 2];
                    byte magicLevel = GameData.magicTable[(itemId - this.game.magicItemBase) * GameData.magicStride + 1];
                    this.drawStringColored("名称:" + GameData.itemNames[72 + magicType] + "-" + magicLevel + "级", this.centerX - 40, itemY + 25, 20, this.game.textColor);
                    this.drawStringColored("作用:" + GameData.itemNames[77 + magicType], this.centerX - 40, itemY + 45, 20, this.game.textColor);
                    if (this.game.tradeMode == 0) {
                        this.drawNumberLabel("价格+", GameData.itemPrices[itemId * 2] * 100, this.centerX - 30, itemY + 65, this.game.highlightColor, this.game.highlightColor);
                        break;
                    }
                    this.drawNumberLabel("价格+", GameData.itemPrices[itemId * 2 + 1], this.centerX - 30, itemY + 65, this.game.highlightColor, this.game.highlightColor);
                    break;
                }
                default:
                    break;
            }
        }
        // A bobbing pointer pair at the heading, the same as on the main menu.
        this.drawImageAt(this.imageBank.picCache[3][32], 176 + ((this.game.animTick % 4 == 0) ? 1 : 0), 6, 1);
        this.drawImageSafe(3, 32, 55 - ((this.game.animTick % 4 == 0) ? 1 : 0), 25, 33);
        this.drawSoftKeys("", "cancel");
        this.drawSoftKeys("ok", "");
    }

    /**
     * Challenge version of drawMapScene with its own HUD block; the pickup banner also shows in
     * sceneState 34.
     */
    public void drawChallengeScene() {
        int offsetX = this.game.scrollX;
        int offsetY = this.game.cameraY;
        int localX = 0;
        int localY = 0;
        if (this.game.shakeTimer > 0) {
            localX = 0;
            offsetX += 0;
            // The same y-only shake as drawMapScene.
            offsetY += localY = (this.game.mod(this.game.shakeTimer, 2) == 0) ? -1 : 1;
        }
        this.drawBar(0, 0, this.screenWidth, this.screenHeight, 0);
        // Same staged start as drawMapScene, but keyed on battleTicks.
        if (!this.game.battleRunning && this.game.battleTicks > 0) {
            if (this.game.heroActor != null && this.game.battleTicks > 1) {
                this.drawHero(offsetX, offsetY);
            }
            return;
        }
        if (this.game.cutsceneMode >= 0) {
            this.drawShadowsAndAuras(this.game.drawList, offsetX, offsetY);
            this.drawActorSprites(offsetX, offsetY);
        }
        else {
            this.drawTileLayer(this.game.animation, this.game.backLayerFrame, 0, offsetY, this.graphics);
            this.drawMiddleLayer(this.game.animation, this.game.midLayerFrame, this.game.midLayerScrollX, 0, offsetY, this.graphics);
            this.drawTileLayer(this.game.animation, this.game.groundLayerFrame, offsetX, offsetY, this.graphics);
            this.drawShadowsAndAuras(this.game.drawList, offsetX, offsetY);
            if (this.game.showExtraActors) {
                this.drawShadowsAndAuras(this.game.extraActors, offsetX, offsetY);
            }
            this.drawActorSprites(offsetX, offsetY);
            this.drawTileLayer(this.game.animation, this.game.frontLayerFrame, offsetX, offsetY, this.graphics);
            if (this.game.sceneState != 30 && this.game.sceneState != 28) {
                byte firstMagic = this.game.entityRewards[0][2];
                int hudFrame = this.game.battleMenu.frameIndex;
                this.graphics.setColor(16777215);
                if (firstMagic >= 0) {
                    // Unlike drawBattleHud, the magic level is drawn here as rectangle digits
                    // rather than an image.
                    this.drawImageSafe(43, this.game.magicIcons[firstMagic], 85 + localX, 317 + localY + this.game.hudBob[hudFrame], 33);
                    byte firstLevel = this.game.entityRewards[0][1];
                    int levelY = 316 + this.game.hudBob[hudFrame] + localY;
                    this.drawDigitString(firstLevel, 94 + localX, levelY, 3);
                }
                byte secondMagic = this.game.entityRewards[1][2];
                if (secondMagic >= 0) {
                    this.drawImageSafe(43, this.game.magicIcons[secondMagic], 152 + localX, 317 + localY + this.game.hudBob[hudFrame], 33);
                    byte secondLevel = this.game.entityRewards[1][1];
                    int levelY = 316 + this.game.hudBob[hudFrame] + localY;
                    this.drawDigitString(secondLevel, 161 + localX, levelY, 3);
                }
                this.drawSprite(this.game.battleMenu.getRenderInfo(localX, localY));
                this.drawPlayerStatus(hudFrame, this.game.heroActor.curHp, this.game.heroActor.maxHp, this.game.heroActor.energy, this.game.heroActor.maxEnergy, this.game.heroLevel, 0, 0, localX, localY);
                int[] damageNumbers = this.game.effects;
                byte damageTick = this.game.gameMode;
                this.drawDamageNumbers(damageNumbers, damageTick, 60, 5);
                if (this.game.sceneState == 17 || this.game.sceneState == 34) {
                    byte pickupTimer = this.game.pickupTimer;
                    byte pickupItem = this.game.pickupItem;
                    int pickupAmount = this.game.pickupAmount;
                    this.drawPickupBanner(pickupTimer, 24, pickupItem, pickupAmount, 4);
                }
                this.drawCombo(this.game.comboHits, this.game.hitEffectTimer);
                this.drawEnemyBars(this.game.targetIndex);
            }
        }
    }

    /**
     * Challenge setup: stage preview with three slot actors, a lock overlay, the entry cost, and
     * either the settings rows (inSubMenu 0) or a five-button submenu.
     */
    public void drawChallengeMenu() {
        // step records the last finished phase. Any exception prints it and drops the rest of the
        // frame.
        int step = 0;
        try {
            this.drawMenuBackdrop();
            this.drawWindowFrame(4, 10, this.screenWidth - 8, this.screenHeight - 15, 0);
            this.drawWindowFrame(15, 40, 210, 130, 1);
            this.drawWindowFrame(65, 3, 109, 28, 3);
            this.drawWindowFrame(170, 48, 40, 112, 15);
            // The panel's x comes from challengeMarkerX[challengeStage]. The last argument is the
            // mode; because it is not 1, only the cycling fill is drawn, 64 by 30 px at y 180.
            this.drawCursorPanel(this.game.challengeMarkerX[this.game.challengeStage], 180, 64, 30, 90, 16775065);
            this.drawImageSafe(31, 2, this.centerX, 7, 17);
            step = 1;
            for (int i = 0; i < 3; i++) {
                int shadowFrame = 0;
                // For each visible slot actor, the shared cursor sprite replaces the shadow while
                // cursorTarget is set. Types above 24 use shadow frame 2, placed 7 px lower
                // instead of 5.
                if (this.game.slots[i].onScreen) {
                    if (this.game.cursorTarget >= 0) {
                        this.drawSprite(this.game.cursor.getRenderInfo(0, 0));
                    }
                    else {
                        if (this.game.slots[i].type > 24) {
                            shadowFrame = 2;
                        }
                        this.drawImageSafe(34, shadowFrame, this.game.slots[i].x, this.game.slots[i].y + (shadowFrame == 0 ? 5 : 7), 33);
                    }
                    this.drawSprite(this.game.slots[i].getRenderInfo(0, 0));
                }
                if (this.game.inSubMenu == 0) {
                    this.drawWindowFrame(40, 190 + i * 35, 162, 30, 5);
                    this.drawOutlinedText(this.game.challengeTexts[i], 68, 214 + i * 35, 33, 0, 16777215);
                }
            }
            step = 2;
            // A nonzero flagBytes entry locks the stage: the preview is dimmed and 未开启 (not open)
            // is written. Only unlocked stages show the ok key.
            if (this.game.flagBytes[this.game.challengeStage] != 0) {
                this.drawPanel(26, 46, 188, 115, this.game.panelColors[8]);
                this.drawOutlinedText("未   开   启", this.centerX, 115, 33, 0, 16777215);
            }
            else {
                this.drawSoftKeys("ok", "");
            }
            this.drawStripes(26, 46, 188, 115, 20);
            step = 3;
            this.drawWindowFrame(70, 155, 95, 24, 9);
            this.drawImageSafe(43, 26, 80, 160, 0);
            // The cost is spriteFrames[stage][difficulty * 3].
            this.drawNumber(20, this.game.spriteFrames[this.game.challengeStage][this.game.challengeDifficulty * 3], 150, 172, 40);
            step = 4;
            if (this.game.inSubMenu == 0) {
                step = 5;
                // The pointer pair follows focusArea, 35 px per row.
                this.drawImageAt(this.imageBank.picCache[3][32], 205 + ((this.game.animTick % 4 == 0) ? 1 : 0), 195 + this.game.focusArea * 35, 1);
                this.drawImageSafe(3, 32, 28 - ((this.game.animTick % 4 == 0) ? 1 : 0), 214 + this.game.focusArea * 35, 33);
                this.drawOutlinedText(this.game.challengeTexts[3 + this.game.challengeStage], 145, 214, 33, 0, 16777215);
                this.drawOutlinedText(this.game.challengeTexts[23 + this.game.charClass], 145, 285, 33, 0, 16777215);
                if (this.game.challengeStage < 13) {
                    this.drawOutlinedText(this.game.challengeTexts[29 + this.game.challengeDifficulty], 145, 249, 33, 0, 16777215);
                }
                else {
                    this.drawOutlinedText(this.game.challengeTexts[32 + this.game.challengeDifficulty], 145, 249, 33, 0, 16777215);
                }
                if (this.game.goldAmount < 100000) {
                    this.drawWindowFrame(75, 293, 91, 25, 7);
                    this.drawNumber(20, this.game.goldAmount, 159, 310, 40);
                    this.drawImageTransformed(43, 26, 83, 299, 0, 0);
                }
                else {
                    this.drawWindowFrame(70, 293, 100, 25, 7);
                    this.drawNumber(20, this.game.goldAmount, 162, 310, 40);
                    this.drawImageTransformed(43, 26, 75, 299, 0, 0);
                }
                step = 6;
            }
            else {
                step = 7;
                // Submenu of five buttons in a 2-2-1 grid. The focused one uses style 12, shifted
                // 5 px left and made taller.
                String[] labels = {"个人信息", "武器整理", "铠甲整理", "灵根整理", "开始挑战"};
                int[] labelX = {20, 130, 20, 130, 75};
                int[] labelY = {180, 180, 220, 220, 260};
                for (int i = 0; i < labels.length; i++) {
                    if (this.game.focusArea == i) {
                        this.drawWindowFrame(labelX[i] - 5, labelY[i], 100, 42, 12);
                        this.drawOutlinedText(labels[i], labelX[i] + 45, labelY[i] + 12, 17, 1118481, 16775065);
                    }
                    else {
                        this.drawWindowFrame(labelX[i], labelY[i] + 5, 90, 35, 13);
                        this.drawStringColored(labels[i], labelX[i] + 45, labelY[i] + 13, 17, this.game.textColor);
                    }
                }
            }
            step = 8;
            this.drawSoftKeys("", "cancel");
        } catch (Exception e1) {
            System.out.println("erro:" + step);
        }
    }

    /**
     * captionIndex 7 calls drawBackdrop with type 33, which has no case, so nothing is drawn.
     */
    public void drawTitleCaption() {
        if (this.game.captionIndex == 7) {
            this.drawBackdrop(33, 0, 0, 0);
            return;
        }
        // The caption shows between introStageTick 3 and captionLength-4. Outside that range a white
        // line is drawn where it will appear.
        if (this.game.introStageTick >= 2 && this.game.introStageTick <= this.game.captionLength - 3) {
            if (this.game.introStageTick != 2 && this.game.introStageTick != this.game.captionLength - 3 && this.game.captionIndex >= 0) {
                this.drawWindowFrame(0, this.centerY - 10, this.screenWidth, 30, 9);
                this.drawStringColored(GameData.captions[this.game.captionIndex], this.centerX, this.centerY - 5, 17, 16777215);
            }
        }
        else {
            this.drawBar(0, this.centerY + 5, this.screenWidth, 2, 16777215);
        }
    }

    /**
     * Mode 1 draws the image mirrored so it covers the same box as an unmirrored draw at x, y.
     * Other modes use anchor 0, which MIDP treats as TOP|LEFT.
     */
    public void drawImageAt(Image image, int x, int y, int mode) {
        if (mode == 1) {
            // 水平翻转
            if (Control.GameCanvas.noDirectGraphics) {
                // drawRegion transform 2 is the MIDP game Sprite TRANS_MIRROR; anchoring at the
                // top-right at x + width keeps the left edge at x.
                this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + image.getWidth(), y, 24);
            }
            else {
                // directGraphics path: the same box with a top-left anchor and the flip value that
                // directFlipTable's row 1 also holds.
                this.directGraphics.drawImage(image, x, y, 20, 8192);
            }
        }
        else {
            this.graphics.drawImage(image, x, y, 0);
        }
    }

    /**
     * Draws a picCache image with a transform through whichever API the device uses. Any
     * exception, such as a set not yet loaded, is caught and the set and index are printed.
     */
    protected void drawImageTransformed(int set, int index, int x, int y, int anchor, int transform) {
        try {
            if (Control.GameCanvas.noDirectGraphics) {
                this.graphics.drawRegion(this.imageBank.picCache[set][index], 0, 0, this.imageBank.picCache[set][index].getWidth(), this.imageBank.picCache[set][index].getHeight(), transform, x, y, anchor);
            }
            else {
                this.directGraphics.drawImage(this.imageBank.picCache[set][index], x, y, anchor, transform);
            }
        } catch (Exception e1) {
            System.out.println("image = " + set);
            System.out.println("s_id = " + index);
        }
    }

    /**
     * Plain draw with the same catch-and-print behaviour, so a missing image skips only that draw
     * rather than ending the frame.
     */
    public void drawImageSafe(int set, int index, int x, int y, int anchor) {
        try {
            this.graphics.drawImage(this.imageBank.picCache[set][index], x, y, anchor);
        } catch (Exception e1) {
            System.out.println("image = " + set);
            System.out.println("s_id = " + index);
        }
    }

    /**
     * The menuView sprite when present, otherwise a colorGreen fill.
     */
    public void drawMenuBackdrop() {
        if (this.game.menuView == null) {
            this.drawBackdrop(0, 0, 0, 0);
        }
        else {
            this.drawSprite(this.game.menuView.getRenderInfo(0, 0));
        }
    }

    // parts: {精灵编号, 起始, 结束, x, y, 翻转}
    public void drawSprite(int[] parts) {
        // Walks spriteParts[id] from parts[1] up to parts[2] in 5-short records: [image set, image
        // index, dx, dy, transform index]. The cursor is stored on the renderer and left at the end
        // position.
        this.spriteCursor = parts[1];
        while (this.spriteCursor < parts[2]) {
            short imageSet = GameData.spriteParts[parts[0]][this.spriteCursor];
            short imageIndex = GameData.spriteParts[parts[0]][this.spriteCursor + 1];
            // Flip 0 adds the part's dx and flip 1 subtracts it: an origin of 100 and dx 10 give
            // 110 or 90.
            int x = parts[3] - GameData.spriteParts[parts[0]][this.spriteCursor + 2] * this.directFlipTable[parts[5]][2];
            int y = parts[4] + GameData.spriteParts[parts[0]][this.spriteCursor + 3];
            int anchor = this.transformAnchors[parts[5]][GameData.spriteParts[parts[0]][this.spriteCursor + 4]];
            // Image sets 2, 33 and 34 always go through drawRegion whatever noDirectGraphics says;
            // other sets use the device's path.
            if (imageSet != 2 && imageSet != 33 && imageSet != 34) {
                if (Control.GameCanvas.noDirectGraphics) {
                    // XOR with the mirror code flips only the mirror part: transform index 3 with
                    // flip 1 gives 3 ^ 2 = 1.
                    this.transform = this.regionTransforms[GameData.spriteParts[parts[0]][this.spriteCursor + 4]] ^ this.regionFlipTable[parts[5]][0];
                }
                else {
                    this.transform = this.directTransforms[GameData.spriteParts[parts[0]][this.spriteCursor + 4]] ^ this.directFlipTable[parts[5]][0];
                }
                // Transform 0 needs no transform call, so a plain drawImage is used.
                if (this.transform == 0) {
                    this.drawImageSafe(imageSet, imageIndex, x, y, anchor);
                }
                else {
                    this.drawImageTransformed(imageSet, imageIndex, x, y, anchor, this.transform);
                }
            }
            else {
                this.transform = this.regionTransforms[GameData.spriteParts[parts[0]][this.spriteCursor + 4]] ^ this.regionFlipTable[parts[5]][0];
                if (this.transform == 0) {
                    this.drawImageSafe(imageSet, imageIndex, x, y, anchor);
                }
                else {
                    this.graphics.drawRegion(this.imageBank.picCache[imageSet][imageIndex], 0, 0, this.imageBank.picCache[imageSet][imageIndex].getWidth(), this.imageBank.picCache[imageSet][imageIndex].getHeight(), this.transform, x, y, anchor);
                }
            }
            this.spriteCursor += 5;
        }
    }

    /**
     * Only type 0 draws anything, a full-screen colorGreen fill.
     */
    public void drawBackdrop(int type, int x, int y, int unused) {
        switch (type) {
            case 0:
                this.clearScreen(this.game.colorGreen);
                break;
            default:
                break;
        }
    }

    /**
     * Layers are drawn with their origin moved 160 px on both axes using images from
     * picCache[stageResource]. A negative frame skips the draw only when the layer has frameLists.
     */
    public void drawTileLayer(Sprite layer, int frame, int x, int y, Graphics graphics) {
        if (layer.frameLists != null && frame < 0) {
            return;
        }
        layer.drawFrame(160 + x, 160 + y, frame, 0, graphics, this.imageBank.picCache[this.game.stageResource]);
    }

    /**
     * Parallax layer; callers pass y 0 and altY as the camera y. In chapter 5 story maps past
     * index 4, and in challenge maps past 4 with charClass 5, altY is used so the layer follows
     * the camera vertically; elsewhere it stays fixed vertically.
     */
    public void drawMiddleLayer(Sprite sprite, int frame, int x, int y, int altY, Graphics graphics) {
        if (frame < 0) {
            return;
        }
        if (sprite != null) {
            if (this.game.mapIndex == 5 && this.game.currentMap > 4 && this.game.challengeMode == 0 || this.game.charClass == 5 && this.game.currentMap > 4 && this.game.challengeMode == 1) {
                sprite.drawFrame(160 + x, 160 + altY, frame, 0, graphics, this.imageBank.picCache[this.game.stageResource]);
            }
            else {
                sprite.drawFrame(160 + x, 160 + y, frame, 0, graphics, this.imageBank.picCache[this.game.stageResource]);
            }
        }
    }

    // 用矩形拼出数字
    public void drawDigit(int digit, int x, int y) {
        // Each digit is a 5 by 8 px shape of 1 px strokes in the current colour. Values outside 0
        // to 9 draw nothing; a '-' arrives here as -3.
        switch (digit) {
            case 0:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 8);
                this.graphics.fillRect(x + 4, y, 1, 8);
                this.graphics.fillRect(x, y + 7, 5, 1);
                break;
            case 1:
                this.graphics.fillRect(x + 2, y, 1, 8);
                break;
            case 2:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y + 7, 5, 1);
                this.graphics.fillRect(x, y + 4, 5, 1);
                this.graphics.fillRect(x + 4, y, 1, 5);
                this.graphics.fillRect(x, y + 4, 1, 4);
                break;
            case 3:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y + 7, 5, 1);
                this.graphics.fillRect(x + 1, y + 3, 4, 1);
                this.graphics.fillRect(x + 4, y, 1, 8);
                break;
            case 4:
                this.graphics.fillRect(x, y + 5, 5, 1);
                this.graphics.fillRect(x + 3, y, 1, 8);
                this.graphics.fillRect(x, y, 1, 5);
                break;
            case 5:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y + 7, 5, 1);
                this.graphics.fillRect(x, y + 3, 5, 1);
                this.graphics.fillRect(x, y, 1, 4);
                this.graphics.fillRect(x + 4, y + 4, 1, 4);
                break;
            case 6:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y + 7, 5, 1);
                this.graphics.fillRect(x, y + 3, 5, 1);
                this.graphics.fillRect(x, y, 1, 8);
                this.graphics.fillRect(x + 4, y + 4, 1, 4);
                break;
            case 7:
                this.graphics.fillRect(x + 4, y, 1, 8);
                this.graphics.fillRect(x, y, 5, 1);
                break;
            case 8:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 8);
                this.graphics.fillRect(x + 4, y, 1, 8);
                this.graphics.fillRect(x, y + 7, 5, 1);
                this.graphics.fillRect(x, y + 3, 5, 1);
                break;
            case 9:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 4);
                this.graphics.fillRect(x + 4, y, 1, 8);
                this.graphics.fillRect(x, y + 7, 5, 1);
                this.graphics.fillRect(x, y + 3, 5, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Draws nothing for 1 page or fewer. The frame is inset 1 px vertically. The thumb is height -
     * pages*width tall when that product is smaller than height, otherwise width tall.
     */
    public void drawScrollBar(int frameColor, int thumbColor, int x, int y, int width, int height, int position, int pages) {
        if (pages > 1) {
            y++;
            height -= 2;
            this.graphics.setColor(frameColor);
            this.graphics.drawRect(x, y, width - 1, height - 1);
            int thumbHeight;
            if (pages * width < height) {
                // Example: width 8, height 98 after the inset, pages 3: 24 is less than 98, so the
                // thumb is 74 px, and thumbY moves from y at position 0 to y + 24 at position 3.
                thumbHeight = height - pages * width;
            }
            else {
                thumbHeight = width;
            }
            int thumbY = y + (height - thumbHeight) * position / pages;
            this.graphics.setColor(thumbColor);
            // The thumb fill is inset 2 px on every side.
            this.graphics.fillRect(x + 2, thumbY + 2, width - 4, thumbHeight - 4);
        }
    }

    /**
     * Label at x, y top-left, then the value in rectangle digits, starting 10 px past the label's
     * width and 5 px lower.
     */
    public void drawNumberLabel(String label, int value, int x, int y, int labelColor, int valueColor) {
        int labelWidth = this.font.stringWidth(label) + 10;
        this.graphics.setColor(labelColor);
        this.graphics.drawString(label, x, y, 20);
        this.graphics.setColor(valueColor);
        this.drawDigitString(value, x + labelWidth, y + 5, 20);
    }

    /**
     * Right-aligned rectangle digits ending at x, 5 px below y.
     */
    public void drawStatValue(int value, int x, int y, int color) {
        this.graphics.setColor(color);
        this.drawDigitString(value, x, y + 5, 24);
    }

    public void clearScreen(int color) {
        this.drawBar(0, 0, this.screenWidth, this.screenHeight, color);
    }

    public void drawBar(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, width, height);
    }

    /**
     * Advances colorCycle on every call, wrapping at cursorColors' length, so the fill changes
     * colour once per call. Mode 1 adds lines at the top and at y + height.
     */
    public void drawCursorPanel(int x, int y, int width, int height, int lineColor, int mode) {
        if (++this.colorCycle > this.game.cursorColors.length - 1) {
            this.colorCycle = 0;
        }
        this.drawPanel(x, y, width, height, this.game.cursorColors[this.colorCycle]);
        if (mode == 1) {
            this.graphics.setColor(lineColor);
            this.graphics.drawLine(x, y, x + width - 1, y);
            this.graphics.drawLine(x, y + height, x + width - 1, y + height);
        }
    }

    public void drawTopBottomLines(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.drawLine(x, y, x + width - 1, y);
        this.graphics.drawLine(x, y + height, x + width - 1, y + height);
    }

    public void drawRectOutline(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.drawRect(x, y, width, height);
    }

    /**
     * filled 0 draws an outline; any other value fills the ellipse.
     */
    public void drawOval(int x, int y, int width, int height, int color, int filled) {
        this.graphics.setColor(color);
        if (filled == 0) {
            this.graphics.drawArc(x, y, width, height, 0, 360);
        }
        else {
            this.graphics.fillArc(x, y, width, height, 0, 360);
        }
    }

    public void drawStringColored(String s, int x, int y, int anchor, int color) {
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, anchor);
    }

    /**
     * Frames a box with an 8-image set from picCache[3] starting at base. Images 0, 3, 1 and 2 are
     * the top-left, top-right, bottom-left and bottom-right corners; 4 and 6 the top and bottom
     * edges; 5 and 7 the left and right edges. The style's fill goes first, then the edges, then
     * the corners over them.
     */
    public void drawWindowFrame(int x, int y, int width, int height, int style) {
        // Styles 0 to 3 keep base = style*8, giving 0, 8, 16 and 24; each other style sets its
        // base below.
        byte base = (byte) (style * 8);
        switch (style) {
            case 0:
                this.drawPanel(x + 7, y + 7, width - 14, height - 14, this.game.panelColors[8]);
                break;
            case 1:
                this.drawPanel(x + 3, y + 3, width - 6, height - 6, this.game.buffer[11]);
                break;
            case 2:
                this.drawBar(x + 2, y + 2, width - 5, height - 5, 2563079);
                break;
            case 3:
                this.graphics.setColor(14343628);
                this.graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
                break;
            case 4:
                base = 16;
                this.drawBar(x + 3, y + 2, width - 6, height - 5, 0);
                this.drawBevelBox(x + 1, y + 2, width * 2 / 5 + 4, height - 5, 12634540);
                break;
            case 5:
                base = 16;
                this.drawBar(x + 3, y + 2, width - 6, height - 5, 0);
                this.drawBevelBox(x + 2, y + 2, width * 2 / 6, height - 5, 12634540);
                break;
            case 6:
                base = 16;
                break;
            case 7:
                base = 16;
                this.drawPanel(x + 2, y + 2, width - 4, height - 4, this.game.panelColors[7]);
                break;
            case 8:
                base = 0;
                // Style 8 ignores its rectangle for the fill and dims the whole screen.
                this.drawPanel(0, 0, this.screenWidth, this.screenHeight, this.game.panelColors[8]);
                break;
            case 9:
                base = 16;
                this.drawPanel(x + 2, y + 2, width - 4, height - 4, this.game.panelColors[12]);
                break;
            case 10:
                base = 16;
                this.drawBar(x + 3, y + 3, width - 6, height - 6, 14343628);
                break;
            case 11:
                base = 0;
                this.drawPanel(x + 2, y + 2, width - 4, height - 4, this.game.panelColors[7]);
                break;
            case 12:
                base = 0;
                // Style 12 shares colorCycle with drawCursorPanel, so each such frame also
                // advances the cycle.
                if (++this.colorCycle > this.game.cursorColors.length - 1) {
                    this.colorCycle = 0;
                }
                this.drawPanel(x + 2, y + 2, width - 4, height - 4, this.game.cursorColors[this.colorCycle]);
                break;
            case 13:
                base = 24;
                this.drawPanel(x + 2, y + 2, width - 4, height - 4, this.game.buffer[11]);
                break;
            case 14:
                base = 0;
                break;
            case 15:
                base = 0;
                this.graphics.setColor(14343628);
                this.drawPanel(x + 2, y + 2, width - 4, height - 4, this.game.panelColors[4]);
                break;
            default:
                break;
        }
        // 边框平铺
        this.graphics.setClip(x, y, width, height);
        // Counts are whole tiles, and edge tiles run from tile 1 to columns - 2 so the corners
        // cover both ends. Example: width 120 with 10 px tiles gives 12 columns and edge tiles at
        // x + 12 to x + 102.
        int columns = width / this.imageBank.picCache[3][base + 4].getWidth();
        int rows = height / this.imageBank.picCache[3][base + 5].getHeight() - 1;
        for (int i = 1; i < columns - 1; i++) {
            this.graphics.drawImage(this.imageBank.picCache[3][base + 4], x + i * this.imageBank.picCache[3][base + 4].getWidth() + 2, y, 20);
            this.graphics.drawImage(this.imageBank.picCache[3][base + 6], x + i * this.imageBank.picCache[3][base + 4].getWidth() + 2, y + height, 36);
        }
        for (int i = 1; i < rows; i++) {
            this.graphics.drawImage(this.imageBank.picCache[3][base + 5], x, y + i * this.imageBank.picCache[3][base + 5].getHeight() + 1, 20);
            this.graphics.drawImage(this.imageBank.picCache[3][base + 7], x + width, y + i * this.imageBank.picCache[3][base + 5].getHeight() + 1, 24);
        }
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The corner transform is index 3 XORed with the mirror code; under drawRegion that is 3 ^
        // 2 = 1, TRANS_MIRROR_ROT180, a vertical flip.
        if (Control.GameCanvas.noDirectGraphics) {
            this.transform = this.regionTransforms[3] ^ this.regionFlipTable[1][0];
        }
        else {
            this.transform = this.directTransforms[3] ^ this.directFlipTable[1][0];
        }
        // 四角
        if (style == 12) {
            this.drawImageTransformed(3, base + 1, x, y + 1, 20, this.transform);
            this.drawImageTransformed(3, base + 2, x + width - 19, y + 1, 0, this.transform);
            this.drawImageSafe(3, base + 1, x, y + height, 36);
            this.drawImageSafe(3, base + 2, x + width - 1, y + height, 40);
        }
        else if (style == 15) {
            this.drawImageTransformed(3, base + 0, x, y + height - 13, 20, this.transform);
            this.drawImageTransformed(3, base + 3, x + width - 20, y + height - 13, 0, this.transform);
            this.drawImageSafe(3, base + 0, x, y + 13, 36);
            this.drawImageSafe(3, base + 3, x + width, y + 13, 40);
        }
        else {
            this.drawImageSafe(3, base + 0, x, y, 20);
            this.drawImageSafe(3, base + 3, x + width, y, 24);
            this.drawImageSafe(3, base + 1, x, y + height, 36);
            this.drawImageSafe(3, base + 2, x + width, y + height, 40);
        }
    }

    /**
     * Rounded box: an outer 1 px border with single-pixel diagonal corners, a second inner border,
     * a fill in color, and an outline over the fill's edge.
     */
    public void drawBevelBox(int x, int y, int width, int height, int color) {
        this.graphics.setColor(4272410);
        this.graphics.drawLine(x + 2, y, x + width - 2, y);
        this.graphics.drawLine(x, y + 2, x, y + height - 2);
        this.graphics.drawLine(x + 2, y + height, x + width - 2, y + height);
        this.graphics.drawLine(x + width, y + 2, x + width, y + height - 2);
        this.graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        this.graphics.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
        this.graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
        this.graphics.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
        this.graphics.setColor(13940846);
        this.graphics.drawLine(x + 2, y + 1, x + width - 2, y + 1);
        this.graphics.drawLine(x + 1, y + 2, x + 1, y + height - 2);
        this.graphics.drawLine(x + 2, y + height - 1, x + width - 2, y + height - 1);
        this.graphics.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 2);
        this.graphics.setColor(color);
        this.graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        this.graphics.setColor(16777195);
        this.graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    // 用像素块平铺半透明面板
    public void drawPanel(int x, int y, int width, int height, int color) {
        // The pixel tile is refilled only when the colour changes; panelFillColor caches the last
        // colour used. drawRGB is called with alpha on, so the colour's top byte sets the
        // transparency.
        if (this.game.panelFillColor != color) {
            for (int i = 0; i < this.game.panelPixels.length; i++) {
                this.game.panelPixels[i] = color;
            }
        }
        this.game.panelFillColor = color;
        // The clip and the tile's size (cut to what is left of the panel, as MicroEmulator's
        // drawRGB ignores the clip) crop the last partial tile, and a tile past the screen's left
        // or top edge (the quest popup's frames start there) is cut at it. The clip is reset to full
        // screen, which also clears any clip the caller had set.
        this.graphics.setClip(x, y, width, height);
        // Example: width 100 with nTileSpan 32 draws tiles at 0, 32, 64 and 96, the last cut to 4
        // px; at x -5 the first tile starts at 0 and is 5 px narrower. nTileSpan is the scan
        // length, so panelPixels must hold nTileSpan*gridHeight pixels.
        for (int i = 0; i < width; i += this.game.nTileSpan) {
            for (int j = 0; j < height; j += this.game.gridHeight) {
                this.graphics.drawRGB(this.game.panelPixels, 0, this.game.nTileSpan, Math.max(x + i, 0), Math.max(y + j, 0), Math.min(this.game.nTileSpan, width - i) + Math.min(x + i, 0), Math.min(this.game.gridHeight, height - j) + Math.min(y + j, 0), true);
            }
        }
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawShadowsAndAuras(Vector units, int x, int y) {
        int size = units.size();
        for (int i = 0; i < size; i++) {
            AnimatedSprite actor = (AnimatedSprite) units.elementAt(i);
            // Only actors for which getCellValue returns 0 are drawn. Linked visible actors
            // draw the linked sprite; all others draw just a shadow.
            if (this.game.getCellValue(actor.type, actor.animId) == 0) {
                if (actor.effectAnim >= 0 && actor.onScreen) {
                    this.drawSprite(actor.effect.getRenderInfo(x, y));
                }
                else {
                    this.drawActorShadow(actor, x, y);
                }
            }
        }
    }

    /**
     * getShadowPosition returns x, y and the shadow image index in set 34, and the image is
     * centred on that point.
     */
    public void drawActorShadow(AnimatedSprite actor, int x, int y) {
        int[] shadow = actor.getShadowPosition(x, y);
        this.graphics.drawImage(this.imageBank.picCache[34][shadow[2]], shadow[0], shadow[1], 3);
    }

    /**
     * Bubble for roomNpcs[index]. bubbleData gives the text id and the offsets added to the scroll
     * position, and the text baseline is 60 px above that point. The frame runs from 5 px left of
     * the text to 3 px right of it.
     */
    public void drawSpeechBubble(int x, int y, int index) {
        int textX = x + this.game.bubbleData[index][1];
        int textY = y + this.game.bubbleData[index][2] - 55;
        textY -= 5;
        String text = this.game.bubbleTexts[this.game.bubbleData[index][0]];
        int textWidth = this.font.stringWidth(text);
        this.drawBubbleFrame(textX - textWidth / 2 - 5, textY - 20, textWidth + 8, 20, this.game.panelColors[10]);
        // The highlighted bubble blinks red when (nDrawTime>>1) mod 3 is 0.
        this.drawStringColored(text, textX, textY, 33, this.game.bubbleHighlight == index && (this.game.nDrawTime >> 1) % 3 == 0 ? 16711680 : this.game.textColor);
    }

    /**
     * Colour 0 builds an opaque frame from four nested bars. Any other colour fills a translucent
     * panel 1 px larger and adds three nested outlines.
     */
    public void drawBubbleFrame(int x, int y, int width, int height, int color) {
        if (color == 0) {
            this.drawBar(x, y, width, height, 1835008);
            this.drawBar(x + 1, y + 1, width - 2, height - 2, 11695618);
            this.drawBar(x + 2, y + 2, width - 4, height - 4, 1835008);
            this.drawBar(x + 3, y + 3, width - 6, height - 6, 2169088);
        }
        else {
            this.drawPanel(x, y, width + 1, height + 1, color);
            this.drawRectOutline(x + 1, y + 1, width - 2, height - 2, this.game.textColor);
            this.drawRectOutline(x + 2, y + 2, width - 4, height - 4, this.game.disabledColor);
            this.drawRectOutline(x + 3, y + 3, width - 6, height - 6, 1835008);
        }
    }

    /**
     * Battle HUD in draw order: NPC speech bubbles, mission objectives, magic slot icons with
     * level badges, the menu sprite, player bars, damage numbers, the pickup banner in sceneState
     * 17, the combo count and the enemy bars.
     */
    public void drawBattleHud(int offsetX, int offsetY, int shakeX, int shakeY) {
        for (int i = 0; i < this.game.roomNpcs.length; i++) {
            if (this.game.roomNpcs[i].onScreen && this.game.roomNpcs[i].talkTimer > 0) {
                this.drawSpeechBubble(offsetX, offsetY, i);
            }
        }
        // 任务目标
        if (this.game.missionVisible > 0) {
            // The hero's objective is at y 58; each enemy whose status kind is 2 or less adds a
            // line one lineHeight lower.
            this.drawObjective(3, 58, this.game.missionStatus(this.game.hero), this.game.hero.label, 0);
            byte row = 1;
            for (int i = 0; i < this.game.enemies.length; i++) {
                int[] status = this.game.missionStatus(this.game.enemies[i]);
                if (status != null && status[1] <= 2) {
                    this.drawObjective(3, 58 + row * this.lineHeight, status, this.game.enemies[i].label, 1);
                    row++;
                }
                // This steps through the 5-entry conditions records. Status-2 missions with record
                // kind 4 show a timer.
                for (int j = 0; j < this.game.enemies[i].conditions.length; j += 5) {
                    if (this.game.enemies[i].status == 2 && this.game.enemies[i].conditions[j] == 4) {
                        this.drawTimer(this.game.enemies[i].conditions[j + 2]);
                    }
                }
            }
        }
        byte firstMagic = this.game.entityRewards[0][2];
        int hudFrame = this.game.battleMenu.frameIndex;
        this.graphics.setColor(16777215);
        if (firstMagic >= 0) {
            this.drawImageSafe(43, this.game.magicIcons[firstMagic], 85 + shakeX, 317 + shakeY + this.game.hudBob[hudFrame], 33);
            // The level badge is image 3/(32 + level), the same badge drawMagicButton uses.
            this.drawImageSafe(3, 32 + this.game.entityRewards[0][1], 88 + shakeX, 310 + this.game.hudBob[hudFrame] + shakeY, 20);
        }
        byte secondMagic = this.game.entityRewards[1][2];
        if (secondMagic >= 0) {
            this.drawImageSafe(43, this.game.magicIcons[secondMagic], 152 + shakeX, 317 + shakeY + this.game.hudBob[hudFrame], 33);
            this.drawImageSafe(3, 32 + this.game.entityRewards[1][1], 154 + shakeX, 310 + this.game.hudBob[hudFrame] + shakeY, 20);
        }
        this.drawSprite(this.game.battleMenu.getRenderInfo(shakeX, shakeY));
        this.drawPlayerStatus(hudFrame, this.game.heroActor.curHp, this.game.heroActor.maxHp, this.game.heroActor.energy, this.game.heroActor.maxEnergy, this.game.heroLevel, 0, 0, shakeX, shakeY);
        int[] damageNumbers = this.game.effects;
        byte damageTick = this.game.gameMode;
        // effects is read as 60 ints, that is 12 records of 5, and gameMode is passed as the
        // current damage tick.
        this.drawDamageNumbers(damageNumbers, damageTick, 60, 5);
        if (this.game.sceneState == 17) {
            byte pickupTimer = this.game.pickupTimer;
            byte pickupItem = this.game.pickupItem;
            int pickupAmount = this.game.pickupAmount;
            this.drawPickupBanner(pickupTimer, 24, pickupItem, pickupAmount, 4);
        }
        this.drawCombo(this.game.comboHits, this.game.hitEffectTimer);
        this.drawEnemyBars(this.game.targetIndex);
    }

    /**
     * Slides the row in and out by timer. With limit 24 and slideIn 4, timers 4 to 24 keep it at y
     * 226, timer 26 puts it at 242, and timers 3 and 0 put it at 234 and 258. A negative timer
     * hides it.
     */
    public void drawPickupBanner(int timer, int limit, int item, int amount, int slideIn) {
        if (timer >= 0) {
            if (timer > limit) {
                this.drawPickupRow(226 + (timer - limit) * 8, item, amount);
            }
            else if (timer < slideIn) {
                this.drawPickupRow(258 - timer * 8, item, amount);
            }
            else {
                this.drawPickupRow(226, item, amount);
            }
            // Above timer 18 the item icon also floats above the hero, rising 3 px for each step
            // below limit: timer 24 puts it 70 px up, timer 19 85 px up.
            if (timer > 18) {
                int iconX = this.game.heroActor.x + this.game.scrollX;
                int iconY = this.game.heroActor.y + this.game.cameraY - 70 - (limit - timer) * 3;
                this.graphics.drawImage(this.imageBank.picCache[43][24], iconX, iconY + 16, 3);
                // Entry 1 of an itemTable record is the item's icon in set 43, layered between
                // frame images 24 and 25.
                this.graphics.drawImage(this.imageBank.picCache[43][GameData.itemTable[item * GameData.itemStride + 1]], iconX, iconY + 16, 3);
                this.graphics.drawImage(this.imageBank.picCache[43][25], iconX, iconY + 16, 3);
            }
        }
    }

    /**
     * Item 0 or less draws only the frame. Ids 63 to 68, 70 and 71 have fixed descriptions, with
     * 70 adding the amount; other ids show their name centred.
     */
    public void drawPickupRow(int y, int item, int amount) {
        this.drawWindowFrame(0, y, this.screenWidth, 32, 7);
        if (item > 0) {
            this.graphics.drawImage(this.imageBank.picCache[43][24], 56, y + 16, 3);
            this.graphics.drawImage(this.imageBank.picCache[43][GameData.itemTable[item * GameData.itemStride + 1]], 56, y + 16, 3);
            this.graphics.drawImage(this.imageBank.picCache[43][25], 56, y + 16, 3);
            switch (item) {
                case 63:
                    this.drawStringColored("恢复20%生命", 88, y + 26, 36, this.game.textColor);
                    break;
                case 64:
                    this.drawStringColored("恢复40%生命", 88, y + 26, 36, this.game.textColor);
                    break;
                case 65:
                    this.drawStringColored("恢复60%生命", 88, y + 26, 36, this.game.textColor);
                    break;
                case 66:
                    this.drawStringColored("恢复20%真气", 88, y + 26, 36, this.game.textColor);
                    break;
                case 67:
                    this.drawStringColored("恢复40%真气", 88, y + 26, 36, this.game.textColor);
                    break;
                case 68:
                    this.drawStringColored("恢复60%真气", 88, y + 26, 36, this.game.textColor);
                    break;
                case 70:
                    this.drawStringColored("金钱+" + amount, 88, y + 26, 36, this.game.textColor);
                    break;
                case 71:
                    this.drawStringColored("解毒", 88, y + 26, 36, this.game.textColor);
                    break;
                default:
                    this.drawStringColored(GameData.itemNames[item], this.centerX, y + 26, 33, this.game.textColor);
                    break;
            }
        }
    }

    public void drawMessageWindow() {
        // The message window: the running command (activeCommand) is the index of its line in
        // GameData.messages, drawn in a row like drawPickupRow's until reset ends the command.
        this.drawWindowFrame(0, this.centerY - 16, this.screenWidth, 32, 7);
        this.drawStringColored(GameData.messages[this.game.activeCommand], this.centerX, this.centerY + 10, 33, this.game.textColor);
    }

    // 时间以 1/16 秒为单位
    public void drawTimer(int time) {
        // Example: 1000 sixteenths is 62 s, giving minutes 1, tens 0 and ones 2. Nothing is drawn
        // when time is a multiple of 16, so the clock blinks off once per second.
        int minutes = (time >> 4) / 60;
        int seconds = (time >> 4) % 60;
        int ones = seconds % 10;
        int tens = seconds / 10;
        if (time % 16 != 0) {
            this.graphics.drawImage(this.imageBank.picCache[29][60], this.centerX, this.screenHeight - 57, 3);
            this.drawNumber(10, tens, this.centerX + 5, this.screenHeight - 48, 36);
            this.drawNumber(10, ones, this.centerX + 25, this.screenHeight - 48, 36);
            // Minutes are right-anchored left of centre and seconds left-anchored to the right,
            // over image 29/60.
            this.drawNumber(10, minutes, this.centerX - 5, this.screenHeight - 48, 40);
        }
    }

    /**
     * status by index: 0 highlight flag, 1 kind, 2 progress, 3 target, 4 timer. Kind 1 shows the
     * kill-all text, 2 the title alone, and others the title plus progress such as 3/5. A positive
     * timer also draws the clock, and null draws nothing.
     */
    public void drawObjective(int x, int y, int[] status, String title, int style) {
        if (status != null) {
            int color = 16777215;
            if (style == 1) {
                color = this.game.colorShade;
            }
            if (status[0] == 1) {
                color = this.game.highlightColor;
            }
            if (status[1] == 1) {
                this.drawShadowedText("杀死全部敌人！", x, y, 20, 0, color);
            }
            else if (status[1] == 2) {
                this.drawShadowedText(title, x, y, 20, 0, color);
            }
            else {
                this.drawShadowedText(title + status[2] + "/" + status[3], x, y, 20, 0, color);
            }
            if (status[4] > 0) {
                this.drawTimer(status[4]);
            }
        }
    }

    /**
     * Four copies offset 1 px in outlineColor, then the text in color on top; drawOutlinedText
     * does the same in a different order.
     */
    public void drawShadowedText(String s, int x, int y, int anchor, int outlineColor, int color) {
        this.graphics.setColor(outlineColor);
        this.graphics.drawString(s, x - 1, y, anchor);
        this.graphics.drawString(s, x + 1, y, anchor);
        this.graphics.drawString(s, x, y - 1, anchor);
        this.graphics.drawString(s, x, y + 1, anchor);
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, anchor);
    }

    public void drawPlayerStatus(int frame, int hp, int maxHp, int mp, int maxMp, int level, int x, int y, int shakeX, int shakeY) {
        // hudOffsets[frame] shifts the panel left with the menu sprite's frame. HP and MP bars are
        // out of 56 px and experience out of 58 px, each over a background bar.
        int baseX = x + shakeX - this.game.hudOffsets[frame];
        int baseY = y + shakeY - 1;
        this.drawBar(69 + baseX, 9 + baseY, 56, 5, 0);
        // The HP bar flashes white on alternate blink ticks once hpPercent is 20 or below.
        if (this.game.heroActor.hpPercent <= 20 && this.game.mod(this.game.nDrawTime, 2) == 0) {
            this.drawBar(69 + baseX, 9 + baseY, this.game.scaleValue(hp, maxHp, 56), 5, 16777215);
        }
        else {
            this.drawBar(69 + baseX, 9 + baseY, this.game.scaleValue(hp, maxHp, 56), 5, 16391469);
        }
        this.drawBar(69 + baseX, 22 + baseY, this.game.scaleValue(mp, maxMp, 56), 5, 1927644);
        this.drawBar(58 + baseX, 39 + baseY, 58, 3, 12434620);
        this.drawBar(58 + baseX, 39 + baseY, this.game.scaleValue(this.game.heroExperience, this.game.expToNextLevel, 58), 3, 2268202);
        this.drawBar(48 + baseX, 44 + baseY, 26, 10, 0);
        this.drawNumber(20, level + 1, 72 - this.game.hudOffsets[frame] + baseX, 55 + baseY, 40);
    }

    /**
     * Target info for actors[index] when index is 0 or more; actors[0] always goes to drawBossBar,
     * which checks HP and kind itself.
     */
    public void drawEnemyBars(int index) {
        if (index >= 0) {
            this.drawTargetInfo(this.game.actors[index]);
        }
        this.drawBossBar(this.game.actors[0]);
    }

    public void drawTargetInfo(Character enemy) {
        // portraitTable has 5 entries per type: image set, index, flip, width and height. The half
        // sizes centre the portrait.
        int entry = enemy.initialType * 5;
        short imageSet = GameData.portraitTable[entry];
        short imageIndex = GameData.portraitTable[entry + 1];
        short flip = GameData.portraitTable[entry + 2];
        int halfWidth = GameData.portraitTable[entry + 3] / 2;
        int halfHeight = GameData.portraitTable[entry + 4] / 2;
        // This test is the exact complement of drawBossBar's, so an actor shows either as a target
        // or as a boss, never both. Kinds above 5 and the two listed chapter cases use the boss
        // bar.
        if (enemy.kind <= 5 && (this.game.mapIndex != 0 || enemy.kind != 4 || this.game.currentMap != 13) && (this.game.mapIndex != 1 || enemy.kind != 5)) {
            this.graphics.drawImage(this.imageBank.picCache[45][12], 205, 17, 3);
            this.drawImageAt(this.imageBank.picCache[imageSet][imageIndex], 204 - halfWidth, 17 - halfHeight, flip);
            // Both HP values are divided by 10 before scaling into 45 px.
            this.drawBar(178, 36, this.game.scaleValue(enemy.curHp / 10, enemy.maxHp / 10, 45), 5, 16062224);
            this.graphics.setColor(16777215);
            this.graphics.drawRect(178, 36, 46, 5);
            this.graphics.setColor(0);
            this.graphics.drawRect(177, 35, 48, 7);
        }
    }

    public void drawBossBar(Character enemy) {
        if (enemy.curHp > 0) {
            int entry = enemy.initialType * 5;
            short imageSet = GameData.portraitTable[entry];
            short imageIndex = GameData.portraitTable[entry + 1];
            short flip = GameData.portraitTable[entry + 2];
            int halfWidth = GameData.portraitTable[entry + 3] / 2;
            int halfHeight = GameData.portraitTable[entry + 4] / 2;
            if (enemy.kind > 5 || this.game.mapIndex == 0 && enemy.kind == 4 && this.game.currentMap == 13 || this.game.mapIndex == 1 && enemy.kind == 5) {
                this.graphics.drawImage(this.imageBank.picCache[45][12], 234, 270, 40);
                this.drawImageAt(this.imageBank.picCache[imageSet][imageIndex], 215 - halfWidth, 255 - halfHeight, flip);
                this.drawBar(10, 275, this.screenWidth - 20, 10, 0);
                // Above 100000 max HP both values are divided by 100, otherwise by 10, so a 250000
                // max is scaled as 2500.
                if (enemy.maxHp > 100000) {
                    this.drawBar(10, 275, this.game.scaleValue(enemy.curHp / 100, enemy.maxHp / 100, this.screenWidth - 20), 10, 16062224);
                }
                else {
                    this.drawBar(10, 275, this.game.scaleValue(enemy.curHp / 10, enemy.maxHp / 10, this.screenWidth - 20), 10, 16062224);
                }
                this.graphics.setColor(0);
                this.graphics.drawRect(10, 275, this.screenWidth - 20, 10);
                this.graphics.setColor(16777215);
                this.graphics.drawRect(11, 276, this.screenWidth - 22, 8);
            }
        }
    }

    /**
     * Only counts above 1 are shown. level above 2 uses digit base 40 with label image 45/13.
     * Otherwise, with comboTimer under 20, every third tick shows base 40 without the label, and
     * all other ticks show base 50 with it.
     */
    public void drawCombo(int count, int level) {
        if (count > 1) {
            if (level > 2) {
                this.drawNumber(40, count, 200, 85, 40);
                this.graphics.drawImage(this.imageBank.picCache[45][13], 235, 85, 40);
            }
            else if (this.game.comboTimer < 20 && this.game.comboTimer % 3 == 0) {
                this.drawNumber(40, count, 200, 85, 40);
            }
            else {
                this.drawNumber(50, count, 200, 85, 40);
                this.graphics.drawImage(this.imageBank.picCache[45][13], 235, 85, 40);
            }
        }
    }

    // 用图片数字绘制数值，base 为数字图片起始编号
    public void drawNumber(int base, int value, int x, int y, int anchor) {
        String s = Integer.toString(value);
        int length = s.length();
        int drawX = x;
        // Left anchors (20, 36) draw digits first to last, moving right. Right anchors (24, 40)
        // draw last to first, moving left, so x is the number's right edge. Other anchors draw
        // nothing. Example: 305 at x 200 with anchor 40 draws 5 ending at 200, then 0 and 3
        // further left.
        if (anchor == 20 || anchor == 36) {
            for (int i = 0; i < length; i++) {
                // charAt - 48 turns '0' to '9' into 0 to 9, which is added to base within set 29.
                int digitImage = base + s.charAt(i) - 48;
                this.graphics.drawImage(this.imageBank.picCache[29][digitImage], drawX, y, anchor);
                drawX = this.advanceByWidth(this.imageBank.picCache[29][digitImage], drawX, anchor);
            }
        }
        if (anchor == 24 || anchor == 40) {
            for (int i = length - 1; i >= 0; i--) {
                int digitImage = base + s.charAt(i) - 48;
                this.graphics.drawImage(this.imageBank.picCache[29][digitImage], drawX, y, anchor);
                drawX = this.advanceByWidth(this.imageBank.picCache[29][digitImage], drawX, anchor);
            }
        }
    }

    /**
     * Next digit position for drawNumber: x plus the image width for left anchors, minus it for
     * right anchors; other anchors keep x.
     */
    public int advanceByWidth(Image image, int x, int anchor) {
        switch (anchor) {
            case 20:
                return x + image.getWidth();
            case 24:
                return x - image.getWidth();
            case 36:
                return x + image.getWidth();
            case 40:
                return x - image.getWidth();
            default:
                return x;
        }
    }

    /**
     * Records are stride ints long: tick, value, x, y, kind. A negative tick marks an empty
     * record. Records no more than 2 ticks older than tick use the fresh base (50 for kind 1, else
     * 30); older ones use 40 or 20.
     */
    public void drawDamageNumbers(int[] entries, int tick, int length, int stride) {
        for (int i = 0; i < length; i += stride) {
            int freshBase;
            int oldBase;
            if (entries[i + 4] == 1) {
                freshBase = 50;
                oldBase = 40;
            }
            else {
                freshBase = 30;
                oldBase = 20;
            }
            if (entries[i] >= 0 && entries[i] >= tick - 2) {
                this.drawNumber(freshBase, entries[i + 1], entries[i + 2], entries[i + 3], 36);
            }
            else if (entries[i] >= 0) {
                this.drawNumber(oldBase, entries[i + 1], entries[i + 2], entries[i + 3], 36);
            }
        }
    }

    /**
     * drawList is drawn in list order, so later entries cover earlier ones.
     */
    public void drawActorSprites(int x, int y) {
        int size = this.game.drawList.size();
        this.graphics.setColor(16711680);
        for (int i = 0; i < size; i++) {
            AnimatedSprite actor = (AnimatedSprite) this.game.drawList.elementAt(i);
            this.drawSprite(actor.getRenderInfo(x, y));
            // For each actor with a negative layer, the hero's weapon frame is drawn again.
            if (actor.layer < 0) {
                this.drawSprite(this.game.heroActor.getHeroDrawData(x, y));
            }
            this.graphics.setColor(16711680);
        }
    }

    /**
     * Shadow, body, then the weapon sprite when weaponCursor is 0 or more, the hero's layer is
     * negative, and the weapon image set weaponIndex + 7 is loaded.
     */
    public void drawHero(int x, int y) {
        this.drawActorShadow(this.game.heroActor, x, y);
        this.drawSprite(this.game.heroActor.getRenderInfo(x, y));
        if (this.game.weaponCursor >= 0 && this.game.heroActor.layer < 0) {
            if (this.imageBank.picCache[this.game.weaponIndex + 7] != null) {
                this.drawSprite(this.game.heroActor.getHeroDrawData(x, y));
            }
        }
    }

    public void drawActorArray(Character[] actors, int x, int y) {
        for (Character actor : actors) {
            this.drawSprite(actor.getRenderInfo(x, y));
        }
    }

    public void drawPauseMessage() {
        this.clearScreen(0);
        this.drawStringColored("游戏暂停中，", this.centerX, this.centerY - this.lineHeight, 17, this.game.textColor);
        this.drawStringColored("按右软键返回。", this.centerX, this.centerY + 2, 17, this.game.textColor);
        this.drawSoftKeys("", "ok");
    }

    // 过场上下黑边
    public void drawLetterbox() {
        // While letterboxState is positive, two black bars of height fadeTarget are drawn, the top
        // one from letterboxY + fadeProgress and the bottom one from screenHeight - fadeProgress,
        // each edged with a line that moves with fadeProgress.
        if (this.game.letterboxState > 0) {
            this.drawBar(this.game.letterboxX, this.game.letterboxY + this.game.fadeProgress, this.game.letterboxWidth, this.game.fadeTarget, 0);
            this.drawBar(this.game.letterboxX, this.screenHeight - this.game.fadeProgress, this.game.letterboxWidth, this.game.fadeTarget, 0);
            this.graphics.setColor(13745819);
            this.graphics.drawLine(this.game.letterboxX, this.screenHeight - this.game.fadeProgress, this.game.letterboxWidth, this.screenHeight - this.game.fadeProgress);
            this.graphics.drawLine(this.game.letterboxX, this.game.fadeProgress, this.game.letterboxWidth, this.game.fadeProgress);
            // The skip hint appears only in sub-state 27. In chapter 0 it needs fireRootRemoved, or a
            // tutorial phase other than 4.
            if ((this.game.fireRootRemoved == 1 || this.game.mapIndex == 0 && this.game.cartoonStepIndex != 4 || this.game.mapIndex != 0) && this.game.sceneState == 27) {
                this.drawStringColored("按[0]键跳过", this.screenWidth / 2, this.screenHeight - 5, 33, 16775065);
            }
        }
    }

    /**
     * Loads set 54 through the engine on first use. Passing "" or null for a label skips that key.
     * The left key background is image 54/2 mirrored into the bottom-left corner.
     */
    public void drawSoftKeysRaw(String left, String right) {
        if (this.imageBank.picCache[54] == null) {
            this.game.loadResource(54);
        }
        if (left != "" && left != null) {
            this.drawImageAt(this.imageBank.picCache[54][2], 0, this.screenHeight - 26, 1);
            this.drawImageSafe(54, 3, 15, this.screenHeight - 6, 36);
        }
        if (right != "" && right != null) {
            this.drawImageSafe(54, 2, this.screenWidth, this.screenHeight, 40);
            this.drawImageSafe(54, 4, this.screenWidth - 18, this.screenHeight - 6, 40);
        }
    }

    // 逐字显示
    public void drawTypingText(String[] lines, int x, int y, int width, int height, int mode, int color) {
        // Each call reveals one more character of lines[lineIndex], capped at its length. Mode
        // below 0 draws a single top-centred line, and other modes wrap inside the box.
        this.game.typedChars++;
        if (this.game.typedChars > lines[this.game.lineIndex].length()) {
            this.game.typedChars = lines[this.game.lineIndex].length();
        }
        if (mode < 0) {
            this.drawStringColored(lines[this.game.lineIndex].substring(0, this.game.typedChars), x, y, 17, color);
        }
        else {
            this.drawWrappedText(lines[this.game.lineIndex].substring(0, this.game.typedChars), x, y, width, height, color);
        }
    }

    // 每 5 帧显示一整行
    public void drawTypingTextByLine(String[] lines, int x, int y, int width, int height, int mode, int color) {
        // charsPerLine is the box width in cells: width 120 with charWidth 14 gives 8 characters
        // added every fifth tick.
        int charsPerLine = width / this.charWidth;
        if (this.game.tick % 5 == 0) {
            this.game.typedChars += charsPerLine;
        }
        if (this.game.typedChars > lines[this.game.lineIndex].length()) {
            this.game.typedChars = lines[this.game.lineIndex].length();
        }
        if (mode < 0) {
            this.drawStringColored(lines[this.game.lineIndex].substring(0, this.game.typedChars), x, y, 17, color);
        }
        else {
            this.drawWrappedText(lines[this.game.lineIndex].substring(0, this.game.typedChars), x, y, width, height, color);
        }
    }

    public void drawVerticalTypingText(String[] lines, int x, int y, int width, int height, int color) {
        // One more character every other tick; a black copy 1 px up and left goes under the white
        // text.
        if (this.game.tick % 2 == 0) {
            this.game.typedChars++;
        }
        if (this.game.typedChars > lines[this.game.lineIndex].length()) {
            this.game.typedChars = lines[this.game.lineIndex].length();
        }
        this.drawVerticalText(lines[this.game.lineIndex].substring(0, this.game.typedChars), x - 1, y - 1, width, height, 0);
        this.drawVerticalText(lines[this.game.lineIndex].substring(0, this.game.typedChars), x, y, width, height, 16777215);
    }

    // '$' 切换红色，'|' 换行
    public void drawWrappedText(String s, int x, int y, int width, int height, int color) {
        // null or empty text draws nothing. margin centres the grid of cells: width 200 with
        // charWidth 14 leaves a remainder of 4 through game.mod, so margin is 2.
        if (s != null && s.length() != 0) {
            int margin = this.game.mod(width, this.charWidth) / 2;
            int drawX = x + margin;
            int drawY = y;
            int currentColor = color;
            this.graphics.setColor(color);
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char ch = chars[i];
                // '$' toggles between the given colour and red, and the marker itself takes no
                // cell.
                if (ch == '$') {
                    if (currentColor == color) {
                        currentColor = 16711680;
                    }
                    else {
                        currentColor = color;
                    }
                    this.graphics.setColor(currentColor);
                }
                else if (ch == '|') {
                    // '|' starts a new line only when the current line has text, so a break right
                    // after a wrap adds no blank line.
                    if (drawX > x + margin) {
                        drawX = x + margin;
                        drawY += this.lineHeight;
                    }
                }
                else {
                    this.graphics.drawChar(ch, drawX, drawY, 20);
                    drawX += this.charWidth;
                    // Wraps once the next cell would pass x + width - charWidth, so every glyph
                    // stays inside the width.
                    if (drawX > x + width - this.charWidth) {
                        drawX = x + margin;
                        drawY += this.lineHeight;
                    }
                }
            }
        }
    }

    // 竖排文字，从右向左换列
    public void drawVerticalText(String s, int x, int y, int width, int height, int color) {
        if (s != null && s.length() != 0) {
            int drawX = x;
            int drawY = y;
            int currentColor = color;
            this.graphics.setColor(color);
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char ch = chars[i];
                if (ch == '$') {
                    if (currentColor == color) {
                        currentColor = 16711680;
                    }
                    else {
                        currentColor = color;
                    }
                    this.graphics.setColor(currentColor);
                }
                else if (ch == '|') {
                    drawY += 5;
                }
                else {
                    this.graphics.drawChar(ch, drawX, drawY, 20);
                    drawY += this.lineHeight;
                    // A new column starts at engine.textTop rather than at y, and moves left
                    // by charWidth+5.
                    if (drawY > y + height - this.lineHeight) {
                        drawY = this.game.textTop;
                        drawX -= this.charWidth + 5;
                    }
                }
            }
        }
    }

    /**
     * Outline made of four copies offset 1 px in outlineColor, then the text in color on top.
     */
    public void drawOutlinedText(String s, int x, int y, int anchor, int outlineColor, int color) {
        this.graphics.setColor(outlineColor);
        this.graphics.drawString(s, x + 1, y, anchor);
        this.graphics.drawString(s, x, y + 1, anchor);
        this.graphics.drawString(s, x - 1, y, anchor);
        this.graphics.drawString(s, x, y - 1, anchor);
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, anchor);
    }

    /**
     * Alternates images 45/16 and 45/17 by animTick parity and bobs the key image 29/(20 + key) by
     * 2 px.
     */
    public void drawKeyPrompt(int x, int y, int key) {
        this.drawImageSafe(45, this.game.animTick % 2 == 0 ? 16 : 17, x, y, 33);
        this.drawImageSafe(29, 20 + key, x, this.game.animTick % 2 == 0 ? y - 10 : y - 8, 33);
    }

    public void drawNothing(String s) {
    }

    /**
     * Standard soft keys: label images 54/1 on the left and 54/0 on the right, placed 2 + 4 px
     * above the bottom.
     */
    public void drawSoftKeys(String left, String right) {
        this.drawSoftKeysAt(left, right, 2);
    }

    /**
     * Same structure as drawSoftKeysRaw, with the labels raised by offset.
     */
    public void drawSoftKeysAt(String left, String right, int offset) {
        if (this.imageBank.picCache[54] == null) {
            this.game.loadResource(54);
        }
        if (left != "" && left != null) {
            this.drawImageAt(this.imageBank.picCache[54][2], 0, this.screenHeight - 26, 1);
            this.drawImageSafe(54, 1, 15, this.screenHeight - offset - 4, 36);
        }
        if (right != "" && right != null) {
            this.drawImageSafe(54, 2, this.screenWidth, this.screenHeight, 40);
            this.drawImageSafe(54, 0, this.screenWidth - 18, this.screenHeight - offset - 4, 40);
        }
    }

    // 用矩形数字绘制数值，返回结束位置的 x
    public int drawDigitString(int value, int x, int y, int anchor) {
        int drawX = x;
        int drawY = y;
        int digitWidth = 6;
        String s = Integer.toString(value);
        int length = s.length();
        // Anchors move the start point. The centred anchors 3, 17 and 33 move left by half of 6 px
        // per digit, then 1 px back; the right anchors 24 and 40 move left by the full width. The
        // bottom anchors 33, 36 and 40 move up 8 px, the digit height, and 3 moves up 4 px.
        switch (anchor) {
            case 3:
                drawX -= digitWidth * length >> 1;
                drawX++;
                drawY -= 4;
                break;
            case 17:
                drawX -= digitWidth * length >> 1;
                drawX++;
                break;
            case 24:
                drawX -= digitWidth * length;
                break;
            case 33:
                drawX -= digitWidth * length >> 1;
                drawX++;
                drawY -= 8;
                break;
            case 36:
                drawY -= 8;
                break;
            case 40:
                drawX -= digitWidth * length;
                drawY -= 8;
                break;
            default:
                break;
        }
        for (int i = 0; i < length; i++) {
            this.drawDigit(s.charAt(i) - 48, drawX + i * digitWidth, drawY);
        }
        // Returns 3 px past the last digit for left or centred anchors, and 3 px before the first
        // digit for right anchors. Example: 123 at x 100 with anchor 40 starts at 82 and returns
        // 79.
        if (anchor != 40 && anchor != 24) {
            return drawX + length * digitWidth + 3;
        }
        return drawX - 3;
    }

    /**
     * Mode 2 is the equipment list detail, mode 1 the spoils detail without a bound marker, and
     * mode 0 the popup with type and effect centred. A negative magicType shows 没有灵根.
     */
    public void drawMagicSlot(int magicType, int mode, int x, int y, int itemId) {
        int slotX = x;
        int slotY = y;
        if (mode == 2) {
            if (magicType >= 0) {
                int type = magicType;
                int color = this.game.textColor;
                // Marked bound when either equipped slot matches itemCursor or itemId is 0, except
                // in sceneState 26.
                if (this.game.sceneState != 26 && (this.game.equippedItems[0] == this.game.itemCursor || this.game.equippedItems[1] == this.game.itemCursor || itemId == 0)) {
                    color = 261944;
                    this.drawStringColored("已绑定", this.centerX - 40, slotY + 65, 20, color);
                }
                this.drawStringColored(GameData.itemNames[itemId], this.centerX - 20, slotY + 5, 20, color);
                // The level comes from the magicTable row itemId - magicItemBase.
                byte level = GameData.magicTable[(itemId - this.game.magicItemBase) * GameData.magicStride + 1];
                this.drawStringColored(GameData.itemNames[72 + type] + "-" + level + "级", this.centerX - 40, slotY + 25, 20, color);
                this.drawStringColored(GameData.itemNames[77 + type], this.centerX - 40, slotY + 45, 20, color);
            }
            else {
                this.drawStringColored("没有灵根", this.centerX, slotY + 30, 17, this.game.textColor);
            }
        }
        else if (mode == 1) {
            if (magicType >= 0) {
                int type = magicType;
                int color = this.game.textColor;
                this.drawStringColored(GameData.itemNames[itemId], this.centerX - 20, slotY + 5, 20, color);
                byte level = GameData.magicTable[(itemId - this.game.magicItemBase) * GameData.magicStride + 1];
                this.drawStringColored(GameData.itemNames[72 + type] + "-" + level + "级", this.centerX - 40, slotY + 25, 20, color);
                this.drawStringColored(GameData.itemNames[77 + type], this.centerX - 40, slotY + 45, 20, color);
            }
            else {
                this.drawStringColored("没有灵根", this.centerX, slotY + 30, 17, this.game.textColor);
            }
        }
        else if (mode == 0) {
            if (magicType >= 0) {
                int type = magicType;
                int color = this.game.textColor;
                if (this.game.sceneState != 26 && (this.game.equippedItems[0] == this.game.itemCursor || this.game.equippedItems[1] == this.game.itemCursor || itemId == 0)) {
                    color = 261944;
                    this.drawStringColored("已绑定", this.centerX, slotY + 62, 33, color);
                }
                this.drawStringColored(GameData.itemNames[72 + type], this.centerX, slotY + 17, 33, color);
                this.drawStringColored(GameData.itemNames[77 + type], this.centerX, slotY + 40, 33, color);
            }
            else {
                this.drawStringColored("没有灵根", slotX, slotY, 20, this.game.colorShade);
            }
        }
    }

    /**
     * Name and stats come from engine fields: the equipped weapon in modes 0 and 2, and the spoils
     * weapon in mode 1. itemId only decides between those and the no-weapon text.
     */
    public void drawWeaponSlot(int itemId, int mode, int x, int y, int bound) {
        int slotX = x;
        int slotY = y;
        int color = this.game.textColor;
        if (mode == 0) {
            if (itemId > 0) {
                int weapon = this.game.weaponId;
                int attack = this.game.weaponAttack;
                int luck = this.game.weaponLuck;
                int critical = this.game.weaponCritical;
                // bound 0, as drawStatusPanel passes, always marks the weapon bound.
                if (this.game.weaponCursor == this.game.itemCursor || bound == 0) {
                    color = 261944;
                    this.drawStringColored("已绑定", slotX, slotY + 80, 20, color);
                }
                this.drawStringColored(GameData.itemNames[weapon], this.centerX, slotY + 20, 33, color);
                this.drawNumberLabel("攻击+", attack, slotX, slotY + 20, color, 12634540);
                this.drawNumberLabel("幸运+", luck, slotX, slotY + 40, color, 12634540);
                this.drawNumberLabel("暴击+", critical, slotX, slotY + 60, color, 12634540);
            }
            else {
                this.drawStringColored("没有武器", slotX, slotY, 20, this.game.colorShade);
            }
        }
        else if (mode == 1) {
            if (itemId > 0) {
                int weapon = this.game.spoilsWeaponId;
                int attack = this.game.bagWeaponAttack;
                int luck = this.game.bagWeaponLuck;
                int critical = this.game.bagWeaponCritical;
                this.drawStringColored(GameData.itemNames[weapon], this.centerX - 20, slotY + 5, 20, color);
                this.drawNumberLabel("攻击+", attack, 35, slotY + 30, color, 12634540);
                this.drawNumberLabel("幸运+", luck, this.centerX + 20, slotY + 30, color, 12634540);
                this.drawNumberLabel("暴击+", critical, 35, slotY + 50, color, 12634540);
            }
            else {
                this.drawStringColored("没有武器", this.centerX, slotY + 30, 17, this.game.textColor);
            }
        }
        else if (mode == 2) {
            if (itemId > 0) {
                int weapon = this.game.weaponId;
                int attack = this.game.weaponAttack;
                int luck = this.game.weaponLuck;
                int critical = this.game.weaponCritical;
                if (this.game.weaponCursor == this.game.itemCursor || bound == 0) {
                    color = 261944;
                    this.drawStringColored("已绑定", this.centerX + 20, slotY + 50, 20, color);
                }
                this.drawStringColored(GameData.itemNames[weapon], this.centerX - 20, slotY + 5, 20, color);
                this.drawNumberLabel("攻击+", attack, 35, slotY + 30, color, 12634540);
                this.drawNumberLabel("幸运+", luck, this.centerX + 20, slotY + 30, color, 12634540);
                this.drawNumberLabel("暴击+", critical, 35, slotY + 50, color, 12634540);
            }
            else {
                this.drawStringColored("没有武器", this.centerX, slotY + 30, 17, this.game.textColor);
            }
        }
    }

    /**
     * Same scheme as drawWeaponSlot for armour, with five stats; names use armorId + armorIdOffset
     * - 1.
     */
    public void drawArmorSlot(int itemId, int mode, int x, int y, int bound) {
        int slotX = x;
        int slotY = y;
        if (mode == 0) {
            if (itemId > 0) {
                int armor = this.game.armorId;
                int defense = this.game.armorDefense;
                int life = this.game.armorLife;
                int magic = this.game.armorMagic;
                int heavy = this.game.armorHeavyHit;
                int luck = this.game.armorLuck;
                int color = this.game.textColor;
                // The armour is marked bound when armorSlot matches itemCursor or bound is 0.
                if (this.game.armorSlot == this.game.itemCursor || bound == 0) {
                    color = 261944;
                    this.drawStringColored("已绑定", slotX, slotY + 120, 20, color);
                }
                this.drawStringColored(GameData.itemNames[armor + this.game.armorIdOffset - 1], this.centerX, slotY + 17, 33, color);
                this.drawNumberLabel("防御+", defense, slotX, slotY + 20, color, 12634540);
                this.drawNumberLabel("生命+", life, slotX, slotY + 40, color, 12634540);
                this.drawNumberLabel("魔法+", magic, slotX, slotY + 60, color, 12634540);
                this.drawNumberLabel("重击+", heavy, slotX, slotY + 80, color, 12634540);
                this.drawNumberLabel("幸运+", luck, slotX, slotY + 100, color, 12634540);
            }
            else {
                this.drawStringColored("没有铠甲", slotX, slotY, 20, this.game.colorShade);
            }
        }
        else if (mode == 1) {
            if (itemId > 0) {
                int armor = this.game.bagArmorId;
                int defense = this.game.bagArmorDefense;
                int life = this.game.bagArmorLife;
                int magic = this.game.bagArmorMagic;
                int heavy = this.game.bagArmorHeavyHit;
                int luck = this.game.bagArmorLuck;
                int color = this.game.textColor;
                this.drawStringColored(GameData.itemNames[armor + this.game.armorIdOffset - 1], this.centerX - 20, slotY + 5, 20, color);
                this.drawNumberLabel("生命+", life, 35, slotY + 25, color, 12634540);
                this.drawNumberLabel("魔法+", magic, this.centerX + 20, slotY + 25, color, 12634540);
                this.drawNumberLabel("防御+", defense, 35, slotY + 45, color, 12634540);
                this.drawNumberLabel("重击+", heavy, this.centerX + 20, slotY + 45, color, 12634540);
                this.drawNumberLabel("幸运+", luck, 35, slotY + 65, color, 12634540);
            }
            else {
                this.drawStringColored("没有铠甲", slotX, slotY, 20, this.game.colorShade);
            }
        }
        else if (mode == 2) {
            if (itemId > 0) {
                int armor = this.game.armorId;
                int defense = this.game.armorDefense;
                int life = this.game.armorLife;
                int magic = this.game.armorMagic;
                int heavy = this.game.armorHeavyHit;
                int luck = this.game.armorLuck;
                int color = this.game.textColor;
                if (this.game.armorSlot == this.game.itemCursor || bound == 0) {
                    color = 261944;
                    this.drawStringColored("已绑定", this.centerX + 20, slotY + 65, 20, color);
                }
                this.drawStringColored(GameData.itemNames[armor + this.game.armorIdOffset - 1], this.centerX - 20, slotY + 2, 20, color);
                this.drawNumberLabel("生命+", life, 35, slotY + 25, color, 12634540);
                this.drawNumberLabel("魔法+", magic, this.centerX + 20, slotY + 25, color, 12634540);
                this.drawNumberLabel("防御+", defense, 35, slotY + 45, color, 12634540);
                this.drawNumberLabel("重击+", heavy, this.centerX + 20, slotY + 45, color, 12634540);
                this.drawNumberLabel("幸运+", luck, 35, slotY + 65, color, 12634540);
            }
            else {
                this.drawStringColored("没有铠甲", this.centerX, slotY + 30, 17, this.game.textColor);
            }
        }
    }

    public void drawWeaponButton(int x, int y, int itemId) {
        // Slot frame image 43/24; image 43/25 is drawn over it as the highlight when this slot is
        // selected.
        this.graphics.drawImage(this.imageBank.picCache[43][24], x, y, 20);
        // The frame is highlighted only for the selected slot. In sub-state 10 its fill cycles
        // through buffer in steps of 2.
        if (this.game.optionIndex == 0) {
            if (this.game.sceneState == 10) {
                this.slotColorIndex += 2;
                if (this.slotColorIndex > this.game.buffer.length - 1) {
                    this.slotColorIndex = 0;
                }
                this.drawPanel(x, y, 21, 21, this.game.buffer[this.slotColorIndex]);
            }
            this.graphics.drawImage(this.imageBank.picCache[43][25], x, y, 20);
        }
        if (itemId > 0) {
            // Entry 1 of the item's itemTable record is its icon in set 43, centred 12 px in.
            this.graphics.drawImage(this.imageBank.picCache[43][GameData.itemTable[itemId * GameData.itemStride + 1]], x + 12, y + 12, 3);
        }
    }

    public void drawArmorButton(int x, int y, int itemId) {
        this.graphics.drawImage(this.imageBank.picCache[43][24], x, y, 20);
        if (this.game.optionIndex == 1) {
            if (this.game.sceneState == 10) {
                this.slotColorIndex += 2;
                if (this.slotColorIndex > this.game.buffer.length - 1) {
                    this.slotColorIndex = 0;
                }
                this.drawPanel(x, y, 21, 21, this.game.buffer[this.slotColorIndex]);
            }
            this.graphics.drawImage(this.imageBank.picCache[43][25], x, y, 20);
        }
        if (itemId > 0) {
            // Armour ids are offset by itemOffset before indexing itemTable.
            this.graphics.drawImage(this.imageBank.picCache[43][GameData.itemTable[(itemId + this.game.itemOffset) * GameData.itemStride + 1]], x + 12, y + 12, 3);
        }
    }

    public void drawMagicButton(int x, int y, int magicId, int slot, int unused) {
        this.graphics.drawImage(this.imageBank.picCache[43][24], x, y, 20);
        if (this.game.optionIndex == slot) {
            if (this.game.sceneState == 10) {
                this.slotColorIndex += 2;
                if (this.slotColorIndex > this.game.buffer.length - 1) {
                    this.slotColorIndex = 0;
                }
                this.drawPanel(x, y, 21, 21, this.game.buffer[this.slotColorIndex]);
            }
            this.graphics.drawImage(this.imageBank.picCache[43][25], x, y, 20);
        }
        // The icon comes from itemTable row magicId + magicIconBase, and the level badge from
        // magicTable row magicId + 1, the same shift that the equipment list undoes with icon - 1.
        if (magicId >= 0) {
            this.graphics.drawImage(this.imageBank.picCache[43][GameData.itemTable[(magicId + this.game.magicIconBase) * GameData.itemStride + 1]], x + 12, y + 12, 3);
            this.drawImageSafe(3, 32 + GameData.magicTable[(magicId + 1) * GameData.magicStride + 1], x + 15, y + 13, 20);
        }
    }

    /**
     * Draws dialogMenu with the state array from its getState().
     */
    public void drawMenu() {
        this.drawMenuBox(this.game.dialogMenu.getState());
    }

    /**
     * state by index: 0 selected, 1 to 4 the box, 6 a highlight-off flag, 7 the menu type. Type 3
     * is a two-button yes/no box with a fixed layout; other types draw a style 7 box with labels
     * at the optionData positions.
     */
    public void drawMenuBox(int[] state) {
        byte selected = (byte) state[0];
        String[] labels = this.game.dialogMenu.labels;
        int x = state[1];
        int y = state[2];
        int width = state[3];
        int height = state[4];
        byte highlightOff = (byte) state[6];
        int[][] positions = this.game.dialogMenu.optionData;
        byte menuType = (byte) state[7];
        this.drawOverlay(this.game.panelColors[8]);
        int labelColor = 16777215;
        if (menuType == 3) {
            this.drawWindowFrame(x, y, width, height + 2, 1);
            labelColor = 0;
            this.drawWindowFrame(82, 112, 80, 27, 3);
            this.drawImageSafe(51, 22, this.centerX, 117, 17);
            for (int i = 0; i < 2; i++) {
                // The chosen button gets a style 10 frame and image 51/(25 + i); the other shows
                // 51/(23 + i).
                if (i == selected) {
                    this.drawWindowFrame(50 + i * 80, 162, 60, 28, 10);
                    this.drawImageSafe(51, 25 + i, 80 + i * 80, 170, 17);
                }
                else {
                    this.drawImageSafe(51, 23 + i, 80 + i * 80, 170, 17);
                }
            }
            this.drawSoftKeys("ok", "button");
        }
        else {
            this.drawWindowFrame(x, y, width, height, 7);
        }
        if (menuType != 3) {
            if (labels != null) {
                for (int i = 0; i < labels.length; i++) {
                    // The selected label uses highlightColor unless highlightOff is nonzero.
                    if (i == selected && highlightOff == 0) {
                        this.drawStringColored(labels[i], positions[i][0], positions[i][1], 17, this.game.highlightColor);
                    }
                    else {
                        this.drawStringColored(labels[i], positions[i][0], positions[i][1], 17, labelColor);
                        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                }
            }
            if (positions != null) {
                String[] titles = {"设置[7]键魔法", "设置[9]键魔法"};
                for (int i = 0; i < positions.length; i++) {
                    // Entries with 5 values are magic slots, drawn as buttons only for menu type
                    // 2; the selected one gets the cycling fill and its title.
                    if (positions[i].length == 5) {
                        for (int j = 0; j < positions[i].length; j++) {
                            if (menuType == 2) {
                                this.graphics.drawImage(this.imageBank.picCache[43][24], positions[i][0], positions[i][1], 20);
                                if (i == selected) {
                                    // The fill colour advances one step every third tick here,
                                    // while the item buttons step by 2 on every call.
                                    if (this.game.tick % 3 == 0) {
                                        this.slotColorIndex++;
                                    }
                                    if (this.slotColorIndex > this.game.buffer.length - 1) {
                                        this.slotColorIndex = 0;
                                    }
                                    this.drawPanel(positions[i][0], positions[i][1], 21, 21, this.game.buffer[this.slotColorIndex]);
                                    this.drawOutlinedText(titles[selected], this.centerX, this.centerY + 15, 17, 1118481, 16775065);
                                }
                                int icon = this.game.entityRewards[i][0] + this.game.magicIconBase;
                                // This holds when entityRewards[i][0] is 0 or more, that is for a
                                // filled slot.
                                if (icon > this.game.magicIconBase - 1) {
                                    this.graphics.drawImage(this.imageBank.picCache[43][GameData.itemTable[icon * GameData.itemStride + 1]], positions[i][0] + 11, positions[i][1] + 13, 3);
                                    if (this.game.lineIndex > 0) {
                                        this.drawImageSafe(3, 32 + this.game.lineIndex, positions[i][0] + 15, positions[i][1] + 15, 20);
                                    }
                                }
                                if (i == selected) {
                                    this.graphics.drawImage(this.imageBank.picCache[43][25], positions[i][0], positions[i][1], 20);
                                }
                            }
                        }
                    }
                }
            }
            if (menuType == 1) {
                // Type 1 shows the selected index as a number at the second position.
                this.drawStringColored(String.valueOf(selected), positions[1][0], positions[1][1], 33, 0);
            }
        }
    }

    /**
     * Label in a fixed colour, the old value 10 px after it, a 10 px arrow in the cycling colour
     * 10 px later, then the new value 20 px past the arrow's start.
     */
    public void drawLabelValue(String label, int x, int y, int from, int to) {
        this.drawStringColored(label, x, y, 20, 15267288);
        int valueX = x + this.font.stringWidth(label);
        y += 5;
        valueX += 10;
        int arrowX = this.drawDigitString(from, valueX, y, 20) + 10;
        // 箭头
        this.graphics.setColor(this.game.cycleColors[0][this.colorCycle]);
        // The two short strokes meet the shaft's right end to form the arrowhead.
        this.graphics.drawLine(arrowX + 8, y + 3, arrowX + 9, y + 4);
        this.graphics.drawLine(arrowX + 8, y + 7, arrowX + 9, y + 6);
        this.graphics.drawLine(arrowX, y + 5, arrowX + 10, y + 5);
        arrowX += 20;
        this.graphics.setColor(16710402);
        this.drawDigitString(to, arrowX, y, 20);
    }

    /**
     * Draws 24 stripes 8 px apart, starting 3 px left of x and stripeWidth wide, clipped to the
     * box; 24 × 8 = 192 px spans a 188 px box.
     */
    public void drawStripes(int x, int y, int width, int height, int unused) {
        if (this.game.stripeWidth > 0) {
            this.graphics.setColor(6049331);
            this.graphics.setClip(x, y, width, height);
            for (int i = 0; i < 24; i++) {
                this.graphics.fillRect(x + i * 8 - 3, y, this.game.stripeWidth, height);
            }
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    /**
     * Full-screen translucent fill through drawPanel, which also resets the clip.
     */
    public void drawOverlay(int color) {
        this.drawPanel(0, 0, this.screenWidth, this.screenHeight, color);
    }
}

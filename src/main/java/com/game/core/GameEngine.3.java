/*
 * Drives a J2ME game through one numeric scene state. update() runs the logic, drawScene() paints,
 * and key and touch input go to per-scene handlers chosen by the same sceneState value. Keys are
 * not handled when they arrive: queueKey() stores one pending key, and update() delivers it
 * through processPendingInput() before the scene's logic step. Touches become key codes by
 * hit-testing rectangles and circles, and each code is passed to the controller's keyPressed. On
 * 360-wide screens the game is drawn off-screen and framed by virtual button panels. Music comes
 * from one MIDI Player, rebuilt whenever the scene's track changes.
 */
package com.game.core;

import com.nokia.mid.ui.DirectUtils;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameEngine {

	/**
	 * On 360-wide screens the game is drawn into the background image, which is copied at x=140
	 * between two side panels. The right panel starts at 500, because 140 + 360 = 500. The hover
	 * highlight uses anchor 3 (HCENTER | VCENTER), so it is centred on the button's stored centre.
	 */
	public void paintScreen(Graphics g) {
		if (screenWidth == 360) {
			// The off-screen Graphics is made once and then reused for every frame.
			if (graphics == null) {
				graphics = background.getGraphics();
			}
			drawScene(graphics);
			// 游戏画面右移140像素，两侧绘制虚拟按键面板
			g.drawImage(background, 140, 0, 0);
			g.drawImage(controller.picCache[3][41], 0, 0, 0 );
			g.drawImage(controller.picCache[3][40], 500, 0, 0 );
			if(hoverIndex!=-1 ){
				g.drawImage(controller.picCache[3][42], buttons[hoverIndex][0],buttons[hoverIndex][1], 3 );
			}
		} else {
			drawScene(g);
		}
	}

	/**
	 * Points the shared renderer at the given Graphics, then paints the current scene and the
	 * overlays. tick() is called from here, so it runs once per painted frame, and never while
	 * paused.
	 */
	public void drawScene(Graphics g) {
		renderer.graphics = g;
		// DirectGraphics is fetched again every frame because the Graphics object can differ
		// between calls.
		if (!Control.GameCanvas.bNPN) {
			renderer.directGraphics = DirectUtils.getDirectGraphics(renderer.graphics);
		}
		renderer.graphics.setClip(0, 0, screenWidth, screenHeight);
		renderer.graphics.setFont(renderer.font);

		if (bPause) {
			renderer.drawPauseMessage();
			return;
		}

		switch (this.sceneState) {
		case 0:
			LogoScreen.drawSplash(g);
			break;
		case 1:
			renderer.drawLoading();
			break;
		case 2:
			renderer.drawSoundPrompt();
			if (active) {//测试用
				g.setColor(0xff0000);
				g.drawString("测试版", 10, 10, 0);
			}
			break;
		case 3:
			renderer.drawEnterHint();
			break;
		case 4:
			renderer.drawBottomButtons();
			break;
		case 5:
			renderer.drawExitConfirm();
			break;
		case 6:
			renderer.drawVolumeSetting();
			break;
		case 7:
			renderer.drawItemPage();
			break;
		case 8:
			renderer.drawOptionList();
			break;
		case 10:
			renderer.drawStatusPanel();
			break;
		case 11:
			renderer.drawChapterList();
			break;
		case 12:
			renderer.drawPartyPanel();
			break;
		case 13:
			renderer.drawRankBoard();
			break;
		case 14:
			renderer.drawQuestPanel();
			break;
		case 15:
			renderer.drawImageList();
			break;
		case 16:
			renderer.drawMapLayer();
			break;
		case 17:
			renderer.drawMapScene();
			break;
		case 18:
			renderer.drawBackground();
			break;
		case 19:
			renderer.drawStoryPage();
			break;
		case 21:
			renderer.drawDialogueBox();
			break;
		case 22:
			renderer.drawKeyHint();
			break;
		case 23:
			renderer.drawLoadingProgress();
			break;
		case 24:
			renderer.drawCharacterStats();
			break;
		case 25:
			renderer.drawEquipmentList();
			break;
		case 26:
			renderer.drawInventory();
			break;
		case 27:
			renderer.drawFormationSlot();
			break;
		case 28:
			renderer.drawMapTiles();
			break;
		case 29:
			renderer.drawTaskPanel();
			break;
		case 30:
			renderer.drawChapterDetail();
			break;
		case 33:
			renderer.drawCharacterDetail();
			break;
		case 34:
			renderer.drawToolbar();
			break;
		case 35:
			renderer.drawMainMenu();
			break;
		case 36:
			LogoScreen.drawLastScreen(g);
			break;
		}
		// Overlays come after the scene so they are drawn on top of it.
		if(lockState >= 0){
			renderer.drawHint();
		}

		tick();

		// Scenes 21 and 22 never show the item window, the tiled area or the back-page overlay.
		if (sceneState != 21 && sceneState != 22) {
			// 获得物品窗口
			if (bossFlag2 >= 0) {
				renderer.drawGetItem();
			}
			if ( isEnchant() != 0 ) {
				// hpIndex picks which entry of nOffsetOnScreen is passed as the tiled area's
				// last argument.
				renderer.drawTiledArea(animStart, animStep, animEnd, animLoopCount, nOffsetOnScreen[hpIndex]);
			}
			// 返回上一页面
			if (bBackPage > 0) {
				renderer.drawBackPage();
			}
		}
	}

	/**
	 * A pending key is delivered first, even while paused, so a key can end the pause. The
	 * counters advance only when not paused, and music is checked last so it sees any scene change
	 * made in this step.
	 */
	public void update() {
		if (bTwiceReady) {
			processPendingInput();
		}

		if (bPause) {
			return;
		}

		tick++;
		idleTicks++;
		nDrawTime++;

		switch (this.sceneState) {
		case 0:
			idleUpdate();
			break;
		case 1:
			updateStoryStep();
			break;
		case 2:
			stepIdle();
			break;
		case 3:
			checkDuelWin();
			break;
		case 4:
			updateMenuReady();
			break;
		case 5:
			refreshScreen();
			break;
		case 6:
			refreshIfMenu();
			break;
		case 7:
			refreshIfOnScreen();
			break;
		case 8:
			refreshSoftScreen();
			break;
		case 10:
			refreshCursor();
			break;
		case 11:
			redraw();
			break;
		case 12:
			showDescLines();
			break;
		case 13:
			refreshCurrentScreen();
			break;
		case 14:
			updateScroll();
			break;
		case 15:
			idle();
			break;		
		case 16:
			tickResult();
			break;
		case 17:
			clearBoard();
			break;
		case 18:
			onReset();
			break;
		case 19:
			updateIntro2();
			break;
		case 21:
			tickScript();
			break;
		case 22:
			tickTimer();
			break;
		case 23:
			runScript();
			break;
		case 24:
			onReset2();
			break;
		case 25:
			onBack();
			break;
		case 26:
			leaveScene();
			break;
		case 27:
			// In scene 27 the step logic is held back while the item window is open.
			if (bossFlag2 < 0)
				updateStep();
			break;
		case 28:
			updateView();
			break;
		case 29:
			updateWave();
			break;
		case 30:
			updateIntro();
			break;
		case 31:
			updateShake();
			break;
		case 33:
			updateTicks();
			break;
		case 34:
			updateFrame();
			break;
		case 35:
			tickSlots();
			break;
		}

		if (isEnchant() != 0) {
			stepAnim();
		}

		if (bBackPage > 0) {
			updateFade();
		}

		updateMusic();
	}

	/**
	 * The pause path and the item-window path return before bInputBuf is cleared. On those paths
	 * the same nBKeys reaches the handler on every update until clearKey or queueKey changes the
	 * flags. Every other scene clears the flag first, so each queued key is handled once.
	 */
	public void processPendingInput() {
		if (!bInputBuf) {
			return;
		}

		if (bPause) {
			handleConfirmOnDuel(nBKeys);
			return;
		}
		if (bossFlag2 >= 0) {
			extendCommandWindow(nBKeys);
			return;
		}

		bInputBuf = false;

		switch (this.sceneState) {
		case 0:
			playSoundEffect(nBKeys);
			break;
		case 1:
			handleKeyNoop(nBKeys);
			break;
		case 2:
			 handleSoftKey(nBKeys);
			break;
		case 3:
			 handleBackKey(nBKeys);
			break;
		case 4:
			 handleMenuKey2(nBKeys);
			break;
		case 5:
			 handleMenuAction(nBKeys);
			break;
		case 6:
			 handleSliderKey(nBKeys);
			break;
		case 7:
			 handleMenuCursor(nBKeys);
			break;
		case 8:
			 onConfirmKey(nBKeys);
			break;
		case 10:
			 handleTab(nBKeys);
			break;
		case 11:
			 moveScroll(nBKeys);
			break;
		case 12:
			 handleMenuKey3(nBKeys);
			break;
		case 13:
			 handleSpecialKey(nBKeys);
			break;
		case 14:
			 handleMenuKey(nBKeys);
			break;
		case 15:
			 handleSaveMenu(nBKeys);
			break;
		case 16:
			 skipTurn(nBKeys);
			break;
		case 17:
			 handleEvent2(nBKeys);
			break;
		case 18:
			 onIdle(nBKeys);
			break;
		case 19:
			 handleAction(nBKeys);
			break;
		case 21:
			onScriptKey(nBKeys);
			break;
		case 22:
			checkStage(nBKeys);
			break;
		case 23:
			 onAction(nBKeys);
			break;
		case 24:
			 onActionKey(nBKeys);
			break;
		case 25:
			 handleMenuKey4(nBKeys);
			break;
		case 26:
			 handleCursorKey(nBKeys);
			break;
		case 27:
			 handleKey2(nBKeys);
			break;
		case 28:
			 handleKeyAction(nBKeys);
			break;
		// Scene 29 ignores which key was pressed and only runs its stage check.
		case 29:
			 checkStageState();
			break;
		case 30:
			 handleEvent(nBKeys);
			break;

		case 33:
			 handleSellKey(nBKeys);
			break;

		case 34:
			 handleCameraKey(nBKeys);
			break;

		case 35:
			 handleKey(nBKeys);
			break;
		case 36:
			// Scene 36 reacts only to codes 5 and 6. Code 5 stops both the MIDlet and the
			// controller, code 6 stops only the controller, and both then ask for garbage
			// collection.
			switch (nBKeys) {
			case 5:
				Control.GameCanvas.midlet.stop();
				controller.stop();
				System.gc();
				return;
			case 6:
				controller.stop();
				System.gc();
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Turns a touch at (x, y) into key codes given to controller.keyPressed. Pause and the item
	 * window come first and take the whole touch. Then the virtual buttons are checked, then
	 * hint-window buttons, then each scene's soft buttons. initButtons must have run on 240- and
	 * 360-wide screens, since buttons is read there without a null check.
	 */
	public void handlePress(int x, int y) {
		if (bPause) {
			controller.keyPressed(-7);
			return;
		}
		if (bossFlag2 >= 0) {
			controller.keyPressed(-5);
			return;
		}
		
		if (screenWidth == 240){
			// On 240-wide screens the virtual buttons only work in scenes 17, 22 and 34; scene 22
			// moves them up by 30 pixels.
			if(sceneState == 17|| sceneState == 22 || sceneState == 34){
				buttonYOffset = 0;
				
				if(sceneState == 22){
					buttonYOffset = -30;
				}
				
				for (int i = 0; i < buttons.length; i++) {
					if(hitButtonKey(x, y, buttons[i][0], buttons[i][1]+buttonYOffset, buttons[i][2], buttons[i][3], buttonYOffset)){
						hoverIndex = i;
						controller.keyPressed(buttons[i][4]);
						return;
					}
				}
			}
		} else if (screenWidth == 360) {
			// Virtual buttons are tested in full-screen coordinates. Only after none is hit is x
			// shifted by 140 into game coordinates, so a touch at x=150 reaches the scene as x=10.
			for (int i = 0; i < buttons.length; i++) {
				if(isInsideCircle(x, y, buttons[i][0], buttons[i][1],buttonYOffset)){
					hoverIndex = i;
					controller.keyPressed(buttons[i][2]);
					return;
				}
			}
			// 换算到游戏画面坐标
			x-=140;
		}
		
		// When the hint menu's frame byte 7 is 3, this branch does not return, so the scene switch
		// below also handles the same touch.
		if (lockState >= 0 && gameData != null) {
			if ((byte) gameData.getState()[7] == 3) {
				if (isInsideRect(x, y, 0, screenHeight - 28, 68, 28)) {
					controller.keyPressed(-6);
				} else if (isInsideRect(x, y, screenWidth - 68, screenHeight - 28, 68, 28)) {
					controller.keyPressed(-7);
				} else if (isInsideRect(x, y, centerX - 40 - 30, centerY - 3, 60, 28)) {
					// A tap on the entry that is already selected (selected) sends -5; a tap on
					// the other entry sends -3 or -4 instead.
					if (gameData.selected == 0) {
						controller.keyPressed(-5);
					} else {
						controller.keyPressed(-3);
					}
				} else if (isInsideRect(x, y, centerX - 40 - 30 + 80, centerY - 3, 60, 28)) {
					if (gameData.selected == 0) {
						controller.keyPressed(-4);
					} else {
						controller.keyPressed(-5);
					}
				}
			} else if (gameData.labels != null) {
				// optionData gives each entry's centre x and top y, and each hit box is 40x20
				// around that x. direction 0 uses -3/-4 to move between entries; any other value
				// uses -1/-2.
				int[][] ary = gameData.optionData;
				if (gameData.direction == 0) {
					if (isInsideRect(x, y, ary[0][0] - 20, ary[0][1], 40, 20)) {
						if (gameData.selected == 0) {
							controller.keyPressed(-5);
						} else {
							controller.keyPressed(-3);
						}
						return;
					} else if (isInsideRect(x, y, ary[1][0] - 20, ary[1][1], 40, 20)) {
						if (gameData.selected == 1) {
							controller.keyPressed(-5);
						} else {
							controller.keyPressed(-4);
						}
						return;
					}
				} else {//上下
					if (isInsideRect(x, y, ary[0][0] - 20, ary[0][1], 40, 20)) {
						if (gameData.selected == 0) {
							controller.keyPressed(-5);
						} else {
							controller.keyPressed(-1);
						}
						return;
					} else if (isInsideRect(x, y, ary[1][0] - 20, ary[1][1], 40, 20)) {
						if (gameData.selected == 1) {
							controller.keyPressed(-5);
						} else {
							controller.keyPressed(-2);
						}
						return;
					}
				}
			}
		}

		switch (this.sceneState) {
		case 0:
		{
			// At 240 wide, the left soft button spans x 30..100 and the right one spans x
			// 160..230. At 360 the left button starts at 100 and the right one at 220.
			int padding = 30, width = 80;
			if (screenWidth == 360) {
				padding = 100;
				width = 140;
			}
			// The right button is tested only if the left one missed, so one touch never sends
			// both keys.
			if(!hitButtonKey(x, y, padding, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - width, screenHeight - 30, 70, 30, -7);
			}
		}
			break;
		case 2:
			// Circle centres sit 30 pixels above the bottom edge, with radius 26. The test is
			// strict, so a touch exactly 26 pixels from a centre misses.
			if(!hitCircleKey(x, y, 0, screenHeight - 30, 26, -6)){
				hitCircleKey(x, y, screenWidth - 30, screenHeight - 30, 26, -7);
			}
			break;
		case 3:
			controller.keyPressed(-5);
			break;
		case 4:
			// If centerX is 120, the centre button spans x 70..170, the left arrow 40..70 and
			// the right arrow 170..200. Shared edge pixels go to the centre button because it is
			// tested first.
			if (!hitButtonKey(x, y, centerX - 50, screenHeight - 45, 100, 30, -5)) {
				if (!hitButtonKey(x, y, centerX - 50 - 30, screenHeight - 45, 30, 30, -3)) {
					hitButtonKey(x, y, centerX + 50, screenHeight - 45, 30, 30, -4);
				}
			}
			break;
		case 5:
		{ // 确认回标题
			// Rebuilds the confirm dialog's box from the prompt's width. With a string width of
			// 100, dialogWidth is 180, dialogCX becomes 80/2 + 5 = 45, and on a 240-wide screen
			// dialogX is 30.
			dialogCX = 80;
			dialogWidth = renderer.font.stringWidth("重新开始，存档清空?") + dialogCX;
			dialogCX = dialogCX / 2 + 5;
			dialogHeight = 100;
			dialogX = (screenWidth - dialogWidth)/2;
			dialogY = (screenHeight - dialogHeight)/2;
			if (isInsideRect(x, y, dialogX + dialogCX - 10, dialogY + dialogHeight - 10
					- renderer.nFontH - 10, renderer.nFontW + 20, renderer.nFontH + 20)) {
				// soundOn says which of the two choices is current. Tapping the current one sends -5;
				// tapping the other sends the key that moves to it.
				if(soundOn == 0)
					controller.keyPressed(-5);
				else
					controller.keyPressed(-3);
			} else if (isInsideRect(x, y, dialogX + dialogWidth - dialogCX - cellWidth - 10,
					dialogY + dialogHeight - 10 - renderer.nFontH - 10,
					renderer.nFontW + 20, renderer.nFontH + 20)) {
				if(soundOn == 0)
					controller.keyPressed(-4);
				else
					controller.keyPressed(-5);
			}
		}
			break;
		case 6:
			{
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 7: {
			if( !hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7) &&
					!hitButtonKey(x, y, centerX - 40, screenHeight - 50, 40, 50, -3)){
				hitButtonKey(x, y, centerX, screenHeight - 50, 40, 50, -4);
			}
		}
			break;
		case 8:
			hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			break;
		case 10:
			hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			break;
		case 11:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 12:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 14:
		{
			// panelRects is a flat array with pageSize values per panel. Offsets 1, 2 and 3
			// hold the panel's y, width and height, and the two buttons are placed inside that
			// box.
			int nY = panelRects[scrollLine * pageSize + 1];
			int nWidthI4 = panelRects[scrollLine * pageSize + 2];
			int nHeightI4 = panelRects[scrollLine * pageSize + 3];
			int nLeft = 7;
			int nTop = nY + 40;
			if(!hitButtonKey(x, y, nLeft - 5, nTop + nHeightI4 - 40 - renderer.nFontH - 5, 50, renderer.nFontH + 10, -6)){
				hitButtonKey(x, y, nLeft + nWidthI4 - 14 - 45, nTop + nHeightI4 - 40 - renderer.nFontH - 5, 50, renderer.nFontH + 10, -7);
			}
		}
			break;

		case 17:
		{
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}

		}
			break;
		case 18:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 19:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;

		case 21:
			controller.keyPressed(-5);
			break;
		
		case 24:
			controller.keyPressed(-5);
			break;
		case 25:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
			
		case 26:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
					
		case 27:
			if(screenWidth == 240){
				// On 240-wide screens a tap anywhere in scene 27 calls handleKey2 directly with
				// 14, without going through the controller.
				strCartoon = "cartoon";
				handleKey2(14);
			}
			break;

		case 28:
			if( !hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7) ){
				// The middle area is inset 40 pixels left and right and 45 pixels top and bottom;
				// on a 240x320 screen that is x 40..200, y 45..275. A tap above, below, left or
				// right of it sends -1, -2, -3 or -4. Taps inside it, or exactly on its edges,
				// send nothing.
				dialogX = 40;
				dialogWidth = screenWidth - dialogX*2;
				dialogY = 45;
				dialogHeight = screenHeight - dialogY*2;
				
				// 点击中间区域以外的四边，模拟方向键
				if(y> dialogY && y < dialogY + dialogHeight){
					if(x<dialogX){
						controller.keyPressed(-3);
					}else if(x>dialogX + dialogWidth){
						controller.keyPressed(-4);	
					}
				}else if(y< dialogY){
					controller.keyPressed(-1);	
				}else if(y>dialogY + dialogHeight){
					controller.keyPressed(-2);
				}
			}
			break;
		case 29:
            controller.keyPressed(-5);
            break;
		case 30:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 33:
		{
			if( !hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6) && 
					!hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7)&&
					!hitButtonKey(x, y, centerX - 85, 6, 30, 28, -3)){
				hitButtonKey(x, y, centerX + 56, 6, 30, 28, -4);
			}
		}
			break;			
		case 34:
		{
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
		}
			break;
		case 35:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;

		case 36:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		}
	}

	/**
	 * Reads screenWidth, so it must run after the screen size is known. Widths other than 240 and
	 * 360 leave buttons null.
	 */
	public void initButtons(){
		if(screenWidth == 240 ){
			buttons = new int[][]{
					{67, 298, 27, 22, 55 },{100, 298, 37, 22, 48 },{142, 298, 37, 22, 57}
			};
		}else if(screenWidth == 360){
			buttonYOffset = 28;
			buttons = new int[][]{
					{68,206, -1 },{68,304, -2},{33,255, -3},{102,255, -4},
					{544,239, 55 },{608,239, 57},
					{544,305, 48 },{608,305, 53},
			};
		}
	}
	/**
	 * The test includes both edges, so a width of 70 covers 71 pixel columns. The third argument
	 * is the horizontal size and the fourth the vertical one. The key is sent only on a hit, and
	 * the return value lets callers chain tests with !.
	 */
	boolean hitButtonKey(int x, int y, int nLeftBlackW, int nTopBlackH, int nBottomH, int nBottomW, int nDirectionalKeyConstants){
		if(x>=nLeftBlackW && y>=nTopBlackH && x<=(nLeftBlackW+nBottomH) && y<=(nTopBlackH+nBottomW)){
			controller.keyPressed(nDirectionalKeyConstants);
			return true;
		}
		return false;
	}
	boolean isInsideRect(int x, int y, int nLeftBlackW, int nTopBlackH, int nBottomH, int nBottomW){
		if(x>=nLeftBlackW && y>=nTopBlackH && x<=(nLeftBlackW+nBottomH) && y<=(nTopBlackH+nBottomW)){
			return true;
		}
		return false;
	}
	/**
	 * Compares squared distances, so no square root is taken. From (0,0) with radius 26, a touch
	 * at (18,18) gives 648 < 676 and is a hit, while (19,19) gives 722 and misses.
	 */
	boolean hitCircleKey(int x, int y, int nCenterX, int nCenterY , int nRadius, int nDirectionalKeyConstants){
		if(((x-nCenterX)*(x-nCenterX)+(y-nCenterY)*(y-nCenterY)) < nRadius * nRadius){
			controller.keyPressed(nDirectionalKeyConstants);
			return true;
		}
		return false;
	}
	boolean isInsideCircle(int x, int y, int nCenterX, int nCenterY , int nRadius){
		if(((x-nCenterX)*(x-nCenterX)+(y-nCenterY)*(y-nCenterY)) < nRadius * nRadius){
			return true;
		}
		return false;
	}
	public void clearHover(){
		hoverIndex = -1;
	}

	/**
	 * Both flags are set together; update then calls processPendingInput once, and that call
	 * consumes the key.
	 */
	public void queueKey(int nBKeys) {
		this.nBKeys = nBKeys;
		bTwiceReady = true;
		bInputBuf = true;
	}

	/**
	 * nBKeys is reset only if it equals the given key, but both flags are always cleared, so
	 * nothing pending is delivered either way.
	 */
	public void clearKey(int key) {
		bTwiceReady = false;
		bInputBuf = false;
		if (nBKeys == key) {
			nBKeys = -1;
		}
	}

	/**
	 * Calling this again while already paused does nothing. Pending input is dropped, and the
	 * Player is closed rather than paused, so a new one has to be made before music can play
	 * again.
	 */
	public void pause() {
		if (!bPause) {
			clearKey(-1);
			bPause = true;
			if (musicOn) {
				stopMusic();
			}
		}
	}

	// 场景切换后按需切换背景音乐
	private void updateMusic() {
		// sceneMusic is indexed by sceneState. Scene 17 uses the per-stage tables, picking the
		// special table only while heroAnimB equals currentMap and playSeq is still
		// positive. Scene 34 takes a track from randomRange(4, 8).
		if (dirty && musicOn) {
			byte music = sceneMusic[sceneState];
			if (sceneState == 17) {
				if (heroAnimB == currentMap && playSeq > 0) {
					music = cardRewards[mapIndex];
				} else {
					music = cardLevels[mapIndex];
				}
			} else if (sceneState == 34) {
				music = (byte) randomRange(4, 8);
			}
			// A new Player is built only when the track id differs from the current one. Scenes 30
			// and 19 play it once; every other scene passes -1, which in MMAPI loops forever.
			if (music != currentMusic) {
				currentMusic = music;
				if (sceneState != 30 && sceneState != 19) {
					playMusic(currentMusic, -1);
				} else {
					playMusic(currentMusic, 1);
				}
				startMusic();
			}
			// Cleared even when the track did not change, so each request is used up once sound is
			// on.
			dirty = false;
		}
	}

	/**
	 * Loads a track but does not start it, so startMusic must follow; updateMusic calls the two in
	 * that order. A musicId of -1 only stops the music. The id and loop count are kept even when
	 * sound is off. Track 3 is read from "/data/mid/3.mid".
	 */
	public void playMusic(int musicId, int loopCount) {
		if (musicId == -1) {
			stopMusic();
			return;
		}
		this.musicId = musicId;
		this.loopCount = loopCount;
		if (!musicOn) {
			return;
		}
		// The old Player is closed before a new one is made, so only one Player is ever held.
		if (isMusicLoaded() != 0) {
			stopMusic();
		}
		InputStream resourceAsStream = getClass()
				.getResourceAsStream(new StringBuffer().append("/data/mid/").append(musicId).append(".mid").toString());
		// prefetch and the loop count are set before start, so startMusic can begin playback
		// without loading. Any failure is printed and playback is simply skipped.
		try {
			player = Manager.createPlayer(resourceAsStream, "audio/midi");
			player.prefetch();
			player.setLoopCount(loopCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		resourceAsStream = null;
	}

	/**
	 * Clamps to 0..100 before applying it: 150 becomes 100 and -5 becomes 0. It reads the
	 * VolumeControl from player, and is called here only from startMusic, after a null check on
	 * player.
	 */
	public void setVolume(int volume) {
		this.volume = volume;
		if (this.volume > 100) {
			this.volume = 100;
		} else if (this.volume <= 0) {
			this.volume = 0;
		}
		((VolumeControl) player.getControl("VolumeControl")).setLevel(this.volume);
	}

	public void stopMusic() {
		if (player != null) {
			// 400: Player.STARTED
			if (player.getState() == 400) {
				pauseMusic();
			}
			// The Player is stopped first if it is running, then closed and cleared, so
			// isMusicLoaded reports 0 afterwards.
			player.close();
			player = null;
		}
	}

	public void pauseMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public void startMusic() {
		if (player != null) {
			try {
				// The volume is applied again after every start, so a newly made Player uses the
				// stored level.
				player.start();
				setVolume(volume);
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 1 while a Player is held and 0 otherwise, as a byte rather than a boolean.
	 */
	public byte isMusicLoaded() {
		if (player != null) {
			return 1;
		}
		return 0;
	}
}

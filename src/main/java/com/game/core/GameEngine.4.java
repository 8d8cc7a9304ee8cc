/*
 * Runs the game's scene state machine, a small queue of timed commands, the staged start-up load,
 * the main and volume menus, and the setup of duel stages. setState and changeState switch
 * sceneState and keep the previous scene in escapeScene, which the back handlers use to return.
 * queueCommand fills commandQueue, and reset moves its head into bossFlag2 and counts commandTimer
 * toward commandWindow. loadDuelData has to run before enterNextStage, which loads assets through
 * loadStageAssets and buildCardTable, places the player and calls enterMap to read map bounds,
 * clamp the camera and create actors. updateFrame runs one battle tick and decides when the battle
 * loop resumes.
 */
package com.game.core;
import java.util.Vector;

public class GameEngine{

	int counter;
	int drawOffset;
	int comboMax;
	public byte[][] cellStates = null;
	boolean inputLocked;
	public Control.GameCanvas controller;
	public int idleTicks = -1;
	public int tick = -1;
	public int battleTicks = -1;
	public int viewWidth;
	public int viewHeight;
	public int viewOffset;
	int lastKey = -1;
	boolean enabled = true;

	// current scene, the scene to return to, and a requested scene that is not yet entered
	public byte sceneState = 0;
	public byte escapeScene = -1;
	public byte subState = -1;
	public byte menuCursor2 = -1;

	// camera offset, clamped between the minimum values and 0 on map entry
	public int cameraX = 0;
	public int cameraY = 0;
	public int minCameraX = 0;
	public int minCameraY = 0;
	public int cameraOffset = 0;
	byte tickRate = 30;
	final byte idleAnim;
	final byte keyBack;
	final byte gapSize;
	final byte marginSize;
	final byte borderSize;
	final byte cancelKey;
	final byte menuKey;
	final byte baseAtk;
	final byte softKeyLeft;
	final byte baseSpd;
	final byte attackKey;
	final byte itemKey;
	final byte dirNone;
	final byte backKey;
	final byte cooldown;
	public int[] slotValues;
	public int currentMap;
	public int spawnPhase;
	public byte effectId;
	public int previousMap;
	public byte moveDirX;
	public int mapWidth;
	public int mapHeight;
	public int mapLeft;
	public int mapTop;
	public int mapRight;
	public int mapBottom;
	public int mapTheme;
	public byte stateFlag;
	public byte moveDirY;
	public int moveTicks;
	public byte moveState;
	public int comboCount;
	public int soundOn;
	public int pendingStage;
	public boolean needsRedraw;
	public boolean busy;
	public boolean battleRunning;
	public byte endDelay;
	public byte dirIndex;
	public Hero player;
	public Actor[] actors;
	public Missile[] wallEffects;
	public short killCount;
	public short killCount3;
	public boolean justEntered;
	public final byte menuSize;
	public byte bossFlag2;
	public byte commandTimer;
	public byte commandWindow;
	/**
	 * Each slot holds a command code, and a negative value marks a free slot; entries stay packed
	 * from index 0 because reset shifts them left.
	 */
	public byte[] commandQueue;
	public int cardCount;
	public final byte hudRow;
	public byte pendingCard;
	public byte menuIndex;
	public byte specialReady;
	public int[] scoreTable;
	public long startTime;
	public int bonus;
	public int comboScore;
	public int baseScore;
	public int roundHits;
	public byte phaseTag;
	public short expEarned;
	public short bonusTotal;
	public int keyState;
	public int moneyBase;
	public int moneyCap;
	public byte dropItem;
	public int baseLevel;
	public int baseOffset;
	public byte attackPhase2;
	public byte charClass;
	public byte bgIndex;
	public byte cursorIndex2;
	public byte[] npcSets;
	public String[] duelLines;
	short[][] levelTable;
	public byte mapIndex;
	public byte messageType;
	public int heroX;
	public int heroY;
	public byte fadeType;
	int delay;
	public byte[] itemFlags;
	public byte soundType;
	public final byte maxItems;
	public int[][] cardTable;
	public int cameraStep;
	/**
	 * enterMap writes indices 0 to 2, so the array needs at least three entries.
	 */
	public int[] cameraPath;
	public byte shopIndex;
	public byte animMode;
	public byte stageFlag;
	public Vector drawList;
	public byte stageStep;
	private final byte layerMax;
	public int attackGauge;
	public byte slotIndex;
	public int expPoints;
	public int checkPoint;
	public int waveCount;
	public int level;
	public int[] stats;
	public byte roomKind;
	public byte roomLayer;
	public byte roomEntry;
	public byte roomExit;
	public int questId;
	public int chargeTime;
	public int jumpTimer;
	public byte avatarIndex;
	public int attackTimer;
	public int[] bonusList;
	public int[] valueList;
	public byte[][] saveSlots;
	public int aiTimer;
	public int yOffset;
	public byte effectMode;
	public byte gaugeLevel;
	int rounds;
	int bonusCount;
	public byte rank;
	public byte blockKind;
	public byte bossKind;
	public byte zone;
	public short[][] dialogTable;
	public short[][] eventTable;
	public byte arrowCount;
	public byte jumpState;
	public int questStep;
	public int cycle;
	public byte[] eventLog;
	public Sprite animation;
	public byte attackPhase;
	public byte heroAnimB;
	public byte cardSet;
	public byte[] mapConfig;
	int focusIndex;
	public byte eventIndex;
	public String[] mapNames;
	public byte bonusTimer2;
	public byte goalIndex;
	public Mission hero;
	public Mission[] enemies;
	public byte actionCode;
	public int[] animSequence;
	public byte hitCount;
	private byte currentTrack;
	public boolean musicOn;
	public int volume;
	private boolean dirty;
	/**
	 * Entering any scene listed here marks the engine dirty.
	 */
	private byte[] stateMask;
	/**
	 * Music track per mapIndex, used when cardSet or heroAnimB is not positive; cardRewards gives
	 * the track otherwise.
	 */
	private byte[] cardLevels;
	private byte[] cardRewards;
	int savedTrack;
	int savedLoop;
	public byte[] npcFlags;
	private byte deferTimer;
	public Missile menuView;
	public byte battleStage;
	public byte[] menuItems2;
	public byte mainMenuIndex;
	public byte newGame;
	public int fadeProgress;
	/**
	 * advanceFade stops fadeProgress at this value and only then reports true, which lets menu
	 * input through.
	 */
	public int fadeLimit;
	public boolean menuReady;
	public byte[][] duelManTable;
	public byte[][] duelXmlTable;
	public short[][] pointTable;
	/**
	 * Maps attackPhase2 to a pointTable row; phases 0 to 7 use row 0, 8 to 12 row 1 and 13 to 19
	 * row 2.
	 */
	public byte[] components;
	public byte[][] duelFiveTable;
	public short[][] spriteFrames;
	public byte[] fixedCards;
	/**
	 * Entries 0 to 5 give the map data number for each charClass, and entries 6 to 11 give the map
	 * slot entered for that charClass.
	 */
	public byte[] mapStartRow;
	public byte[][] mapTiles;
	public byte[] stageItems;

	// mode 0 only records the requested state; any other mode switches to it at once
	private void changeState(int newState, int mode) {
		// lastKey is cleared even when the scene does not change.
		lastKey = -1;
		if (sceneState == newState)
			return;

		// The deferred request only fills subState and restarts deferTimer; sceneState stays as it
		// is until something else acts on subState.
		if (mode == 0) {
			subState = (byte) newState;
			deferTimer = 0;
		} else {
			// The old scene is saved before it is overwritten so that cancelBackState and similar
			// handlers can go back to it.
			escapeScene = sceneState;
			sceneState = (byte) newState;
			idleTicks = 0;
			if (IoUtil.containsByte(sceneState, stateMask)) {
				dirty = true;
			}
			// Scene 5 reached here only gets pendingCard 0, because setState(5) then returns
			// early; a switch to -1 sets pendingCard 1 and moves on to scene 5, which leaves
			// escapeScene at -1.
			if (sceneState == 5) {
				showSoundMenu(0);
			} else if (sceneState == -1) {
				showSoundMenu(1);
			}
		}
	}
	
	/**
	 * Same immediate switch as changeState but without the sound-menu hook for scenes 5 and -1.
	 */
	private void setState(int newState) {
		lastKey = -1;
		if (sceneState == newState)
			return;

		escapeScene = sceneState;
		sceneState = (byte) newState;
		idleTicks = 0;
		if (IoUtil.containsByte(sceneState, stateMask)) {
			dirty = true;
		}
	}

	public void setPendingCommand(byte command) {
		bossFlag2 = command;
		commandTimer = 0;
	}

	// puts the command into the first free slot unless it repeats the one before it
	public void queueCommand(int command) {
		for (int i = 0; i < commandQueue.length ; i++) {
			// The first free slot decides: a command equal to the one just before it is dropped,
			// the loop still stops there, and a full queue drops the command. Example: [3,-1,-1]
			// plus 3 stays the same, while plus 4 gives [3,4,-1].
			if (commandQueue[i] < 0) {
				if (i == 0) {
					commandQueue[i] = (byte) command;
				} else if (i > 0 && commandQueue[i - 1] != command) {
					commandQueue[i] = (byte) command;
				}
				break;
			}			
		}
	}
	
	public void clearCommands() {
		// Empties every slot and also ends the running command, so nothing is pending after this
		// call.
		for (int i = 0; i < commandQueue.length; i++) {
			commandQueue[i] = -1;
		}
		commandTimer = 0;
		bossFlag2 = -1;
	}

	private void extendCommandWindow(int action) {
		// Only action 4 acts: it moves a lagging timer up to three frames before the window ends.
		// Example: window 10 and timer 2 give a timer of 7.
		if (action == 4 && commandTimer < commandWindow - 3) {
			commandTimer = (byte) (commandWindow - 3);
		}
	}

	// advances the running command, or takes the next one from the queue
	public void reset() {
		// A command is running while bossFlag2 is non-negative, and each call advances its timer
		// by one.
		if (bossFlag2 >= 0) {
			commandTimer++;
			// In scene 27 a command simply runs until the timer passes the window.
			if (sceneState == 27) {
				if (commandTimer > commandWindow) {
					commandTimer = 0;
					bossFlag2 = -1;
				}
			} else if (bossFlag2 != 12 && commandTimer == commandWindow - 4) {
				commandTimer = (byte) (commandWindow - 5);
			} else if (commandTimer > commandWindow) {
				commandTimer = 0;
				bossFlag2 = -1;
			}
		} else {
			// When idle, the head of the queue becomes the pending command with its timer at 0,
			// the other entries shift left and the last slot is freed.
			if (commandQueue[0] >= 0) {
				setPendingCommand(commandQueue[0]);
				for (int i = 0; i < commandQueue.length - 1; i++) {
					commandQueue[i] = commandQueue[i + 1];
				}
				commandQueue[commandQueue.length - 1] = -1;
			}
		}
	}

	private void playSoundEffect(int id) {
		SoundPlayer.play(id);
	}

	private void idleUpdate() {
	}

	public void openMenu(){
		// A pending key 3 is turned into key action 3 before the menu scene is entered.
		if (isKeyPressed(3)) {
			setKeyAction(3);
		}
		setState(1);
	}

	private void resetRound() {
		resetBattle();
	}

	private void handleKeyNoop(int key) { }

	// loads the start-up resources step by step while the idle counter runs
	private void updateStoryStep() {
		// Each step moves idleTicks past its own trigger value (30 to 40, 50 to 55, and so on), so
		// every load step runs only once for each value the counter reaches.
		if (idleTicks < 100) {
			if (idleTicks == 30) {
				loadAllData();
				idleTicks = 40;
			} else if (idleTicks == 50) {
				GameData.resetCache(80);
				loadTileData(63);
				loadTileData(0);

				setKeyAction(44);
				setKeyAction(31);
				menuView = new Missile();
				menuView.initMissileFull(63, 1, 120, 160, 1, 0, 0, 0, 0, 0);
				idleTicks = 55;
			} else if (idleTicks == 70) {
				setKeyAction(1);
				setKeyAction(34);
				setKeyAction(43);
				loadActData("eff_h");
				// The player is created during the load so later scenes can use it before a stage
				// builds its own.
				player = new Hero();
				player.setupBody(0, 0, 0, 57, 90, 0);
				idleTicks = 77;
			} else if (idleTicks == 80) {
				setKeyAction(17);
				idleTicks = 85;
			} else if (idleTicks == 95) {
				setKeyAction(16);
				idleTicks = 100;
			}
		} else {
			// Once the counter reaches 100, loading is finished and the battle state is reset,
			// which ends in scene 3.
			resetRound();
		}
	}

	public void restartScene() {
		idleTicks = 0;
		openMenu();
		// openMenu has already asked for scene 1; the direct assignment makes sure the scene is 1
		// even when setState returned early.
		sceneState = 1;
		IoUtil.collectGarbage();
	}

	private void handleSoftKey(int key) {
		// Keys 4 and 5 start with music on at volume 40, key 6 starts muted, and all three restart
		// at the menu scene.
		if (key == 5 || key == 4) {
			musicOn = true;
			volume = 40;
			restartScene();
		} else if (key == 6) {
			volume = 0;
			musicOn = false;
			restartScene();
		}
	}

	private void stepIdle() { }

	private void resetBattle() {
		// The camera goes back to the origin and the level and records are reloaded before scene 3
		// is entered.
		battleStage = 0;
		cameraX = 0;
		cameraY = 0;
		reloadLevel();
		initRecordStore();
		setState(3);
	}

	private void startDuelNow() {
		startDuel();
	}

	private void handleBackKey(int key) {
		// Key 4 starts the duel only after checkDuelWin has set battleStage to 2.
		if (key == 4) {
			if (battleStage == 2) {
				startDuelNow();
			}
		}
	}

	private void checkDuelWin() {
		// When the view in mode 1 has finished playing, it restarts in mode 2 from frame -1, and
		// battleStage 2 then allows handleBackKey to start the duel.
		if(((Missile)menuView).mode  == 1 && menuView.done){
			battleStage = 2;
			((Missile)menuView).mode  = 2;
			menuView.frameIndex = -1;
			menuView.done = false;
			menuView.visible = true;
		}
		updateCurrentScreen();
	}

	private void updateCurrentScreen() {
		if (menuView != null) {
			menuView.update();
		}
	}

	private void startDuel() {
		// The cursor starts on the second menu entry when dirIndex is positive.
		if (dirIndex > 0) {
			mainMenuIndex = 1;
		} else {
			mainMenuIndex = 0;
		}
		GameData.resetCache(80);
		loadTileData(63);
		// Clearing the fade makes menu input wait until advanceFade reaches fadeLimit again.
		fadeProgress = 0;
		menuView = null;
		if (menuView == null) {
			menuView = new Missile();
			menuView.initMissileFull(63, 2, 120, 160, -1, 0, 0, 0, 0, 0);
		}
		setState(4);
	}

	// advances the fade and reports whether it has reached its limit
	public boolean advanceFade() {
		// Steps of 5 for each call: with fadeLimit 20 the fourth call returns true, and every
		// later call clamps and stays true.
		fadeProgress += 5;
		if (fadeProgress < fadeLimit) {
			return false;
		}
		fadeProgress = fadeLimit;
		return true;
	}

	public void resetFade() {
		fadeProgress = 0;
	}

	// main menu input: moves the cursor and runs the chosen entry once the fade has finished
	private void handleMenuKey2(int key) {
		if (menuReady) {
			switch (key) {
			case 0: 
			case 2:
				// Up moves wrap: with four entries, index 0 goes to 3. resetFade blocks the next
				// key until the fade has run again.
				mainMenuIndex--;
				if (mainMenuIndex < 0) {
					mainMenuIndex = (byte) (menuItems2.length - 1);
				}
				resetFade();
				break;
			case 1: 
			case 3:
				mainMenuIndex++;
				if (mainMenuIndex >= menuItems2.length) {
					mainMenuIndex = 0;
				}
				resetFade();
				break;
			case 4: 
			case 5:
				// The entry value is either a special code (35, 17, 37) or the scene number to
				// switch to.
				switch (menuItems2[mainMenuIndex]) {
				case 35:
					showIdleScreen();
					loadTips(17);
					break;
				case 17:
					// With dirIndex 0, entry 17 only queues command 0 and stays on the menu;
					// otherwise it clears newGame and loads tips 1.
					if (dirIndex == 0) {
						mainMenuIndex = 0;
						queueCommand(0);
						return;
					} else {
						newGame = 0;
					}
					showIdleScreen();
					loadTips(1);
					break;
				case 37: // exit
					Control.GameCanvas.midlet.exit();
					controller.shutdown();
					System.gc();
					break;
					
				default:
					showIdleScreen();
					// changeState with mode 2 switches at once, so the menu entry value becomes
					// sceneState directly.
					changeState(menuItems2[mainMenuIndex], 2);
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	private void updateMenuReady() {
		menuReady = advanceFade();
		if (menuView != null) {
			menuView.update();
		}
	}

	public void showIdleScreen() {
		((Missile) menuView).mode = 0;
		menuView.frameIndex = -1;
		menuView.done = false;
		menuView.visible = true;
		menuView.setAction(0);
		updateCurrentScreen();
	}

	public void showConfirmScreen() {
		((Missile) menuView).mode  = 2;
		menuView.frameIndex = -1;
		menuView.done = false;
		menuView.visible = true;
		menuView.setAction(2);
		updateCurrentScreen();
	}

	private void showSoundMenu(int card) {
		// pendingCard tells handleMenuAction whether a confirm starts a new game (0) or saves and
		// goes to scene 36 (any other value).
		pendingCard = (byte) card;
		setState(5);
	}

	private void confirmTurn() {
		showConfirmScreen();
		setState(4);
	}

	private void handleMenuAction(int action) {
		if (action == 2 || action == 3) {
			// Keys 2 and 3 toggle soundOn between 0 and 1; a confirm acts only while it is 0, and
			// otherwise it returns to scene 4 like key 6.
			soundOn = (soundOn + 1) % 2;
		} else if (action == 4 || action == 5) {
			if (soundOn == 0) {
				if (pendingCard == 0) {
					initInventory();
					reloadLevel();
					writeRecord();
					loadTips(1);
					newGame = 1;
				} else {
					writeRecord();
					setState(36);
				}
			} else {
				confirmTurn();
			}
		} else if (action == 6) {
			confirmTurn();
		}
	}
	
	private void refreshScreen() {
		updateCurrentScreen();
	}

	public int scaleValue(int value, int max, int scale) {
		if (value > max) {
			value = max;
		};
		// The value is capped at max, then scaled with truncating integer division. Example: value
		// 30, max 50 and scale 200 give 30*100*200/50/100 = 120, and value 70 gives 200.
		return value * 100 * scale / max / 100;
	}

	// returns 0 for the listed cell values, -1 for all others
	public byte getCellValue(int tile, int extra) {
		// Example: tile 59 with extra 7 returns 0, and with extra 8 returns -1.
		if (tile < 36 || tile == 57 || tile == 58 || (tile >= 70 && tile <= 79) || (tile == 59 && extra < 8)) {
			return 0;
		}
		return -1;
	}

	private void cancelBackState() {
		// Scene 4 needs its view restarted in confirm mode before the switch back; escapeScene
		// then becomes the scene being left.
		if (escapeScene == 4) {
			showConfirmScreen();
		}
		changeState(escapeScene, 2);
	}

	// volume settings: left lowers, right raises and starts the music if it was off, back leaves
	private void handleSliderKey(int key) {
		// Volume moves in steps of 10 within 0 to 100, and reaching 0 turns musicOn off.
		if (key == 2) {
			volume -= 10;
			if (volume <= 0) {
				volume = 0;
				musicOn = false;
			}
			if (musicState() != 0) {
				setVolume(volume);
			}
		} else if (key == 3) {
			volume += 10;
			if (volume >= 100) {
				volume = 100;
			}
			if (!musicOn) {
				musicOn = true;
				// The track is 0 when returning to scene 4, the reward track when cardSet and
				// heroAnimB are both positive, and the level track otherwise, all indexed by
				// mapIndex.
				if (escapeScene == 4) {
					currentTrack = 0; 
				} else if (cardSet > 0 && heroAnimB > 0) {
					currentTrack = cardRewards[mapIndex];
				} else {
					currentTrack = cardLevels[mapIndex];
				}
				// When musicState reports 0 the chosen track is started and resumed; otherwise
				// only the volume is applied.
				if (musicState() == 0) {
					playMusic(currentTrack, -1);
					resumeMusic();
				} else {
					setVolume(volume);
				}
			} else if (musicState() != 0) {
				setVolume(volume);
			}
		} else if (key == 6) {
			// Leaving with music off stops playback before the previous scene is restored.
			if (!musicOn) {
				stopMusic();
			}		
			cancelBackState();
		}
	}

	private void refreshIfMenu() {
		if (escapeScene == 4) {
			updateCurrentScreen();
		}
	}

	private void selectMenuItem() {
		if (escapeScene == 4) {
			showConfirmScreen();
		}
		// The page index starts from 0 the next time this screen opens.
		menuIndex = 0;
		changeState(escapeScene, 2);
	}
	
	private void handleMenuCursor(int key) {
		switch (key) {
		case 2:
			// The page index wraps at both ends: with three pages, left from 0 gives 2 and right
			// from 2 gives 0.
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = (byte) (GameData.pages.length - 1);
			}
			break;
		case 3:
			menuIndex++;
			
			if (menuIndex > GameData.pages.length - 1) {
				menuIndex = 0;
			}
			break;
		case 6:
			selectMenuItem();
			break;
		}
	}
	
	private void refreshIfOnScreen() {
		if (escapeScene == 4) {
			updateCurrentScreen();
		}
	}
	
	private void returnToPrevState() {
		if (escapeScene == 4) {
			showConfirmScreen();
		}
		changeState(escapeScene, 2);
	}
	
	private void onConfirmKey(int key) {
		if (key == 6) {
			returnToPrevState();
		}
	}

	private void refreshSoftScreen() {
		if (escapeScene == 4) {
			updateCurrentScreen();
		}
	}

	// resets the round statistics and starts the play-time clock
	private void resetStats2() {
		bonus = 0;
		startTime = System.currentTimeMillis();
		killCount = 0;
		killCount3 = 0;
		expEarned = 0;
		bonusTotal = 0;
		baseScore = 0;
		comboScore = 0;
		roundHits = 0;
		phaseTag = 0;
	}

	// stores the elapsed seconds and the round counters in the score table
	private void updateStats() {
		// The millisecond difference is cast to int before dividing, so the stored value is whole
		// seconds since resetStats2. scoreTable needs at least five entries.
		bonus = (int) (System.currentTimeMillis() - startTime) / 1000;
		scoreTable[0] = bonus;
		scoreTable[1] = (int) killCount3;
		scoreTable[2] = (int) expEarned;
		scoreTable[3] = bonusTotal;
		scoreTable[4] = (int) roundHits;
	}

	private void startBattleFromMenu() {
		showConfirmScreen();
		changeState(4, 2);
	}

	private void handleSpecialKey(int key) {
		switch (key) {
		case 2:
		case 3:
		case 5:
			// Keys 2, 3 and 5 only set the flag; key 6 goes back to scene 4 with the confirm view.
			specialReady = 1;
			break;
		case 6: {
			startBattleFromMenu();
		}
			break;
		default:
			break;
		}
	}

	private void refreshCurrentScreen() {
		updateCurrentScreen();
	}

	private void handleConfirmOnDuel(int key) {
		if(key == 6){
			// Key 6 unlocks input and, when music is on outside scene 1, restarts savedTrack with
			// savedLoop; currentTrack is chosen by the same rule as in handleSliderKey.
			inputLocked = false;
			if(musicOn && sceneState != 1){
				if (escapeScene == 4) {
					currentTrack = 0; 
				} else if (cardSet > 0 && heroAnimB > 0) {
					currentTrack = cardRewards[mapIndex];
				} else {
					currentTrack = cardLevels[mapIndex];
				}
				playMusic(savedTrack, savedLoop);
				resumeMusic();
			}
		}

	}
	
	private void openSettings() {
		changeState(34, 2);
	}

	public void loadDuelData() {
			// Every duel table is loaded here, and enterNextStage and loadStageAssets index them
			// by attackPhase2, bgIndex and charClass, so this must run first.
			duelManTable 	= loadByteMatrix("/data/duel/duel_man.data");
			duelXmlTable 	= loadByteMatrix("/data/duel/duel_xml.data");      
			duelFiveTable 	= loadByteMatrix("/data/duel/duel_five.data");
			mapTiles 			= loadByteMatrix("/data/duel/duel_refur.data");
			pointTable 		= readShortMatrix("/data/duel/duel_point.data");
			spriteFrames 	= readShortMatrix("/data/duel/duel_money.data");

			components 		= new byte[]{
			0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1,
			2, 2, 2, 2, 2, 2, 2
			};
			fixedCards		= new byte[]{0, 37, 39, 43, 44, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 61, 62};
			mapStartRow	= new byte[]{0, 1, 2, 3, 4, 5, 3, 5, 16, 6, 16, 33};
			duelLines 				= loadLines("/data/other/duel.tx");
	}

	private void enterNextStage() {
		resetLists();

		// charClass must be in 0 to 5, because it indexes both halves of mapStartRow.
		loadStageAssets(mapStartRow[charClass], mapStartRow[6 + charClass]);

		refreshTeam(0);
		initStage(6);

		menuView = null;
		// baseLevel and baseOffset were just set by buildCardTable inside loadStageAssets, so the
		// player can only be placed after that call.
		heroX = baseLevel;
		heroY  = baseOffset;
		player.posX  = heroX;
		player.posY = heroY;
		player.direction     = (byte) cardTable[0][2];
		// Each spriteFrames row has three values per bgIndex; entries 1 and 2 give the money
		// range.
		moneyCap = spriteFrames[attackPhase2][bgIndex * 3 + 2];
		moneyBase = spriteFrames[attackPhase2][bgIndex * 3 + 1];

		enterMap(mapStartRow[6 + charClass]);

		dropItem = -1;
		// Half the rolls give a drop; mapTiles rows hold two values per bgIndex, the drop item
		// first and then the value passed to setupRoom.
		if (randomRange(0, 10) < 5) {
			dropItem = mapTiles[attackPhase2][bgIndex * 2];
		}

		createBattleMenu();
	}

	// loads the map, monster, npc and dialog data of a duel stage
	private void loadStageAssets(int mapNo, int slot) {
		clearCommands();
		stageFlag = 1;

		stageStep = 0;
		focusIndex = -1;
		stageItems = new byte[]{0,0,0};
		goalIndex = -1;
		eventLog = new byte[10];		

		GameData.resetCache(80);
		for (int i = 0; i < fixedCards.length; i++) {
			loadTileData(fixedCards[i]);
		}
		for(int i = 0; i < duelXmlTable[attackPhase2].length ; i ++){
			loadTileData(duelXmlTable[attackPhase2][i]);
		}

		// Shared tables are cleared before reloading so stale data from the last stage is not
		// kept.
		GameData.mapTable = null;
		GameData.boxTable = null;
		GameData.monsterTable   = null;
		GameData.spawnPoints = null;
		GameData.pickupTable = null;
		animation = null;
		mapConfig = readByteArray("/data/map/map" + mapNo + ".ddd");
		loadRoomMap(mapNo);
		GameData.monsterTable      = loadMonsterData(5);
		// The generated duel monsters replace the loaded row of the target slot, so this must
		// follow loadMonsterData(5).
		GameData.monsterTable[slot] = buildCardTable();
		GameData.refreshPoints = loadMonsterData(10 + mapNo);
		GameData.npcStats     = readShortArray("/data/npc/npc" + IoUtil.padNumber(npcSets[attackPhase2] - 1, 3) + ".data");
		GameData.bossStats     = readShortArray("/data/npc/boss.data");
		// One flag per map entry, because mapTable has mapStride values for each map; cellStates
		// below uses the same count.
		npcFlags       = new byte[GameData.mapTable.length / GameData.mapStride];

		setupRoom(slot, mapTiles[attackPhase2][bgIndex * 2 + 1]);

		GameData.spawnPoints = loadMonsterData(mapNo + 20);

		mapNames = loadLines("/data/map/nameList" + IoUtil.padNumber(mapNo, 2) + ".tx");

		cellStates =  new byte[npcFlags.length][];

		// Only the duel slot gets per-monster cell states, one for each generated monster.
		cellStates[slot] = new byte[GameData.monsterTable[slot].length];
		loadBossWaveFlag();

		loadDoorMap(mapNo);
		GameData.pickupTable = readShortMatrix("/data/map/" + IoUtil.padNumber(mapNo, 2) + ".pickup");

		dialogTable   = readShortMatrix("/data/other/cartoon_dialog.data");

		player = new Hero();
		player.setupBody(0, 0, 0, 50, 50, 0);
	}

	// builds the monster rows of the duel map from the point, man and five tables
	public short[][] buildCardTable() {
		
		byte phase = attackPhase2;
		byte row = components[phase];
		// A pointTable row has four shorts per monster, then a trailer whose third and second
		// values from the end give the start position. Example: length 22 gives 22/4-1 = 4
		// monsters, with the start at indices 19 and 20.
		int length = pointTable[row].length;

		short[][] slots = new short[length / 4 - 1][9];

		int first = 0;
		int last = duelFiveTable[phase].length - 1;
		int offset = 0;

		// Classes other than 0 and 2 shift every y coordinate, including the start, down by 80.
		if (charClass != 0 && charClass != 2) {
			offset = 80;
		}

		baseLevel = pointTable[row][length - 3];
		baseOffset = pointTable[row][length - 2] + offset;
		int unused = 0;
		for (int i = 0; i < slots.length; i++) {
			short kind = pointTable[row][i * 4];
			// Column 0 holds the man id minus one, and buildActors adds the one back. Columns 1, 5
			// and 8 stay zero.
			slots[i][0] = (short) (duelManTable[phase][i] - 1);
			slots[i][1] = 0;
			slots[i][2] = pointTable[row][i * 4 + 1];
			slots[i][3] = (short) (pointTable[row][i * 4 + 2] + offset);
			slots[i][4] = pointTable[row][i * 4 + 3];
			// Kinds 0 to 3 are kept and higher kinds become 4 plus cursorIndex2; only kinds above
			// 1 get a random five-table value offset by bgIndex.
			slots[i][6] = (short) (kind < 4 ? kind : 4 + cursorIndex2);
			slots[i][7] = (short) (kind > 1 ? duelFiveTable[phase][randomRange(first, last)] + 1 + bgIndex : 0);
			// In row 2 a kind-0 monster usually becomes kind 3; a roll of 3 gives an extra value
			// of (3-1)*5+1 = 11.
			if (row == 2 && kind == 0) {
				int roll = randomRange(0, 5);
				if (roll > 0) {
					slots[i][6] = 3;
					slots[i][7] = (short) ((roll - 1) * 5 + 1);
				}
			}
		}
		return slots;
	}

	// creates the actors of the current map; without monster data a single hidden placeholder is used
	public void buildActors() {
		pendingStage = -1;
		actors = null;
		attackPhase = 0;
		bonusTimer2 = 0;		
		int tmp1 = 0;
		int tmp2 = 0;
		int tmp3 = 0;
		int tmp4 = 0;
		int tmp5 = 0;
		int tmp6 = 0;
		int tmp7 = 0;

		// Each monster row gives the frame (column 0 plus 1), the position and width (2 to 4), the
		// direction (5), the kind (6 plus 1) and the extra value (7).
		if (GameData.monsterTable[currentMap] != null && GameData.monsterTable[currentMap].length > 0) {
			actors = new Actor[GameData.monsterTable[currentMap].length];
			for (int idx = 0; idx < actors.length; idx++) {
				actors[idx] = new Actor();
				int firstFrame = GameData.monsterTable[currentMap][idx][0] + 1;
				short posX = GameData.monsterTable[currentMap][idx][2];
				short posY = GameData.monsterTable[currentMap][idx][3];
				short width = GameData.monsterTable[currentMap][idx][4];
				int kind = GameData.monsterTable[currentMap][idx][6] + 1;
				short dir= GameData.monsterTable[currentMap][idx][5];
				short extra = GameData.monsterTable[currentMap][idx][7];
				
				actors[idx].init(firstFrame, width, kind,
				posX, posY, dir, idx, firstFrame);

				int  kindIdx = kind - 1;
				// Kinds 1 to 5 read npcStats row kind-1, with health times 100; higher kinds read
				// bossStats row kind-6.
				if (kind < 6) {
					actors[idx].attachModel(
					GameData.npcStats[kindIdx * GameData.statStride] * 100,
					GameData.npcStats[kindIdx * GameData.statStride + 1], GameData.npcStats[kindIdx * GameData.statStride + 2],
					GameData.npcStats[kindIdx * GameData.statStride + 3], GameData.npcStats[kindIdx * GameData.statStride + 4], extra);
				} else {
					// boss stats scale with the duel level
					actors[idx].attachModel(
					GameData.bossStats[(kindIdx - 5) * GameData.statStride] * 100 * (bgIndex + 1),
					GameData.bossStats[(kindIdx - 5) * GameData.statStride + 1] * (bgIndex + 1), GameData.bossStats[(kindIdx - 5) * GameData.statStride + 2] * (bgIndex + 1),
					GameData.bossStats[(kindIdx - 5) * GameData.statStride + 3], GameData.bossStats[(kindIdx - 5) * GameData.statStride + 4], extra);
				}
				// bonusTimer2 ends as the number of actors that start with health.
				if (actors[idx].health > 0) {
					bonusTimer2++;
				}
			}
		} else {
			// The placeholder sits off-screen at -150, -150 and is inactive, so actors is never
			// empty when startBattle runs.
			actors = new Actor[1];
			actors[0] = new Actor();
			actors[0].init(0, 0, 0, -150, -150, 0, 0, -1);
			actors[0].active = false;
			resetEnemies();
		}
		startBattle();
	}

	// enters a map: reads its bounds, clamps the camera, and sets up actors, missions and view
	private void enterMap(int mapId) {
		clearDeferred();
		killCount   = 0;
		battleTicks       = 0;
		eventIndex = -1;
		previousMap   = currentMap;
		currentMap = mapId;
		cameraStep  = 0;
		cameraPath[0] = -240;
		cameraPath[1] = 0;
		cameraPath[2] = 240;

		// A mapTable entry holds mapStride values: size, bounds and theme in order.
		mapWidth = GameData.mapTable[mapId * GameData.mapStride];
		mapHeight = GameData.mapTable[mapId * GameData.mapStride + 1];
		mapLeft = GameData.mapTable[mapId * GameData.mapStride + 2];
		mapTop = GameData.mapTable[mapId * GameData.mapStride + 3];
		mapRight = GameData.mapTable[mapId * GameData.mapStride + 4];
		mapBottom = GameData.mapTable[mapId * GameData.mapStride + 5];
		mapTheme = GameData.mapTable[mapId * GameData.mapStride + 6];
		moveDirX = 0;
		moveDirY = 0;
		moveTicks = 0;
		moveState = 0;
		buildObstacles();
		for(int i = 0;i < wallEffects.length; i++){
			wallEffects[i].visible = false;
		}
		// Example: viewWidth 240 and mapWidth 480 give a minimum of -240, so cameraX ends within
		// -240 to 0. A map smaller than the view gives a positive minimum, and because that check
		// runs last the camera ends at it.
		minCameraX = viewWidth - mapWidth;
		minCameraY = viewHeight - mapHeight;
		cameraOffset = viewOffset;
		if (cameraX > 0) {
			cameraX = 0;
		}
		if (cameraY > 0) {
			cameraY = 0;
		}
		if (cameraX < minCameraX) {
			cameraX = minCameraX;
		}
		if (cameraY < minCameraY) {
			cameraY = minCameraY;
		}
		// justEntered lasts for one frame, since updateFrame clears it at its end.
		justEntered = true;
		dirty = true;
		loadGroupObjects();
		if (getStageFlag() >= 0) {
			buildActors();
			if (allEnemiesDone() == 0) {
				reviveEnemies();
			}
		} else {
			resetEnemies();
		}
		dirty = true;
		spawnPhase = 1;
		if (GameData.boxTable[mapId] != null) {
			loadBoxes(GameData.boxTable[mapId]);
		}
		// Missions with status 2 are applied on entry; a hero result of 0 cancels the entry flag.
		if(hero.status == 2){
			updateRoadClosed();
			if(applyEnemyEffect(hero, mapId) == 0){
				justEntered = false;
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].status == 0) {
				updateEnemy(enemies[i], mapId);
			}
			if ( enemies[i].status == 2) {
				readEntityByte(enemies[i], mapId);
			}
		}
		decayEffects();
		recalcMonsterStats();
		loadMap(mapId);
		clampView();
		// A mapConfig entry holds configStride values; entries 0, 1, 3 and 4 are read here.
		roomKind    = mapConfig[mapId * GameData.configStride];
		roomLayer   = mapConfig[mapId * GameData.configStride + 1];
		roomEntry = mapConfig[mapId * GameData.configStride + 3];
		roomExit = mapConfig[mapId * GameData.configStride + 4];

		animation = new Sprite(readShortCube("/data/man/" + effectId + ".gx"), effectId);
	}

	private void handleCameraKey(int key) {
		switch (key) {
			case 6:
			openWarMenu();
				break;
			case 12:
				player.act = useSkill(0);
				break;
			case 13:
				player.act = useSkill(1);
				break;
			default:
				break;
		}
	}

	// one battle frame: updates all parts, then ends the battle after a short delay
	private void updateFrame() {
		battleTicks++;
		// The counter wraps back to 10 instead of growing without limit.
		if (battleTicks > 10000) {
			battleTicks = 10;
		}
		if(tick % 1000 == 0){
			comboCount = 0;		
		}
		updateBattleMenu();		
		// The draw list is emptied before the updates below fill it again for this frame.
		drawList.setSize(0);
		applyHeroAction();
		updateMonsterAi();
		updateLogic();
		updateView2();
		checkTriggers();
		updateAll();
		updateCombat();

		if(!battleRunning){
			// After the battle stops, endDelay counts six frames (0 to 5), and the seventh frame
			// acts: while busy and needsRedraw are both set it clears busy and counts again;
			// otherwise it clears commands and resumes the battle loop.
			if(endDelay > 5){
				if(busy && needsRedraw){
					busy = false;
					endDelay = 0;
				}else {
					clearCommands();
					needsRedraw = false;
					busy = false;
					battleRunning = true;
					endDelay = 0;
				}
			}else endDelay++;
		}

		if (battleRunning) {
			updateAll2();
		}
		justEntered = false;
	}

}

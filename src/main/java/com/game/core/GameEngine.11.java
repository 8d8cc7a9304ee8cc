/*
 * Runs one game session: it loads the static tables into GameData, sets up a level, and each frame
 * advances attack hitboxes (bullets) and map objects. For each it resolves hits between them, the
 * player and the actors, then queues the visible ones for drawing with addSorted. Hit damage
 * combines the attacker's power, its rank and baseY against the target's defense. Map objects come
 * from GameData.mapObjects for currentMap, and a destroyed object has its row cleared so later
 * loads skip it. Progress is saved to a single record in a record store, and writeState and
 * readState must list the same fields in the same order and widths.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public class GameEngine {
// >>> new fields
// after: random
	/**
	 * Name of the record store that initRecordStore, readRecord and writeRecord all open.
	 */
	private static final String data = "glue5";
// <<< new fields

	private void addAttackObject(int prop, int x, int y, int action, int w, int h, int dir, Character actor) {
		Missile hurt = new Missile();
		hurt.initMissile(prop, x, y, action, w, h, dir);
		int i = actor.extra;
		// hitCount records the owning actor so applyHit can skip it. Actors with a negative side
		// get -1, which equals the index applyHit uses for the player, so their hitboxes never
		// hurt the player.
		if (actor.side < 0)
			hurt.hitCount = -1;
		else
			hurt.hitCount = i;
		if (i >= 0) {
			hurt.fireDelay = actor._att;
			// Damage is kept in fireDelay, e.g. _att 8, duelFive entry 2, baseY 5 and player
			// defense 4 give 8*3+5-4 = 25.
			if (actor.bodyIndex > 0) {
				hurt.fireDelay = actor._att * (GameData.duelFive[actor.bodyIndex * GameData.fiveStride + 1] + 1) + baseY
						- player2.defense;
			}
		}
		bullets.addElement(hurt);
	}

	private boolean isTargetHit(Missile bullet, Character enemy) {
		if (!bullet.hasDrawBox || !enemy.hasHitBox)
			return false;
		return (IoUtil.rectsIntersect(bullet.getDrawBounds(), enemy.getHitBounds()));
	}

	private void updateBullets() {
		Missile currentHurt;
		byte rank;
		byte levelIndex = 0;
		Character enemy;
		rank = -1;
		int size = bullets.size();
		// Walks backwards so removeElementAt(j) does not shift bullets that are still to be
		// visited.
		for (int j = (size - 1); j >= 0; j--) {
			currentHurt = (Missile) bullets.elementAt(j);
			currentHurt.updateBoxes();
			currentHurt.update();
			// Only kinds whose slot index is 44 or more give a non-negative rank and are tested
			// against actors; every kind is still tested against the player below.
			rank = (byte) (indexOfSlot(currentHurt.type) - 44);
			levelIndex = 0;
			if (rank >= 0) {
				int a = entityRewards[0][2];
				int b = entityRewards[1][2];
				int a2 = entityRewards[0][1];
				int b2 = entityRewards[1][1];
				// When both rows match, a equals b, so the second row's level is the one taken.
				if (rank == a && rank == b) {
					if (a > b)
						levelIndex = (byte) a2;
					else
						levelIndex = (byte) b2;
				} else if (rank == a) {
					levelIndex = (byte) a2;
				} else if (rank == b) {
					levelIndex = (byte) b2;
				}
				Object t = null;
				int actorsLen = actors.length;
				for (byte i = 0; i < actorsLen; i++) {
					enemy = actors[i];
					if (enemy.active && enemy.onScreen) {
						// The actor's array index is passed so applyHit can compare it with the
						// hitbox's owner.
						applyHit(currentHurt, enemy, levelIndex, i);
					}
				}
			}

			Hero player;
			player = this.player2;
			// The player is tested only while guardState is 0.
			if (player.guardState == 0) {
				applyHit(currentHurt, player, -1, -1);
			}
			// Dead hitboxes are dropped before drawing; the rest are queued through addSorted.
			if (!currentHurt.active) {
				bullets.removeElementAt(j);
				continue;
			}
			if (currentHurt.onScreen) {
				addSorted((Sprite2) currentHurt);
			}
		}
	}

	// A negative index means the hit comes from an enemy and lands on the given actor.
	public void applyHit(Missile hurt, Character m, int rank, int idx) {
		// This early return keeps a hitbox from hurting the actor whose index it carries in
		// hitCount.
		if (hurt.hitCount == idx) {
			return;
		}
		if (idx < 0) {
			if (m.state != 6 && isTargetHit(hurt, m)) {
				// This local shadows the field attackPower. It is half the stored fireDelay, and
				// on difficulty 1 anything below 3 becomes maxHp/100 plus 0 to 5, e.g. maxHp 350
				// gives 3 to 8.
				int attackPower = hurt.fireDelay / 2;
				if (difficulty == 1 && attackPower < 3) {
					attackPower = player2.maxHp / 100 + randomRange(0, 5);
				}
				m.curHp -= attackPower;
				// The facing is derived from the owning actor, so hitCount must index actors here.
				m.direction = updateTaskText(actors[hurt.hitCount].direction, m.direction);
				if (m.curHp > 0) {
					m.setAction(6);
					m.act = 17;
				} else {
					m.act = 3;
				}
				addEvent49(m, 6);
			}
		} else if (m.state != 6 && isTargetHit(hurt, m)) {
			// Damage to an actor uses the field attackPower scaled by rank+1; e.g. attackPower 10,
			// rank 2, baseY 5 and defense 7 give 30+5-7 = 28.
			int curHp = attackPower * (rank + 1) + baseY - m.defense;
			m.spawnTick = 11;
			m.direction = updateTaskText(player2.direction, m.direction);
			// Kind 48 on an unstunned actor turns the damage into guard (damage/20) instead of
			// lowering curHp, and stuns it once.
			if (m.stun == 0 && hurt.type == 48) {
				m.guard = curHp / 20;
				addEventAt(m.x, m.y, 20, idx);
				m.stun = 1;
			} else if (m.dodge == 0 && hurt.type == 46) {
				if (randomRange(0, 100) < 10 * rank) {
					m.curHp -= curHp;
					addEvent52(m.x, m.y, 20, idx);
					m.dodge = 1;
					m.setDelta(1, 1);
				}
			} else {
				m.curHp -= curHp;
			}
			if (animFrame2 > killCount3) {
				killCount3 = animFrame2;
			}
			countdown = 60;
			hitEffectTimer = 3;
			targetIndex = idx;
			addEvent49(m, 6);
		}
	}

	private void loadGroupObjects() {
		// Returns with the vector empty when there is no map data.
		objects.removeAllElements();
		if (GameData.mapObjects == null || GameData.mapObjects.length == 0)
			return;
		int p_Lenth = GameData.mapObjects[currentMap].length;
		int pro = 0;
		int copy_num = 1;
		int frame_num = 0;
		int hp = 0;
		int time = 0;
		int damage = -1;
		int isFinishFrame = 1;
		int tmp1 = 0, tmp2 = 0;
		int pro1 = 0, pro2 = 0;
		if (p_Lenth > 0) {
			for (int j = 0; j < p_Lenth; j++) {
				short st = GameData.mapObjects[currentMap][j][1];
				// A negative column 1 marks a row cleared by clearMapObject, so the object is not
				// spawned again.
				if (st < 0) {
					continue;
				}
				int x = GameData.mapObjects[currentMap][j][2];
				int y = GameData.mapObjects[currentMap][j][3];
				int action = GameData.mapObjects[currentMap][j][4];
				tmp1 = GameData.mapObjects[currentMap][j][6];
				tmp2 = GameData.mapObjects[currentMap][j][7];
				pro = GameData.mapObjects[currentMap][j][8];
				// Damage is fixed at -1 and isFinishFrame at 1, and the row number j is passed
				// last.
				addObject(pro, st, x, y, damage, action, isFinishFrame, tmp1, tmp2, j);
			}
		}
	}

	private void addObject(int prop, int index, int x, int y, int hp, int action, int atk,
			int isAutoFade, int isMapSlot, int slotIndex) {
		Missile gei = null;
		gei = new Missile();
		gei.initMissileFull(prop, index, x, y, hp, action, atk, isAutoFade, isMapSlot, slotIndex);
		objects.addElement(gei);
		gei = null;
	}

	private void clearMapObject(int index) {
		// The change lives in the static GameData table, so it lasts across later loads of this
		// map.
		GameData.mapObjects[currentMap][index][1] = -1;
	}

	/**
	 * Tests the player's attack box against the object's body, i.e. the player damaging it.
	 */
	private boolean checkPlayerHit(Missile item) {
		if (!player2.hasDrawBox || !item.hasHitBox)
			return false;
		return (IoUtil.rectsIntersect(player2.getDrawBounds(), item.getHitBounds()));
	}

	/**
	 * Tests the object's attack box against the player's body, i.e. the object damaging the
	 * player.
	 */
	private boolean checkEnemyHit(Missile item) {
		if (!player2.hasHitBox || !item.hasDrawBox)
			return false;
		return (IoUtil.rectsIntersect(player2.getHitBounds(), item.getDrawBounds()));
	}

	private void updateObjects() {
		// The loop runs backwards so removals skip nothing; objects appended during the loop sit
		// past i and are first processed next frame.
		for (int i = objects.size() - 1; i >= 0; i--) {
			Missile e = (Missile) objects.elementAt(i);
			e.updateBoxes();
			if (checkPlayerHit(e)) {
				e.active = false;
				// A struck object with no health left spawns its next stage (step+1, hp 1) at the
				// same spot.
				if (e.duration <= 0)
					addObject(e.type, (e.animId + 1), e.x, e.y, 1, e.direction, 1, e.damage, e.missileSpeed, e.extra);
			} else if (checkEnemyHit(e)) {

				// A hit plays act 4, or act 6 on every third hit. Each hit costs 2 percent of
				// maxHp counted in whole percents, e.g. maxHp 250 loses 4.
				player2.act = 4;
				comboCount++;
				if (comboCount > 2) {
					comboCount = 0;
					player2.act = 6;
				}
				player2.updateTick(player2.act);
				player2.curHp -= (player2.maxHp / 100) * 2;
			} else {
				// Only objects that neither hit nor were hit run their own update this frame.
				e.update();
			}

			if (!e.active) {
				// Kind 59 at step 9 is replaced by step 10 rather than dropping anything.
				if (e.type == 59 && e.animId == 9)
					addObject(e.type, (e.animId + 1), e.x, e.y, -1, e.direction, 1, e.damage, e.missileSpeed, e.extra);
				else {
					if (e.duration > 0) {
						if (e.damage >= 0 && e.missileSpeed > 0) {
							// dropMax is read from column 2 of the object's duelIcon row.
							int dropMax = GameData.duelIcon[(e.damage * GameData.iconStride + 2)];
							if (e.duration > 0)
								addEvent58(dropMax, e.x, e.y, -1, e.direction, e.damage, e.missileSpeed, e.extra);
						}
					}
				}

				// Kind 60 keeps its map row and instead passes its trigger to the hero and to
				// every enemy of kind 2.
				if (e.type != 60) {
					clearMapObject(e.extra);
				} else {
					setEnemyStateThree(hero, e.hitIndex);
					for (int y = 0; y < enemies.length; y++) {
						if (enemies[y].status == 2) {
							setEnemyStateThree(enemies[y], e.hitIndex);
						}
					}

				}
				objects.removeElementAt(i);
				continue;
			}

			if (e.onScreen) {
				addSorted((Sprite2) e);
			}
		}

	}

	public void loadBoxes(short[][] data) {
		// boxes is reset first, so null or empty data leaves it null.
		boxes = null;
		int cout = 0;
		if (data == null || data.length == 0) {
			return;
		}
		// The first pass counts rows with a nonzero column 0 so the array is sized exactly; the
		// second pass fills it in the same order.
		for (int i = 0; i < data.length; i++) {
			if (data[i][0] == 0)
				continue;
			cout++;
		}
		boxes = new Effect[cout];
		int j = 0;
		int frameNo = 0, pro = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i][0] == 0)
				continue;
			boxes[j] = new Effect();

			// X is the midpoint of columns 1 and 3, shifted by the type in column 8: +10 for 0,
			// -20 for 2, none for 1 or 3; e.g. 100 and 140 with type 0 give 130.
			frameNo = data[i][1] + ((data[i][3] - data[i][1]) / 2);
			switch (data[i][8]) {
			case 1:
			case 3:
				frameNo += 0;
				break;
			case 0:
				frameNo += 10;
				break;
			case 2:
				frameNo -= 20;
			}
			// Y is the midpoint of columns 2 and 4, plus 30 only for type 1.
			pro = data[i][2] + ((data[i][4] - data[i][2]) / 2);
			switch (data[i][8]) {
			case 1:
				pro += 30;
				break;
			case 3:
				pro += 0;
				break;
			}
			// The second argument is 21 plus the type, so types 0 to 3 give 21 to 24.
			boxes[j].initEffect(58, (21 + data[i][8]), frameNo, pro, 0);

			j++;
		}

	}

	public void tickBoxes() {
		// Expects loadBoxes to have built a non-null array.
		for (int i = 0; i < boxes.length; i++) {
			boxes[i].update();
		}
	}

	private void loadAllData() {
		// initLevel and resetCounters read manData and duelArm from these tables, so this must run
		// before them.
		GameData.manData = readShortArray("/data/other/man.data");
		GameData.warNames = loadLines("/data/task/warName.tx");
		GameData.duelArm = readShortArray("/data/duel/arm.data");
		GameData.duelByr = readShortArray("/data/duel/byr.data");
		GameData.taskMain = readByteMatrix("/data/other/task_main.data");
		GameData.taskSide = readByteMatrix("/data/other/task_side.data");
		GameData.duelFive = readByteArray("/data/duel/five.data");
		GameData.manIndex = readByteArray("/data/duel/man_idx.data");
		GameData.duelIcon = readShortArray("/data/duel/icon.data");
		GameData.armNames = loadLines("/data/other/arm.tx");
		GameData.recordTable = new int[3][10];
		GameData.itemNames = loadLines("/data/task/itname.tx");
		GameData.buyData = readShortArray("/data/other/buy_data.data");
		GameData.taskData = readShortArray("/data/other/task.data");
		GameData.taskLogic = readShortArray("/data/other/task_logic.data");
		GameData.tips = loadLines("/data/other/tips.tx");
		GameData.cartoonTexts = loadLines("/data/other/cartoon_s.tx");
		GameData.roomNames = loadLines("/data/other/roomname.tx");
		GameData.npcActs = readByteArray("/data/npc/man_act.data");
		GameData.cartoonLogic = readShortArray("/data/other/cartoon_logic.data");
		GameData.cartoonCent = readShortArray("/data/other/cartoon_Cent.data");
		GameData.helpTexts = loadLines("/data/other/help.tx");
		GameData.aboutTexts = loadLines("/data/other/about.tx");

		loadDuelData();
	}

	public int abs(int a) {
		if (a < 0)
			a *= -1;
		return a;
	}

	public void reloadLevel() {
		initLevel();
	}

	private void initRecordStore() {
		try {
			// Opening with create set to true makes the store if it is missing; an empty store
			// gets a one-byte placeholder so that record 1 exists for writeRecord.
			recordStore = RecordStore.openRecordStore(data, true);
			if (recordStore.getNumRecords() <= 0) {
				byte record[] = new byte[1];
				record[0] = 0;
				recordStore.addRecord(record, 0, record.length);
				dirIndex = 0;
			} else {
				dirIndex = 1;
				readRecord();
			}
		} catch (Exception ex) {

		} finally {
			// Every failure is swallowed, and each method's finally block closes the store it
			// opened.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private void readRecord() {
		try {
			recordStore = RecordStore.openRecordStore(data, true);
			byte[] buffer = new byte[recordStore.getRecordSize(1)];
			byte[] record = recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			// A failure partway through leaves the fields read so far updated and the rest
			// unchanged.
			readState(dis);
			dis.close();
			bais.close();
		} catch (Exception ex) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private void writeRecord() {
		try {
			recordStore = RecordStore.openRecordStore(data, true);
			ByteArrayOutputStream baos = null;

			baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);
			writeState(dos);
			byte[] record = baos.toByteArray();
			// Record 1 is overwritten in place, so initRecordStore must have created it first.
			recordStore.setRecord(1, record, 0, record.length);
			dos.close();
			baos.close();
		} catch (Exception ex) {
			System.out.println("rms_Write_RMS have error." + ex.toString());
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public void initLevel() {
		hpLimit = (byte) GameData.manData[6];
		availableCount = (byte) GameData.manData[7];
		leftLane = (byte) -1;
		armorSlot = (byte) -1;

		entityRewards[0][0] = (byte) GameData.manData[13];
		entityRewards[1][0] = (byte) GameData.manData[14];
		saveInventoryState();
		// Both rows are replaced by copyRow of the manData entries minus baseLevel2, after
		// saveInventoryState has run with column 0 seeded.
		entityRewards[0] = copyRow(GameData.manData[13] - baseLevel2);
		entityRewards[1] = copyRow(GameData.manData[14] - baseLevel2);
		elapsedFrames = 0;
		// leftLane and armorSlot are decided from the manData counts before resetCounters
		// overwrites hpLimit and availableCount.
		if (hpLimit > 0) {
			leftLane = (byte) 0;
		}
		if (availableCount > 0) {
			armorSlot = (byte) 0;
		}
		// Each equipped slot holds its row number, or -1 when that row's laneIndex column is
		// negative.
		if (entityRewards[0][laneIndex] >= 0) {
			equippedItems[0] = (byte) 0;
		} else {
			equippedItems[0] = (byte) -1;
		}
		if (entityRewards[1][laneIndex] >= 0) {
			equippedItems[1] = (byte) 1;
		} else {
			equippedItems[1] = (byte) -1;
		}
		resetCounters();

		progress2 = (byte) GameData.manData[12];
		progressFrac = 0;
		goalValue = GameData.manData[15];

		// teamCounts has maxItems entries, all -1 except entry 0, which starts at 0.
		teamCounts = new int[maxItems];
		IoUtil.fillArray(teamCounts, -1);
		teamCounts[0] = 0;

		itemCounts = new int[10];
		itemSlots = new int[8];

		mapIndex = 0;
	}

	public void resetCounters() {
		hpLimit = GameData.duelArm[0];
		baseY = GameData.duelArm[1];
		timeLimit = GameData.duelArm[3];
		timeLeft = GameData.duelArm[2];
		availableCount = 0;
		killCount2 = 0;
		trickCount = 0;
		gameTime = 0;
		comboBonus = 0;
		bonusTimer = 0;
	}

	public void readState(DataInputStream inputstream) throws IOException {

		extraByte68 = inputstream.readByte();

		hpLimit = inputstream.readByte();

		timeLimit = inputstream.readByte();

		timeLeft = inputstream.readInt();

		baseY = inputstream.readInt();

		availableCount = inputstream.readByte();

		trickCount = inputstream.readByte();

		killCount2 = inputstream.readInt();

		gameTime = inputstream.readInt();

		comboBonus = inputstream.readInt();

		bonusTimer = inputstream.readInt();

		progress2 = inputstream.readByte();

		progressFrac = inputstream.readInt();

		elapsedFrames = inputstream.readInt();

		goalValue = inputstream.readInt();

		mapIndex = inputstream.readByte();

		IoUtil.readInts(inputstream, teamCounts);
		IoUtil.readIntArrays(inputstream, GameData.recordTable);

		leftLane = inputstream.readByte();
		armorSlot = inputstream.readByte();

		IoUtil.readBytes(inputstream, equippedItems);
		IoUtil.readByteArrays(inputstream, entityRewards);

		IoUtil.readBytes(inputstream, flagBytes);
		IoUtil.readBytes(inputstream, extraData);
	}

	/**
	 * hpLimit, timeLimit, availableCount and trickCount are written as single bytes, so only
	 * values in -128..127 survive a save; e.g. 200 reads back as -56.
	 */
	public void writeState(DataOutputStream dataoutputstream) throws IOException {

		dataoutputstream.writeByte(extraByte68);

		dataoutputstream.writeByte(hpLimit);

		dataoutputstream.writeByte(timeLimit);

		dataoutputstream.writeInt(timeLeft);

		dataoutputstream.writeInt(baseY);

		dataoutputstream.writeByte(availableCount);

		dataoutputstream.writeByte(trickCount);

		dataoutputstream.writeInt(killCount2);

		dataoutputstream.writeInt(gameTime);

		dataoutputstream.writeInt(comboBonus);

		dataoutputstream.writeInt(bonusTimer);

		dataoutputstream.writeByte(progress2);

		dataoutputstream.writeInt(progressFrac);

		dataoutputstream.writeInt(elapsedFrames);

		dataoutputstream.writeInt(goalValue);

		dataoutputstream.writeByte(mapIndex);

		IoUtil.writeInts(dataoutputstream, teamCounts);
		IoUtil.writeIntArrays(dataoutputstream, GameData.recordTable);

		dataoutputstream.writeByte(leftLane);
		dataoutputstream.writeByte(armorSlot);

		IoUtil.writeBytes(dataoutputstream, equippedItems);
		IoUtil.writeByteArrays(dataoutputstream, entityRewards);

		IoUtil.writeBytes(dataoutputstream, flagBytes);
		IoUtil.writeBytes(dataoutputstream, extraData);
		if (progress2 > 1)
			dirIndex = 1;
	}

	public void setText(String str, int x, int y, int w, int h, int cw, int ch, int cr) {

		// A new five-entry array holds x, y, w, h and cr.
		paramsBuf = new int[5];

		paramsBuf[0] = x;

		paramsBuf[1] = y;

		paramsBuf[2] = w;

		paramsBuf[3] = h;

		paramsBuf[4] = cr;

		// Characters per page are whole columns times whole rows, e.g. w 120 over cellWidth 12 and
		// h 48 over cellHeight 16 give 10*3 = 30.
		descLines = splitText(str, w / this.cellWidth * (h / this.cellHeight));
	}

	/**
	 * Cuts s into pieces of len characters, with the last piece holding the rest, e.g. 65
	 * characters at 30 give 30, 30 and 5. An empty string gives an empty array, and len must be
	 * positive.
	 */
	public static String[] splitText(String s, int len) {
		int n = 0;
		if (s.length() % len == 0)
			n = s.length() / len;
		else
			n = s.length() / len + 1;
		String[] ret = new String[n];
		for (int i = 0; i < ret.length; i++) {
			if (i < n - 1)
				ret[i] = s.substring(i * len, (i + 1) * len);
			else {
				ret[i] = s.substring(i * len, s.length());
			}
		}
		return ret;
	}

	public void setMode(byte mode, int start, int step, int end, int loop) {
		animMode = mode;
		animStart = start;
		animStep = step;
		animEnd = end;
		animLoopCount = loop;
		// Mode 0 counts hpIndex up from 1; any other mode counts it down from 15.
		if (animMode == 0) {
			hpIndex = 1;
		} else {
			hpIndex = 15;
		}
	}

	public void stepAnim() {
		if (animMode == 0) {
			hpIndex++;
			// Counting up stops at animMax.
			if (hpIndex > animMax) {
				hpIndex = animMax;
			}
		} else {
			hpIndex--;
			if (atStart() == 0) {
				hpIndex = 0;
			}
		}
	}

	/**
	 * Returns 0 when hpIndex is 0 and -1 otherwise; atEnd does the same for animMax.
	 */
	public byte atStart() {
		if (hpIndex == 0)
			return 0;
		return -1;
	}

	public byte atEnd() {
		if (hpIndex == animMax)
			return 0;
		return -1;
	}

	public final int randomRange(int _min, int _max) {
		// The remainder lies in -(span-1)..span-1 and negatives are flipped, so results cover
		// _min.._max inclusive; e.g. randomRange(0,5) with a remainder of -4 returns 4. random
		// must be assigned before the first call.
		int r = random.nextInt() % (_max - _min + 1);
		return (r >= 0 ? (r + _min) : (-r + _min));
	}

	public int[] getCoords(int index) {
		int coords[] = new int[2];

		// taskNodes maps the index to a taskData row, and columns 1 and 2 of that row are returned
		// in a new array.
		int nodIndex = GameData.taskNodes[index];

		coords[0] = GameData.taskData[nodIndex * GameData.taskStride + 1];

		coords[1] = GameData.taskData[nodIndex * GameData.taskStride + 2];

		return (coords);
	}
}

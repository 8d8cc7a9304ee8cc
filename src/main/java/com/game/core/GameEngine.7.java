/*
 * Manages a player's equipment, bag and shop dialogs, derives combat numbers from level and gear,
 * and loads the data for one map. Item-list keys arrive in handleItemKey. A key that needs
 * confirming calls openDialog, which sets lockState and builds a MenuCursor. While lockState is
 * zero or more, later keys go to dispatchDialogKey and then handleDialogChoice. That method
 * changes GameData.inventory, bagSlots2, equippedItems and entityRewards, then closes the dialog
 * and queues a command. Gear rows copied in by applyEquipStats feed computeStats, which then calls
 * recalcMonsterStats for per-actor damage gaps. loadMap replaces the static GameData tables with
 * the chosen map's files.
 */
package com.game.core;

import javax.microedition.lcdui.Image;

public class GameEngine {

	// 加载精灵图片
	private void loadSprites(short[][] aHz) {
		// Each row holds a sprite id followed by its frame indexes. The cache entry is cleared
		// first, so a failed load leaves it null. Results are stored only when more than one image
		// comes back. An exception prints and the loop moves on to the next row.
		for (int i = 0; i < aHz.length; i++) {
			short tmp = aHz[i][0];// 精灵ID
			short[] tmp2 = new short[aHz[i].length - 1];// 精灵明细
			for (int j = 0; j < tmp2.length; j++) {
				tmp2[j] = aHz[i][j + 1];
			}

			controller.picCache[tmp] = null;

			Image[] tmp3 = null;
			try {
				tmp3 = loadImagesByIndex(
						new StringBuffer().append("/data/pic/").append(
								IoUtil.padNumber(tmp, 2)).append(".data")
								.toString(), tmp2);
				if (tmp3.length > 1) {
					controller.picCache[tmp] = tmp3;
				}
			} catch (Exception e) {
				System.out.println("tmp = ");
			}
		}
		IoUtil.collectGarbage();
	}

	// 逐个释放图片组
	private void loadTiles(byte[] p3) {
		// Releases every listed pic set, then collects garbage once after the whole loop.
		for (int i = 0; i < p3.length; i++) {
			applyControl(p3[i]);
		}
		IoUtil.collectGarbage();
	}

	public void setKeyAction(int p3) {
		// Forwards the id unchanged to controller.loadPicSet.
		controller.loadPicSet(p3);
	}

	public boolean isKeyPressed(int p3) {
		// Result is whatever controller.isPicUnloaded reports for this id.
		return controller.isPicUnloaded(p3);
	}

	private void setControlState(int ctrlKey, int code) {
		controller.loadPicFrame(ctrlKey, code);
	}

	private void applyControl(int code) {
		controller.releasePicSet(code);
	}

	private void switchToIdle() {
		// Skips the change when already in state 24, so repeated calls do not restart it.
		if (sceneState != 24) {
			changeState(24, 2);
		}
	}

	private void setDirectionAnim() {
		// difficulty2 picks the target: state 17 when it is zero, otherwise 34.
		if (difficulty2 == 0) {
			changeState(17, 2);
		} else {
			changeState(34, 2);
		}
	}

	private void onActionKey(int code) {
		// Codes 4 and 5 are the same pair that confirms a choice in handleItemKey.
		if (code == 4 || code == 5) {
			setDirectionAnim();
		}
	}

	private void idle() {
	}

	private void selectItem(int slot) {
		// Starts the category at its top with no scroll. Rows per page is gold / cellHeight: for
		// example 120 / 20 gives 6. cellHeight must be non-zero.
		extraByte24 = 0;
		pageIndex = ((byte) slot);
		extraByte25 = 0;
		scrollOffset = 0;
		menuCursor = ((byte) (gold / cellHeight));
		updateItemStats();
		setState(25);
	}

	private void refreshSelection() {
		// Re-derives gear stats from the saved slot positions before changing state, so a moved or
		// sold item is reflected.
		refreshEquipment();
		changeState(escapeScene, 2);
	}

	public void updateItemStats() {
		// The inventory stores an item id plus one, so an empty cell gives -1. Category 0 reads a
		// four-entry gearStats row: a stored 3 reads gearStats[8..11]. Category 1 first subtracts
		// itemOffset and reads six entries: stored 12 with offset 10 gives row 1,
		// weaponStats[6..11]. Category 2 changes nothing.
		int tmp = GameData.inventory[pageIndex][extraByte24] - 1;
		if (pageIndex == 0) {
			if (tmp >= 0) {
				hpLimit = (GameData.gearStats[tmp * 4] + 1);
				baseY = GameData.gearStats[tmp * 4 + 1];
				timeLeft = GameData.gearStats[tmp * 4 + 2];
				timeLimit = GameData.gearStats[tmp * 4 + 3];
			}
		} else if ((pageIndex == 1) && (tmp > 0)) {
			int tmp2 = tmp - itemOffset;
			availableCount = (GameData.weaponStats[tmp2 * 6] + 1);
			comboBonus = GameData.weaponStats[tmp2 * 6 + 1];
			bonusTimer = GameData.weaponStats[tmp2 * 6 + 2];
			gameTime = GameData.weaponStats[tmp2 * 6 + 3];
			killCount2 = GameData.weaponStats[tmp2 * 6 + 4];
			trickCount = GameData.weaponStats[tmp2 * 6 + 5];
		}
	}

	public void initInventory() {
		// 三类物品，每类十格
		GameData.inventory = new int[3][10];
		bagSlots2 = new byte[10];

		entityRewards = new byte[2][4];
		hpLimit = 1;
		availableCount = 19;
		entityRewards[0] = newFilledRow();
		entityRewards[1] = newFilledRow();
		dirIndex = 0;
		extraByte68 = 0;
		// Twenty entries, all -1.
		flagBytes = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1 };
		extraData = new byte[] { -1, -1, -1, -1, -1, -1, -1 };
	}

	public void saveInventoryState() {
		// Writes the current stat values into cell 0 of categories 0 and 1, and column 0 of each
		// entityRewards row into category 2 cells 0 and 1.
		GameData.inventory[0][0] = hpLimit;
		GameData.inventory[1][0] = availableCount;
		GameData.inventory[2][0] = entityRewards[0][0];
		GameData.inventory[2][1] = entityRewards[1][0];
	}

	public void equipItem() {
		// Records the table row and cursor position of the chosen item, then copies its stats.
		// Category 2 is not equipped here; binding goes through dialogs 5 and 7.
		if (pageIndex == 0) {
			mana = GameData.inventory[0][extraByte24] - 1;
			leftLane = extraByte24;
			applyEquipStats(0);
		} else if (pageIndex == 1) {
			weaponSlot = GameData.inventory[1][extraByte24] - 1;
			armorSlot = extraByte24;
			applyEquipStats(1);
		}
	}

	public void refreshEquipment() {
		// A negative slot means nothing is equipped, so kinds 3 and 4 zero the stats. Otherwise
		// the row is read again from the inventory cell the slot points at.
		if (leftLane >= 0) {
			mana = ((byte) (GameData.inventory[0][leftLane]) - 1);
			applyEquipStats(0);
		} else {
			applyEquipStats(3);
		}
		if (armorSlot >= 0) {
			weaponSlot = ((byte) GameData.inventory[1][armorSlot] - 1);
			applyEquipStats(1);
		} else {
			applyEquipStats(4);
		}
	}

	private void applyEquipStats(int kind) {
		// Kinds 0 and 1 copy a table row only when the row index is non-negative, and otherwise
		// keep the old values. Kinds 3 and 4 zero one group each.
		switch (kind) {
		case 0:
			if (mana >= 0) {
				hpLimit = (GameData.gearStats[mana * 4] + 1);
				baseY = GameData.gearStats[mana * 4 + 1];
				timeLeft = GameData.gearStats[mana * 4 + 2];
				timeLimit = GameData.gearStats[mana * 4 + 3];
			}
			break;
		case 1:
			if (weaponSlot >= 0) {
				// Weapon ids are shifted by itemOffset before indexing weaponStats; gear ids are
				// not.
				int tmp = weaponSlot - itemOffset;
				availableCount = (GameData.weaponStats[tmp * 6] + 1);
				comboBonus = GameData.weaponStats[tmp * 6 + 1];
				bonusTimer = GameData.weaponStats[tmp * 6 + 2];
				gameTime = GameData.weaponStats[tmp * 6 + 3];
				killCount2 = GameData.weaponStats[tmp * 6 + 4];
				trickCount = GameData.weaponStats[tmp * 6 + 5];
			}
			break;
		case 3:
			hpLimit = 0;
			timeLimit = 0;
			timeLeft = 0;
			baseY = 0;
			break;
		case 4:
			availableCount = 0;
			trickCount = 0;
			killCount2 = 0;
			gameTime = 0;
			comboBonus = 0;
			bonusTimer = 0;
			break;
		default:
			break;
		}
	}

	public void moveItemToSlot(byte from, byte to) {
		// Overwrites inventory cell from of the current category with bag slot to, then empties
		// the bag slot. For example from 2 and to 5 copies bagSlots2[5] into
		// inventory[pageIndex][2].
		GameData.inventory[pageIndex][from] = bagSlots2[to];
		bagSlots2[to] = 0;
	}

	public void addGold(int amount) {
		// A negative amount is a charge; dialogs 11 and 13 pass negative prices.
		elapsedFrames += amount;
	}

	// 背包清零
	public void clearSlot(int slot) {
		bagSlots2[slot] = 0;
	}

	// 物品列表的按键处理，有对话框时交给对话框
	private void handleItemKey(int code) {
		// An open dialog takes every key until it closes.
		if (lockState >= 0) {
			dispatchDialogKey(code);
			return;
		}
		switch (code) {
		case 0:
			// Moving up past the top clamps to 0 and resets scrolling. If the cursor rises above
			// extraByte25, the view follows it and scrollOffset drops by one.
			if (--extraByte24 < 0) {
				extraByte24 = 0;
				extraByte25 = 0;
				scrollOffset = 0;
			} else if (extraByte25 > extraByte24) {
				extraByte25 = extraByte24;
				if (scrollOffset > 0) {
					scrollOffset--;
				}
			}
			updateItemStats();
			break;
		case 1:
			// Moving down stops at itemCount - 1. Otherwise the view scrolls so the cursor stays
			// on the last visible row: with 6 rows, cursor 6 gives extraByte25 1.
			if (++extraByte24 > itemCount - 1) {
				extraByte24--;
			} else if (extraByte25 < extraByte24 - menuCursor + 1) {
				extraByte25 = (byte) (extraByte24 - menuCursor + 1);
				scrollOffset = (byte) (extraByte24 - menuCursor + 1);
			}
			updateItemStats();
			break;
		case 4:
		case 5:
			// In the normal mode, a filled cell opens dialog 0 for an unequipped gear or weapon
			// item. Category 2 opens dialog 5 when the item is unbound and dialog 6 when it is
			// bound. An already-equipped gear or weapon item opens nothing, and an empty cell
			// queues command 29.
			if (effectSlot == 0) {
				if (GameData.inventory[pageIndex][extraByte24] > 0) {
					if (pageIndex == 0 && leftLane != extraByte24
							|| pageIndex == 1 && armorSlot != extraByte24) {
						openDialog(0);
						break;
					}
					if (pageIndex == 2) {
						if (equippedItems[0] != extraByte24 && equippedItems[1] != extraByte24) {
							openDialog(5);
							break;
						}
						openDialog(6);
					}
					break;
				}
				queueCommand(29);
				break;
			}
			// In bind mode, a filled item that is currently equipped or bound opens dialog 8,
			// which releases it first. Anything else opens dialog 4, which places the item
			// directly.
			if (GameData.inventory[pageIndex][extraByte24] > 0
					&& (pageIndex == 0 && leftLane == extraByte24
							|| pageIndex == 1 && armorSlot == extraByte24
							|| pageIndex == 2 && (equippedItems[0] == extraByte24 || equippedItems[1] == extraByte24))) {
				openDialog(8);
				break;
			}
			openDialog(4);
			break;
		case 6:
			refreshSelection();
			break;
		default:
			break;
		}
	}

	private void onBack() {
		updateCurrentScreen();
	}

	public void initBuffer() {
		// Every cell starts at extraIntArr3[0]; a 4 by 3 grid gives 12 cells.
		baseDamage = extraIntArr3[0];
		panelPixels = new int[nTileSpan * gridHeight];

		for (int i = 0; i < this.panelPixels.length; i++) {
			this.panelPixels[i] = baseDamage;
		}
	}

	public void openDialog(int code) {
		// The width is measured on a sample string with the widest price, plus 60. With
		// screenWidth 240 and a string width of 120, the box is 180 wide at x 30.
		this.lockState = ((byte) code);
		this.idleTicks = 0;
		String tmp = "确定花费[10000]金币";
		int dialogWidth = this.renderer.font.stringWidth(tmp) + 60;
		int dialogX = (screenWidth - dialogWidth) / 2;
		switch (code) {
		case 0:
		case 14:
		case 12:
		case 11:
		case 10:
		case 6:
		case 8:
		case 4:
		case 2:
		case 5:
		case 3:
			// Confirm and cancel box, 60 high and centered on centerY; its text comes from
			// menuLabels[code], so every code listed needs a label.
			this.gameData = new MenuCursor(new int[] { dialogX, centerY - 30, dialogWidth,
					60, menuExtra[0] });
			this.gameData.configure(
					new int[] { 0, 0, 1, 0, 0 },
					new int[][] { { centerX - 30, centerY + 10 },// 确定坐标
							{ centerX + 40, centerY + 10 },// 取消坐标
							{ centerX, centerY - 25 }// 文字描述坐标
					}, new String[] { "确定", "取消", menuLabels[code]
							},
					0);
			break;
		case 1:
			// Two options, bind and delete, which handleDialogChoice case 1 reads as choices 0 and
			// 1.
			this.gameData = new MenuCursor(new int[] { dialogX, centerY - 30, dialogWidth,
					60, menuExtra[0] });
			this.gameData.configure(new int[] { 0, 0, 1, 1, 0 },
					new int[][] { { centerX, centerY - 25 },
							{ centerX, centerY } }, new String[] { "绑定", "删除"
					},
					0);
			break;
		case 7:
			// Fixed 132 by 66 box with two option rectangles; choice 0 or 1 picks the binding slot
			// in case 7.
			this.gameData = new MenuCursor(new int[] { centerX - 66, centerY - 33, 132, 66,
					menuExtra[0] });
			this.gameData.configure(
					new int[] { 0, 0, 1, 0, 0 },
					new int[][] { { centerX - 40, centerY, 25, 22, 0 },
							{ centerX + 10, centerY, 25, 22, 0 } },
					new String[] { "" }, 2);
			break;
		case 9:
			// Buy, sell and return; choice 2 only closes the dialog.
			this.gameData = new MenuCursor(new int[] { 30, centerY - 40, screenWidth - 60,
					90, menuExtra[0] });
			this.gameData.configure(new int[] { 0, 0, 1, 0, 0 },
					new int[][] { { centerX, centerY - 30 },
							{ centerX, centerY - 5 }, { centerX, centerY + 20 } },
					new String[] { "进入买入", "进入卖出", "返回"
					}, 3);
			break;
		case 13:
			// The price shown is spriteFrames[challengeStage][pageIndex2 * 3], the same entry that case
			// 13 checks and charges.
			this.gameData = new MenuCursor(new int[] { dialogX, centerY - 50, dialogWidth,
					100, menuExtra[0] });
			this.gameData.configure(
					new int[] { 0, 0, 1, 0, 0 },
					new int[][] { { centerX - 40, centerY + 30 },
							{ centerX + 40, centerY + 30 },
							{ centerX, centerY - 40 }, { centerX, centerY - 5 } },
					new String[] { "确定", "返回", new StringBuffer()
							.append("确定花费[ ").append(this.spriteFrames[challengeStage][pageIndex2 * 3]).append(" ]金币")
							.toString(), "进入挑战？" }, 0);
		}
	}

	private void closeDialog() {
		lockState = -1;
		gameData = null;
	}

	private void dispatchDialogKey(int code) {
		if (gameData == null) {
			return;
		}
		// A non-negative result hands gameData.selected to handleDialogChoice, and -2 closes without a
		// choice. Any other result leaves the dialog open.
		int tmp = gameData.handleKey(code);
		byte tmp2 = gameData.selected;
		if (tmp >= 0) {
			handleDialogChoice(tmp2);
		} else if (tmp == -2) {
			closeDialog();
		}
	}

	private void handleDialogChoice(byte choice) {
		// Choice 0 is the first option in the list openDialog built for this code.
		switch (lockState) {
		case 2:// 卖出背包全部物品
			if (choice == 0) {
				// Each filled bag slot is added to the balance at its sellPrice; every slot is
				// then cleared, empty ones included.
				for (int i = 0; i < bagSlots2.length; i++) {
					if (bagSlots2[i] > 0) {
						addGold(sellPrice(bagSlots2[i]));
					}
					this.clearSlot(i);
				}
				this.closeDialog();
				resetStats();
				if (difficulty2 == 0) {
					loadTips(5);
				} else {
					loadTips(20);
				}
			} else if (choice == 1) {
				this.closeDialog();
			}
			break;
		case 3:// 删除
			if (choice == 0) {
				clearSlot(menuIndex3);
				closeDialog();
				queueCommand(28);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 10:// 卖出
			if (choice == 0) {
				// The price is read before the cell is zeroed; reversing these lines would sell
				// for the price of an empty cell.
				addGold(sellPrice(GameData.inventory[this.skillKind][counterR]));
				GameData.inventory[this.skillKind][counterR] = 0;
				closeDialog();
				queueCommand(31);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 0:// 装备
			if (choice == 0) {
				equipItem();
				closeDialog();
				queueCommand(30);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 12:
			if (choice == 0) {
				// mapIndex picks the tips to load, and the dialog closes whatever the choice.
				switch (mapIndex) {
				case 0:
					loadTips(9);
					break;
				case 1:
					loadTips(11);
					break;
				default:
					loadTips(3);
					break;
				}
			}
			closeDialog();
			break;
		case 13:// 花费金币进入挑战
			if (choice == 0) {
				// The balance is refused only while bossFlag2 is -1. With price 500 and balance
				// 300, the message is shown and nothing is charged. With any other bossFlag2 the
				// charge goes through, leaving -200.
				if ((elapsedFrames < this.spriteFrames[challengeStage][pageIndex2 * 3]) && (bossFlag2 == -1)) {
					GameData.messages[12] = "金钱不足！";
					queueCommand(12);
					closeDialog();
					return;
				}
				addGold(-spriteFrames[challengeStage][pageIndex2 * 3]);
				loadTips(19);
			}
			closeDialog();
			break;
		case 14:// 火灵根
			if (choice == 0) {
				// Only map kind 0 with map index 0 replaces the slot-0 row and empties
				// inventory[2][0].
				if ((this.extraByte68 == 0) && (mapIndex == 0)) {
					entityRewards[0] = this.copyRow(
							GameData.baseValues[13] - this.baseLevel2);
					GameData.inventory[2][0] = 0;
					GameData.messages[12] = "火灵根消失";
					queueCommand(12);
				}
				loadTips(2);
			}
			closeDialog();
			break;
		case 4:
			if (choice == 0) {
				moveItemToSlot(extraByte24, menuIndex3);
				closeDialog();
				queueCommand(27);
				refreshSelection();
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 8:// 卸下后再放入
			if (choice == 0) {
				// Clears the equipped or bound marker for the cursor item before the move.
				// refreshSelection then sees a negative slot and zeroes the remaining stats.
				if (pageIndex == 0) {
					if (leftLane == extraByte24) {
						leftLane = -1;
						hpLimit = 0;
					}
				} else if (pageIndex == 1) {
					if (armorSlot == extraByte24) {
						armorSlot = -1;
						availableCount = 0;
					}
				} else if (pageIndex == 2) {
					if (equippedItems[0] == extraByte24) {
						equippedItems[0] = -1;
						entityRewards[0] = newFilledRow();
					} else if (equippedItems[1] == extraByte24) {
						equippedItems[1] = -1;
						entityRewards[1] = newFilledRow();
					}
				}
				moveItemToSlot(extraByte24, menuIndex3);
				closeDialog();
				queueCommand(27);
				refreshSelection();
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 6:// 解除绑定
			if (choice == 0) {
				// Both slots are checked on their own, so an item bound to both is released from
				// both.
				if (equippedItems[0] == extraByte24) {
					equippedItems[0] = -1;
					entityRewards[0] = newFilledRow();
				}
				if (equippedItems[1] == extraByte24) {
					equippedItems[1] = -1;
					entityRewards[1] = newFilledRow();
				}
				closeDialog();
				queueCommand(32);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 5:// 绑定
			if (choice == 0) {
				// Opening dialog 7 replaces the menu and sets lockState to 7, so the next choice
				// picks a slot.
				openDialog(7);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 11:// 买入
			if (choice == 0) {
				// A non-negative index from indexOf2 becomes the target cell, and the price from
				// getPrice is then subtracted. Otherwise the full-bag message names the category.
				int tmp = indexOf2(GameData.inventory[this.skillKind], 0);
				if (tmp >= 0) {
					GameData.inventory[this.skillKind][tmp] = this.script[this.skillKind][this.counterR];
					addGold(-getPrice(script[this.skillKind][counterR]));
					GameData.messages[12] = "购买成功";
					queueCommand(12);
				} else {
					GameData.messages[12] = new StringBuffer()
							.append(itemNames[this.skillKind]).append("背包已滿").toString();
					queueCommand(12);
				}
				closeDialog();
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 7:// 绑定
			if (choice == 0) {
				// The element row comes from treasureData at the stored item value times
				// treasureStride plus 4. For example, value 3 with stride 8 reads index 28.
				equippedItems[0] = extraByte24;
				entityRewards[0] = this.copyRow(
						GameData.treasureData[GameData.inventory[2][extraByte24] * GameData.treasureStride + 4]);
				closeDialog();
			} else if (choice == 1) {
				equippedItems[1] = extraByte24;
				entityRewards[1] = this.copyRow(
						GameData.treasureData[GameData.inventory[2][extraByte24] * GameData.treasureStride + 4]);
				closeDialog();
			}
			queueCommand(33);
			break;
		case 1:// 绑定或删除
			if (choice == 0) {
				// Switches the list to bind mode at itemKind and places the cursor at the
				// indexOf2 result when it is positive, otherwise at 0.
				effectSlot = 1;
				selectItem(itemKind);
				byte tmp = (byte) indexOf2(GameData.inventory[pageIndex], 0);
				extraByte24 = (tmp > 0 ? tmp : 0);
				closeDialog();
			} else if (choice == 1) {
				openDialog(3);
			}
			break;
		case 9:// 0 是买入，1 是卖出
			// Choice 0 or 1 goes to enterSkill; choice 2 only closes the dialog.
			if (choice != 2) {
				enterSkill(choice);
			}
			closeDialog();
			break;
		}
	}

	// 计算战力
	public void computeStats() {
		// Each stat gets a value for the next level (progress2 + 1) and one for the current level.
		// With progress2 4, calcExpNeeded gives 46 and 35.
		attackValue = calcExpNeeded(progress2 + 1);
		attackPower2 = attackValue;
		attackPrev = calcExpNeeded(progress2);

		defenseValue = calcDefBase(progress2 + 1);
		defenseBase = defenseValue;
		defensePrev = calcDefBase(progress2);

		charPos = calcHpMax(progress2 + 1);
		viewX = calcMpMax(progress2 + 1);
		agilityBase = viewX;
		agilityPrev = calcMpMax(progress2);

		viewY = calcSpeed(progress2 + 1);
		critBase = viewY;
		hpPrev = calcSpeed(progress2);

		dodgeBase = progress2 + 2;
		attackPower = dodgeValue = progress2 + 1 + 2;

		hpBase = progress2 + 5;
		critChance2 = progress2 + 1 + 5;
		bossStage = critChance2;
		// Both values are capped at 60 before gear bonuses are added.
		if (critChance2 > 60) {
			critChance2 = 60;
		}
		if (hpBase > 60) {
			hpBase = 60;
		}

		// Gear and weapon bonuses are added whenever the stat fields are non-negative; after
		// unequipping they are zero and add nothing.
		if (hpLimit >= 0) {
			attackValue += baseY;
			critChance2 += timeLeft;
		}
		if (availableCount >= 0) {
			defenseValue += gameTime;

			viewX += comboBonus;
			viewY += bonusTimer;
		}

		// Must run last so the gaps use the attack and defense values just updated.
		recalcMonsterStats();
	}

	public int calcExpNeeded(int level) {
		// Level 5: 6 + 6 / 8 = 6, so 10 + 36 = 46.
		return (10 + (level + 1 + (level + 1) / 8) * (level + 1 + (level + 1) / 8));
	}

	public int calcDefBase(int level) {
		// Rises 2 per level from 5 at level 1; level 10 gives 23.
		return ((level - 1) * 2 + 5);
	}

	public int calcHpMax(int level) {
		// Level 10: 5 + 10 + 1 + 2 = 18, so 4 * 324 = 1296.
		return (4 * (5 + level + level / 8 + level / 5) * (5 + level + level / 8 + level / 5));
	}

	public int calcMpMax(int level) {
		// Level 10: 5 + 10 + 2 + 1 = 18, so 54 + 324 = 378.
		return (54 + (5 + level + level / 5 + level / 10) * (5 + level + level / 5 + level / 10));
	}

	public int calcSpeed(int level) {
		// Level 10: 3 + 10 + 2 + 1 = 16, so 64 + 256 = 320.
		return (64 + (3 + level + level / 5 + level / 10) * (3 + level + level / 5 + level / 10));
	}

	// 相同时：都为0返回1，否则返回0；不同时返回b
	private byte combineParity(byte a, byte b) {
		if (a == b) {
			if (a == 0) {
				return 1;
			}
			return 0;
		}
		return b;
	}

	private int getGlAt(int index) {
		return defenseGap[index];
	}

	private int getMuAt(int index) {
		return attackGap[index];
	}

	// 计算怪物的战斗力
	public void recalcMonsterStats() {
		// Without actors the old gaps stay. The arrays are rebuilt on every call, so their lengths
		// always match actors.
		if (this.actors == null) {
			return;
		}
		this.attackGap = new int[this.actors.length];
		this.defenseGap = new int[this.actors.length];

		byte tmp_00 = entityRewards[0][this.lives];
		byte tmp_01 = this.entityRewards[1][this.lives];
		for (int i = 0; i < this.actors.length; i++) {
			this.defenseGap[i] = (this.attackValue - this.actors[i].defense);
			//攻击差值 = 攻击怪物值 - 自己防御值
			this.attackGap[i] = (this.actors[i]._att - this.defenseValue);
			byte tmp_02 = this.actors[i].bodyIndex;
			// Advantage 1 halves the damage dealt and raises the damage taken by half; advantage 2
			// does the reverse. With 30 and 10 under advantage 1, both become 15. Integer division
			// truncates.
			if (elementAdvantage(tmp_00, tmp_01, tmp_02) == 1) {
				this.defenseGap[i] /= 2;
				this.attackGap[i] += this.attackGap[i] / 2;
			} else if (elementAdvantage(tmp_00, tmp_01, tmp_02) == 2) {
				this.defenseGap[i] += this.defenseGap[i] / 2;
				this.attackGap[i] /= 2;
			}
			// Negative gaps become 1, while a gap of exactly zero stays 0.
			if (this.defenseGap[i] < 0) {
				this.defenseGap[i] = 1;
			}
			if (this.attackGap[i] < 0) {
				this.attackGap[i] = 1;
			}
		}
	}

	public byte classifyTile(int id, int code) {
		// Reads elementTable at id * 2 and at id * 3, and the first match wins. Id 2 reads indexes
		// 4 and 6.
		if (code == this.elementTable[id * 2]) {
			return 1;
		}
		if (code == this.elementTable[id * 3]) {
			return 2;
		}
		return 0;
	}

	public byte elementAdvantage(int paramA, int paramB, int paramC) {
		// Only when both ids are positive. One neutral id with a type-1 id gives 1; a type-2 id
		// with a neutral one gives 2. Two matching types, or type 1 with type 2, fall through to
		// 0.
		if ((paramA > 0) && (paramB > 0)) {
			if ((classifyTile(paramA, paramC) == 0) && (classifyTile(paramB, paramC) == 0)) {
				return 0;
			}
			if (((classifyTile(paramA, paramC) == 0) && (classifyTile(paramB, paramC) == 1))
					|| ((classifyTile(paramA, paramC) == 1) && (classifyTile(paramB, paramC) == 0))) {
				return 1;
			}
			if (((classifyTile(paramA, paramC) == 2) && (classifyTile(paramB, paramC) == 0))
					|| ((classifyTile(paramA, paramC) == 0) && (classifyTile(paramB, paramC) == 2))) {
				return 2;
			}
		}
		return 0;
	}

	private void refreshStats() {
		computeStats();
	}

	private void loadMap() {//数据初始化
		// Resets the per-map state and empties the bag before any file is read.
		clearCommands();
		difficulty2 = 0;
		bossTimer3 = 0;
		focusIndex = -1;
		this.actionBuffer = new byte[] { 0, 0, 0 };
		goalIndex = -1;
		this.bagSlots2 = new byte[10];

		GameData.prepare(80);
		for (int i = 0; i < this.waveTable[this.mapIndex].length; i++) {
			this.loadTileData(this.waveTable[this.mapIndex][i]);
		}
		// Drops the previous map's tables before reading the new ones.
		GameData.roomData = null;
		GameData.layerData = (short[][][]) null;
		GameData.monsterData = (short[][][]) null;
		GameData.spawnData = (short[][][]) null;
		GameData.pickupData = (short[][]) null;
		this.animation = null;
		this.mapConfig = this
				.readByteArray(new StringBuffer()
						.append("/data/map/").append("map").append(mapIndex).append(".ddd").toString());
		loadRoomMap(this.mapIndex);
		setStageSprites();
		GameData.monsterData = loadMonsterData(mapIndex);
		GameData.monsterDataExtra = loadMonsterData(10 + mapIndex);
		GameData.npcData = this
				.readShortArray(new StringBuffer()
						.append("/data/npc/npc").append(IoUtil.padNumber(mapIndex, 3))
						.append(".data").toString());
		GameData.bossData = this.readShortArray("/data/npc/boss.data");

		// One flag per room record. roomData must already be filled by loadRoomMap, which runs
		// above.
		this.npcFlags = new byte[GameData.roomData.length / GameData.roomStride];
		byte tmp699 = 0;
		// Visits offset 8 of every record: with roomStride 12, indexes 8, 20 and 32 go to rooms 0,
		// 1 and 2.
		for (int i = 0; i < GameData.roomData.length; i++) {
			if (i == tmp699 * GameData.roomStride + 8) {
				placeDrop(tmp699, GameData.roomData[i]);
				tmp699++;
			}
		}
		GameData.spawnData = loadMonsterData(mapIndex + 20);
		this.mapNames = loadLines(new StringBuffer()
				.append("/data/map/nameList")
				.append(IoUtil.padNumber(mapIndex, 2)).append(".tx").toString());
		// monsterData must be loaded first and have at least one row per room.
		this.cellStates = new byte[this.npcFlags.length][];
		for (int i = 0; i < this.cellStates.length; i++) {
			this.cellStates[i] = new byte[GameData.monsterData[i].length];
		}

		loadRoadClosed();
		loadDoorMap(mapIndex);
		GameData.pickupData = this
				.readShortMatrix(new StringBuffer()
						.append("/data/map/")
						.append(IoUtil.padNumber(mapIndex, 2)).append(".pickup")
						.toString());
		this.dialogTable = readShortMatrix("/data/other/cartoon_dialog.data");
		// A new Hero is made on every map load.
		this.player2 = new Hero();
		this.player2.setupBody(0, 0, 0, 50, 50, 0);
		setTileFrame();
	}

}

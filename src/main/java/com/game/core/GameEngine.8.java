/*
 * Runs the quest log, inventory lists, shop, buy-and-sell menus, road-closure table and battle
 * effects over one shared set of public state fields. Accepting a task reads its text file, sets
 * the mission name and target, adds the task id to bagSlots and switches to scene 29. initMenu
 * tidies bagSlots and equipSlots before scene 14. handleMenuKey then moves listRow and pageCol
 * over them and opens detail text that countPages splits into pages. Road closures come from a
 * table row that loadRoadClosed picks, which updateRoadClosed later applies to GameData.roads. Key
 * handlers hand keys to the open dialog while lockState is zero or more.
 */
package com.game.core;
import java.util.Vector;

public class GameEngine {
	
    
    public byte check(Mission m,int flagid){
    	return m.readBits(10, flagid);
    }
    
    public byte readFlag(Mission m,int flagid){
    	return m.flag(flagid);
    }
    
    public void clearTaskFlag(Mission m,int flagid){
    	m.clearFlag(flagid);
    }
    
    public void setTaskFlag(Mission m,int flagid){
    	m.setFlag(flagid);
    }
    
    public void acceptTask(Mission m,byte fresh,int id){
    	if(fresh==0){
			m.accept();
			m.completePoint = 20;
			if(this.focusIndex==this.eventIndex-1&&this.difficulty2==0){
				m.completePoint = 150;
			}
			GameData.taskLines = this.loadLines("/data/task/t"+IoUtil.padNumber(id, 3)+".tx");
			m.name = GameData.taskLines[4];
			m.setTarget(Integer.parseInt(GameData.taskLines[5]),Integer.parseInt(GameData.taskLines[6]));
			// roadClosedData must already be loaded by loadRoadClosed, since updateRoadClosed
			// reads its length without a null check.
			this.updateRoadClosed();
			this.playSeq = this.actionBuffer[0];
		}else{
			if(fresh==1){
				m.accept();
				GameData.taskLines = this.loadLines("/data/task/t"+IoUtil.padNumber(id, 3)+".tx");
				m.name = GameData.taskLines[4];
				m.setTarget(Integer.parseInt(GameData.taskLines[5]),Integer.parseInt(GameData.taskLines[6]));
				this.playSeq = this.actionBuffer[1];
			}else{
				if(fresh==2){
					this.playSeq = this.actionBuffer[2];
				} 
			}
		}
		this.pushItem((byte)id);
		this.fadeState = 0;
		this.marqueeOffset = 0;
		// The scene is switched only when it is not already 29, so a task accepted inside scene 29
		// does not restart it.
		if(this.sceneState!=29){
			this.changeState(29,2);
		}
    }
	
    private void initMenu() {
		this.listFlag = 0;
		this.scrollLine = -1;
		this.currentTrack = 0;
		this.subCursor = 0;
		this.listMode = 0;
		this.listRow = 0;
		this.pageCol = 0;
		this.compactSlots();
		this.sortSlots(this.bagSlots);
		this.sortSlots(this.equipSlots);
		this.changeState(14,2);
	}
	private void exitDialog() {
		taskText = null;
		listFlag = -1;
		if(difficulty2==0){
			this.changeState(17,2);
		}else{
			this.changeState(34,2);
		}
	}
	/**
	 * Animates the list box. While listFlag is 0, scrollLine rises by one per call up to
	 * panelRects.length/pageSize-1 (for example 40/10-1 = 3), then listFlag becomes 1 and it holds.
	 * While listFlag is 2 it falls to 0 and then closes the dialog.
	 */
	private void updateScroll() {
		if(listFlag==0){
			scrollLine++;
			if(scrollLine>panelRects.length/pageSize-1){
				scrollLine = (byte)((panelRects.length/pageSize)-1);
				listFlag = 1;
			}
		}else if(listFlag==2){
			scrollLine--;
			if(scrollLine<0){
				scrollLine = 0;
				exitDialog();
			}
		}
	}
	public void pushItem(byte id) {
		bagSlots[indexOf2(bagSlots,-1)] = id;				
	}
	
	/**
	 * Moves id from the first bag slot that holds it into the first empty (-1) equip slot. If
	 * there is no free equip slot, or id is not in the bag, nothing changes.
	 */
	public void moveItem(byte id) {
		byte freeSlot = (byte) indexOf2(equipSlots,-1);
		byte id2 = (byte) indexOf2(bagSlots,id);
		if(freeSlot>-1&&id2>-1){
			equipSlots[freeSlot] = bagSlots[id2];
			bagSlots[id2] = -1;
		}
	}
	
	public int[] filledArray(int value,int length){
		int[] ar = new int[length];
		for(int i=0;i<ar.length;i++){
			ar[i] = value;
		}
		return ar;
	}
	
	/**
	 * One forward pass that pulls each -1 gap one step later. For example [-1,-1,5] becomes
	 * [-1,5,-1], so several gaps in a row are not fully closed by one call.
	 */
	public void compactSlots(){
		for(int i=0;i<bagSlots.length-1;i++){
			if(bagSlots[i]<0){
				bagSlots[i] = bagSlots[i+1];
				bagSlots[i+1] = -1;
			}
		}
	}
	
	// Entries that are not in the route list come first, the others after them.
	public void sortSlots(int[] ar){
		// ar1 is the caller's array, so the result is written back in place. The scratch buffers
		// hold 20 entries, so at most 20 entries of each kind fit. The loop stops before the last
		// element, so that slot keeps its value.
		int[] ar1 = ar;
		int[] ar3 = filledArray(-1, 20);
		int[] ar2 = filledArray(-1, 20);
		byte index2 = 0;
		byte index1 = 0;
		for(int i=0;i<ar1.length-1;i++){
			if(ar1[i]>=0){
				if(this.containsRoute(ar1[i])==0){
					ar2[index2]=ar1[i];
					index2++;
				}else{
					ar3[index1]=ar1[i];
					index1++;
				}
			}
		}
		for(int i=0;i<index1;i++){
			ar1[i] = ar3[i];
		}
		for(int i=0;i<index2;i++){
			ar1[index1+i] = ar2[i];
		}
    	ar = null;
    	ar1 = null;
	}
	
	/**
	 * Returns 0 when id is found in routeList and 1 when it is not. Index 0 of routeList is
	 * skipped and ids are compared from index 1.
	 */
	public int containsRoute(int id){
		for(int i=0;i<GameData.routeList.length-1;i++){
			if(GameData.routeList[i+1]==id){
				return 0;
			}
		}
		return 1;
	}

	public void updateTaskText(int type,int taskid) {
		taskText = loadLines("/data/task/t"+IoUtil.padNumber(taskid, 3)+".tx");
    	int[] ar=null;
    	if(type==0){
    		if(hero.level==taskid){
    			ar = getEnemyStats(hero);
        		if(ar[1]==0){
        			this.taskText[1] = this.taskText[1]+this.taskText[4]+":"+ar[2]+"/"+ar[3]+this.taskText[3];
        		}else{
        			this.taskText[1] = this.taskText[1]+this.taskText[4]+this.taskText[3];
        		}
        		return;
    		}
    		for(int i=0;i<enemies.length;i++){
    			if(enemies[i].level==taskid){
    				ar = getEnemyStats(enemies[i]);
            		if(ar[1]==0){
            			this.taskText[1] = this.taskText[1]+this.taskText[4]+":"+ar[2]+"/"+ar[3]+this.taskText[3];
            		}else{
            			this.taskText[1] = this.taskText[1]+this.taskText[4]+this.taskText[3];
            		}
            		return;
    			}
    		}			
		}else{
			this.taskText[1] = this.taskText[1]+this.taskText[8]+this.taskText[3];
		}
	}
	
	/**
	 * With currentTrack 0 the keys drive the list: 0 up, 1 down, 2 bag tab, 3 equip tab, 4 or 5 open
	 * details, and 6 sets listFlag 2 to start the closing scroll. With currentTrack 1 the keys page
	 * through the detail text, and 6 returns to the list.
	 */
	private void handleMenuKey(int keyCode) {
		if(currentTrack==0){
			switch(keyCode){
				case 0:
					this.listRow--;
					if(this.listRow<0){
						if(this.pageCol==0){
							this.listRow = 0;	
						}else{
							this.pageCol--;
							this.listRow = (byte) (this.pageRows-1);
						}						
					}
					break;
				case 1:
					int count=0;
					if(this.listMode==0){
						// The index of the first -1 slot equals the number of filled entries once
						// compactSlots and sortSlots have packed them.
						count=(byte)this.indexOf2(this.bagSlots,-1);
					}else{
						count=(byte)this.indexOf2(this.equipSlots,-1);
					} 
					// The row advances only while a further entry exists. With pageRows 5, pageCol
					// 0, listRow 4 and count 8, the row goes to 5, then to page 1, row 0.
					if(count-1>this.pageCol*this.pageRows+this.listRow){
						this.listRow++;
					}
					if(this.listRow>this.pageRows-1&&count>this.listRow*this.pageCol){
						this.pageCol++;
						this.listRow=0;
					}
					break;
				case 2:this.listMode=0;this.listRow=0;this.pageCol=0;break;
				case 3:this.listMode=1;this.listRow=0;this.pageCol=0;break;
				case 4:
				case 5:
					byte index = 0;
					if(this.listMode==0){
						index=(byte) this.bagSlots[this.pageCol*this.pageSize+this.listRow];
					}else{
						index=(byte) this.equipSlots[this.pageCol*this.pageSize+this.listRow];
					}
					if(index>=0){
						this.currentTrack=1;
						this.updateTaskText(this.listMode,index);
						this.subCount = this.countPages(this.taskText[1], 7, 135, 165, 130);
						this.subCursor = 0;
					}
					break;
				case 6:
					this.listFlag = 2;	
					break;
			}
		}else{
			switch(keyCode){
				case 0:this.subCursor--;if(this.subCursor<0){this.subCursor=0;}break;
				case 1:this.subCursor++;if(this.subCursor>this.subCount-1){this.subCursor=(byte) (this.subCount-1);}break;
				case 6:
					this.currentTrack=0;
					break;
			}
		}
			
	}
	
	// Counts the pages a '|'-separated text needs in a box of the given width and height.
	public byte countPages(String content,int x,int y,int range,int h){
		// v & (m-1) equals v mod m only when cellWidth is a power of two. Half of it centres the
		// text start inside the box.
		int offset=maskIndex(range,cellWidth)/2;
		int currentX=x+offset;
		byte lines = 0;
		char[] chs=content.toCharArray();
		char ch=chs[0];
		// Each character advances by one cellWidth and wraps past x+range-cellWidth. A '|' starts
		// a new line unless the current line is still empty, so repeated separators do not add
		// blank lines.
		for(int i=0;i<chs.length;i++){
			if(chs[i]=='|'){
				if(currentX>x+offset){
					currentX=x+offset;
					lines++;
				}
			}else{
				currentX+=cellWidth;
				if(currentX>x+range-cellWidth){
					currentX=x+offset;
					lines++;
				}
			}				
		}
		byte lines2=(byte)(h/cellHeight);
		// This is a ceiling division of the total line count by the rows per page. For example, 9
		// lines with h/cellHeight = 4 gives 3 pages.
		return (byte)((lines+1)%lines2==0?(lines+1)/lines2:(lines+1)/lines2+1);
	}
	
	public int maskIndex(int v,int m){
		return v & (m-1);
	}
	
	/**
	 * mapIndex is capped at 5 and used as the table row. jumpState ends up equal to mapIndex, so
	 * it is negative only when mapIndex is negative, and then roadClosedData stays null.
	 */
	private void loadRoadClosed(){
    	if(this.mapIndex>5){
    		this.mapIndex = 5;
    	}
    	this.jumpState = -1;
		this.jumpState = this.mapIndex;
		this.roadClosedData = null;
		if(jumpState>=0){
			this.roadClosedData = this.readShortMatrix("/data/other/roadClosed.data")[jumpState];
			short[][] ar = null;
		}
    }
	
	/**
	 * Scans records of nKind shorts each, laid out as [char id, map, road, …, value]. It
	 * returns the value at offset 4 of the first full match, -1 when no record matches, and 1 when
	 * no table is loaded. nKind must be positive or the loop never advances.
	 */
	private short findRoadValue(int charid,int MapIndex,int roadId,int roadType){
		if(jumpState<0){
			return 1;
		}
		for(int i=0;i<this.roadClosedData.length;i+=this.nKind){
			if(this.roadClosedData[i]==charid){
				if(this.roadClosedData[i+1]==MapIndex){
					if(this.roadClosedData[i+2]==roadId){
						return this.roadClosedData[i+4];							
					}
				}
			}				
		}
		return -1;
	}
	
	private void updateRoadClosed(){
		int count=0;
		for(int i=0;i<this.roadClosedData.length;i+=this.nKind){
			// The records are matched against the character of the next stage, so focusIndex+1 must
			// be a valid index into stageOrder.
			if(this.roadClosedData[i]==GameData.stageOrder[focusIndex+1]){
				if(this.roadClosedData[i+1]==this.currentMap){
					count++;
				}
			}
		}
		if(count>0){
			short value2=0;
			for(int i=0;i<GameData.roads[this.currentMap].length;i++){
				value2=this.findRoadValue(GameData.stageOrder[focusIndex+1], this.currentMap, i, 0);
				// A table value of 0 sets the road flag to 1 and a value of 1 sets it to 0. Roads
				// with no record (-1) keep their flag. The roads are re-sorted only when at least
				// one record exists for this character and map.
				if(value2 == 0){
					GameData.roads[this.currentMap][i][0]=1;
				}else{
					if(value2 == 1){
						GameData.roads[this.currentMap][i][0]=0;
					}
				}
			}
			sortRoads(GameData.roads[this.currentMap]);
		}

	}
	
	public void applyEffect(Character actor,int effCode,int effParam){
		int charIndex=-1;
		Vector ar=null;
		// Effect codes: 0 sets the invulnerability timer, 1 starts the menu-cursor countdown, 3
		// marks every actor after index 0 with hp -1, and 5 zeroes each living actor's hp and
		// calls handleRelease once per actor. 6 repositions actor, 10 forces action 6 on all
		// actors, 12 and 13 spawn reward events, and 14 spawns one at the player.
		switch(effCode){
			case 0:
		    	this.invulnTimer=(byte)effParam;
				break;
			case 1:
				this.setMenuCursor(effParam);
				break;
			case 3:
				for(int i=1;i<this.actors.length;i++){
					this.actors[i].curHp=-1;
				}
				break;
			case 5:
				ar=null;
				for(int i=0;i<this.actors.length;i++){
					Character actor2 = this.actors[i];
					if(actor2.curHp>0){
						actor2.curHp = 0;
						handleRelease(this.currentMap, -1);
					}
				}
				break;
			case 6:
				if(effParam==1) {
					actor.x = randomSpan(-this.scrollX, this.screenWidth);
					actor.y = randomSpan(this.areaTop,this.areaRight-this.areaTop);
				}else{
					// Places actor effParam pixels behind the player along the facing direction,
					// facing the same way.
					actor.x = this.player2.x - Sprite2.directions[this.player2.facing] * effParam;
					actor.y = this.player2.y;
					actor.facing = this.player2.facing;
				}
				break;
			case 10:
				for(int i=0;i<this.actors.length;i++){
					Character actor2 = this.actors[i];
					actor2.act = 6;
					// act was just set to 6, so the act!=3 test always holds and only lock decides
					// between setAction and updateTick.
					if(actor2.lock>0&&actor2.act!=3){
						actor2.setAction(actor2.act);
					}else{
						actor2.updateTick(actor2.act);
					}
					this.actors[i].spawnTick=4;
					this.actors[i].stepsLeft=10;
				}
				break;
			case 12: {
				int index1=-1;
				// Finds the reward slot of type 0. If both slots match, slot 1 wins because it is
				// checked last.
				if(this.entityRewards[0][2]==0){
					index1=0;
				} 
				if(this.entityRewards[1][2]==0){
					index1=1;
				}
				if(index1>=0){
					byte count = this.entityRewards[index1][1];
					ar = collectReadyIndices();
					if(ar!=null){
						// With enough visible living actors, count of them are picked at random
						// without repeats. Otherwise all of them are used in order and the rest of
						// the events land at random points on screen.
						if(ar.size()>=count){
							for(int i=0;i<count;i++){
								int index2 = randomRange(0,ar.size()-1);
								Integer en = (Integer) ar.elementAt(index2);
								addEvent44(this.actors[en.intValue()].x, this.actors[en.intValue()].y+5, actor);
								ar.removeElementAt(index2);
							}
						}else{
							for(int i=0;i<count;i++){
								if(ar.size()>0){
									Integer en = (Integer) ar.elementAt(0);
									addEvent44(this.actors[en.intValue()].x, this.actors[en.intValue()].y, actor);
									ar.removeElementAt(0);
								}else{
									addEvent44(-this.scrollX+randomRange(0,this.screenWidth),randomRange(this.areaTop,this.areaRight),actor);
								}
							}
						}					
		    			ar = null;
					}else{
						for(int i=0;i<count;i++){
							addEvent44(-this.scrollX+randomRange(0,this.screenWidth),randomRange(this.areaTop,this.areaRight),actor);
						}
					}
				}
				break;
			}
			case 13: {
				int index2=-1;
				if(this.entityRewards[0][2]==3){
					index2=0;
				} 
				if(this.entityRewards[1][2]==3){
					index2=1;
				}
				if(index2>=0){
					byte count = this.entityRewards[index2][1];
					// count picks a fixed formation around actor: 1 at the centre, 2 side by side
					// 60 apart, 3 a triangle, 4 the corners of a box, 5 the corners plus the
					// centre. Other counts spawn nothing.
					switch(count){
						case 1:
							addEvent47(actor,actor.x,actor.y);
							break;
						case 2:
							addEvent47(actor,actor.x-60,actor.y);
							addEvent47(actor,actor.x+60,actor.y);
							break;
						case 3:
							addEvent47(actor,actor.x,actor.y-40);
							addEvent47(actor,actor.x-60,actor.y+20);
							addEvent47(actor,actor.x+60,actor.y+20);
							break;
						case 4:
							addEvent47(actor,actor.x-60,actor.y+40);
							addEvent47(actor,actor.x+60,actor.y+40);
							addEvent47(actor,actor.x-60,actor.y-40);
							addEvent47(actor,actor.x+60,actor.y-40);
							break;
						case 5:
							addEvent47(actor,actor.x,actor.y);
							addEvent47(actor,actor.x-60,actor.y+50);
							addEvent47(actor,actor.x+60,actor.y+50);
							addEvent47(actor,actor.x-60,actor.y-50);
							addEvent47(actor,actor.x+60,actor.y-50);
							break;
					}
				}
				break;
			}
			case 14:
				this.addEvent56(actor, this.player2.x, this.player2.y);
				break;
		}
		
	}

	/**
	 * Returns the indices of actors that are both on screen and alive, or null rather than an
	 * empty Vector when there are none. Indices are stored as bytes, so values above 127 would
	 * wrap.
	 */
	public Vector collectReadyIndices(){
		Vector ar=null;
		byte indices[]=new byte[this.actors.length];byte subCount=0;
		for(int i=0;i<this.actors.length;i++){
			if(this.actors[i].containsPoint(this.scrollX, this.cameraY, this.screenWidth, this.screenHeight)){
				if(this.actors[i].active){
					indices[subCount]=(byte)this.actors[i].extra;
					subCount++;
				}
			}
		}
		if(subCount>0){
			ar=new Vector();
			for(int i=0;i<subCount;i++){
				ar.addElement(new Integer(indices[i]));
			}
		}
		return ar;
	}
	
	/**
	 * A negative timerA means idle. A new value is accepted only then, so a running countdown is
	 * never restarted. Starting at 3 and ticking gives 3, 2, 1, 0, -1, and then it is idle again.
	 */
	public boolean tryStartTimer(int value){
		if(this.timerA>=0){
			return false;
		}else{
			this.timerA=(byte)value;
			return true;
		}
	}
	
	public void tickTimerA(){
		if(this.timerA>=0){
			this.timerA--;
		}
	}
	
	public void setMenuCursor(int value){
		this.menuCursor3=(byte)value;
	}
	
	public void tickMenuCursor(){
		if(this.menuCursor3>=0){
			this.menuCursor3--;
		}
	}
	
	public void setScene(int value){
		this.counterN2=(byte)value;
	}
	
	public void tickTimerB(){
		if(this.counterN2>=0){
			this.counterN2--;
		}
	}
	
	private void enterShop() {
		GameData.prepare(80);
		this.loadTileData(63);
		this.menuView=null;
		if(this.menuView==null){
			this.menuView=new Missile();
			this.menuView.initMissileFull(63,0,120,160, 
					-1, 0, 0,0, 0, 0);
		}
		// The number of visible rows is gold divided by cellHeight, and it bounds the scroll
		// window in handleCursorKey.
		this.menuVisible=(byte)(this.gold/this.cellHeight);
		this.menuIndex3=0;
		this.menuTop=0;
		this.menuScroll=0;
		this.loadCurrentItem();
		this.changeState(26,2);
	}
	private void enterBattle() {
		this.resetStats();
		if(this.difficulty2 == 1) {
			this.writeRecord();
		}
		this.changeState(11,2);
	}
	
	public void resetStats() {
		this.effectSlot = 0;
		this.effectPhase = 0;
		this.charIndex = 0;
		this.charPos = 0;
		this.lineIndex = 0;
	}
	
	/**
	 * Kind 0 reads four values at row id-1 of equipStats, so id 3 uses indexes 8 to 11. Kind 1
	 * reads six values at row id-itemOffset-1 of skillStats. Other kinds, and negative ids, leave
	 * the previous values shown.
	 */
	public void loadCurrentItem() {
		byte id=this.bagSlots2[this.menuIndex3];
		this.itemKind=this.classifyItem(id);
		if(this.itemKind==0){
			if(id>=0){
				this.bossTimer2=GameData.equipStats[(id-1)*4]+1;
				this.itemMp=GameData.equipStats[(id-1)*4+1];
				this.itemHp=GameData.equipStats[(id-1)*4+2];
				this.itemDef=GameData.equipStats[(id-1)*4+3];
			}
		}else{
			if(this.itemKind==1){
				if(id>=0){
					int index=id-this.itemOffset-1;
					this.bossHp=GameData.skillStats[index*6]+1;
					this.energy=GameData.skillStats[index*6+1];
					this.skillHp=GameData.skillStats[index*6+2];
					this.skillMp=GameData.skillStats[index*6+3];
					this.skillSpd=GameData.skillStats[index*6+4];
					this.skillLuck=GameData.skillStats[index*6+5];
				}
			}
		}
	}
	
	/**
	 * Ranges: 0 gives -1, 1 to itemOffset gives 0, then up to magicItemBase gives 1, then up to baseLevel2
	 * gives 2, and anything higher gives -1. Negative ids fall into kind 0 when itemOffset is not
	 * negative.
	 */
	public byte classifyItem(int id) {
		if(id==0){
			return -1;
		}else{
			if(id<=this.itemOffset){
				return 0;
			}else{
				if(id<=this.magicItemBase){
					return 1;
				}else{
					if(id<=this.baseLevel2){
						return 2;
					}else{
						return -1;
					}
				}
			}
		}
	}
	
	private void handleCursorKey(int keyCode) {
		if(this.lockState>=0){
			dispatchDialogKey(keyCode);
		}else{
			switch(keyCode){
				case 0:
					this.menuIndex3--;
					if(this.menuIndex3<0){
						this.menuIndex3=0;
						this.menuTop=0;
						this.menuScroll=0;
					}else{
						// menuTop follows the cursor so that it stays inside the visible window.
						if(this.menuTop>this.menuIndex3){
							this.menuTop=this.menuIndex3;
							if(this.menuScroll>0){
								this.menuScroll--;
							}
						}
					}
					this.loadCurrentItem();
					break;
				case 1:
					this.menuIndex3++;
					if(this.menuIndex3>this.menuCount-1){
						this.menuIndex3--;
					}else{
						// Keeps the cursor on the last visible row. With menuVisible 4, moving to
						// index 4 sets menuTop and menuScroll to 1.
						if(this.menuTop<this.menuIndex3-this.menuVisible+1){
							this.menuTop=(byte) (this.menuIndex3-this.menuVisible+1);
							this.menuScroll=(byte) (this.menuIndex3-this.menuVisible+1);	
						}
					}
					this.loadCurrentItem();
					break;
				case 4:
				case 5:
					// A positive slot opens dialog 1. An empty slot queues command 29 instead.
					if(this.bagSlots2[this.menuIndex3]>0){
						this.openDialog(1);
					}else{
						this.queueCommand(29);
					}
					
					break;
				case 6:
					// If any slot holds an item, dialog 2 opens. Otherwise stats are reset and tip
					// 5 or 20 is shown, depending on difficulty2.
					if(this.indexGreaterByte(this.bagSlots2,0)>=0){
						this.openDialog(2);
					}else{
						this.resetStats();
						if(this.difficulty2==0){
							this.loadTips(5);
						}else{
							this.loadTips(20);
						}
					}
					break;
				case 14:
					// Only when active is set does this key replace bagSlots2 with a fixed item
					// list.
					if(active) {
						this.bagSlots2= new byte[]{1,2,19,20,5,6,38,39,0,0};
					}
					break;
			}
		}
	}
	
	private int indexOfByte(byte[] ar,int value){
		int index=-1;
		for(int i=0;i<ar.length;i++){
			if(ar[i]==value){
				index=i;
				break;
			}
		}
		return index;
	}
	private int indexGreaterByte(byte[] ar,int value){
		int index=-1;
		for(int i=0;i<ar.length;i++){
			if(ar[i]>value){
				index=i;
				break;
			}
		}
		return index;
	}
	private void leaveScene() {
		this.updateCurrentScreen();
	}

	private void enterSkill(int skillid) {
		this.skillIndex=skillid;
		this.skillKind=0;
		this.counterR=0;
		this.skillTop=0;
		this.skillScroll=0;
		this.skillVisible=(byte) (this.gold/this.cellHeight);
		this.changeState(33,2);
	}
	private void retryCurrent(){
		this.changeState(this.escapeScene, 2);		
	}
	/**
	 * skillKind is the tab, wrapping through 0 to 2, and counterR is the row within it. The row
	 * limit is read from skillCosts[skillIndex*3+skillKind] and includes that value. skillIndex 0
	 * buys and any other value sells.
	 */
	private void handleSellKey(int keyCode) {
		if(this.lockState>=0){
			dispatchDialogKey(keyCode);
		}else{
			switch(keyCode){
				case 0:
					this.counterR--;
					if(this.counterR<0){
						this.counterR=0;
						this.skillTop=0;
						this.skillScroll=0;
					}else{
						if(this.skillTop>this.counterR){
							this.skillTop=this.counterR;
							if(this.skillScroll>0){
								this.skillScroll--;
							}
						}
					}
					break;
				case 1:
					int maxCount=this.skillCosts[this.skillIndex*3+this.skillKind];
					this.counterR++;
					if(this.counterR>maxCount){
						this.counterR--;
					}else{
						if(this.skillTop<this.counterR-this.skillVisible+1){
							this.skillTop=(byte) (this.counterR-this.skillVisible+1);
							this.skillScroll=(byte) (this.counterR-this.skillVisible+1);	
						}
					}
					break;
				case 2:
					this.counterR=0;
					this.skillTop=0;
					this.skillScroll=0;
					this.skillKind--;
					this.skillKind=this.skillKind<0?2:this.skillKind;
					break;
				case 3:	
					this.skillKind++;
					this.skillKind=this.skillKind>2?0:this.skillKind;
					this.counterR=0;
					this.skillTop=0;
					this.skillScroll=0;
					break;
				case 4:
				case 5:
					if(this.skillIndex==0){
						// The cost is compared with elapsedFrames. If it is too low, the message
						// reads that there is not enough money.
						if(this.elapsedFrames>=this.getPrice(this.script[this.skillKind][this.counterR])){
							this.openDialog(11);
						}else{
							GameData.messages[12]="金钱不够";
							this.queueCommand(12);
						}
					}else{
						if(GameData.itemCounts[this.skillKind][this.counterR]>0){
							// An item can be sold only if it is not equipped: kind 0 is checked
							// against leftLane, kind 1 against armorSlot, and kind 2 against both
							// equippedItems slots. The messages say that equipped items cannot be
							// sold, or that there is nothing to sell.
							if((this.skillKind==0&&this.leftLane!=this.counterR)
									||(this.skillKind==1&&this.armorSlot!=this.counterR)){
								this.openDialog(10);
							}else{
								if(this.skillKind==2){
									if(this.equippedItems[0]!=this.counterR&&this.equippedItems[1]!=this.counterR){
										this.openDialog(10);
									}else{
										GameData.messages[12]="装备物品无法变卖";
										this.queueCommand(12);
									}
								}else{
									GameData.messages[12]="装备物品无法变卖";
									this.queueCommand(12);
								}
							}				
						}else{
							GameData.messages[12]="没有可卖出物品";
							this.queueCommand(12);
						}
					}
					
					break;
		
				case 6:
				this.retryCurrent();
				break;
			}
		}
	}

	/**
	 * itemPrices holds pairs per item: the price in hundreds, then the role value. For example,
	 * itemPrices[6] = 5 makes item 3 cost 500.
	 */
	public int getPrice(int itemid){
		return GameData.itemPrices[itemid*2]*100;
	}
	public int getRoleValue(int itemid){
		return GameData.itemPrices[itemid*2+1];
	}
	
	private void updateTicks() {
		this.updateCurrentScreen();
		// animTick advances on every third idle tick and wraps to 0 after 100, so it stays in
		// the range 0 to 100.
		if(this.idleTicks%3==0){
			this.animTick++;
			if(this.animTick>100){
				this.animTick = 0;
			}
		}
	}
	/**
	 * The buy-and-sell indices are reset before loading the list for func, so the new list opens
	 * at its first row.
	 */
	private void enterSell(byte func) {
		this.bossFlag=0;
		this.stepTimer=0;
		this.aiMode=0;
		this.loadScript2(func);
		this.setStateOne();
		this.setKeyAction(35);
		this.changeState(27,2);	
	}
	public void loadCartoon(){
		// The row of the cartoon table is chosen by mapIndex, and its first element gives
		// mapNumber.
		GameData.cartoonScript = readShortMatrix("/data/other/cartoon_main.data")[this.mapIndex];
		this.lastSprite=0;
		this.mapNumber=(byte) GameData.cartoonScript[0];
	}
	
}

/*
 * Runs the battle engine's resource loading and its per-frame upkeep of effects and pickups.
 * Loaders read packed resources that start with a 4-byte length header and fill arrays here or in
 * the static GameData tables. The update methods walk the events and deferredEvents vectors
 * backwards, advance each Missile, and queue it for drawing or drop it. Status indicators (type 50
 * stun, type 52 dodge) follow player2 when extra is negative and actors[extra] otherwise. Pickups
 * are spawned by spawnDrops into deferredEvents and are applied when they overlap player2, which
 * also restarts the shared pickupTimer/pickupItem state.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameEngine {
// >>> new fields
// after: skillTop
    public byte             drops[];
// <<< new fields

    
    /**
     * Reads the whole resource into memory, decodes it as UTF-8 and splits it on '\n'. A missing
     * resource leaves text empty, so the result is a one-element array holding an empty string.
     */
    public String[] loadLines(String path) {
        InputStream is = null;
        String text = "";
        DataInputStream dis = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] buff = new byte[10240];
        try {
            is = getClass().getResourceAsStream(path);
            if (is != null) {
                int length = 0;
                // Copies in 10 KB chunks until read returns no more bytes, since the resource size
                // is not known in advance.
                while ((length = is.read(buff)) > 0) {
                    dos.write(buff, 0, length);
                }
                buff = baos.toByteArray();
                text = new String(buff, "UTF-8");
                is.close();
            }
            dos.close();
            baos.close();
            is = null;
            dis = null;
            baos = null;
            dos = null;
        } catch (Exception e) {
            System.out.println(("getTextByUTF Error:" + e.toString()));
            is = null;
            dis = null;
            baos = null;
            dos = null;
        } finally {
            is = null;
            dis = null;
            baos = null;
            dos = null;
        }

        String[] result = null;
        Vector v = new Vector();
        int i = 0;
        int j = 0;
        // Each piece ends at j - 1, which drops the character just before every newline. Each
        // piece after the first starts at the previous newline itself. Example: "ab\r\ncd" gives
        // "ab" from 0..2, then the tail "\ncd".
        for (i = 0,
                j = 0; (j = text.indexOf("\n", i + 1)) != -1; i = j) {
            v.addElement(text.substring(i, j - 1));
        }
        
        // The text after the last newline becomes the final entry, even when it is empty.
        v.addElement(text.substring(i, text.length()));
        result = new String[v.size()];
        for (i = 0; i < v.size(); i++) {
            result[i] = (String) v.elementAt(i);
            // Strips the leading '\n' that every piece after the first carries, so "\ncd" becomes
            // "cd".
            if (result[i].length() != 0 && result[i].charAt(0) == '\n') { // 去掉行首的换行符
                result[i] = result[i].substring(1);
            }
        }
        return result;
    }

    
    /**
     * Reads a resource whose first 4 bytes hold the total file size including that header. The
     * rest is an int count followed by that many big-endian shorts. Returns null on an I/O error.
     */
    public short[] loadShorts(String path) {
        byte[] buffer = new byte[4];
        int length = 0;
        DataInputStream dis = null;
        short[] shorts;
        try {
            inputStream = this.getClass().getResourceAsStream(path);
            inputStream.read(buffer);
            length = controller.packIntFromBytes(buffer);
            // The header counts its own 4 bytes, so only length - 4 bytes of body remain.
            buffer = new byte[length - 4];
            inputStream.read(buffer);
            inputStream.close();
            inputStream = null;
            dis = new DataInputStream(new ByteArrayInputStream(buffer));
            buffer = null;
            shorts = new short[dis.readInt()];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = dis.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
            dis = null;
            return null;
        }
        IoUtil.collectGarbage();
        return shorts;
    }

    
    /**
     * Unpacks a bundle of PNGs. After the 4-byte size header, the body holds an int count, then
     * count int sizes, then the images back to back. Any failure yields null instead of a partial
     * array.
     */
    public Image[] loadImages(String path) {
        DataInputStream dis = null;
        Image[] images = null;
        byte[] data = null;
        byte[] buffer = new byte[4];
        int totalSize = 0;
        InputStream iStream = null;
        long offset = 0;
        try {
            dis = null;
            iStream = path.getClass().getResourceAsStream(path);
            iStream.read(buffer);

            data = new byte[IoUtil.bytesToInt(buffer)];
            iStream.read(data);
            iStream.close();
            iStream = null;
            dis = new DataInputStream(new ByteArrayInputStream(data));
            int pngCount = dis.readInt();
            images = new Image[pngCount];
            int[] sizes = new int[pngCount];
            for (int i = 0; i < pngCount; i++) { //读取每个png的长度
                sizes[i] = dis.readInt();
            }
            // Offsets are measured inside data, which starts at the count field. Example: count 3
            // with sizes 100, 200 and 50 puts the images at 16, 116 and 316.
            offset += 4 + sizes.length * 4; // 开始位置
            for (int i = 0; i < sizes.length; i++) { // 读取每个png数据
                images[i] = Image.createImage(data, (int) offset, (int) sizes[i]);
                offset += sizes[i];
            }
        } catch (Exception e) {
            System.out.println(("从资源【" + path + "】读取图片数组发生错误"));
            images = null;
        } finally {
            dis = null;
            data = null;
            buffer = null;
            iStream = null;
        }
        return images;
    }

    
    /**
     * Uses the same bundle layout as loadImages but decodes only the image at objID, adding up the
     * sizes before it to find its offset. An objID outside 0..count-1 returns null.
     */
    public Image loadImage(String fileName, int objID) {
        InputStream iStream = null;
        long iFile = 0;
        Image img = null;
        DataInputStream dis = null;
        byte[] data = null;
        byte[] buffer = new byte[4];
        int totalSize = 0;
        try {
            dis = null;
            iStream = fileName.getClass().getResourceAsStream(fileName);
            iStream.read(buffer);
            data = new byte[IoUtil.bytesToInt(buffer)];
            iStream.read(data);
            iStream.close();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            int pngCount = dis.readInt();
            int[] iFileSize = new int[pngCount];
            for (int i = 0; i < iFileSize.length; i++) { //读取每个png的长度
                iFileSize[i] = dis.readInt();
            }
            iFile += 4 + iFileSize.length * 4;
            for (int i = 0; i < iFileSize.length; i++) { // 读取指定索引的png数据
                if (i == objID) {
                    img = Image.createImage(data, (int) iFile, (int) iFileSize[i]);
                    return img;
                }
                iFile += iFileSize[i]; // 开始位置
            }
        } catch (Exception e) {
            System.out.println(("aaaa从资源【" + fileName + "】读取图片数组发生错误"));
            return null;
        } finally {
            dis = null;
            data = null;
            buffer = null;
            iStream = null;
        }
        return img;
    }

    
    /**
     * Decodes only the listed images from a bundle. The result is as long as the bundle's image
     * count, and unrequested slots stay null. The index array must be in ascending order, because
     * count only moves forward. Example: {1, 3} fills result[1] and result[3].
     */
    public Image[] loadImagesByIndex(String fileName, short[] index) {
        InputStream iStream;
        long iFile = 0;
        Image img = null;
        DataInputStream dis = null;
        byte[] data = null;
        byte[] buffer = new byte[4];
        int totalSize = 0;
        Image[] result = null;
        try {
            dis = null;
            iStream = fileName.getClass().getResourceAsStream(fileName);
            iStream.read(buffer);
            data = new byte[IoUtil.bytesToInt(buffer)];
            iStream.read(data);
            iStream.close();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            int pngCount = dis.readInt();
            result = new Image[pngCount];
            int[] iFileSize = new int[pngCount];
            for (int i = 0; i < iFileSize.length; i++) { //读取每个png的长度
                iFileSize[i] = dis.readInt();
            }
            iFile += 4 + iFileSize.length * 4;
            int count = 0; // 记录读到第几个
            for (int i = 0; i < iFileSize.length; i++) { // 读取指定索引的png数据
                // An empty index array throws here inside the try, so the caller gets null.
                if (i == (index[count])) {
                    result[i] = Image.createImage(data, (int) iFile, (int) iFileSize[i]);
                    count++;
                    // Stops scanning once every requested index is decoded, so later images are
                    // not touched.
                    if (count >= index.length) {
                        break; //退出循环
                    }
                }
                iFile += iFileSize[i]; // 开始位置
            }
        } catch (Exception e) {
            System.out.println(("aaaa从资源【" + fileName + "】读取图片数组发生错误"));
            result = null;
        }
        return result;
    }

    
    /**
     * Loads /data/map/<padded roomID>.room into GameData.mapData. A leading short gives the number
     * of records, each 12 shorts long, so 5 records fill 60 entries.
     */
    public static void loadRoomMap(final int roomID) {
        InputStream iStream = null;
        DataInputStream dis = null;
        byte[] data = null;
        byte[] buffer = new byte[4];
        int totalSize = 0;

        try {
            final String fileName = (new StringBuffer()).append("/data/map/").append(IoUtil.padNumber(roomID, 2)).append(".room")
                    .toString();
            iStream = fileName.getClass().getResourceAsStream(fileName);
            iStream.read(buffer);
            data = new byte[IoUtil.bytesToInt(buffer)];
            iStream.read(data);
            iStream.close();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            data = null;
            
            // Allocated before the values are read, so an I/O error partway leaves
            // GameData.mapData partly filled.
            GameData.mapData = new short[dis.readShort() * 12];
            for (int i = 0; i < GameData.mapData.length; i++) {
                GameData.mapData[i] = dis.readShort();
            }
        } catch (IOException e) {
            dis = null;
        }
    }

    
    /**
     * Loads /data/map/<padded doorID>.door into the jagged array GameData.doorData. Each level is
     * prefixed by a short length: the group count, then the entries per group, then the shorts per
     * entry.
     */
    public static void loadDoorMap(int doorID) {
        InputStream iStream = null;
        DataInputStream dis = null;
        byte[] data = null;
        byte[] buffer = new byte[4];
        int totalSize = 0;
        try {
            final String fileName = (new StringBuffer()).append("/data/map/").append(IoUtil.padNumber(doorID, 2)).append(".door")
                    .toString();
            iStream = fileName.getClass().getResourceAsStream(fileName); //加载地图的门数据
            iStream.read(buffer);
            data = new byte[IoUtil.bytesToInt(buffer)];
            iStream.read(data);
            iStream.close();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            data = null;
            buffer = null;
            GameData.doorData = new short[dis.readShort()][][];
            for (int i = 0; i < GameData.doorData.length; i++) {
                GameData.doorData[i] = new short[dis.readShort()][];
                for (int j = 0; j < GameData.doorData[i].length; j++) {
                    GameData.doorData[i][j] = new short[dis.readShort()];
                    for (int k = 0; k < GameData.doorData[i][j].length; k++) {
                        GameData.doorData[i][j][k] = dis.readShort();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    
    /**
     * Advances every event once per frame and queues it for drawing. The loop runs from the end so
     * removeElementAt(i) does not skip the next element.
     */
    private void updateEvents() {
        for (int i = events.size() - 1; i >= 0; i--) {
            final Missile mCob = (Missile) events.elementAt(i);
            mCob.updateBoxes();
            mCob.update();
            updateTimedEvent(mCob);
            updateEvent52(mCob);
            if (!mCob.active) {
                // An expiring type 45 event grants player2 a tenth of maxHp times (1 + dropRate)
                // through addScore. Example: maxHp 200 and dropRate 1 give 40.
                if (mCob.type == 45)
                {
                    addScore(player2.maxHp / 10 * (1 + dropRate));
                }
                events.removeElementAt(i);
            } else {
                // explodeType picks how the event joins the draw order: appended, inserted sorted,
                // or inserted as pending. Other values are updated but not drawn.
                switch (mCob.explodeType) {
                case 2:
                    addLast((Sprite2) mCob);
                    break;
                case 3:
                    addSorted((Sprite2) mCob);
                    break;
                case 4:
                    insertPending((Sprite2) mCob);
                    break;
                default:
                    break;
                }
            }
        }
    }

    
    /**
     * Creates a type 50 stun indicator starting on anim 1. extra selects the target: negative for
     * player2, otherwise an index into actors.
     */
    public void addEventAt(final int x, final int y, final int direction, final int extra) {
        final Missile mCob = new Missile();
        mCob.initMissileFull(50, 1, x, y, direction, 0, 2, -1, -1, extra);
        events.addElement(mCob);
    }

    /**
     * Drives the type 50 indicator. When the first animation finishes, it switches to anim 2 with
     * a life of 1. The indicator then follows its target 30 px above it until anim 2 ends or the
     * target's stun reaches 0. At that point stun is forced to 0 and the indicator is deactivated.
     */
    public void updateTimedEvent(final Missile mCob) {
        if (mCob.type != 50) {
            return;
        }
        if (mCob.animId == 1 && mCob.exploded) {
            mCob.animId = 2;
            mCob.duration = 1;
            mCob.remainingLife = 1;
            mCob.exploded = false;
            mCob.active = true;
            mCob.explodeType = 2;
            mCob.startAnim(2);
        } else if (mCob.extra < 0) // player
        {
            if ((mCob.animId == 2 && mCob.exploded) || player2.stun == 0) {
                player2.stun = 0;
                mCob.active = false;
            } else {
                mCob.x = player2.x;
                mCob.y = player2.y - 30;
            }
        } else {
            final Character cBB = actors[mCob.extra];
            // The actor form also ends when the actor is no longer active, so an indicator never
            // stays on a removed actor.
            if ((mCob.animId == 2 && mCob.exploded) || !actors[mCob.extra].active || actors[mCob.extra].stun == 0) {
                actors[mCob.extra].stun = 0;
                mCob.active = false;
            } else {
                mCob.x = cBB.x;
                mCob.y = cBB.y - 30;
            }
        }
    }

    
    /**
     * Creates a type 52 dodge indicator on anim 0. Its extra uses the same target convention as
     * addEventAt.
     */
    public void addEvent52(final int x, final int y, final int direction, final int extra) {
        final Missile mCob = new Missile();
        mCob.initMissileFull(52, 0, x, y, direction, 0, 3, -1, -1, extra);
        events.addElement(mCob);        
    }

    public void updateEvent52(final Missile mCob) {
        
        // Ignores other event types and any actor index past the end of actors.
        if (mCob.type != 52 || mCob.extra > actors.length - 1) {
            return;
        }

        if (mCob.extra < 0) {
            // When the dodge ends, setDelta is called with the stored turnDir and turnOff to
            // restore the target's movement. Until then the indicator sits on the target's
            // position.
            if ((mCob.animId == 0 && mCob.exploded) || player2.dodge == 0) {
                player2.dodge = 0;
                mCob.active = false;
                player2.setDelta(player2.turnDir, player2.turnOff);
            } else {
                mCob.x = player2.x;
                mCob.y = player2.y;
            }
        } else {
            final Character cBB = actors[mCob.extra];
            if ((mCob.animId == 0 && mCob.exploded) || !cBB.active || actors[mCob.extra].dodge == 0) {
                cBB.dodge = 0;
                mCob.active = false;
                cBB.setDelta(cBB.turnDir, cBB.turnOff);
            } else {
                mCob.x = cBB.x;
                mCob.y = cBB.y;
            }
        }
    }

    
    /**
     * Returns the matching id itself rather than its position, so a hit always returns b. A miss
     * returns -1.
     */
    public byte indexOfSlot(final int b) {
        for (byte i = 0; i < slotIds.length; i++) {
            if (slotIds[i] == b) {
                return slotIds[i];
            }
        }
        return -1;
    }

    /**
     * Returns the position of element. When it is absent, it returns array.length if the last
     * entry is not negative, and -1 otherwise.
     */
    private int indexOf2(final int[] array, final int element) {
        int i = 0;
        while (i < array.length) {
            if (array[i] == element) {
                return i;
            }
            ++i;
        }
        if (array[array.length - 1] > -1) {
            return array.length;
        }
        return -1;
    }

    
    /**
     * Loads /data/act/<fileName>.data into the three GameData script arrays. Each array is stored
     * as an int count followed by that many shorts, in the order codes, args, steps.
     */
    public void loadActData(final String fileName) {
        byte[] data = null;
        byte[] buffer = new byte[4];
        int totalSize = 0;
        DataInputStream dis = null;
        try {
            inputStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/data/act/").append(fileName).append(".data")
                    .toString());
            // The first 4 bytes are skipped. The second 4-byte value counts itself, so the
            // remaining body is that value minus 4.
            inputStream.read(buffer);
            inputStream.read(buffer);

            data = new byte[IoUtil.bytesToInt(buffer) - 4];
            inputStream.read(data);
            inputStream.close();
            inputStream = null;
            dis = new DataInputStream(new ByteArrayInputStream(data));
            data = null;
            GameData.scriptCodes = new short[dis.readInt()];
            for (int i = 0; i < GameData.scriptCodes.length; i++) {
                GameData.scriptCodes[i] = dis.readShort();
            }
            GameData.scriptArgs = new short[dis.readInt()];
            for (int i = 0; i < GameData.scriptArgs.length; i++) {
                GameData.scriptArgs[i] = dis.readShort();
            }
            GameData.scriptSteps = new short[dis.readInt()];
            for (int i = 0; i < GameData.scriptSteps.length; i++) {
                GameData.scriptSteps[i] = dis.readShort();
            }
            // The last script code is incremented once after loading, so its value in memory is
            // one more than the value stored in the file.
            GameData.scriptCodes[GameData.scriptCodes.length - 1]++;
        } catch (Exception e) {
            e.printStackTrace();
            dis = null;
        }
    }

    public void runScript(final Character ch) {
        runScriptSteps(ch);
    }

    
    /**
     * Emits the spawn records for the character's current animation. Records are 7 shorts in
     * scriptSteps, indexed by frameIndex2. Offsets 1 to 6 give the type, animation, x offset, y
     * offset, speed and extra value. Example: frameIndex2 3 reads entries 22 to 27.
     */
    public void runScriptSteps(final Character ch) {
        short length = 0;
        short n = 0;
        short triggerID = 0;
        short posID = 0;
        short extra = 0;
        short missileSpeed = 0;
        
        // Keeps emitting while the animation is unfinished and checkTrigger accepts the
        // character's level. Every branch advances frameIndex2, so each record is used once.
        while (!ch.isAnimDone() && ch.checkTrigger(ch.level))
        {
            final int posID2 = ch.frameIndex2 * 7;
            triggerID = GameData.scriptSteps[posID2 + 1];            
            posID = GameData.scriptSteps[posID2 + 2];
            extra = GameData.scriptSteps[posID2 + 3];
            length = GameData.scriptSteps[posID2 + 4];
            missileSpeed = GameData.scriptSteps[posID2 + 5];
            n = GameData.scriptSteps[posID2 + 6];
            // These types become attack objects bound to the character. Type 43 applies an effect
            // to the character directly. Every other type becomes a plain Missile in events.
            if ((triggerID == 51 && posID == 1) || triggerID == 46 || triggerID == 48 || triggerID == 55 || triggerID == 44)
            {                
                // The x offset is multiplied by Sprite2.directions for the facing, so the same
                // record mirrors when the character turns.
                addAttackObject(triggerID, posID, extra * Sprite2.directions[ch.direction] + ch.x, length + ch.y, missileSpeed,
                                ch.direction, n, ch);
                ch.frameIndex2++;
            } else if(triggerID == 43){
                
                this.applyEffect(ch, posID,missileSpeed);
                ch.frameIndex2++;
            }
            else {
                final Missile mCob = new Missile();
                mCob.initMissile(triggerID, posID, extra * Sprite2.directions[ch.direction] + ch.x, length + ch.y, missileSpeed,
                                 ch.direction, n);
                events.addElement(mCob);
                ch.frameIndex2++;
            }
            // Resets the step cursor and frame total once the animation completes, ready for its
            // next run.
            if (ch.isAnimDone())
            {
                ch.frameIndex2 = 0;
                ch.frameTotal = 0;
            }
        }
    }

 
    /**
     * Removes only stun and dodge indicators bound to actors (extra >= 0), so player2's indicators
     * survive. It also clears all bullets.
     */
    public void clearChainEvents() {
        for (int i = events.size() - 1; i >= 0; --i) {
            final Missile mCob = (Missile) events.elementAt(i);
            if ((mCob.type == 50 || mCob.type == 52) && mCob.extra >= 0) {
                events.removeElementAt(i);
            }
        }
        bullets.removeAllElements();
    }

    
    public void addEvent44(final int x, final int y, final Character cHB) {
        addAttackObject(44, 0, x, y, 1, 0, 3, cHB);
    }

    public void addEvent47(final Character ch, final int x, final int y) {
        addAttackObject(47, 0, x, y, 1, 0, 3, ch);
    }

    public void addEvent56(final Character ch, final int x, final int y) {
        addAttackObject(56, 0, x, y, 1, 0, 3, ch);
    }

    /**
     * A non-negative missileID picks the animation directly. Otherwise the animation comes from
     * spriteId - 7, falling back to 4 when the result is negative, equals 11, or the state is 20
     * or 6. With a negative layer it stays 0. Example: spriteId 9 gives 2, and spriteId 18 gives
     * 11, which becomes 4.
     */
    public void addEvent49(final Character ch, int missileID) {
        int type = 49;
        int animID = 0;
        if (missileID >= 0) {
            animID = missileID;
        } else if (ch.layer >= 0) {
            if (ch.state != 20 && ch.state != 6) {
                animID = (ch.spriteId - 7 >= 0) ? (ch.spriteId - 7) : 4;
            } else {
                animID = 4;
            }
            if (animID == 11) {
                animID = 4;
            }
        }
        int duration = 1;
        int extra = 2;
        final Missile mCob = new Missile();
        // Spawned 5 px ahead in the facing direction and 30 px above the character. It also
        // advances frameIndex2 as a script step does.
        mCob.initMissile(type, animID, 5 * Sprite2.directions[ch.direction] + ch.x, -30 + ch.y, duration, ch.direction, extra);
        events.addElement(mCob);
        ++ch.frameIndex2;
    }

    /**
     * Replaces all five lists with empty vectors, dropping every live sprite.
     */
    private void resetLists() {
        drawList = null;
        events = null;
        objects = null;
        deferredEvents = null;
        bullets = null;

        drawList = new Vector();
        events = new Vector();
        objects = new Vector();
        deferredEvents = new Vector();
        bullets = new Vector();
    }

    /**
     * Walks backwards so removals do not shift elements that have not been checked yet.
     */
    private void removeInactive(final Vector vector) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            if (!((Sprite2) vector.elementAt(i)).active) {
                vector.removeElementAt(i);
            }
        }
    }

    private void removeInactiveAll() {
        removeInactive(events);
        removeInactive(objects);
        removeInactive(bullets);
        removeInactive(deferredEvents);
    }

    /**
     * Queues a pickup into deferredEvents. n is the sprite id from itemTable, and a negative id
     * spawns nothing. n4 is the item id, and item 70 always gets a duration of 50 instead of n2.
     */
    private void addEvent58(final int n, final int x, final int y, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (n < 0) {
            return;
        }
        int type = 58;
        int duration = n2;
        if (n4 == 70) {
            duration = 50;
        }
        final Missile mCob = new Missile();
        mCob.initMissileFull(type, n, x, y, duration, n3, 2, n4, n5, n6);
        
        deferredEvents.addElement(mCob);
    }

    public void clearDeferred() {
        deferredEvents.removeAllElements();
    }

    /**
     * A pickup counts as touched only when it has a hit box that intersects player2's hit bounds.
     */
    private boolean matchesEvent(final Missile mMN) {
        return mMN.hasHitBox && IoUtil.rectsIntersect(player2.getHitBounds(), mMN.getHitBounds());
    }

    /**
     * Collects pickups that touch player2 and draws the rest. A touched pickup either runs one of
     * applyCommand's built-in effects or, when it is an item, is handed to hero and to every enemy
     * with status 2. It is stored in the first empty (0) slot of bagSlots2 unless it is negative
     * or 69. In either case setStateAndTimer records it and the pickup is removed.
     */
    private void updateDeferred() {
        for (int i = deferredEvents.size() - 1; i >= 0; --i) {
            final Missile mCob = (Missile) deferredEvents.elementAt(i);
            mCob.updateBoxes();
            if (matchesEvent(mCob)) {
                final int damage = mCob.damage;
                if (applyCommand(damage, mCob.missileSpeed) < 0) {
                    setEnemyStateTwo(hero, damage);
                    for (int j = 0; j < enemies.length; ++j) {
                        if (enemies[j].status == 2) {
                            setEnemyStateTwo(enemies[j], damage);
                        }
                    }
                    if (damage >= 0 && damage != 69) {
                        final int index = indexOfByte(bagSlots2, 0);
                        if (index >= 0) {
                            bagSlots2[index] = (byte) damage;
                        }
                    }
                }
                setStateAndTimer(damage, mCob.missileSpeed);
                deferredEvents.removeElementAt(i);
            } else {
                mCob.update();
            }
            if (!mCob.active) {
                deferredEvents.removeElementAt(i);
            } else if (mCob.onScreen) {
                // Pickups with a remaining life of 1 or 2 are drawn only on ticks not divisible by
                // 3, which makes them blink before expiring. Example: tick 6 is skipped and tick 7
                // is drawn.
                final byte remainingLife = mCob.remainingLife;
                if (remainingLife > 0) {
                    if (remainingLife < 3) {
                        if (tick % 3 != 0) {
                            addSorted((Sprite2) mCob);
                        }
                    } else {
                        addSorted((Sprite2) mCob);
                    }
                } else {
                    addSorted((Sprite2) mCob);
                }
            }
        }
    }

    /**
     * Records the slot and its index and restarts the countdown at 28.
     */
    public void startPickupBanner(final int slot, final int slotIndex) {
        pickupItem = (byte) slot;
        this.pickupAmount = slotIndex;
        pickupTimer = 28;
    }

    /**
     * A stopped timer restarts at 28. A timer already running at 0 to 3 becomes 28 minus its
     * value, so timer 2 becomes 26. Any higher value is set to 24.
     */
    public void setStateAndTimer(final int slot, final int slotIndex) {
        pickupItem = (byte) slot;
        this.pickupAmount = slotIndex;
        if (pickupTimer < 0) { //timer未生效
            startPickupBanner(slot, slotIndex);
        } else if (pickupTimer < 4 && pickupTimer >= 0) { //timer已起效
            pickupTimer = (byte) (28 - pickupTimer);
        } else {
            pickupTimer = 24;
        }
    }

    /**
     * Counts down until the value reaches -1, the stopped state.
     */
    public void tickTimer2() {
        if (pickupTimer >= 0) {
            pickupTimer--;
        }
    }

    /**
     * Runs the built-in pickup effects and returns 1. Any other command returns -1, which
     * updateDeferred treats as an item id. Restores are 20, 40 or 60 percent of the maximum in
     * integer steps. Example: maxHp 155 with command 63 gives 15 * 2 = 30. Command 70 adds extra
     * as gold.
     */
    private byte applyCommand(final int command, final int extra) {
        byte result = 1;
        switch (command) {
        case 63:
            addScore(player2.maxHp / 10 * 2);
            break;
        case 64:
            addScore(player2.maxHp / 10 * 4);
            break;
        case 65:
            addScore(player2.maxHp / 10 * 6);
            break;
        case 66:
            addEnergy(player2.maxEnergy / 10 * 2);
            break;
        case 67:
            addEnergy(player2.maxEnergy / 10 * 4);
            break;
        case 68:
            addEnergy(player2.maxEnergy / 10 * 6);
            break;
        case 70:
            addGold(extra);
            break;
        case 71:
            resetCounters2();
            break;
        default:
            result = -1;
            break;
        }
        return result;
    }

    /**
     * Rolls random drops at (x, y). n is capped at 5 to select a rewardTable row. Entry [0] is the
     * number of rolls, entry [1] plus attackPower is the percent chance per roll, and entries from [2] on
     * are item ids. Example: a row with 3 rolls, chance 40 and attackPower 10 gives three rolls that each
     * succeed below 50.
     */
    private void spawnDrops(final int n, final int x, final int y, final int n2, final int n3) {
        int roomRewardType = n;
        if (n > 5) {
            roomRewardType = 5;
        }
        final short rewardCount = GameData.rewardTable[roomRewardType][0];
        final int rewardChance = GameData.rewardTable[roomRewardType][1] + attackPower;
        
        int positionIndex = 0;
        int index = 0;
        short itemId = 0;
        int br = 0;
        if (roomRewardType > 5) {
            br = 5;            
        } else {
            br = roomRewardType;
        }

        for (int i = 0; i < rewardCount; ++i) {
            if (randomRange(0, 100) < rewardChance)
            {
                itemId = GameData.rewardTable[br][randomRange(2, 11)]; //这里随机掉落
                // A rolled id of 0 or less means nothing drops, and no position is used up.
                if(itemId>0){
                    // Each drop takes the next (x, y) pair from extraIntArr7, so positionIndex keeps
                    // pickups from stacking.
                    addEvent58(GameData.itemTable[itemId * GameData.itemStride + 2], x + extraIntArr7[positionIndex * 2], y
                                    + extraIntArr7[positionIndex * 2 + 1], -1, n2, itemId, 1, 0);
                    ++positionIndex;
                }
            }
        }
        // Item 70 is always dropped after the random rolls, carrying n3, and takes the next
        // position.
        addEvent58(GameData.itemTable[70 * GameData.itemStride + 2], x + extraIntArr7[positionIndex * 2], y + extraIntArr7[positionIndex * 2 + 1],
                        -1, n2, 70, n3, 0);
        ++positionIndex;
        // The fixed map drops from drawSlots are added only when checkSlot accepts the next reward
        // tier.
        if (checkSlot(roomRewardType + 1) == 0) {
            drawSlots(positionIndex, x, y, n2);
        }
        // Item 69 is added only for reward tier 4 on map 25 when mapIndex is 1.
        if (mapIndex == 1 && currentMap == 25 && roomRewardType == 4) {
            addEvent58(GameData.itemTable[69 * GameData.itemStride + 2], x + extraIntArr7[positionIndex * 2], y
                            + extraIntArr7[positionIndex * 2 + 1], -1, n2, 69, 1, 0);
        }
    }

    /**
     * Drops the fixed items for the current mapIndex starting at extraIntArr7 pair posArray. Entry [0]
     * of the extraByteMatrix2 row always drops. Entries [1] and [3] are requirements paired with the
     * items in [2] and [4].
     */
    public void drawSlots(int posArray, final int x, final int y, final int n) {        
        addEvent58(GameData.itemTable[extraByteMatrix2[mapIndex][0] * GameData.itemStride + 2], x + extraIntArr7[posArray * 2], y
                        + extraIntArr7[posArray * 2 + 1], -1, n, extraByteMatrix2[mapIndex][0], 1, 0);
        ++posArray;
        byte byte1 = 0;
        byte b = 0;
        for (int i = 0; i < 2; ++i) {
            byte1 = extraByteMatrix2[mapIndex][i * 2 + 1];
            // A negative requirement skips the pair. Otherwise the paired item drops only when
            // entityRewards[0][2] or entityRewards[1][2] equals it.
            if (byte1 >= 0) {
                if (entityRewards[0][2] == byte1 || entityRewards[1][2] == byte1) {
                    final byte b2 = extraByteMatrix2[mapIndex][i * 2 + 2];
                    addEvent58(GameData.itemTable[b2 * GameData.itemStride + 2], x + extraIntArr7[posArray * 2], y
                                    + extraIntArr7[posArray * 2 + 1], -1, n, b2, 1, 0);
                    ++posArray;
                }
            }
        }
    }

    /**
     * No case ends with break, so each case also tests the conditions of every later case.
     * Example: mapIndex 3 returns 0 for n equal to 7, 9 or 11. mapIndex 0 also accepts map 13 with
     * n 4 and map 21 with n 5. Any other combination returns -1.
     */
    public byte checkSlot(final int n) {
        switch (mapIndex) {
        case 0: {
            if (currentMap == 13 && n == 4) {
                return 0;
            }
        }
        case 1: {
            if (currentMap == 21 && n == 5) {
                return 0;
            }
        }
        case 2: {
            if (n == 6) {
                return 0;
            }
        }
        case 3: {
            if (n == 7) {
                return 0;
            }
        }
        case 4: {
            if (n == 9) {
                return 0;
            }
        }
        case 5: {
            if (n == 11) {
                return 0;
            }
        }
        }
        return -1;
    }

}

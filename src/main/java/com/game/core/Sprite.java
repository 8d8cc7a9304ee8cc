/*
 * Holds a sprite's data sections and draws one frame as a set of image parts through
 * Graphics.drawRegion. setData assigns each section by its index. drawFrame then reads a frame
 * list whose parts each name an image, a transform and an offset. A whole-frame transform px from
 * 0 to 7 is combined with each part's own transform through transformTable. The part's offset is
 * mirrored or rotated to match, so one frame can be drawn in any of the eight MIDP orientations.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	
	public final byte transform0 = 0;
	public final byte transform1 = 1;
	public final byte transform2 = 2;
	public final byte transform3 = 3;
	public final byte transform4 = 4;
	public final byte transform5 = 5;
	public final byte transform6 = 6;
	public final byte transform7 = 7;

    public int imageCount;
    
    public short imageBounds[];
    
    public int frameListCount;
    
    public short frameLists[][];
    
    public int sequenceCount;
    
    public short filteredPoints[][];
    
    public short patternTable[][];
    
    public short colorData[];
    
    public short regionTable[][];
    
    private static int pointBuffer[] = new int[8];
    
    /**
     * Row is the frame transform, column the part transform, value the combined drawRegion
     * transform; row 2 column 2 gives 0, so a mirrored part in a mirrored frame draws unmirrored.
     */
    private static final byte transformTable[][] = {
        {
            0, 1, 2, 3, 4, 5, 6, 7
        }, {
            1, 0, 3, 2, 6, 7, 4, 5
        }, {
            2, 3, 0, 1, 5, 4, 7, 6
        }, {
            3, 2, 1, 0, 7, 6, 5, 4
        }, {
            4, 5, 6, 7, 0, 1, 2, 3
        }, {
            5, 4, 7, 6, 2, 3, 0, 1
        }, {
            6, 7, 4, 5, 1, 0, 3, 2
        }, {
            7, 6, 5, 4, 3, 2, 1, 0
        }
    };

    public Sprite(short data[][][], int i) {
        setData(data);
    }

    public void setData(short data[][][])
    {
        if(data == null)
            return;
        // Section indexes above 5 are ignored, and a null array leaves every field as it was; for
        // sections 0, 2 and 3 a null section clears the array but leaves its count unchanged.
        for(int i = data.length; i-- > 0;)
        {
            short section[][] = data[i];
            switch(i) {
            case 0:
                if(section != null && section.length > 0)
                {
                    imageBounds = section[0];
                    // Four shorts per entry, so 20 shorts give imageCount 5.
                    if(imageBounds != null)
                        imageCount = imageBounds.length >> 2;
                } else
                {
                    imageBounds = null;
                }
                break;

            case 1:
                patternTable = section;
                break;

            case 2:
                frameLists = section;
                if(section != null)
                    frameListCount = frameLists.length;
                break;

            case 3:
                filteredPoints = section;
                if(section != null)
                    sequenceCount = filteredPoints.length;
                break;

            case 4:
                if(section != null && section.length > 0)
                    colorData = section[0];
                else
                    colorData = null;
                break;

            case 5:
                regionTable = section;
                break;

            default:
                break;
            }
        }
    }

    public final void drawFrame(int x, int y, int id, int px, Graphics g, Image imgs[])
    {
        // frameListCount stays 0 until frame lists are set, so nothing is drawn before then.
        if(id < 0 || id >= frameListCount)
            return;
        // Each part takes four shorts: image number, part transform, x offset, y offset.
        short frame[] = frameLists[id];
        // px must be 0 to 7, as transformTable has eight rows.
        byte transform[] = transformTable[px];
        for(int j = 0, length = frame.length; j < length;) {
        	short num = frame[j++];
        	// Each image has a 4-short entry in imageBounds, with width at +2 and height at
        	// +3; image 3 starts at 12.
        	int imageOffset = num << 2;
        	
        	short partTransform = frame[j++];
        	
            short xOff = frame[j++];
            
        	short yOff = frame[j++];
        	
            int xPos = x;
            int yPos = y;
            
        	// transforms 4..7 swap the image's width and height
        	short width = imageBounds[imageOffset+(partTransform < 4 ? 2 : 3)];
    		short height = imageBounds[imageOffset+(partTransform < 4 ? 3 : 2)];
    		
            // Under mirror (px 2), a part with xOff 10 and width 16 drawn at x 100 lands at 74. It
            // then covers 74 to 90, the mirror of 110 to 126 across x.
            switch(px) {
            case 0:
            default:
                xPos = x + xOff;
                yPos = y + yOff;
                break;

            case 1:
                xPos = x + xOff;
                yPos -= yOff + height;
                break;

            case 2:
                xPos = x - (xOff + width);
                yPos += yOff;
                break;

            case 3:
                xPos = x - (xOff + width);
                yPos -= yOff + height;
                break;

            case 4:
                xPos = x + yOff;
                yPos += xOff;
                break;

            case 5:
                xPos = x - (yOff + height);
                yPos += xOff;
                break;

            case 6:
                xPos = x+ yOff;
                yPos -= xOff + width;
                break;

            case 7:
                xPos = x - (yOff + height);
                yPos -= xOff + width;
                break;
            }
            // The source region keeps the image's own width and height because drawRegion applies
            // the rotation itself; only the destination position uses the sizes chosen by the part
            // transform.
            drawImageRegion(g, imgs[num], 0, 0, imageBounds[imageOffset + 2], imageBounds[imageOffset + 3], transform[partTransform], xPos, yPos);
        }

    }
    
    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so x_dest, y_dest give the top-left corner of the
     * transformed region.
     */
    public void drawImageRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest) {
    	g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, 20);
    }
}

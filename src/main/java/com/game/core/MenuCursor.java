/*
 * Tracks the selected option of a menu and moves it as action codes arrive, wrapping between
 * firstIndex and lastIndex. The constructor takes the geometry and option count. configure then
 * sets the selection, range, orientation, data and labels. handleKey moves the selection and
 * reports confirm, cancel or neither.
 */
package com.game.core;

public class MenuCursor {
    public int left = 0;
    
    public int top = 0;
    
    public int cellWidth = 0;
    
    public int cellHeight = 0;
    
	public byte selected = 0;
    
    public byte firstIndex = 0;
    
    public byte lastIndex = 0;
    
    public byte direction = 0;
    
    public int optionCount = 0;
    
    public int optionData[][];
    
    public String labels[];
    
    public byte extra = 0;
    
    public byte pageIndex;

    public MenuCursor(int values[]) {
        left = values[0];
        top = values[1];
        cellWidth = values[2];
        cellHeight = values[3];
        optionCount = values[4];
    }

    public void configure(int state[], int data[][], String names[], int page) {
        selected = (byte)state[0];
        firstIndex = (byte)state[1];
        lastIndex = (byte)state[2];
        direction = (byte)state[3];
        extra = (byte)state[4];
        optionData = data;
        labels = names;
        pageIndex = (byte)page;
    }

    /**
     * The order differs from configure's input, starting with selected and then the geometry, so
     * this array cannot be passed back to configure.
     */
    public int[] getState() {
        return (new int[] {
            selected, left, top, cellWidth, cellHeight, optionCount, extra, pageIndex
        });
    }

    /**
     * Returns the selection for codes 4 and 5, and -2 for code 6 after dropping the data and
     * labels. Any other code returns -1. Codes 4 to 6 never move the selection.
     */
    public int handleKey(int i) {
        moveSelection(i);
        if(i == 4 || i == 5)
            return selected;
        if(i == 6)
        {
        	optionData = null;
            labels = null;
            return -2;
        } else
        {
            return -1;
        }
    }

    /**
     * With direction 0, codes 2 and 3 step back and forward; with direction 1, codes 0 and 1 do;
     * any other direction ignores keys. With range 1 to 3, stepping forward from 3 wraps to 1.
     */
    public void moveSelection(int i)
    {
        if(direction == 0)
        {
            if(i == 2)
            {
                selected--;
                if(selected < firstIndex)
                    selected = lastIndex;
            }
            if(i == 3)
            {
                selected++;
                if(selected > lastIndex)
                    selected = firstIndex;
            }
        } else
        if(direction == 1)
        {
            if(i == 0)
            {
                selected--;
                if(selected < firstIndex)
                    selected = lastIndex;
            }
            if(i == 1)
            {
                selected++;
                if(selected > lastIndex)
                    selected = firstIndex;
            }
        }
    }
}

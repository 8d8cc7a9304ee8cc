/*
 * Abstract holder for a text panel's drawing context, font, and the panel and title geometry, with
 * no behavior of its own.
 */
package com.game.core;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TextPainter {

	Graphics graphics;

	DirectGraphics directGraphics;

	Font font;

	int panelX;

	int panelWidth;

	int panelY;

	int panelHeight;

	int titleWidth;

	int titleHeight;
}

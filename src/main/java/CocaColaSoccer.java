/*
 * Loads the game's four images and draws a custom loading bar on a canvas. Each image is read from
 * one length-prefixed resource stream and shared between a two-slot animation row and an icon. The
 * progress bar fills a share of 128 columns with a gradient that repeats every 60 columns.
 * constructorMainApp reruns base setup, then sets a white background and small font.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CocaColaSoccer extends GameCanvasBase{
	public CocaColaSoccer() {
		super(new ImageBank(), true, true, new int[]{0x00ffffff, 0x00000000});
	}

	@Override
	// Load animation frames
	public final void loadImages(final Gauge gauge) {
		try {
			// Init imageBank.bumperFrames
			imageBank.bumperFrames = new Image[4][2];
			icons = new Image[4];
			final DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/pus.mbi"));
			for (int j = 0; j < 4; j++) {
				// Each record is a four-byte length followed by that many bytes of PNG data.
				final int len = is.readInt();
				final byte[] b = new byte[len];
				for (int i = 0; i < len; i++) {
					b[i] = is.readByte();
				}
				// Build Frame
				imageBank.bumperFrames[j][0] = ImageBank.buildPngImage(b);
				// Both frame slots point to the same image, so the animation shows no change.
				imageBank.bumperFrames[j][1] = imageBank.bumperFrames[j][0];
				// Setup Icon
				icons[j] = imageBank.bumperFrames[j][0];
				// Progress bar
				gauge.setValue(10 + (j * 2));
				// Garbage Collector
				System.gc();
			}
			is.close();
		} catch (Exception x) {
			// Loading failed
		}
	}

	@Override
	public final void releaseImages(final Gauge gauge) {
		imageBank.releaseResources();
	}

	private int barY;
	private int barX;
	private int i;

	@Override
	public final void drawProgressBar(final Graphics g, final int pos) {
		// Background
		g.setColor(0x00ff0000);
		g.fillRect(0, 0, 128, 128);
		// Outer rectangle
		g.setColor(0);
		barX = 0;
		barY = 58;
		g.fillRect(barX, barY, 128, 12);
		i = 0;
		// With pos 50, 6400/100 gives 64 columns filled.
		while (i < ((pos * 128) / 100)) {
			// Columns 0–59 darken away from white; columns 60–119 run back toward white. For i=30,
			// the colour is (203, 204, 205).
			if (((i / 60) % 2) == 0) {
				g.setColor(255 - ((i % 60) * 105) / 60, 255 - ((i % 60) * 103) / 60, 255 - ((i % 60) * 100) / 60);
			} else {
				g.setColor(255 - (((60 - (i % 60))) * 105) / 60,
						255 - (((60 - (i % 60))) * 103) / 60,
						255 - (((60 - (i % 60))) * 100) / 60);
			}
			g.drawLine(barX + i, barY, barX + i, barY + 11);
			i++;
		}
	}
	public void constructorMainApp() {
		super.constructorMainApp(new ImageBank(), true, true, new int[]{0x00ffffff, 0x00000000});
		backgroundColor = 0x00ffffff;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
}

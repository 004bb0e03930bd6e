/*
 * Draws ARGB pixel arrays onto a MIDP Graphics, cropping the source to the current clip before
 * calling drawRGB, and opens a platform request from a MIDlet. Both drawing methods remove the
 * Graphics translation to work in absolute coordinates, share one static scratch rectangle, and
 * put the translation back at the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ImageDrawer {
	private static final int[] rect = new int[4];

	/**
	 * Any throwable from the request is swallowed and reported as false.
	 */
	public static final boolean openUrl(final MIDlet midlet, final String s) {
		boolean b = false;
		try {
			b = midlet.platformRequest(s);
		} catch (Throwable t) {
		}
		return b;
	}

	public static final void drawClipped(final Graphics g, final int[] array, int x, int y, final int width, final int height, final int scanLength,
			final boolean processAlpha, final int anchor) {
		// Bits match Graphics anchors RIGHT, BOTTOM, HCENTER and VCENTER; for example, RIGHT with
		// width 40 moves x left by 40 so x becomes the top-left corner.
		if ((anchor & 8) != 0x0) {
			x -= width;
		}
		if ((anchor & 0x20) != 0x0) {
			y -= height;
		}
		if ((anchor & 0x1) != 0x0) {
			x -= width >> 1;
		}
		if ((anchor & 0x2) != 0x0) {
			y -= height >> 1;
		}

		final int translateX = g.getTranslateX();
		final int translateY = g.getTranslateY();

		// With no translation, the clip read below and screenX/screenY are in the same absolute
		// coordinates.
		g.translate(-translateX, -translateY);

		final int screenX = x + translateX;
		final int screenY = y + translateY;

		final int[] clip = rect;

		Geometry.setRect(clip, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		Geometry.clip(clip, screenX, screenY, width, height);

		if (!Geometry.isEmpty(clip)) {
			final int clipX = clip[0];
			final int clipY = clip[1];
			// The clipped rectangle holds corners, so width and height are the far corner minus
			// the near one.
			final int clipWidth = clip[2] - clipX;
			final int clipHeight = clip[3] - clipY;
			try {
				// The offset skips cropped columns and rows; a clip starting 3 pixels right and 2
				// rows below the image with scanLength 40 gives 3 + 2 * 40 = 83.
				g.drawRGB(array, clipX - screenX + (clipY - screenY) * scanLength, scanLength, clipX, clipY, clipWidth, clipHeight, processAlpha);
			} catch (Exception ex) {
			}
		}

		g.translate(translateX, translateY);
	}

	public static final void drawClippedOffset(final Graphics g, final int[] array, int x, int y, final int srcX, final int srcY, final int width,
			final int height, final int scanLength, final boolean processAlpha) {
		final int translateX = g.getTranslateX();
		final int translateY = g.getTranslateY();

		g.translate(-translateX, -translateY);

		final int screenX = x + translateX;
		final int screenY = y + translateY;

		final int[] clip = rect;

		Geometry.setRect(clip, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		Geometry.clip(clip, screenX, screenY, width, height);

		if (!Geometry.isEmpty(clip)) {
			final int clipX = clip[0];
			final int clipY = clip[1];
			final int clipWidth = clip[2] - clipX;
			final int clipHeight = clip[3] - clipY;

			try {
				// srcX and srcY shift the start further, selecting a sub-image of the array.
				g.drawRGB(array, clipX - screenX + srcX + (clipY - screenY + srcY) * scanLength, scanLength, clipX, clipY, clipWidth, clipHeight, processAlpha);
			} catch (Exception ex) {
			}
		}

		g.translate(translateX, translateY);
	}
}

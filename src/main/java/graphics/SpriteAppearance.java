/*
 * Loads the PNG named by path plus ".png" into an M3G Appearance with one texture, a polygon mode
 * and a default compositing mode. SceneRenderer reads the appearance field and copies its texture,
 * polygon and compositing settings into its own meshes. useRgba chooses whether the image keeps an
 * alpha channel.
 */
package graphics;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public class SpriteAppearance
{
	Appearance appearance;

	public SpriteAppearance(String path, boolean useRgba) throws IOException
	{
		Image img = Image.createImage(new StringBuffer().append(path).append(".png").toString());

		Texture2D texture = new Texture2D(
				new Image2D(useRgba ? Image2D.RGBA : Image2D.RGB, img));
		// FUNC_REPLACE makes the texel colour replace the incoming fragment colour.
		texture.setBlending(Texture2D.FUNC_REPLACE);
		texture.setWrapping(
				Texture2D.WRAP_REPEAT,
				Texture2D.WRAP_REPEAT);
		texture.setFiltering(
				Texture2D.FILTER_BASE_LEVEL,
				Texture2D.FILTER_NEAREST);

		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setShading(PolygonMode.SHADE_FLAT);
		polygonMode.setCulling(PolygonMode.CULL_NONE);
		polygonMode.setPerspectiveCorrectionEnable(false);

		CompositingMode compositingMode = new CompositingMode();

		appearance = new Appearance();
		appearance.setCompositingMode(compositingMode);
		appearance.setPolygonMode(polygonMode);
		appearance.setTexture(0, texture);
	}
}

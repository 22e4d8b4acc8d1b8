/*
 * Draws a three-block triangle on two rows, one image-height apart, either at a point given to
 * drawAt with the moving image or at the fixed base spot (15, 187) with the base image. Unflipped,
 * two side-by-side blocks sit above one centred block; flipped, one centred block sits above two.
 * drawAt leaves the shape's top-left in the public x and y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class FlippedTriSprite
{
   private Image baseImage;
   private Image image;
   public boolean flipped;
   public byte state;
   public int x;
   public int y;
   /* Fixed position where the base shape is drawn */
   private int baseX = 15;
   private int baseY = 164 + 23;
   
   public FlippedTriSprite(boolean flipped,
			   Image baseImage,
			   Image image) 
   {
      this.flipped = flipped;
      this.baseImage = baseImage;
      this.image = image;
      state = 2;
   }

   public void drawAt(Graphics g, int x, int y) 
   {
      // The point moves 21 left and 5 up; with a 10-wide image, drawAt(g, 50, 30) unflipped puts
      // the top blocks at x 29 and 39 on y 25, and the lower one at x 34.
      this.x = x - 21;
      this.y = y - 5;
      if (flipped) 
      {
	 g.drawImage(this.image, this.x + this.image.getWidth() / 2, this.y, 0);
	 g.drawImage(this.image, this.x, this.y + this.image.getHeight(), 0);
	 g.drawImage(this.image, this.x + this.image.getWidth(), this.y 
		     + this.image.getHeight(), 0);
      } 
      else 
      {
	 g.drawImage(this.image, this.x, this.y, 0);
	 g.drawImage(this.image, this.x + this.image.getWidth(), this.y, 0);
	 g.drawImage(this.image, this.x + this.image.getWidth() / 2, this.y 
		     + this.image.getHeight(), 0);
      }
   }

   public void drawBase(Graphics g) 
   {
      if (flipped) 
      {
	 g.drawImage(baseImage, baseX + baseImage.getWidth() / 2, baseY, 0);
	 g.drawImage(baseImage, baseX, baseY + baseImage.getHeight(), 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth(), baseY 
		     + baseImage.getHeight(), 0);
      } 
      else 
      {
	 g.drawImage(baseImage, baseX, baseY, 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth(), baseY, 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth() / 2, baseY 
		     + baseImage.getHeight(), 0);
      }
   }
}

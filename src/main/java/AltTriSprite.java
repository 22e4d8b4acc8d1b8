/*
 * Draws a three-block shape on three rows, one image-height apart, either at a point given to
 * drawAt with the moving image or at the fixed base spot (108, 185) with the base image.
 * Unflipped, only the middle block shifts half an image-width right; flipped, the top and bottom
 * blocks shift instead, mirroring the zigzag. drawAt leaves the shape's top-left in the public x
 * and y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class AltTriSprite
{
   private Image baseImage;
   private Image image;
   public boolean flipped;
   public byte state;
   public int x;
   public int y;
   /* Fixed position where the base shape is drawn */
   private int baseX = 61 + 47;
   private int baseY = 164 + 21;
      
   public AltTriSprite(boolean flipped,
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
      // The point moves 15 left and 10 up, so drawAt(g, 100, 50) sets x=85, y=40; anchor 0 is
      // treated by MIDP as top-left.
      this.x = x - 15;
      this.y = y - 10;
      if (flipped) 
      {
	 g.drawImage(this.image, this.x + this.image.getWidth() / 2, this.y, 0);
	 g.drawImage(this.image, this.x, this.y + this.image.getHeight(), 0);
	 g.drawImage(this.image, this.x + this.image.getWidth() / 2, this.y 
		     + this.image.getHeight() * 2, 0);
      } 
      else 
      {
	 g.drawImage(this.image, this.x, this.y, 0);
	 g.drawImage(this.image, this.x + this.image.getWidth() / 2, this.y 
	    + this.image.getHeight(), 0);
	 g.drawImage(this.image, this.x, this.y + this.image.getHeight() * 2, 0);
      }
   }

   public void drawBase(Graphics g) 
   {
      if (flipped) 
      {
	 g.drawImage(baseImage, baseX + baseImage.getWidth() / 2, baseY, 0);
	 g.drawImage(baseImage, baseX, baseY + baseImage.getHeight(), 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth() / 2, baseY 
		     + baseImage.getHeight() * 2, 0);
      } 
      else 
      {
	 g.drawImage(baseImage, baseX, baseY, 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth() / 2, baseY 
		     + baseImage.getHeight(), 0);
	 g.drawImage(baseImage, baseX, baseY + baseImage.getHeight() * 2, 0);
      }
   }
}

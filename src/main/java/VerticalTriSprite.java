/*
 * Draws three blocks as a diagonal on three rows, one image-height apart, either at a point given
 * to drawAt with the moving image or at the fixed base spot (81, 185) with the base image. Each
 * row steps half an image-width: unflipped the line runs down and right, flipped down and left.
 * drawAt leaves the shape's top-left in the public x and y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class VerticalTriSprite
{
   private Image baseImage;
   private Image image;
   public boolean flipped;
   public byte state;
   public int x;
   public int y;
   /* Fixed position where the base shape is drawn */
   private int baseX = 61 + 20;
   private int baseY = 164 + 21;
      
   public VerticalTriSprite(boolean flipped,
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
      // The point moves 21 left and 10 up; with a 10-wide image, drawAt(g, 50, 40) unflipped puts
      // blocks at x 29, 34 and 39, starting on y 30.
      this.x = x - 21;
      this.y = y - 10;	
      if (flipped) 
      {
	 g.drawImage(this.image, this.x + this.image.getWidth(), this.y, 0);
	 g.drawImage(this.image, this.x + this.image.getWidth() / 2, this.y 
		     + this.image.getHeight(), 0);
	 g.drawImage(this.image, this.x, this.y + this.image.getHeight() * 2, 0);
      } 
      else 
      {
	 g.drawImage(this.image, this.x, this.y, 0);
	 g.drawImage(this.image, this.x + this.image.getWidth() / 2, this.y 
		     + this.image.getHeight(), 0);
	 g.drawImage(this.image, this.x + this.image.getWidth(), this.y 
		     + this.image.getHeight() * 2, 0);
      }
   }

   public void drawBase(Graphics g) 
   {
      if (flipped) 
      {
	 g.drawImage(baseImage, baseX + baseImage.getWidth(), baseY, 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth() / 2, baseY 
		     + baseImage.getHeight(), 0);
	 g.drawImage(baseImage, baseX, baseY + baseImage.getHeight() * 2, 0);
      } 
      else 
      {
	 g.drawImage(baseImage, baseX, baseY, 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth() / 2, baseY 
		     + baseImage.getHeight(), 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth(), baseY 
		     + baseImage.getHeight() * 2, 0);
      }
   }
}

/*
 * Draws one of four three-block shapes on two rows, chosen by pattern, at a point given to drawAt
 * with the moving image or at the fixed base spot (130, 187) with the base image. Each pattern
 * puts two blocks on one row and one on the other, offset by 0, a half, one or one-and-a-half
 * image widths, so rows stagger by half a block. drawAt leaves the top-left in x and y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 class TriSprite
{
   private Image baseImage;
   private Image image;
   public byte pattern;
   public byte state;
   public int x;
   public int y;
   /* Fixed position where the base shape is drawn */
   private int baseX = 61 + 69;
   private int baseY = 164 + 23;
   
   public TriSprite(int pattern, Image baseImage, Image image) 
   {
      // The int is narrowed to a byte; only 0 to 3 match a case, and any other value makes both
      // draw methods draw nothing.
      this.pattern = (byte)pattern;
      this.baseImage = baseImage;
      this.image = image;
      state = 2;
   }

   public void drawAt(Graphics g, int x, int y) 
   {
      // The point moves 28 left and 5 up to give the top-left.
      this.x = x - 28;
      this.y = y - 5;
      switch (pattern) 
      {
      case 0:
	 g.drawImage(this.image, this.x + this.image.getWidth() / 2, this.y, 0);
	 // w * 3 / 2 multiplies first, so an 11-wide image gives 16 rather than 15.
	 g.drawImage(this.image, this.x + this.image.getWidth() * 3 / 2, this.y, 0);
	 g.drawImage(this.image, this.x, this.y + this.image.getHeight(), 0);	 
	 break;
      // With a 10-wide image, pattern 1 draws the top pair at x and x+10 and the lower block at
      // x+15.
      case 1:
	 g.drawImage(this.image, this.x, this.y, 0);
	 g.drawImage(this.image, this.x + this.image.getWidth(), this.y, 0);
	 g.drawImage(this.image, this.x + this.image.getWidth() * 3 / 2, this.y 
		     + this.image.getHeight(), 0);	 
	 break;
      case 2:
	 g.drawImage(this.image, this.x + this.image.getWidth() * 3 / 2, this.y, 0);
	 g.drawImage(this.image, this.x, this.y + this.image.getHeight(), 0);
	 g.drawImage(this.image, this.x + this.image.getWidth(), this.y 
		     + this.image.getHeight(), 0);
	 break;
      case 3:
	 g.drawImage(this.image, this.x, this.y, 0);
	 g.drawImage(this.image, this.x + this.image.getWidth() / 2, this.y 
		     + this.image.getHeight(), 0);
	 g.drawImage(this.image, this.x + this.image.getWidth() * 3 / 2, this.y 
		     + this.image.getHeight(), 0);
	 break;
      }
   }

   public void drawBase(Graphics g) 
   {
      switch (pattern) 
      {
      case 0:
	 g.drawImage(baseImage, baseX + baseImage.getWidth() / 2, baseY, 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth() * 3 / 2, baseY, 0);
	 g.drawImage(baseImage, baseX, baseY + baseImage.getHeight(), 0);
	 break;
      case 1:
	 g.drawImage(baseImage, baseX, baseY, 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth(), baseY, 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth() * 3 / 2, baseY + baseImage.getHeight(), 0);
	 break;
      case 2:
	 g.drawImage(baseImage, baseX + baseImage.getWidth() * 3 / 2, baseY, 0);
	 g.drawImage(baseImage, baseX, baseY + baseImage.getHeight(), 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth(), baseY + baseImage.getHeight(), 0);
	 break;
      case 3:
	 g.drawImage(baseImage, baseX, baseY, 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth() / 2, baseY + baseImage.getHeight(), 0);
	 g.drawImage(baseImage, baseX + baseImage.getWidth() * 3 / 2, baseY + baseImage.getHeight(), 0);
	 break;
      }
   }
}

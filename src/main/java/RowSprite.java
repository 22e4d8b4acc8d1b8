/*
 * Draws three blocks in a row, one image-width apart, at a point given to drawAt or at the fixed
 * base spot (42, 191) with the base image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class RowSprite
{
   private Image baseImage;
   private Image image;
   public byte state;
   public int x;
   public int y;
   /* Fixed position where the base shape is drawn */
   private int baseX = 42;
   private int baseY = 164 + 27;
      
   public RowSprite(Image baseImage,
		    Image image) 
   {
      this.baseImage = baseImage;
      this.image = image;
      state = 2;
   }

   public void drawAt(Graphics g, int x, int y) 
   {
      // Only x shifts: with a 10-wide image, drawAt(g, 100, 60) draws at x 66, 76 and 86, all on y
      // 60.
      this.x = x - 34;
      this.y = y;
      for (int i = 0; i < 3; i++) 
      {
	 g.drawImage(this.image, this.x + i * this.image.getWidth(), this.y, 0);
      }
   }

   public void drawBase(Graphics g) 
   {
      for (int i = 0; i < 3; i++) 
      {
	 g.drawImage(baseImage, baseX + i * baseImage.getWidth(), baseY, 0);
      }
   }
}

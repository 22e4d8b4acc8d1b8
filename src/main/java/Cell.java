/**
 * A rectangle with a value. shown starts false for every new cell.
 */
class Cell
{
   public int x;
   public int y;
   public int width;
   public int height;
   public int value;
   public boolean shown;

   Cell(int x, int y, int width, int height, int value)
   {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.value = value;
      shown = false;
   }
}

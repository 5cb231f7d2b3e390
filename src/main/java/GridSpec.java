public class GridSpec {
   /**
    * Plain holder. Nothing here ties the length of data to width times height.
    */
   public short[] data;

   public int width;
   
   public int height;
}

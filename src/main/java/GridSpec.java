public class GridSpec {
   public short[] values;

   public int position;
   
   public int limit;
}

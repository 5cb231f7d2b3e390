/**
 * Plain data holder for vertex coordinate arrays and vertex and face counts.
 */
public class Mesh {
    public short[] vertexX;
    
    public short[] vertexY;
    
    public short[] vertexZ;
    
    public short vertexCount;

    public short faceCount;
}

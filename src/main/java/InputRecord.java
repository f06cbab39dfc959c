import java.io.DataInputStream;

/**
 * Holds a stream together with its type and read position, which starts at 0.
 */
public final class InputRecord
{
  public int    type,
                size,
                position;

  public String name,
                value;

  public DataInputStream stream;

  public InputRecord(int type, DataInputStream stream)
  {
    this.position = 0;
    this.type = type;
    this.stream = stream;
  }
}

import java.io.DataInputStream;

/**
 * Holds a record's stream together with its record id; the entry type and text are kept once read.
 */
public final class InputRecord
{
  public int    recordId,
                entryType,
                entryRead;

  public String name,
                value;

  public DataInputStream stream;

  public InputRecord(int recordId, DataInputStream stream)
  {
    this.entryRead = 0;
    this.recordId = recordId;
    this.stream = stream;
  }
}

/**
 * Plain data holder for a profile; it has no behaviour of its own.
 */
public final class ProfileData
{
  public KeyValue[] items;
  public boolean active,
                 locked;
  public String hash,
                path,
                token,
                host,
                login;
}

/**
 * Receives connection state changes, running byte totals and setting events; RequestController
 * both implements it and passes these on to one.
 */
public interface SessionListener
{
  void setState(byte state);
  
  void reportBytes(int bytes);
  
  void handleEvent(SettingEntry entry);
}
